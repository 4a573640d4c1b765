/*
 * Resolves each look-and-feel value of the reader screens from the RFID settings held by the
 * ReaderController singleton, applying a fallback whenever a value is unset or unusable. The class
 * keeps no state of its own: every getter reads the settings again, so a change to them shows up
 * at the next call. Missing drawables fall back to bundled resources, color strings that fail to
 * parse are logged and replaced by a default, and out-of-range numbers are replaced by fixed
 * constants. Sizes given in dp are turned into pixels with the Context's display metrics. The
 * capture-screen getters near the end share three helpers: parseColor, positive and flag.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.ImageView;

import resources.ColorIds;
import resources.DimenIds;
import resources.DrawableIds;

import n7.ResultItem;

import org.json.JSONObject;

import utils.DeviceChecks;
import p6.ExceptionLogger;

/**
 * Reads the customization values from the reader's settings and falls back
 * to default values when a value is missing or out of range.
 */
class ThemeUtils {

    /**
     * The matrix is passed through as stored, so a null from the settings reaches the caller
     * unchanged; the same holds for the frame, header, footer and outline matrices.
     */
    static Matrix getImageMatrix() {
        return ReaderController.getInstance().getRfidSettings().getImageMatrix();
    }

    /**
     * A null scale type becomes CENTER_INSIDE; the frame, header, footer and outline scale types
     * follow the same rule.
     */
    static ImageView.ScaleType getImageScaleType() {
        ImageView.ScaleType defaultScale = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType oldScale = ReaderController.getInstance().getRfidSettings().getImageScaleType();
        if (oldScale == null) return defaultScale;
        else return oldScale;
    }

    static Drawable getOverlayDrawable() {
        return ReaderController.getInstance().getRfidSettings().getOverlayDrawable();
    }

    static Matrix getFrameMatrix() {
        return ReaderController.getInstance().getRfidSettings().getFrameMatrix();
    }

    static ImageView.ScaleType getFrameScaleType() {
        ImageView.ScaleType defaultScale = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType oldScale = ReaderController.getInstance().getRfidSettings().getFrameScaleType();
        if (oldScale == null) return defaultScale;
        else return oldScale;
    }

    /**
     * Null or negative gives 1. There is no upper bound, so 2.5 is returned as is, and 0 is kept.
     */
    static double getFrameAlpha() {
        if (ReaderController.getInstance().getRfidSettings().getFrameAlpha() != null &&
                ReaderController.getInstance().getRfidSettings().getFrameAlpha() >= 0)
            return ReaderController.getInstance().getRfidSettings().getFrameAlpha();
        else return 1;
    }

    /**
     * The bundled header drawable is loaded before the setting is checked, so the resource lookup
     * happens even when a custom drawable replaces it.
     */
    static Drawable getHeaderDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(ImageResIds.headerDrawable);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getHeaderDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static Matrix getHeaderMatrix() {
        return ReaderController.getInstance().getRfidSettings().getHeaderMatrix();
    }

    static ImageView.ScaleType getHeaderScaleType() {
        ImageView.ScaleType defaultScale = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType oldScale = ReaderController.getInstance().getRfidSettings().getHeaderScaleType();
        if (oldScale == null) return defaultScale;
        else return oldScale;
    }

    /**
     * The footer falls back to the same document drawable that getDocumentIconDrawable and the
     * next-page images use.
     */
    static Drawable getFooterDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(ImageResIds.documentDrawable);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getFooterDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static Matrix getFooterMatrix() {
        return ReaderController.getInstance().getRfidSettings().getFooterMatrix();
    }

    static ImageView.ScaleType getFooterScaleType() {
        ImageView.ScaleType defaultScale = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType oldScale = ReaderController.getInstance().getRfidSettings().getFooterScaleType();
        if (oldScale == null) return defaultScale;
        else return oldScale;
    }

