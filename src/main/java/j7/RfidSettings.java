/*
 * A plain mutable holder of optional look-and-feel values: the host assigns the public fields
 * directly, and readers use the getters or, for the capture-screen group, the fields themselves,
 * because that group has no getters. The boxed types (Integer, Float, Double, Boolean) let null
 * mean unset, while the primitive flags cannot tell unset from false. Nothing is copied or checked
 * here, so objects such as Matrix, Drawable and JSONObject are shared by reference with whoever
 * sets or reads them.
 */
package j7;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Customization of the reader's screens, set by the host app. Colors are strings such as "#RRGGBB",
 * sizes are in dp. Every value starts unset (null, or false for the flags); ThemeUtils then uses its
 * default.
 */
public class RfidSettings {
    /**
     * Matrix is mutable and is stored by reference, so later changes the host makes to the same
     * instance show up in these settings.
     */
    public Matrix imageMatrix, frameMatrix, headerMatrix, footerMatrix, outlineMatrix;
    public ImageView.ScaleType imageScaleType, frameScaleType, headerScaleType, footerScaleType, outlineScaleType;
    public Drawable overlayDrawable, headerDrawable, footerDrawable, closeButtonDrawable, nextButtonDrawable,
            backgroundDrawable, logoDrawable, iconDrawable, barcodeDrawable, photoDrawable, signatureDrawable,
            documentIconDrawable;
    /**
     * The last two, titleText and subtitleText, are display texts, not color strings, even though
     * they share this declaration.
     */
    public String primaryColor, secondaryColor, strokeColor, subtitleColor, hintColor, defaultColor, backgroundColor,
            outlineColor, borderColor, defaultTextColor, titleText, subtitleText;
    public Typeface titleTypeface, hintTypeface;
    /**
     * Boxed so that null means unset; an explicit 0 is a real value, not a request for the
     * default.
     */
    public Integer textSize, hintSize, padding, outlineWidth, iconSize, iconPadding, layoutMode;
    public Float cornerRadius, alpha, shadowRadius;
    /**
     * These are Double, while cornerRadius, alpha and shadowRadius above are Float, so code that
     * reads them must unbox with the matching type.
     */
    public Double frameAlpha, strokeWidth, subtitleSize, documentAspectRatio, aspectRatioMin, scaleFactor, borderWidth;
    public Paint.Cap strokeCap;
    public JSONObject configJson;
    public SpannableString spannableText;
    /**
     * Primitive booleans start false and cannot be left unset, unlike the Boolean fields of the
     * capture screen.
     */
    public boolean previewDisabled, helpEnabled, flashEnabled, vibrationEnabled, progressEnabled;

    // The camera capture screen (read through ThemeUtils). Sizes are in dp (text sizes in sp).
    public String topHintText, bottomHintText, frameColor, frameDetectedColor, topHintColor, bottomHintColor,
            shutterColor, timerTextColor, timerBackgroundColor, helpAnimationTint, nextPageFrontTint, nextPageBackTint;
    /**
     * The capture-screen fields from here through nextPageAnimationEnabled have no getters; code
     * reads the public fields directly.
     */
    public Drawable topPanelBackground, bottomPanelBackground, hintBackground, shutterImage, cameraSwitchImage,
            skipPageImage, torchOnImage, torchOffImage, frameExpandImage, frameCollapseImage, helpImage,
            helpAnimationImage, nextPageFrontImage, nextPageBackImage;
    public Typeface topHintTypeface, bottomHintTypeface;
    /** topHintStyle and bottomHintStyle are Typeface styles such as Typeface.BOLD. */
    public Integer topHintSize, bottomHintSize, topHintStyle, bottomHintStyle, topPanelHeight, bottomPanelHeight,
            frameLineWidth, frameLineLength, frameLineDash, frameOffsetWidth, frameVerticalOffset, helpAnimationSize,
            nextPageFrontSize, nextPageBackSize, timerTextSize, timerStrokeWidth, toolbarSize;
    public Float fullAuthFrameRatio;
    /**
     * Boxed Booleans have three states, so an explicit false can turn off something that the
     * default would show.
     */
    public Boolean topHintVisible, bottomHintVisible, hintAboveFrame, closeButtonVisible, shutterVisible,
            changeFrameVisible, skipPageVisible, nextPageAnimationEnabled;
    // The manual crop screen's progress bar: color string and size in dp.
    public String progressColor;
    public Integer progressSize;

