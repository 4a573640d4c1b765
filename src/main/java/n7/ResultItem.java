package n7;

/**
 * One recognition scenario the core offers, with the capture settings it asks for.
 */
public class ResultItem {
    /** The scenario name, e.g. "Capture", "FullAuth". */
    public String name;
    public boolean useDocumentFrame;
    public float frameWidth;
    public float frameHeight;
    public boolean customCameraMode;
    public boolean frameInfoEnabled;
    public boolean manualCaptureSettings;
    public int orientation;
    public boolean singlePage;
    public boolean torchAllowed;
    public double widthRatio;
    public double heightRatio;
    public double minWidthRatio;
    public double minHeightRatio;
}
