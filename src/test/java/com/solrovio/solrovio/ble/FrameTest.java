package com.solrovio.solrovio.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovio.solrovio.AppHost;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Rules the frames rest on: the checksum and the refusal of bad status frames. */
public class FrameTest extends AppHost {

    /** The checksum sums bytes start..end as unsigned values. */
    @Test
    public void checksumSumsUnsignedBytes() {
        assertEquals(257, CMD.getCheckSum(new byte[]{9, (byte) 0xFF, 0x02, 9}, 1, 2));
    }

    /** A status frame of wrong length, header or checksum is refused and changes no field. */
    @Test
    public void parseRefusesBadFrames() throws Exception {
        SingleBleDeviceManager manager = SingleBleDeviceManager.getInstance();
        Method parse = SingleBleDeviceManager.class.getDeclaredMethod("parseRecData", byte[].class);
        parse.setAccessible(true);
        byte[] first = {(byte) 0xAA, 3, 0x10, 0x20, 0x31, 70, 0, 0, 0, 0, 0, 0x12, 0};
        first[12] = (byte) CMD.getCheckSum(first, 1, 11);
        assertTrue((Boolean) parse.invoke(manager, (Object) first));
        byte[] next = {(byte) 0xAA, 3, (byte) 0x98, 0x50, 0x55, 75, 0x42, 0, 0, 0, 0, 0x12, 0};
        next[12] = (byte) CMD.getCheckSum(next, 1, 11);
        byte[] header = next.clone();
        header[0] = (byte) 0xAB;
        byte[] sum = next.clone();
        sum[12]++;
        for (byte[] bad : new byte[][]{null, Arrays.copyOf(next, 14), header, sum}) {
            assertFalse((Boolean) parse.invoke(manager, (Object) bad));
            assertEquals("false 2 3 1 70 false", manager.isPowerOn + " " + manager.fireLevel + " "
                    + manager.brightnessLevel + " " + manager.speedLevel + " " + manager.tempF + " " + manager.isTimerOn);
        }
        assertTrue((Boolean) parse.invoke(manager, (Object) next));
        assertEquals(5, manager.fireLevel);
    }
}
