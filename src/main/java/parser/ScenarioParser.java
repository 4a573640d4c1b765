package parser;

import com.ralnevio.documentreader.api.ReaderController;

import config.DeviceConfig;

import n7.ResultItem;

import org.json.JSONObject;

/**
 * Reads the scenarios the core offers, and finds the one a capture runs.
 */
public final class ScenarioParser {
    private ScenarioParser() {
    }

    /**
     * One scenario, {"name":String, "useDocumentFrame", "frameWidth", "frameHeight",
     * "customCameraMode", "frameInfoEnabled", "manualCaptureSettings", "orientation", "singlePage",
     * "torchAllowed", "widthRatio", "heightRatio", "minWidthRatio", "minHeightRatio"}; null when
     * the text is not such an object or has no name.
     */
    public static ResultItem parse(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
        if (o.optString("name", "").isEmpty())
            return null;
        ResultItem item = new ResultItem();
        item.name = o.optString("name");
        item.useDocumentFrame = o.optBoolean("useDocumentFrame");
        item.frameWidth = (float) o.optDouble("frameWidth", 0);
        item.frameHeight = (float) o.optDouble("frameHeight", 0);
        item.customCameraMode = o.optBoolean("customCameraMode");
        item.frameInfoEnabled = o.optBoolean("frameInfoEnabled");
        item.manualCaptureSettings = o.optBoolean("manualCaptureSettings");
        item.orientation = o.optInt("orientation");
        item.singlePage = o.optBoolean("singlePage");
        item.torchAllowed = o.optBoolean("torchAllowed", true);
        item.widthRatio = o.optDouble("widthRatio", 0);
        item.heightRatio = o.optDouble("heightRatio", 0);
        item.minWidthRatio = o.optDouble("minWidthRatio", 0);
        item.minHeightRatio = o.optDouble("minHeightRatio", 0);
        return item;
    }

    /**
     * The scenario a capture runs: the one named by the server config's process params, or else
     * by the controller's; taken from the scenarios the core offered, or a bare one of that name.
     * Never null.
     */
    public static ResultItem parse(DeviceConfig config) {
        ReaderController controller = ReaderController.getInstance();
        String name = (config != null ? config.getSessionInfo() : controller.getSessionInfo()).getScenario();
        for (ResultItem item : controller.resultList) {
            if (item.name.equals(name))
                return item;
        }
        ResultItem item = new ResultItem();
        item.name = name;
        return item;
    }
}
