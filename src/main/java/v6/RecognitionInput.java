package v6;

import android.graphics.Bitmap;

import com.ralnevio.documentreader.api.params.ImageInputData;

import config.DeviceConfig;

import org.json.JSONObject;

/**
 * The images to recognize (one source: a bitmap, image file or PDF bytes, several bitmaps or
 * image input data) with the session id, an optional server config and extra params.
 */
public class RecognitionInput {
    private final String sessionId;
    private Bitmap bitmap;
    private byte[] imageBytes;
    private Bitmap[] bitmaps;
    private ImageInputData[] imageInputData;
    private int type;
    private DeviceConfig config;
    private JSONObject params;
    private String primary;
    private String secondary;

    private RecognitionInput(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The bytes of an image file or PDF; the same as getImageBytes. */
    public byte[] getPdf() {
        return imageBytes;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }

    public ImageInputData[] getImageInputData() {
        return imageInputData;
    }

    /** The document type asked for. */
    public int getType() {
        return type;
    }

    public DeviceConfig getConfig() {
        return config;
    }

    /** Extra params for the core, merged into the request; may be null. */
    public JSONObject getParams() {
        return params;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    /** Builds a RecognitionInput. */
    public static class Builder {
        private final RecognitionInput input;

        public Builder(String sessionId) {
            input = new RecognitionInput(sessionId);
        }

        public Builder setBitmap(Bitmap bitmap) {
            input.bitmap = bitmap;
            return this;
        }

        public Builder setImageBytes(byte[] imageBytes) {
            input.imageBytes = imageBytes;
            return this;
        }

        public Builder setBitmaps(Bitmap[] bitmaps) {
            input.bitmaps = bitmaps;
            return this;
        }

        public Builder setImageInputs(ImageInputData[] imageInputData) {
            input.imageInputData = imageInputData;
            return this;
        }

        public Builder setType(int type) {
            input.type = type;
            return this;
        }

        public Builder setConfig(DeviceConfig config) {
            input.config = config;
            return this;
        }

        public Builder setParams(JSONObject params) {
            input.params = params;
            return this;
        }

        public Builder setTags(String primary, String secondary) {
            input.primary = primary;
            input.secondary = secondary;
            return this;
        }

        public RecognitionInput build() {
            return input;
        }
    }
}
