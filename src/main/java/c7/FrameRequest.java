package c7;

import j7.SessionInfo;

/**
 * A request for a camera frame (core command 12101).
 */
public class FrameRequest extends CropRequestHolder {
    public FrameRequest(CropRequest cropRequest, SessionInfo sessionInfo) {
        super(cropRequest, sessionInfo);
    }
}
