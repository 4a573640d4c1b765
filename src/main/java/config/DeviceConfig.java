package config;

import j7.SessionInfo;

/**
 * Settings for server-side recognition: the recognition web service's URL, the device type and
 * the process params sent with each request.
 */
public class DeviceConfig {
    private final String serverUrl;
    private final SessionInfo sessionInfo = new SessionInfo();
    private int type;
    private int imageQuality = 95;

    public DeviceConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** URL that recognition requests are posted to. */
    public String getServerUrl() {
        return serverUrl;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** JPEG quality (0-100) of the images uploaded. */
    public int getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }
}