    /**
     * The fallback chain starts at getDefaultColor. For example, a primary setting of "#FF0000"
     * gives 0xFFFF0000; "#GG0000" makes Color.parseColor throw, the exception is logged, and the
     * default color is returned.
     */
    static int getPrimaryColor(Context context) {
        int defaultColor = getDefaultColor(context);
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getPrimaryColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            defaultColor = Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    static String getTitleText() {
        return ReaderController.getInstance().getRfidSettings().getTitleText();
    }

    /**
     * Same chain as getPrimaryColor, read from the secondary setting.
     */
    static int getSecondaryColor(Context context) {
        int defaultColor = getDefaultColor(context);
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getSecondaryColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            defaultColor = Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    /**
     * -1 marks "unset" for callers, and it is also returned for any negative value; 0 is a valid
     * width and is returned.
     */
    static double getStrokeWidth() {
        if (ReaderController.getInstance().getRfidSettings().getStrokeWidth() != null &&
                ReaderController.getInstance().getRfidSettings().getStrokeWidth() >= 0)
            return ReaderController.getInstance().getRfidSettings().getStrokeWidth();
        else return -1;
    }

    /**
     * Unlike the primary and secondary colors, this does not go through getDefaultColor; white is
     * the fixed fallback.
     */
    static int getStrokeColor() {
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getStrokeColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            return Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return Color.WHITE;
    }

    static Typeface getTitleTypeface() {
        Typeface defaultTypeface = Typeface.DEFAULT;
        Typeface titleTypeface = ReaderController.getInstance().getRfidSettings().getTitleTypeface();
        return titleTypeface != null ? titleTypeface : defaultTypeface;
    }

    /**
     * Sizes under 8 are treated as unset. For example, 6 gives 14, while 8 is returned as 8.
     */
    static int getTextSize() {
        if (ReaderController.getInstance().getRfidSettings().getTextSize() != null &&
                ReaderController.getInstance().getRfidSettings().getTextSize() >= 8)
            return ReaderController.getInstance().getRfidSettings().getTextSize();
        else return 14;
    }

    static String getSubtitleText() {
        return ReaderController.getInstance().getRfidSettings().getSubtitleText();
    }


    /**
     * A set, parsable string is returned. In every other case the result is the value computed
     * from the default color.
     */
    static int getSubtitleColor(Context context) {
        int defaultColor = getDefaultColor(context);
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getSubtitleColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            return Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    /**
     * As with getStrokeWidth, -1 stands for unset or negative, and 0 passes through.
     */
    static double getSubtitleSize() {
        if (ReaderController.getInstance().getRfidSettings().getSubtitleSize() != null &&
                ReaderController.getInstance().getRfidSettings().getSubtitleSize() >= 0)
            return ReaderController.getInstance().getRfidSettings().getSubtitleSize();
        else return -1;
    }

    /**
     * White is the fixed fallback here too, not the default color.
     */
    static int getHintColor() {
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getHintColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            return Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return Color.WHITE;
    }

    static Typeface getHintTypeface() {
        Typeface defaultTypeface = Typeface.DEFAULT;
        Typeface hintTypeface = ReaderController.getInstance().getRfidSettings().getHintTypeface();
        return hintTypeface != null ? hintTypeface : defaultTypeface;
    }

    /**
     * Same threshold as getTextSize: anything below 8, or null, gives 14.
     */
    static int getHintSize() {
        if (ReaderController.getInstance().getRfidSettings().getHintSize() != null &&
                ReaderController.getInstance().getRfidSettings().getHintSize() >= 8)
            return ReaderController.getInstance().getRfidSettings().getHintSize();
        else return 14;
    }

    /**
     * Base of every color chain that starts from the default color: the bundled resource color
     * comes first, then a parsable default-color setting overrides it.
     */
    static int getDefaultColor(Context context) {
        int defaultColor = context.getResources().getColor(ColorIds.defaultColor);
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getDefaultColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            defaultColor = Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    /**
     * The background falls back to the default color, not to transparency; use
     * getBackgroundDrawable for a transparent default.
     */
    static int getBackgroundColor(Context context) {
        int defaultColor = getDefaultColor(context);
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getBackgroundColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            defaultColor = Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    /**
     * A positive setting is taken as dp and converted, so 4 at a density of 2.0 gives 8 px. Zero,
     * negative or null returns the resource dimension, which getDimension already gives in pixels.
     */
    static float getCornerRadius(Context context) {
        float defaultRadius = context.getResources().getDimension(DimenIds.cornerRadius);
        if (ReaderController.getInstance().getRfidSettings().getCornerRadius() != null &&
                ReaderController.getInstance().getRfidSettings().getCornerRadius() > 0) {
            float cornerRadius = ReaderController.getInstance().getRfidSettings().getCornerRadius();
            return TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    cornerRadius,
                    context.getResources().getDisplayMetrics());
        } else return defaultRadius;
    }

    /**
     * The pixel value is truncated by the int cast. For example, 3 dp at a density of 1.5 is 4.5
     * px and becomes 4.
     */
    static int getPaddingPx(Context context) {
        Integer padding = ReaderController.getInstance().getRfidSettings().getPadding();

        if (padding != null && padding > 0) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    padding,
                    context.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    /**
     * Same fallback chain as the primary color, ending at the primary color.
     */
    static int getProgressColor(Context context) {
        // Java evaluates both arguments first, so getPrimaryColor, and with it getDefaultColor,
        // runs even when the progress color parses.
        return parseColor(ReaderController.getInstance().getRfidSettings().getProgressColor(), getPrimaryColor(context));
    }

    /**
     * A positive setting is taken in dp and converted to px, as for the padding. Unset, zero or
     * negative gives 0, which keeps the layout's size.
     */
    static int getProgressSize(Context context) {
        Integer size = ReaderController.getInstance().getRfidSettings().getProgressSize();
        // positive turns null, zero and negative into 0, and 0 dp converts to 0 px at any density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, positive(size, 0), context.getResources().getDisplayMetrics());
    }

    /**
     * A custom close-button drawable replaces the bundled one; the same pattern is used for the
     * next button and the background drawable.
     */
    static Drawable getCloseButtonDrawable(Context context) {
        Drawable defaultDrawable = context.getResources().getDrawable(DrawableIds.closeButton);
        if (ReaderController.getInstance().getRfidSettings().getCloseButtonDrawable() != null)
            return ReaderController.getInstance().getRfidSettings().getCloseButtonDrawable();
        return defaultDrawable;
    }

    /**
     * Only values from 0 to 1 inclusive are kept; anything else, such as 1.2, gives 0.3.
     */
    static float getAlpha() {
        if (ReaderController.getInstance().getRfidSettings().getAlpha() != null &&
                ReaderController.getInstance().getRfidSettings().getAlpha() >= 0 &&
                ReaderController.getInstance().getRfidSettings().getAlpha() <= 1)
            return ReaderController.getInstance().getRfidSettings().getAlpha();
        else return 0.3f;
    }

    static Drawable getNextButtonDrawable(Context context) {
        Drawable defaultDrawable = context.getResources().getDrawable(DrawableIds.nextButton);
        if (ReaderController.getInstance().getRfidSettings().getNextButtonDrawable() != null)
            return ReaderController.getInstance().getRfidSettings().getNextButtonDrawable();
        return defaultDrawable;
    }

    static Drawable getBackgroundDrawable(Context context) {
        // The system transparent color resource serves as the default background drawable.
        Drawable defaultDrawable = context.getResources().getDrawable(android.R.color.transparent);
        if (ReaderController.getInstance().getRfidSettings().getBackgroundDrawable() != null)
            return ReaderController.getInstance().getRfidSettings().getBackgroundDrawable();
        return defaultDrawable;
    }


    static JSONObject getConfigJson() {
        return ReaderController.getInstance().getRfidSettings().getConfigJson();
    }

    static Matrix getOutlineMatrix() {
        return ReaderController.getInstance().getRfidSettings().getOutlineMatrix();
    }

    /**
     * result and its name must be non-null, since equals is called on the name.
     */
    static boolean isPreviewDisabled(ResultItem result, int cameraId, int auxCameraId) {
        // For the Capture and FullAuth scenarios on the same camera, an emulated or rooted device
        // always gets false, whatever the setting says; every other case returns the setting.
        if ((result.name.equals("Capture") ||
                result.name.equals("FullAuth")) &&
                ReaderSettings.isSameCamera(cameraId, auxCameraId) &&
                (DeviceChecks.isEmulated() ||
                        DeviceChecks.isRooted())) {
            return false;
        }
        return ReaderController.getInstance().getRfidSettings().isPreviewDisabled();
    }

    static ImageView.ScaleType getOutlineScaleType() {
        ImageView.ScaleType defaultScale = ImageView.ScaleType.CENTER_INSIDE;
        ImageView.ScaleType oldScale = ReaderController.getInstance().getRfidSettings().getOutlineScaleType();
        if (oldScale == null) return defaultScale;
        else return oldScale;
    }

    static boolean isHelpEnabled() {
        return ReaderController.getInstance().getRfidSettings().isHelpEnabled();
    }

    /**
     * Green is the fixed fallback for the outline.
     */
    static int getOutlineColor() {
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getOutlineColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            return Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return Color.GREEN;
    }

    static boolean isFlashEnabled() {
        return ReaderController.getInstance().getRfidSettings().isFlashEnabled();
    }

    /**
     * The resource dimension is already in pixels and is truncated to int. A positive setting is
     * read as dp, so 2 at a density of 3.0 gives 6 px.
     */
    static int getOutlineWidth(Context context) {
        int defaultWidth = (int) context.getResources().getDimension(DimenIds.outlineWidth);
        Integer width = ReaderController.getInstance().getRfidSettings().getOutlineWidth();
        if (width != null && width > 0) {
            defaultWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    width,
                    context.getResources().getDisplayMetrics());
        }
        return defaultWidth;
    }

    static boolean isVibrationEnabled() {
        return ReaderController.getInstance().getRfidSettings().isVibrationEnabled();
    }

    /**
     * Zero counts as unset here (the test is > 0), so both 0 and null give 10.
     */
    static float getShadowRadius() {
        if (ReaderController.getInstance().getRfidSettings().getShadowRadius() != null &&
                ReaderController.getInstance().getRfidSettings().getShadowRadius() > 0)
            return ReaderController.getInstance().getRfidSettings().getShadowRadius();
        else return 10;
    }

    static boolean isProgressEnabled() {
        return ReaderController.getInstance().getRfidSettings().isProgressEnabled();
    }

    /**
     * White is the fixed fallback for the border.
     */
    static int getBorderColor() {
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getBorderColor();
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            return Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return Color.WHITE;
    }

    /**
     * frameType must not be null, since equals is called on it. "max" returns 0
     * before any setting is read.
     */
    static double getDocumentAspectRatio(String frameType, boolean oldTransitionResultPageMode,
                                         ResultItem result) {
        if (frameType.equals("max")) {
            return 0;
        }
        // A positive configured ratio overrides everything derived from the scenario.
        if (ReaderController.getInstance().getRfidSettings().getDocumentAspectRatio() != null
                && ReaderController.getInstance().getRfidSettings().getDocumentAspectRatio() > 0) {
            return ReaderController.getInstance().getRfidSettings().getDocumentAspectRatio();

        } else {
            // In the old result-page mode, the scenario's height ratio is preferred when it is
            // positive.
            if (oldTransitionResultPageMode && result.heightRatio > 0)
                return result.heightRatio;
            // For the "document" frame, 1.59 is used without looking at the scenario, so result
            // may be null only on this path or the earlier ones.
            if (frameType.equals("document")) return 1.59;
            // Otherwise the scenario's width ratio is used. For example, frame "scenario", setting
            // unset, old mode false and widthRatio 1.33 give 1.33; a widthRatio of 0 gives 1.59.
            return result.widthRatio > 0 ? result.widthRatio : 1.59;

        }
    }

    /**
     * A null cap becomes ROUND.
     */
    static Paint.Cap getStrokeCap() {
        Paint.Cap defaultCap = Paint.Cap.ROUND;
        Paint.Cap oldCap = ReaderController.getInstance().getRfidSettings().getStrokeCap();
        if (oldCap != null) return oldCap;
        else return defaultCap;
    }

    /**
     * 25 dp is used unless a positive size is set. For example, at a density of 3.0 the default
     * gives 75 px.
     */
    static int getIconSize(Context context) {
        int size = 25;
        Integer oldSize = ReaderController.getInstance().getRfidSettings().getIconSize();
        if (oldSize != null && oldSize > 0) {
            size = oldSize;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, context.getResources().getDisplayMetrics()
        );
    }

    /**
     * Unlike the icon size, the padding is returned as stored, without a dp-to-px conversion;
     * null, zero and negative give 0.
     */
    static int getIconPadding() {
        return (ReaderController.getInstance().getRfidSettings().getIconPadding() != null &&
                ReaderController.getInstance().getRfidSettings().getIconPadding() > 0) ?
                ReaderController.getInstance().getRfidSettings().getIconPadding()
                : 0;
    }

    /**
     * Same decision order as getDocumentAspectRatio, using the minimum ratios and 1.42 in place of
     * 1.59.
     */
    static double getAspectRatioMin(String frameType, boolean oldTransitionResultPageMode, ResultItem result) {
        if (frameType.equals("max")) {
            return 0;
        }
        if (ReaderController.getInstance().getRfidSettings().getAspectRatioMin() != null
                && ReaderController.getInstance().getRfidSettings().getAspectRatioMin() > 0) {
            return ReaderController.getInstance().getRfidSettings().getAspectRatioMin();

        } else {
            if (oldTransitionResultPageMode && result.minHeightRatio > 0)
                return result.minHeightRatio;

            if (frameType.equals("document")) return 1.42;
            return result.minWidthRatio > 0 ? result.minWidthRatio : 1.42;

        }
    }

    /**
     * Only 0 and 1 are accepted; 2, -1 or null give 0.
     */
    static int getLayoutMode() {
        Integer layoutMode = ReaderController.getInstance().getRfidSettings().getLayoutMode();
        int mode = 0;
        if (layoutMode != null && layoutMode >= 0 && layoutMode <= 1) mode = layoutMode;
        return mode;
    }

    /**
     * Values from 0 to 2 inclusive are kept; anything else gives 1.
     */
    static double getScaleFactor() {
        return (ReaderController.getInstance().getRfidSettings().getScaleFactor() != null &&
                ReaderController.getInstance().getRfidSettings().getScaleFactor() >= 0 &&
                ReaderController.getInstance().getRfidSettings().getScaleFactor() <= 2) ?
                ReaderController.getInstance().getRfidSettings().getScaleFactor() : 1;
    }

    /**
     * The fallback is black, and the default color does not take part.
     */
    static int getDefaultTextColor() {
        String oldColorStr = ReaderController.getInstance().getRfidSettings().getDefaultTextColor();
        int defaultColor = Color.BLACK;
        if (oldColorStr != null && !oldColorStr.isEmpty()) try {
            defaultColor = Color.parseColor(oldColorStr);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    /**
     * The logo, icon, barcode, photo and signature getters all return the custom drawable when set
     * and the bundled one otherwise.
     */
    static Drawable getLogoDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(DrawableIds.logo);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getLogoDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static Drawable getIconDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(DrawableIds.icon);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getIconDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static Drawable getBarcodeDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(DrawableIds.barcode);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getBarcodeDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static Drawable getPhotoDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(DrawableIds.photo);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getPhotoDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static Drawable getSignatureDrawable(Context context) {
        Drawable defaultDrawable = context.getResources()
                .getDrawable(DrawableIds.signature);
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getSignatureDrawable();
        if (oldImage == null) return defaultDrawable;
        else return oldImage;
    }

    static SpannableString getSpannableText() {
        return ReaderController.getInstance().getRfidSettings().getSpannableText();
    }

    /**
     * -1 marks unset or negative, as for the stroke width.
     */
    static double getBorderWidth() {
        if (ReaderController.getInstance().getRfidSettings().getBorderWidth() != null &&
                ReaderController.getInstance().getRfidSettings().getBorderWidth() >= 0)
            return ReaderController.getInstance().getRfidSettings().getBorderWidth();
        else return -1;
    }

    /**
     * item and its name must be non-null, since equals is called on the name.
     */
    static Drawable getDocumentIconDrawable(Context context, ResultItem item) {
        Drawable defaultDrawable;
        if (item.name.equals("CreditCard")) {
            defaultDrawable = context.getResources()
                    .getDrawable(ImageResIds.creditCardDrawable);
            // The CreditCard icon is painted white with SRC_ATOP, which keeps its shape and
            // replaces its colors.
            defaultDrawable.setColorFilter(context.getResources().getColor(android.R.color.white),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            defaultDrawable = context.getResources().getDrawable(ImageResIds.documentDrawable);
        }
        // A custom icon replaces both defaults, and the white filter is not applied to it.
        Drawable oldImage = ReaderController.getInstance().getRfidSettings().getDocumentIconDrawable();
        return oldImage != null ? oldImage : defaultDrawable;
    }

    // The camera capture screen. Unset values give the defaults named; a null image keeps the
    // control's own look.

    private static j7.RfidSettings capture() {
        // Each call fetches the settings from the controller again, so the getters below always
        // see the current object.
        return ReaderController.getInstance().getRfidSettings();
    }

    /** An unset or unparsable color gives the default. */
    private static int parseColor(String color, int defaultColor) {
        // Color.parseColor takes #RRGGBB, #AARRGGBB and a set of color names; anything else throws
        // IllegalArgumentException, which is logged before the default is returned.
        if (color != null && !color.isEmpty()) try {
            return Color.parseColor(color);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return defaultColor;
    }

    /** Only positive sizes are kept. */
    private static int positive(Integer value, int defaultValue) {
        // Null, 0 and -5 give the default, while 12 gives 12; the int result widens to float in
        // the float getters.
        return value != null && value > 0 ? value : defaultValue;
    }

    /**
     * Unboxes the Boolean, using the default for null.
     */
    private static boolean flag(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    static String getTopHintText() { return capture().topHintText; }
    static String getBottomHintText() { return capture().bottomHintText; }
    /**
     * Both hints are shown unless a setting turns them off; placing the hint above the frame is
     * off by default.
     */
    static boolean isTopHintVisible() { return flag(capture().topHintVisible, true); }
    static boolean isBottomHintVisible() { return flag(capture().bottomHintVisible, true); }
    static boolean isHintAboveFrame() { return flag(capture().hintAboveFrame, false); }
    static int getTopHintColor() { return parseColor(capture().topHintColor, Color.WHITE); }
    static int getBottomHintColor() { return parseColor(capture().bottomHintColor, Color.WHITE); }
    /**
     * Hint sizes are returned as stored, with no dp-to-px conversion, unlike getToolbarSize.
     */
    static float getTopHintSize() { return positive(capture().topHintSize, 16); }
    static float getBottomHintSize() { return positive(capture().bottomHintSize, 14); }
    /**
     * The style is an int constant from Typeface; null gives Typeface.NORMAL.
     */
    static int getTopHintStyle() { return capture().topHintStyle != null ? capture().topHintStyle : Typeface.NORMAL; }
    static int getBottomHintStyle() { return capture().bottomHintStyle != null ? capture().bottomHintStyle : Typeface.NORMAL; }

    /**
     * A null typeface becomes Typeface.DEFAULT, for the top and the bottom hint alike.
     */
    static Typeface getTopHintTypeface(Context context) {
        return capture().topHintTypeface != null ? capture().topHintTypeface : Typeface.DEFAULT;
    }

    static Typeface getBottomHintTypeface(Context context) {
        return capture().bottomHintTypeface != null ? capture().bottomHintTypeface : Typeface.DEFAULT;
    }

    static Drawable getHintBackground(Context context) { return capture().hintBackground; }
    static Drawable getTopPanelBackground(Context context) { return capture().topPanelBackground; }
    static Drawable getBottomPanelBackground(Context context) { return capture().bottomPanelBackground; }
    /** 0 leaves the panel without height. */
    static int getTopPanelHeight() { return positive(capture().topPanelHeight, 0); }
    /**
     * As for the top panel, null, zero or negative gives 0.
     */
    static int getBottomPanelHeight() { return positive(capture().bottomPanelHeight, 0); }

    /** White by default; turns green (getFrameDetectedColor) while a document is found. */
    static int getFrameColor() { return parseColor(capture().frameColor, Color.WHITE); }
    /**
     * Green is the fallback when the detected-state color is unset or unparsable.
     */
    static int getFrameDetectedColor() { return parseColor(capture().frameDetectedColor, Color.GREEN); }

    /** A positive dash length (dp) gives dashed frame lines, otherwise solid (null). */
    static android.graphics.PathEffect getFrameLineStyle(Context context) {
        Integer dash = capture().frameLineDash;
        // Null, zero or negative gives no path effect.
        if (dash == null || dash <= 0)
            return null;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dash, context.getResources().getDisplayMetrics());
        // The dash length is used for both the drawn and the gap interval, starting at phase 0.
        // For example, 4 dp at a density of 2.0 gives 8 px on and 8 px off.
        return new android.graphics.DashPathEffect(new float[]{px, px}, 0);
    }

    /**
     * 3 is used unless a positive width is set; the value is not converted from dp.
     */
    static float getFrameLineWidth() { return positive(capture().frameLineWidth, 3); }
    /** The length of the frame's corner lines; 0 draws whole sides. */
    static float getFrameLineLength() { return positive(capture().frameLineLength, 0); }
    /**
     * 16 is used unless a positive offset is set.
     */
    static float getFrameOffsetWidth() { return positive(capture().frameOffsetWidth, 16); }
    /** May be negative (up); unset gives 0. */
    static float getFrameVerticalOffset() { return capture().frameVerticalOffset != null ? capture().frameVerticalOffset : 0; }

    /** The full authenticity frame applies to the FullAuth scenario on the aux camera. */
    static boolean useFullAuthFrame(ResultItem scenario, int cameraId, int auxCameraId) {
        // A null scenario gives false, and "FullAuth".equals also tolerates a null name.
        return scenario != null && "FullAuth".equals(scenario.name) && ReaderSettings.isSameCamera(cameraId, auxCameraId);
    }

    /** Width to height of that frame; unset gives 1.42. */
    static float getFullAuthFrameRatio() {
        // A zero or negative ratio is treated like unset.
        return capture().fullAuthFrameRatio != null && capture().fullAuthFrameRatio > 0 ? capture().fullAuthFrameRatio : 1.42f;
    }

    /**
     * The close button, shutter and frame-change control are shown by default; the skip-page
     * control is hidden by default.
     */
    static boolean isCloseButtonVisible() { return flag(capture().closeButtonVisible, true); }
    static boolean isShutterVisible() { return flag(capture().shutterVisible, true); }
    static boolean isChangeFrameVisible() { return flag(capture().changeFrameVisible, true); }
    static boolean isSkipPageVisible() { return flag(capture().skipPageVisible, false); }
    static int getShutterColor() { return parseColor(capture().shutterColor, Color.WHITE); }
    static Drawable getShutterImage(Context context) { return capture().shutterImage; }
    static Drawable getCameraSwitchImage(Context context) { return capture().cameraSwitchImage; }
    static Drawable getTorchOnImage(Context context) { return capture().torchOnImage; }
    static Drawable getTorchOffImage(Context context) { return capture().torchOffImage; }
    static Drawable getFrameExpandImage(Context context) { return capture().frameExpandImage; }
    static Drawable getFrameCollapseImage(Context context) { return capture().frameCollapseImage; }
    static Drawable getHelpImage(Context context) { return capture().helpImage; }

    /** The next-page button image by default. */
    static Drawable getSkipPageImage(Context context) {
        // The chain continues inside getNextButtonDrawable, so with nothing set the bundled
        // next-button drawable is returned.
        return capture().skipPageImage != null ? capture().skipPageImage : getNextButtonDrawable(context);
    }

    /** The button size in px; unset gives 0 (the layout's own). */
    static float getToolbarSize(Context context) {
        // The result stays a float and is not truncated; unset gives 0 px at any density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, positive(capture().toolbarSize, 0),
                context.getResources().getDisplayMetrics());
    }

    /** The scenario's document icon by default. */
    static Drawable getHelpAnimationImage(Context context, ResultItem scenario) {
        // Without a custom image, scenario must be non-null, because getDocumentIconDrawable reads
        // its name.
        return capture().helpAnimationImage != null ? capture().helpAnimationImage : getDocumentIconDrawable(context, scenario);
    }

    /** 0 (unset) leaves the image untinted. */
    static int getHelpAnimationTint() { return parseColor(capture().helpAnimationTint, 0); }
    /**
     * 120 is used unless a positive size is set.
     */
    static int getHelpAnimationSize() { return positive(capture().helpAnimationSize, 120); }

    /**
     * The next-page animation is on unless a setting turns it off.
     */
    static boolean isNextPageAnimationEnabled() { return flag(capture().nextPageAnimationEnabled, true); }

    static Drawable getNextPageFrontImage(Context context) {
        // Both the front and back images fall back to the same bundled document drawable.
        return capture().nextPageFrontImage != null ? capture().nextPageFrontImage : context.getResources().getDrawable(ImageResIds.documentDrawable);
    }

    static Drawable getNextPageBackImage(Context context) {
        return capture().nextPageBackImage != null ? capture().nextPageBackImage : context.getResources().getDrawable(ImageResIds.documentDrawable);
    }

    /**
     * A tint of 0 also comes back when the setting is explicitly "#00000000", so that value cannot
     * be told apart from unset.
     */
    static int getNextPageFrontTint() { return parseColor(capture().nextPageFrontTint, 0); }
    static int getNextPageBackTint() { return parseColor(capture().nextPageBackTint, 0); }
    /**
     * Each side defaults to 120 unless a positive size is set.
     */
    static int getNextPageFrontSize() { return positive(capture().nextPageFrontSize, 120); }
    static int getNextPageBackSize() { return positive(capture().nextPageBackSize, 120); }

    static int getTimerTextColor() { return parseColor(capture().timerTextColor, Color.WHITE); }
    static float getTimerTextSize() { return positive(capture().timerTextSize, 32); }
    /**
     * As an ARGB int, 0x80000000 is black with alpha 128 of 255.
     */
    static int getTimerBackgroundColor() { return parseColor(capture().timerBackgroundColor, 0x80000000); }
    /**
     * 8 is used unless a positive stroke width is set; the timer text size defaults to 32 the same
     * way.
     */
    static float getTimerStrokeWidth() { return positive(capture().timerStrokeWidth, 8); }
}
