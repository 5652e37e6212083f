/*
 * Checks setBytes around its unit boundaries. Below 1024 it reports plain bytes. It divides by
 * 1024 up to GB, which is the largest unit.
 */
package com.fenrevel.videotoaudioextractor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppFlagsTest {

    @Test
    public void setBytesChangesUnitAt1024() {
        AppFlags flags = new AppFlags();
        assertEquals("0 byte", flags.setBytes(0));
        assertEquals("1023 byte", flags.setBytes(1023));
        assertEquals("1.00 KB", flags.setBytes(1024));
        // 1536 / 1024 = 1.5, shown as "1.50 KB"; the expected dot assumes a default locale whose
        // decimal separator is a dot.
        assertEquals("1.50 KB", flags.setBytes(1536));
        assertEquals("1.00 MB", flags.setBytes(1024L * 1024));
        assertEquals("1.00 GB", flags.setBytes(1024L * 1024 * 1024));
        // GB is the last unit, so 2048 GB does not move on to a larger one.
        assertEquals("2048.00 GB", flags.setBytes(2048L * 1024 * 1024 * 1024));
    }
}
