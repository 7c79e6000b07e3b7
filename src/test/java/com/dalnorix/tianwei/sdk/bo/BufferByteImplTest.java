/*
 * Tests BufferByteImpl on its own. Lines are compressed on add and come back newline-ended, and an
 * ANR line sets the pair's second value. A full buffer drops its oldest lines, and a copy refuses
 * adds and keeps its lines through reset.
 */
package com.dalnorix.tianwei.sdk.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BufferByteImplTest {

    @Test
    public void linesRoundTripWithTheAnrFlag() {
        BufferByteImpl buffer = new BufferByteImpl(1000);
        assertTrue(buffer.addAndZip("first line"));
        assertTrue(buffer.addAndZip("second line"));
        Pair<ByteArrayOutputStream, Boolean> logs = buffer.unzip();
        assertEquals("first line\nsecond line\n", logs.first.toString());
        assertFalse(logs.second);
        buffer.reset();
        assertTrue(buffer.addAndZip("ANR in com.example"));
        // reset cleared the flag, so true here comes from the ANR line alone.
        assertTrue(buffer.unzip().second);
    }

    @Test
    public void fullBufferEvictsOldestAndCopyIsReadOnly() {
        BufferByteImpl buffer = new BufferByteImpl(200);
        for (int i = 0; i < 30; i++) {
            assertTrue(buffer.addAndZip("line " + i));
        }
        BufferBase copy = buffer.copy();
        assertFalse(copy.addAndZip("not added"));
        copy.reset();
        String kept = copy.unzip().first.toString();
        assertFalse(kept, kept.contains("line 0\n"));
        // Thirty lines overflow a limit of 200, so the first one went and the newest two end the
        // text.
        assertTrue(kept, kept.endsWith("line 28\nline 29\n"));
        assertFalse(kept.contains("not added"));

        // an entry bigger than the tenth that eviction frees still fits
        String big = new Random(7).ints(120, 33, 127)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        // 120 printable characters from a fixed seed compress poorly, so this entry is large.
        assertTrue(buffer.addAndZip(big));
        assertTrue(buffer.unzip().first.toString().endsWith("\n" + big + "\n"));

        buffer.reset();
        // An emptied buffer gives null, not an empty stream.
        assertNull(buffer.unzip().first);
    }
}
