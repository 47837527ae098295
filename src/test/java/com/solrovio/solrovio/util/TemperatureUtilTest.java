package com.solrovio.solrovio.util;

import static org.junit.Assert.assertEquals;

import com.solrovio.solrovio.AppHost;

import org.junit.Test;

/** TemperatureUtil's unit conversions. */
public class TemperatureUtilTest extends AppHost {

    /** The ends of 62..82 F and 17..27 C, and ON (210 F, 155 C), convert to each other. */
    @Test
    public void convertsAtRangeEnds() {
        assertEquals(17, TemperatureUtil.getTempCFromTempF(62));
        assertEquals(27, TemperatureUtil.getTempCFromTempF(82));
        assertEquals(155, TemperatureUtil.getTempCFromTempF(210));
        assertEquals(63, TemperatureUtil.getTempFFromTempC(17));
        assertEquals(81, TemperatureUtil.getTempFFromTempC(26));
        assertEquals(82, TemperatureUtil.getTempFFromTempC(27));
        assertEquals(210, TemperatureUtil.getTempFFromTempC(155));
    }
}
