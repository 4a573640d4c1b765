/*
 * Checks how result codes and field ids become display strings, how ThemeUtils reads the shared
 * RfidSettings with range checks and colour fallbacks, and that WLT decoding gives null. setUp
 * resets the controller's components and then takes the settings object from it, so the fields a
 * test writes are the ones ThemeUtils reads. Because of the reset, no value carries from one test
 * to the next. Each test sets fields directly and compares the getters' answers with resource
 * values or fixed defaults.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messages.FieldStrings;
import app.messages.ResultStrings;
import j7.RfidSettings;
import n7.ResultItem;

/**
 * Result and field messages, customization getters and WLT decoding.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndThemeTest {
    private Context context;
    /**
     * The same settings instance ThemeUtils reads, so writing its fields is how each test changes
     * the theme.
     */
    private RfidSettings settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before getRfidSettings, so the settings fetched are the freshly reset ones and
        // not those written by an earlier test.
        ReaderController.getInstance().resetComponents();
        settings = ReaderController.getInstance().getRfidSettings();
    }

    @Test
    public void resultCodeGivesItsOwnStringAndUnknownCodesTheGenericOne() {
        // Expected for any code without its own entry, such as 12345 below.
        String generic = context.getString(t2_2.c);
        assertEquals(context.getString(t2_2.D0), ResultStrings.getStringForCode(context, -2147458430));
        // two codes share one message
        assertEquals(ResultStrings.getStringForCode(context, -2097151968), ResultStrings.getStringForCode(context, -2097151967));
        assertEquals(generic, ResultStrings.getStringForCode(context, 12345));
        // A null context gives an empty string rather than an exception.
        assertEquals("", ResultStrings.getStringForCode(null, 1));
    }

    @Test
    public void fieldIdGivesItsLabelOrTheNumber() {
        assertEquals(context.getString(t2_2.fh), FieldStrings.getLabelForCode(context, 6));
        // Field 7 has no label of its own, so its id comes back as text.
        assertEquals("7", FieldStrings.getLabelForCode(context, 7));
        assertEquals("", FieldStrings.getLabelForCode(null, 6));
    }

    @Test
    public void unsetSettingsGiveTheDefaults() {
        // Colour getters with nothing set fall back to this resource colour, while stroke, outline
        // and text colours return fixed constants.
        int resourceColor = context.getResources().getColor(resources.ColorIds.defaultColor);
        assertEquals(resourceColor, ThemeUtils.getPrimaryColor(context));
        assertEquals(resourceColor, ThemeUtils.getBackgroundColor(context));
        assertEquals(resourceColor, ThemeUtils.getSubtitleColor(context));
        assertEquals(Color.WHITE, ThemeUtils.getStrokeColor());
        assertEquals(Color.GREEN, ThemeUtils.getOutlineColor());
        assertEquals(Color.BLACK, ThemeUtils.getDefaultTextColor());
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, ThemeUtils.getImageScaleType());
        assertEquals(14, ThemeUtils.getTextSize());
        assertEquals(0.3f, ThemeUtils.getAlpha(), 0);
        assertEquals(-1, ThemeUtils.getStrokeWidth(), 0);
        assertEquals(0, ThemeUtils.getPaddingPx(context));
        // An unset corner radius comes from the dimension resource, while a set one is scaled by
        // density, as the next test shows.
        assertEquals(context.getResources().getDimension(resources.DimenIds.cornerRadius), ThemeUtils.getCornerRadius(context), 0);
        float density = context.getResources().getDisplayMetrics().density;
        // Icon size is 25 dp turned into pixels and truncated: at density 1.5 that is 37.
        assertEquals((int) (25 * density), ThemeUtils.getIconSize(context));
    }

    @Test
    public void outOfRangeSettingsFallBackAndBoundsAreKept() {
        // Each value is out of range, and the getters return their defaults rather than the
        // nearest bound. Alpha 1.5 gives 0.3, not 1, and text size 7 gives 14, not 8. Layout mode
        // 2 gives 0, scale 2.5 gives 1, frame alpha -0.5 gives 1 and shadow radius 0 gives 10.
        settings.alpha = 1.5f;
        settings.textSize = 7;
        settings.layoutMode = 2;
        settings.scaleFactor = 2.5;
        settings.frameAlpha = -0.5;
        settings.shadowRadius = 0f;
        assertEquals(0.3f, ThemeUtils.getAlpha(), 0);
        assertEquals(14, ThemeUtils.getTextSize());
        assertEquals(0, ThemeUtils.getLayoutMode());
        assertEquals(1, ThemeUtils.getScaleFactor(), 0);
        assertEquals(1, ThemeUtils.getFrameAlpha(), 0);
        assertEquals(10, ThemeUtils.getShadowRadius(), 0);

        // Values on the edges are kept as set, so alpha 1, text size 8, layout mode 1 and scale 0
        // lie inside the accepted ranges.
        settings.alpha = 1f;
        settings.textSize = 8;
        settings.layoutMode = 1;
        settings.scaleFactor = 0.0;
        settings.cornerRadius = 8f;
        assertEquals(1f, ThemeUtils.getAlpha(), 0);
        assertEquals(8, ThemeUtils.getTextSize());
        assertEquals(1, ThemeUtils.getLayoutMode());
        assertEquals(0, ThemeUtils.getScaleFactor(), 0);
        // A set corner radius is in dp: 8 at density 2 gives 16 px.
        assertEquals(8 * context.getResources().getDisplayMetrics().density, ThemeUtils.getCornerRadius(context), 0.001);
    }

    @Test
    public void unparsableColorsAreSkippedAlongTheFallbackChain() {
        // Only defaultColor parses here. Unparsable primary and subtitle colours fall back to it,
        // but the unparsable stroke colour falls back to white instead.
        settings.defaultColor = "#FF0000";
        settings.primaryColor = "not a color";
        settings.strokeColor = "#12";
        settings.subtitleColor = "nope";
        assertEquals(Color.RED, ThemeUtils.getPrimaryColor(context));
        assertEquals(Color.WHITE, ThemeUtils.getStrokeColor());
        assertEquals(Color.RED, ThemeUtils.getSubtitleColor(context));

        // With defaultColor unparsable, a colour with no setting of its own drops to the resource
        // colour, while a parsable primaryColor is still used.
        settings.defaultColor = "bad";
        settings.primaryColor = "#00FF00";
        assertEquals(context.getResources().getColor(resources.ColorIds.defaultColor), ThemeUtils.getSecondaryColor(context));
        assertEquals(Color.GREEN, ThemeUtils.getPrimaryColor(context));
    }

    @Test
    public void documentAspectRatioPrefersSettingThenResult() {
        ResultItem item = new ResultItem();
        item.widthRatio = 1.3;
        item.heightRatio = 0.7;
        // Mode "max" gives 0 whatever ratios the result holds.
        assertEquals(0, ThemeUtils.getDocumentAspectRatio("max", true, item), 0);
        assertEquals(0.7, ThemeUtils.getDocumentAspectRatio("document", true, item), 0);
        // With the flag false, "document" gives 1.59 rather than either ratio of the result, and
        // "frame" gives widthRatio.
        assertEquals(1.59, ThemeUtils.getDocumentAspectRatio("document", false, item), 0);
        assertEquals(1.3, ThemeUtils.getDocumentAspectRatio("frame", false, item), 0);
        // A set documentAspectRatio takes precedence over the result's ratios in "document" mode.
        settings.documentAspectRatio = 2.0;
        assertEquals(2.0, ThemeUtils.getDocumentAspectRatio("document", true, item), 0);
    }

    @Test
    public void wltDecodingGivesNullWithoutTheDecoder() {
        // With no decoder present the call gives null rather than throwing.
        assertNull(WltDecoderBridge.decodeWltImage("AAEC"));
    }
}
