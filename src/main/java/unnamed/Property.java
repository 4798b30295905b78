/*
 * Holds one keyed value for a Packet, together with a type byte that says how the value is stored.
 * Types 2, 3 and 4 box a byte, an int or a short, while strings and byte arrays are kept as a
 * copied raw byte array of type 1. The typed getters return the boxed value directly or decode raw
 * bytes big-endian, and give null when the type does not match or too few bytes are present.
 * toBytes produces the value bytes that Packet writes after the key and the length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Property
{
  public short key;
  private byte type;
  /**
   * Number of value bytes: 1, 4 or 2 for the boxed constructors, and the array length for raw
   * values.
   */
  public int length;
  
  private Object value;
  
  public Property(int k, byte b)
  {
    key = ((short)k);
    type = 2;
    length = 1;
    value = new Byte(b);
  }
  
  public Property(int k, int i)
  {
    key = ((short)k);
    type = 3;
    length = 4;
    value = new Integer(i);
  }
  
  public Property(int k, short i)
  {
    key = ((short)k);
    type = 4;
    length = 2;
    value = new Short(i);
  }
  
  public Property(int k, String s)
  {
    key = ((short)k);
    try
    {
      // Strings are stored raw as UTF-8, so getString decodes them back; the fallback uses the
      // platform default encoding if UTF-8 is unavailable.
      setBytes(s.getBytes("UTF-8"));
    }
    catch (Exception e)
    {
      setBytes(s.getBytes());
    }
  }
  
  public Property(int k, byte[] b)
  {
    key = ((short)k);
    setBytes(b);
  }
  
  public final int size()
  {
    // Adds the 2-byte key and the 4-byte length written before the value; for example, "abc" gives
    // 3 + 6 = 9.
    return length + 6;
  }
  
  public final Byte getByte()
  {
    if (type == 2) {
      return (Byte)value;
    }
    if (type == 1)
    {
      // Only the first byte of a raw value is used; an empty value has none.
      byte[] d = (byte[])value;
      return d.length > 0 ? new Byte(d[0]) : null;
    }
    return null;
  }
  
  public final Integer getInt()
  {
    if (type == 3) {
      return (Integer)value;
    }
    if (type == 1) {
      try
      {
        // Reads the first four raw bytes big-endian. A raw value shorter than 4 bytes hits end of
        // stream and yields null, and a longer value has its remaining bytes ignored.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
        
        return new Integer(dis.readInt());
      }
      catch (IOException e)
      {
        return null;
      }
    }
    return null;
  }
  
  private Long getLong()
  {
    if (type == 5) {
      return (Long)value;
    }
    if (type == 1) {
      try
      {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
        
        return new Long(dis.readLong());
      }
      catch (IOException e)
      {
        return null;
      }
    }
    return null;
  }
  
  private Short getShort()
  {
    if (type == 4) {
      return (Short)value;
    }
    if (type == 1) {
      try
      {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
        
        return new Short(dis.readShort());
      }
      catch (IOException e)
      {
        return null;
      }
    }
    return null;
  }
  
  public final String getString()
  {
    if (type == 7) {
      return (String)value;
    }
    if (type == 1) {
      try
      {
        return new String((byte[])value, "UTF-8");
      }
      catch (Exception e)
      {
        return new String((byte[])value);
      }
    }
    return null;
  }
  
  public final byte[] toBytes()
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
    DataOutputStream dos = new DataOutputStream(bos);
    try
    {
      // Boxed types are written big-endian at their fixed widths and raw values are copied as they
      // are; an unknown type writes nothing and returns an empty array.
      switch (type)
      {
      case 1: 
        byte[] b = (byte[])value;
        dos.write(b, 0, b.length);
        
        break;
      case 2: 
        dos.writeByte(getByte().byteValue());
        break;
      case 3: 
        dos.writeInt(getInt().intValue());
        break;
      case 4: 
        dos.writeShort(getShort().shortValue());
        break;
      case 5: 
        dos.writeLong(getLong().longValue());
        break;
      case 7: 
        b = getString().getBytes("UTF-8");
        dos.write(b, 0, b.length);
      }
    }
    catch (IOException e)
    {
      return null;
    }
    return bos.toByteArray();
  }
  
  private void setBytes(byte[] b)
  {
    // Copying the array means later changes to the caller's array do not alter the stored value or
    // its length.
    type = 1;
    byte[] d = new byte[b.length];
    System.arraycopy(b, 0, d, 0, b.length);
    length = d.length;
    value = d;
  }
}
