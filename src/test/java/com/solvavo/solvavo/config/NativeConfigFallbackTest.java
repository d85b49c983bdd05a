package com.solvavo.solvavo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * NativeConfig when none of the settings is set: run by Surefire's unset-settings execution, in a
 * JVM of its own without them.
 */
public class NativeConfigFallbackTest {

    @Test
    public void unsetSettingsKeepTheBuiltInFallbacks() {
        assertEquals("http://192.168.10.151:8080/", NativeConfig.getApiBase());
        assertEquals("YOUR_REVERB_APP_KEY", NativeConfig.getAppKey());
        assertEquals("192.168.10.151", NativeConfig.getHost());
        assertEquals(8000, NativeConfig.getPort());
        assertEquals("ws", NativeConfig.getScheme());
        assertFalse(NativeConfig.isTlsEnabled());
    }
}
