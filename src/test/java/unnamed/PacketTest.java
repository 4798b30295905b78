/*
 * Tests Packet and Property serialization over plain JVM streams: toBytes and write give the wire
 * form, read and parse take it back. A packet is a one-byte id, a two-byte type, a two-byte
 * sequence and a four-byte total, then properties of a two-byte key, a four-byte length and the
 * value, all big-endian. Later tests feed damaged bytes: read must throw a plain IOException for
 * bad content and EOFException only when the stream runs out.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** The packet wire format and what reading does with bad input. No emulator needed. */
public class PacketTest {
    /**
     * Keeps only each int's low byte, so bytes can be written as unsigned values such as 0xF4.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static Packet read(byte[] data) throws IOException {
        Packet p = new Packet();
        p.read(new ByteArrayInputStream(data));
        return p;
    }

    private static byte[] raw(Packet p, int key) {
        // entries maps Short keys to Property; toBytes gives the value's bytes only, whatever its
        // kind.
        return ((Property) p.entries.get(new Short((short) key))).toBytes();
    }

    @Test
    public void oneStringPropertyIsLaidOutBigEndianAfterTheHeader() throws Exception {
        Packet p = new Packet((short) 500);
        p.sequence = 7;
        p.put(new Property(8, "Да"));
        // id 2, type 500, sequence 7, total 6 + 4, key 8, length 4, "Да" in UTF-8
        assertArrayEquals(bytes(2, 1, 0xF4, 0, 7, 0, 0, 0, 10, 0, 8, 0, 0, 0, 4, 0xD0, 0x94, 0xD0, 0xB0),
                p.toBytes());
    }

    @Test
    public void everyKindComesBackThroughWrite2AndRead() throws Exception {
        // 3000 bytes need a length field above one byte.
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        Packet p = new Packet((short) 402);
        // A negative sequence must survive as a signed short.
        p.sequence = -3;
        p.put(new Property(1, (byte) -2));
        p.put(new Property(2, (short) 0x1234));
        p.put(new Property(3, 0x89ABCDEF));
        p.put(new Property(4, "Привет, мир"));
        p.put(new Property(5, big));
        p.put(new Property(6, new byte[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.write(out);

        Packet q = read(out.toByteArray());
        assertEquals(402, q.type);
        assertEquals(-3, q.sequence);
        assertEquals(6, q.entries.size());
        assertEquals(Byte.valueOf((byte) -2), q.getByte(1));
        assertArrayEquals(bytes(0x12, 0x34), raw(q, 2));
        // getInt on a two-byte value returns null rather than widening it.
        assertNull("two bytes are no int", q.getInt(2));
        assertEquals(Integer.valueOf(0x89ABCDEF), q.getInt(3));
        assertEquals("Привет, мир", q.getString(4));
        assertArrayEquals(big, raw(q, 5));
        assertNull("an empty value holds no byte", q.getByte(6));
    }

    @Test
    public void parseSplitsPacketsBackToBackAndAReusedPacketKeepsOnlyItsLastRead() throws Exception {
        Packet a = new Packet((short) 1);
        a.put(new Property(1, "ok"));
        Packet b = new Packet((short) 3);
        b.put(new Property(2, 5));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(a.toBytes());
        both.write(b.toBytes());

        // parse walks the buffer, cutting one packet after another by each packet's total.
        Packet[] ps = Packet.parse(both.toByteArray());
        assertEquals(2, ps.length);
        assertEquals("ok", ps[0].getString(1));
        assertEquals(Integer.valueOf(5), ps[1].getInt(2));
        // An empty buffer gives null rather than an empty array.
        assertNull(Packet.parse(new byte[0]));

        ByteArrayInputStream in = new ByteArrayInputStream(both.toByteArray());
        Packet reused = new Packet();
        // The second read replaces the type and drops the first packet's property 1.
        reused.read(in);
        reused.read(in);
        assertEquals(3, reused.type);
        assertNull(reused.getString(1));
    }

    @Test
    public void aBadIdByteIsRefused() throws Exception {
        byte[] data = new Packet((short) 2).toBytes();
        // Changes the leading id byte from 2 to 3.
        data[0] = 3;
        try {
            read(data);
            fail("read a packet with id 3");
        } catch (EOFException e) {
            // EOFException extends IOException, so it is caught first to tell a short stream from
            // a refusal.
            fail("expected the id to be refused, got " + e);
        } catch (IOException e) {
            // refused
        }
    }

    @Test
    public void aPropertyLongerThanWhatIsLeftIsRefusedBeforeItsBytesAreRead() throws Exception {
        // total 10 leaves room for 4 value bytes; the property says 5, and 5 bytes do follow
        byte[] tooLong = bytes(2, 0, 1, 0, 0, 0, 0, 0, 10, 0, 1, 0, 0, 0, 5, 1, 2, 3, 4, 5);
        // a negative length
        byte[] negative = bytes(2, 0, 1, 0, 0, 0, 0, 0, 10, 0, 1, 0xFF, 0xFF, 0xFF, 0xFF, 1, 2, 3, 4);
        for (byte[] data : Arrays.asList(tooLong, negative)) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            try {
                new Packet().read(in);
                fail("read a property longer than its packet");
            } catch (EOFException e) {
                fail("expected the length to be refused, got " + e);
            } catch (IOException e) {
                // 15 bytes are the nine-byte header plus the property's key and length. available
                // equal to the array length less 15 proves no value byte was taken.
                assertEquals("no value byte read", data.length - 15, in.available());
            }
        }
    }

    @Test(timeout = 5000)
    public void aTruncatedStreamEndsInEOFException() throws Exception {
        Packet p = new Packet((short) 500);
        p.put(new Property(8, "hello"));
        byte[] whole = p.toBytes();
        // Cuts inside the header (4), inside the property's key and length (12), and inside the
        // value (two bytes short).
        for (int cut : new int[] {4, 12, whole.length - 2}) {
            try {
                read(Arrays.copyOf(whole, cut));
                fail("read a packet cut at " + cut);
            } catch (EOFException e) {
                // the stream ended early
            }
        }
        // A whole packet, then a copy missing its last byte. parse must throw rather than return
        // the first packet alone.
        byte[] twoButLastCut = Arrays.copyOf(whole, whole.length * 2 - 1);
        System.arraycopy(whole, 0, twoButLastCut, whole.length, whole.length - 1);
        try {
            Packet.parse(twoButLastCut);
            fail("parsed a truncated last packet");
        } catch (EOFException e) {
            // the first packet alone is not returned
        }
    }
}
