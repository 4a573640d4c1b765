/*
 * Looks up a display label for a numeric field id through the context's resources; three ids have
 * labels, and a null context yields an empty string.
 */
package app.messages;

import android.content.Context;
import android.content.res.Resources;

import com.ralnevio.documentreader.api.t2_2;

public class FieldStrings {

    public static String getLabelForCode(Context context, int fieldId) {
        if (context == null)
            return "";

        Resources r = context.getResources();
        switch (fieldId) {
            case 6 : return r.getString(t2_2.fh);
            case 128 : return r.getString(t2_2.Ig);
            case 24 : return r.getString(t2_2.Hb);
            // fields without a label show their numeric id
            default : return String.valueOf(fieldId);
        }
    }
}
