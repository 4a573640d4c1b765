package j7;

import config.DeviceConfig;

import v6.ScanInput;

/**
 * A camera scan recognized by the web service of the given config.
 */
public class ScanConfig extends ScanInput {
    public ScanConfig(DeviceConfig config) {
        setConfig(config);
    }
}
