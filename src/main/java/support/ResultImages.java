package support;

import java.util.ArrayList;
import java.util.List;

import n7.CropResult;

/**
 * The images of a result, for upload to the recognition web service.
 */
public class ResultImages {
    /** The base64 images of the result, in result order; empty when it holds none. */
    public static List<String> extract(CropResult result) {
        List<String> images = new ArrayList<>();
        if (result != null && result.images != null) {
            for (CropResult.ImageField image : result.images) {
                if (image.value != null)
                    images.add(image.value);
            }
        }
        return images;
    }
}
