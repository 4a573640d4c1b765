package c7;

import j7.SessionInfo;

import org.json.JSONObject;

/**
 * A recognition request: the image description (null for images that describe themselves), the
 * session's process params and the caller's extra params.
 */
public class CropRequestHolder extends ProcessRequest {
    private final CropRequest cropRequest;
    private final SessionInfo sessionInfo;
    private final JSONObject params;

    public CropRequestHolder(CropRequest cropRequest, SessionInfo sessionInfo) {
        this(cropRequest, sessionInfo, null);
    }

    public CropRequestHolder(SessionInfo sessionInfo, JSONObject params) {
        this(null, sessionInfo, params);
    }

    public CropRequestHolder(CropRequest cropRequest, SessionInfo sessionInfo, JSONObject params) {
        this.cropRequest = cropRequest;
        this.sessionInfo = sessionInfo;
        this.params = params;
    }

    public CropRequest getCropRequest() {
        return cropRequest;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public JSONObject getParams() {
        return params;
    }
}