    /**
     * Each getter returns the stored reference itself, with no copy, so changing a returned Matrix
     * changes these settings.
     */
    public Matrix getImageMatrix() { return imageMatrix; }
    public Matrix getFrameMatrix() { return frameMatrix; }
    public Matrix getHeaderMatrix() { return headerMatrix; }
    public Matrix getFooterMatrix() { return footerMatrix; }
    public Matrix getOutlineMatrix() { return outlineMatrix; }

    /**
     * ScaleType is an enum, so these getters return its shared constants, or null when unset.
     */
    public ImageView.ScaleType getImageScaleType() { return imageScaleType; }
    public ImageView.ScaleType getFrameScaleType() { return frameScaleType; }
    public ImageView.ScaleType getHeaderScaleType() { return headerScaleType; }
    public ImageView.ScaleType getFooterScaleType() { return footerScaleType; }
    public ImageView.ScaleType getOutlineScaleType() { return outlineScaleType; }

    public Drawable getOverlayDrawable() { return overlayDrawable; }
    public Drawable getHeaderDrawable() { return headerDrawable; }
    public Drawable getFooterDrawable() { return footerDrawable; }
    public Drawable getCloseButtonDrawable() { return closeButtonDrawable; }
    public Drawable getNextButtonDrawable() { return nextButtonDrawable; }
    public Drawable getBackgroundDrawable() { return backgroundDrawable; }
    public Drawable getLogoDrawable() { return logoDrawable; }
    public Drawable getIconDrawable() { return iconDrawable; }
    public Drawable getBarcodeDrawable() { return barcodeDrawable; }
    public Drawable getPhotoDrawable() { return photoDrawable; }
    public Drawable getSignatureDrawable() { return signatureDrawable; }
    public Drawable getDocumentIconDrawable() { return documentIconDrawable; }

    /**
     * Colors come back as the raw strings the host set; they are not parsed or checked here.
     */
    public String getPrimaryColor() { return primaryColor; }
    public String getSecondaryColor() { return secondaryColor; }
    public String getStrokeColor() { return strokeColor; }
    public String getSubtitleColor() { return subtitleColor; }
    public String getHintColor() { return hintColor; }
    public String getDefaultColor() { return defaultColor; }
    public String getBackgroundColor() { return backgroundColor; }
    public String getOutlineColor() { return outlineColor; }
    public String getBorderColor() { return borderColor; }
    public String getDefaultTextColor() { return defaultTextColor; }
    public String getTitleText() { return titleText; }
    public String getSubtitleText() { return subtitleText; }

    public Typeface getTitleTypeface() { return titleTypeface; }
    public Typeface getHintTypeface() { return hintTypeface; }

    /**
     * These return Integer, which may be null; assigning an unset one to an int unboxes it and
     * throws NullPointerException.
     */
    public Integer getTextSize() { return textSize; }
    public Integer getHintSize() { return hintSize; }
    public Integer getPadding() { return padding; }
    public Integer getOutlineWidth() { return outlineWidth; }
    public Integer getIconSize() { return iconSize; }
    public Integer getIconPadding() { return iconPadding; }
    public Integer getLayoutMode() { return layoutMode; }

    public Float getCornerRadius() { return cornerRadius; }
    public Float getAlpha() { return alpha; }
    public Float getShadowRadius() { return shadowRadius; }

    /**
     * Any of these may return null when unset, so check for null before unboxing.
     */
    public Double getFrameAlpha() { return frameAlpha; }
    public Double getStrokeWidth() { return strokeWidth; }
    public Double getSubtitleSize() { return subtitleSize; }
    public Double getDocumentAspectRatio() { return documentAspectRatio; }
    public Double getAspectRatioMin() { return aspectRatioMin; }
    public Double getScaleFactor() { return scaleFactor; }
    public Double getBorderWidth() { return borderWidth; }

    public Paint.Cap getStrokeCap() { return strokeCap; }

    /**
     * Returns the host's JSONObject itself, so edits made through it change the stored config.
     */
    public JSONObject getConfigJson() { return configJson; }

    public SpannableString getSpannableText() { return spannableText; }

    /**
     * Never null: a flag that was not set reads as false.
     */
    public boolean isPreviewDisabled() { return previewDisabled; }
    public boolean isHelpEnabled() { return helpEnabled; }
    public boolean isFlashEnabled() { return flashEnabled; }
    public boolean isVibrationEnabled() { return vibrationEnabled; }
    public boolean isProgressEnabled() { return progressEnabled; }

    /**
     * Both return null when unset, like the capture-screen fields they sit beside.
     */
    public String getProgressColor() { return progressColor; }
    public Integer getProgressSize() { return progressSize; }
}
