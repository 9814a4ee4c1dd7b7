/*
 * Exercises the Varints protobuf codec. ToVarintsField writes a tag and its payload, and
 * GetVarintList parses the bytes back into entries with a field number (type), a wire type (flag)
 * and a value. The two-argument form instead reads a stream of length-prefixed messages, and
 * GetUdidList collects field-3 payloads as hex. Truncated or unsupported input must give null
 * rather than a partial list.
 */
package com.quanonix.idevicecloud.icloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanonix.idevicecloud.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The protobuf reading and writing of the native library. */
@RunWith(RobolectricTestRunner.class)
public class VarintsTest {
    /**
     * Narrows each int to a byte, so unsigned values such as 0xac can be written directly.
     */
    private static ArrayList<Byte> bytes(int... values) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (int v : values) {
            list.add((byte) v);
        }
        return list;
    }

    private static byte[] array(ArrayList<Byte> list) {
        return Utility.ArrayListToByteArray(list);
    }

    @Test
    public void fieldsAreWrittenAndReadBack() {
        ArrayList<Byte> message = new ArrayList<Byte>();
        message.addAll(Varints.ToVarintsField(1, 0, Utility.UInt32ToListByte(300)));
        message.addAll(Varints.ToVarintsField(3, 2, bytes('a', 'b', 'c')));
        // 0x2d is (5 << 3) | 5, the fixed 32-bit wire type, so the four bytes after it are read
        // raw.
        message.addAll(bytes(0x2d, 1, 2, 3, 4)); // field 5, fixed 32 bits
        // The tag is (1 << 3) | 0 = 0x08. 300 is 0b100101100, written as its low seven bits 0x2c
        // with the continuation bit set (0xac), followed by 0x02.
        assertEquals(bytes(0x08, 0xac, 0x02), new ArrayList<Byte>(message.subList(0, 3)));

        List<Varints> fields = Varints.GetVarintList(array(message));
        assertEquals(3, fields.size());
        assertEquals(1, fields.get(0).type);
        assertEquals(0, fields.get(0).flag);
        assertEquals(300, Utility.ListByteToUInt64(fields.get(0).getValue()));
        assertEquals("abc", fields.get(1).getString());
        assertEquals(2, fields.get(1).flag);
        assertEquals(bytes(1, 2, 3, 4), fields.get(2).getValue());

        // a stream of length-delimited messages, and the UDIDs of an account
        ArrayList<Byte> stream = new ArrayList<Byte>(Varints.ToVarintsField(0, 2, message));
        // A field-0, length-delimited encoding starts with the tag byte 0x02. Removing that byte
        // leaves the 13-byte length followed by the message. The appended bytes form a second,
        // 2-byte message holding field 1 = 7.
        stream.remove(0);
        stream.addAll(bytes(2, 0x08, 0x07));
        List<Varints> messages = Varints.GetVarintList(array(stream), true);
        assertEquals(2, messages.size());
        assertEquals(message, messages.get(0).getValue());
        ArrayList<Byte> account = new ArrayList<Byte>(Varints.ToVarintsField(3, 2, bytes(0xab, 0x01)));
        account.addAll(Varints.ToVarintsField(1, 0, bytes(5)));
        account.addAll(Varints.ToVarintsField(3, 2, bytes(0xff)));
        // Only field-3 payloads are collected, in order and as lowercase hex; the varint in field
        // 1 is skipped.
        assertEquals(List.of("ab01", "ff"), Varints.GetUdidList(array(account)));
    }

    @Test
    public void truncatedMessagesAreRefused() {
        // The length is 5, but only one byte follows.
        assertNull(Varints.GetVarintList(new byte[] {0x1a, 0x05, 'a'}));
        // The varint's continuation bit is set with no byte after it.
        assertNull(Varints.GetVarintList(new byte[] {0x08, (byte) 0x80}));
        // 0x0b is field 1 with wire type 3 (start group), which the codec does not accept.
        assertNull(Varints.GetVarintList(new byte[] {0x0b}));
        // The message claims 4 bytes, but only 1 is left.
        assertNull(Varints.GetVarintList(new byte[] {0x04, 0x08}, true));
    }
}
