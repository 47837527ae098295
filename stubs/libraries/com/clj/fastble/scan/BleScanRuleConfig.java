/* Stand-in for the FastBle library's BleScanRuleConfig (com.clj.fastble), which no registry serves: which devices a scan keeps, how long it runs, and the autoConnect flag for connectGatt. */
package com.clj.fastble.scan;

/**
 * Scan rule for BleManager; build it with {@link Builder}.
 */
public class BleScanRuleConfig {
    private String[] deviceNames;
    private boolean fuzzy;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    /** Names to keep; null or empty keeps every device. */
    public String[] getDeviceNames() {
        return deviceNames;
    }

    /** True: a name matches when it contains one of the names; false: when it equals one. */
    public boolean isFuzzy() {
        return fuzzy;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** Scan duration in milliseconds. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
