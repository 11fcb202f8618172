/*
 * Checks that Tlv.Encode and Tlv.Decode round-trip items with a large tag, a long value and an
 * empty value. Input that Decode cannot fully read gives null rather than a partial list.
 */
package com.daltenix.iFishTank;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TlvTest {

    static Tlv.TlvItem Item(int Tag, byte[] Value) {
        Tlv.TlvItem Item = new Tlv.TlvItem();
        Item.Tag = Tag;
        Item.Value = Value;
        return Item;
    }

    @Test
    public void EncodeDecodeRoundTripWithLongTagAndLength() {
        List<Tlv.TlvItem> List = new ArrayList<>();
        List.add(Item(1, new byte[] {18}));
        List.add(Item(300, new byte[200]));
        List.add(Item(0, new byte[0]));
        byte[] Data = Tlv.Encode(List);
        // Pins four encoded bytes at offsets 3 to 6, so a change in layout fails here even if
        // round trips still pass.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02, (byte) 0xC8, 0x01}, Arrays.copyOfRange(Data, 3, 7));

        List<Tlv.TlvItem> Decoded = Tlv.Decode(Data);
        assertEquals(3, Decoded.size());
        assertEquals(300, Decoded.get(1).Tag);
        assertEquals(200, Decoded.get(1).Value.length);
        assertEquals(0, Decoded.get(2).Value.length);
        assertArrayEquals(new byte[] {18}, Tlv.GetTlvItem(Decoded, 1).Value);
        // GetTlvItem gives null for a tag that is not in the list.
        assertNull(Tlv.GetTlvItem(Decoded, 2));

        byte[] Long = new byte[5000];
        // A nonzero last byte catches a value that is cut short or zero-filled at its end.
        Long[4999] = 7;
        assertArrayEquals(Long, Tlv.Decode(Tlv.Encode(Arrays.asList(Item(3, Long)))).get(0).Value);
    }

    @Test
    public void TruncatedBufferDecodesToNull() {
        byte[] Data = Tlv.Encode(Arrays.asList(Item(1, new byte[] {18}), Item(300, new byte[200])));
        // Dropping one byte from a valid buffer gives null, not the items read so far.
        assertNull(Tlv.Decode(Arrays.copyOf(Data, Data.length - 1)));
        assertNull(Tlv.Decode(new byte[] {(byte) 0x81}));
        assertNull(Tlv.Decode(null));
    }
}
