package n7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralnevio.documentreader.api.internal.utils.DocReaderBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one recognition session, as the result parser fills them from the core's reply.
 */
public class CropResult {
    /** Result code; for RFID reading the scan mode. */
    public int code;
    public String sessionId;
    /** Milliseconds spent in processing (for the flash stage, the flash time). */
    public int elapsedTime;
    /** Light-check countdown, in seconds. */
    public int timerDuration;
    public boolean focusLock;
    /** Non-zero when the document has more pages to scan. */
    public int morePagesAvailable;
    public TextResult textResult;
    /** Result images, null when the reply holds none. */
    public List<ImageField> images;
    /** The core's result containers; sent back to the core with the next frame. */
    public List<Container> containers;
    /** The detected document position per page. */
    public List<CornerQuad> corners = new ArrayList<>();
    public ProcessingStatus processingStatus = new ProcessingStatus();

    /** Empties the results. */
    public void clear() {
        code = 0;
        sessionId = null;
        elapsedTime = 0;
        timerDuration = 0;
        focusLock = false;
        morePagesAvailable = 0;
        textResult = null;
        images = null;
        containers = null;
        corners.clear();
        processingStatus = new ProcessingStatus();
    }

    /** Value of the first text field of this type, or null. */
    public String getStringField(int fieldType) {
        if (textResult == null) {
            return null;
        }
        for (TextField field : textResult.fields) {
            if (field.fieldType == fieldType && !field.values.isEmpty()) {
                return field.values.get(0).value;
            }
        }
        return null;
    }

    /**
     * Number of result containers of a type (0: any), a light (-1: any) on a page (-1: any).
     */
    public int countResults(int resultType, int light, int pageIndex) {
        int count = 0;
        if (containers != null) {
            for (Container container : containers) {
                if ((resultType == 0 || container.resultType == resultType)
                        && (light == -1 || container.light == light)
                        && (pageIndex == -1 || container.pageIndex == pageIndex)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The first image of this field type, source, page and light, decoded; null if there is none. */
    public DocReaderBitmap getImageBitmap(int fieldType, int source, int pageIndex, int light) {
        if (images == null) {
            return null;
        }
        for (ImageField image : images) {
            if (image.fieldType == fieldType && image.source == source && image.pageIndex == pageIndex
                    && image.light == light && image.value != null) {
                byte[] bytes = Base64.decode(image.value, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                return bitmap == null ? null : new DocReaderBitmap(bitmap);
            }
        }
        return null;
    }

    /** One result image: base64 of the encoded picture. */
    public static class ImageField {
        public int fieldType;
        public int source;
        public int pageIndex;
        public int light;
        public String value;
    }

    /** One result container of the core: its type, light and page, and its JSON. */
    public static class Container {
        public int resultType;
        public int light;
        public int pageIndex;
        public String data;
    }

    /** Processing progress of the session. */
    public static class ProcessingStatus {
        private final PageInfo pageInfo = new PageInfo();

        public PageInfo getPageInfo() {
            return pageInfo;
        }
    }

    /** Page counters of the session. */
    public static class PageInfo {
        public int processedPages;

        public int getProcessedPages() {
            return processedPages;
        }
    }
}
