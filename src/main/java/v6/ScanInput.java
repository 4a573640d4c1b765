package v6;

import config.DeviceConfig;

/**
 * What a camera scan needs: the session id, an optional server config, the scan's tags and the
 * camera to open (-1: the default one).
 */
public class ScanInput {
    private String sessionId;
    private DeviceConfig config;
    private String primary;
    private String secondary;
    private int cameraId = -1;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public DeviceConfig getConfig() {
        return config;
    }

    public void setConfig(DeviceConfig config) {
        this.config = config;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setTags(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
