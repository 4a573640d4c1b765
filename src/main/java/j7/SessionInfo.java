package j7;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import n7.CornerQuad;

import org.json.JSONObject;

import params.FrameInfo;

/**
 * The process params of the current session, sent to the core with every request.
 */
public class SessionInfo {
    public String sessionId;
    public String scenario = "";
    /** Scenario run by the capture button. */
    public String captureButtonScenario;
    public Boolean manualCrop;
    public Boolean debugMode;
    /** Whether the session log is saved to a file. */
    public Boolean saveLogs;
    /** The folder the core gave for this session's logs. */
    public String sessionLogFolder;
    public Boolean hideCameraFrame;
    public Boolean lightCheck;
    public Boolean multipageProcessing;
    /** Document corners set by manual crop. */
    public CornerQuad cropQuad;
    /** Display options of the result screen (JSON). */
    public String displayOptions;
    /** Analysis of the frame last sent from the camera. */
    public FrameInfo[] frameInfo;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    /** A null setting counts as off. */
    public boolean isManualCrop() {
        return manualCrop != null && manualCrop;
    }

    public Boolean getDebugMode() {
        return debugMode;
    }

    public JSONObject toJson() {
        return JsonUtils.toJson(this);
    }
}
