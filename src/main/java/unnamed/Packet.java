/*
 * Serializes a typed message (a type, a sequence number and a set of keyed Property values) to
 * bytes, and parses such messages back from a stream or a byte array. Properties are stored in a
 * Hashtable keyed by their short key, so a second property with the same key replaces the first.
 * toBytes works out the length field from the properties' sizes before writing them. read rebuilds
 * the table from scratch and checks each declared value length against the bytes still left in the
 * packet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wire format: one id byte of 2, then type and sequence as shorts, then an int total of the
 * property sizes. Each property follows as a short key, an int length and the value bytes, all
 * big-endian.
 */
public final class Packet
{
  public short type;
  public short sequence;
  /**
   * Maps Short keys to Property values; properties are written in the Hashtable's enumeration
   * order, not in insertion order.
   */
  public Hashtable entries = new Hashtable();
  
  public Packet() {}
  
  public Packet(short type)
  {
    this.type = type;
  }
  
  private Property find(int key)
  {
    // Keys are narrowed to short, so an int key outside the short range wraps; for example, 65537
    // looks up key 1.
    return (Property)entries.get(new Short((short)key));
  }
  
  public final void put(Property entry)
  {
    entries.put(new Short(entry.key), entry);
  }
  
  public final Byte getByte(int key)
  {
    Property p;
    if ((p = find(key)) == null) {
      return null;
    }
    return p.getByte();
  }
  
  public final Integer getInt(int key)
  {
    Property p;
    if ((p = find(key)) == null) {
      return null;
    }
    return p.getInt();
  }
  
  public final String getString(int key)
  {
    Property p;
    if ((p = find(key)) == null) {
      return null;
    }
    return p.getString();
  }
  
  private int valuesSize()
  {
    int result = 0;
    
    Enumeration enumeration = entries.elements();
    while (enumeration.hasMoreElements()) {
      // Each size includes the 6-byte key and length header, so one 4-byte int property adds 10.
      result += ((Property)enumeration.nextElement()).size();
    }
    return result;
  }
  
  /**
   * With a single int property this gives 10 + 9 = 19; toBytes uses it only to presize its output
   * buffer.
   */
  private int packetSize()
  {
    // The 9 header bytes are 1 id + 2 type + 2 sequence + 4 length.
    return valuesSize() + 9;
  }
  
  public final void read(InputStream in)
    throws IOException
  {
    DataInputStream dis = new DataInputStream(in);
    
    byte id = dis.readByte();
    if (id != 2) {
      throw new IOException("Invalid packet id:2");
    }
    type = dis.readShort();
    sequence = dis.readShort();
    
    // The table is replaced rather than cleared, so a reused packet keeps no properties from an
    // earlier read.
    entries = new Hashtable();
    int len = dis.readInt();
    while (len > 0)
    {
      short k = dis.readShort();
      int size = dis.readInt();
      // len counts the property bytes still remaining. A value whose 6-byte header plus data would
      // pass that count is rejected; for example, with len 10 a declared size of 5 needs 11 bytes
      // and throws.
      if ((size < 0) || (size > len - 6)) {
        throw new IOException("Invalid property length");
      }
      byte[] d = readBytes(dis, size);
      put(new Property(k, d));
      // Subtracting the header and the data keeps len exact, so it reaches zero right after the
      // last property; a zero total means the packet has no properties.
      len -= d.length + 6;
    }
  }
  
  private static byte[] readBytes(DataInputStream dis, int size)
    throws IOException
  {
    // Reading in chunks of at most 1024 bytes avoids allocating the full declared size before the
    // bytes arrive; a stream that ends early throws EOFException.
    byte[] buf = new byte[Math.min(size, 1024)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
    while (size > 0)
    {
      int n = dis.read(buf, 0, Math.min(size, buf.length));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(buf, 0, n);
      size -= n;
    }
    return out.toByteArray();
  }
  
  public final void write(OutputStream out)
    throws IOException
  {
    out.write(toBytes());
    out.flush();
  }
  
  public static Packet[] parse(byte[] data)
    throws IOException
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    Vector v = new Vector();
    // Packets are read back to back until the array is used up; trailing bytes that do not form a
    // full packet make read throw.
    while (bin.available() > 0)
    {
      Packet p = new Packet();
      p.read(bin);
      v.addElement(p);
    }
    // An empty array yields null rather than an empty array, so callers must check for null.
    if (v.size() == 0) {
      return null;
    }
    Packet[] ps = new Packet[v.size()];
    v.copyInto(ps);
    return ps;
  }
  
  public final byte[] toBytes()
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(packetSize());
    
    DataOutputStream dos = new DataOutputStream(out);
    
    dos.write(2);
    
    dos.writeShort(type);
    dos.writeShort(sequence);
    // The length field must equal the sum of the property sizes, because read walks exactly that
    // many bytes.
    dos.writeInt(valuesSize());
    
    Enumeration enumeration = entries.elements();
    while (enumeration.hasMoreElements())
    {
      Property p = (Property)enumeration.nextElement();
      dos.writeShort(p.key);
      // The declared length comes from the property's length field and the bytes come from its
      // toBytes, so the two must agree for the packet to parse.
      dos.writeInt(p.length);
      byte[] data = p.toBytes();
      dos.write(data, 0, data.length);
    }
    return out.toByteArray();
  }
}
