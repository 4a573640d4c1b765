package documenttype;

import n7.CornerQuad;
import n7.CropResult;

/**
 * Tells which document artwork the RFID screen shows, from the size format of the recognized page.
 */
public class PageTypeResolver {
    /** ID-1 cards (85.6 x 54 mm, sides 1.59 : 1). */
    public static final int TYPE_ONE = 1;
    /** The larger ID-2/ID-3 formats (booklet pages, sides 1.42 : 1). */
    public static final int TYPE_TWO = 2;

    /**
     * TYPE_TWO or TYPE_ONE from the side ratio of the first page's corners (the formats part at
     * 1.5); 0 when nothing was located yet (null result, no corners).
     */
    public static int getPageType(CropResult result) {
        if (result == null || result.corners == null || result.corners.isEmpty()) return 0;
        CornerQuad q = result.corners.get(0);
        if (q == null || q.leftTop == null || q.rightTop == null || q.leftBottom == null) return 0;
        double width = Math.hypot(q.rightTop.x - q.leftTop.x, q.rightTop.y - q.leftTop.y);
        double height = Math.hypot(q.leftBottom.x - q.leftTop.x, q.leftBottom.y - q.leftTop.y);
        if (width == 0 || height == 0) return 0;
        double ratio = Math.max(width, height) / Math.min(width, height);
        return ratio < 1.5 ? TYPE_TWO : TYPE_ONE;
    }
}
