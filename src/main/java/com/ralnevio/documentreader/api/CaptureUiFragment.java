package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import n7.ResultItem;

/**
 * The controls and overlays drawn over the camera preview: the buttons of Layouts.captureUi, the
 * document frame, two hint lines, the progress, torch and battery indicators, the light timer and
 * the animations. The host activity must implement Listener. The arguments give the orientation
 * (0 portrait; 1 and 2 turn the UI by 90 and 270 degrees) and the container's size and bounds.
 */
public class CaptureUiFragment extends Fragment {
    /** The events of the capture UI, on the main thread. */
    public interface Listener {
        /** The UI's views exist. */
        void onCameraUiReady();

        /** One of the Ids buttons was clicked. */
        void onViewClicked(int viewId);

        /** A help or next-page animation started (true) or ended (false). */
        void onAnimationStateChanged(boolean running);

        /** A touch on the preview area. */
        void onPreviewTouch(MotionEvent event);
    }

    private Listener listener;
    private RelativeLayout root;
    private View closeButton, torchButton, frameButton, switchCameraButton, captureButton, doneButton;
    private TextView topHint, bottomHint, debugText, batteryText, timerText;
    private View topPanel, bottomPanel, torchIndicator;
    private ProgressBar progress;
    private ImageView helpView;
    private FrameView frameView;
    private ResultItem scenario;
    private String frameType = "none";
    private int frameColor = Color.WHITE;
    private PathEffect lineStyle;
    private float lineWidth = 3, lineLength, offsetWidth, verticalOffset, fullAuthRatio;
    private int surfaceWidth, surfaceHeight;
    private Size previewSize;
    // Visibility: a button shows when each of its flags is set.
    private boolean controls = true, switchCamera, torch, frameBtn = true, changeFrame = true, manualCapture,
            shutter = true, skipPage, pageControls = true, close = true, scanAnimation, processing, uploadProgress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener)
            listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (RelativeLayout) inflater.inflate(Layouts.captureUi, container, false);
        Context c = inflater.getContext();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int width = args.getInt("Width"), height = args.getInt("Height");
        int orientation = args.getInt("Orientation");
        if (orientation != 0 && width > 0 && height > 0) {
            // Turned UI: laid out in the swapped size, then rotated about the container's center.
            root.setLayoutParams(new ViewGroup.LayoutParams(height, width));
            root.setRotation(orientation == 1 ? 90 : 270);
            root.setTranslationX((width - height) / 2f);
            root.setTranslationY((height - width) / 2f);
        }
        topPanel = add(new View(c), RelativeLayout.ALIGN_PARENT_TOP, 0);
        bottomPanel = add(new View(c), RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        frameView = new FrameView(c);
        root.addView(frameView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topHint = add(text(c), RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP);
        bottomHint = add(text(c), RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL);
        debugText = add(text(c), RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL);
        timerText = add(text(c), RelativeLayout.CENTER_IN_PARENT, 0);
        batteryText = add(text(c), RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL);
        torchIndicator = add(new View(c), RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
        torchIndicator.getLayoutParams().width = torchIndicator.getLayoutParams().height = (int) px(12);
        progress = add(new ProgressBar(c), RelativeLayout.CENTER_IN_PARENT, 0);
        helpView = add(new ImageView(c), RelativeLayout.CENTER_IN_PARENT, 0);
        ((RelativeLayout.LayoutParams) topHint.getLayoutParams()).topMargin = (int) px(56);
        ((RelativeLayout.LayoutParams) bottomHint.getLayoutParams()).topMargin = (int) px(120);
        for (View v : new View[]{debugText, timerText, batteryText, torchIndicator, progress, helpView})
            v.setVisibility(View.GONE);
        closeButton = button(Ids.closeButton);
        torchButton = button(Ids.torchButton);
        frameButton = button(Ids.frameButton);
        switchCameraButton = button(Ids.switchCameraButton);
        captureButton = button(Ids.captureButton);
        doneButton = button(Ids.doneButton);
        root.setOnTouchListener((v, event) -> {
            // The host takes a tap relative to the document frame (CaptureActivity3.onTapFocus).
            Rect frame = getFrameRect();
            MotionEvent inFrame = MotionEvent.obtain(event);
            if (frame != null)
                inFrame.offsetLocation(-frame.left, -frame.top);
            if (listener != null)
                listener.onPreviewTouch(inFrame);
            return true;
        });
        refresh();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null)
            listener.onCameraUiReady();
    }

    private <T extends View> T add(T view, int rule1, int rule2) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(rule1);
        if (rule2 != 0)
            lp.addRule(rule2);
        if (rule1 == RelativeLayout.ALIGN_PARENT_TOP || rule1 == RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        root.addView(view, lp);
        return view;
    }

    private TextView text(Context c) {
        TextView t = new TextView(c);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private View button(int id) {
        View b = root.findViewById(id);
        b.setOnClickListener(v -> {
            if (listener != null)
                listener.onViewClicked(id);
        });
        return b;
    }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private static int visible(boolean v) {
        return v ? View.VISIBLE : View.GONE;
    }

    private void refresh() {
        if (root == null)
            return;
        closeButton.setVisibility(visible(close));
        switchCameraButton.setVisibility(visible(controls && switchCamera));
        torchButton.setVisibility(visible(controls && torch));
        frameButton.setVisibility(visible(controls && frameBtn && changeFrame));
        captureButton.setVisibility(visible(controls && shutter && manualCapture));
        doneButton.setVisibility(visible(controls && skipPage && pageControls));
        progress.setVisibility(visible(scanAnimation || processing || uploadProgress));
    }

    public void setScenarioParams(ResultItem scenario) {
        this.scenario = scenario;
    }

    /** The display options of the process params concern the result screen; this UI shows none of them. */
    public void setDisplayOptions(String displayOptions) {
    }

    /**
     * The preview surface, whose size bounds the frame (the surface is laid out upright, so the
     * sensor orientation does not change it).
     */
    public void setCameraGeometry(int sensorOrientation, int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    /** The "max" frame takes the preview image's aspect ratio. */
    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    /**
     * Shows the frame of a type: "none" hides it, "max" uses the whole UI less the offsets, "id1"
     * and "document" keep the document's aspect ratio.
     */
    public void updateFrame(String frameType, int color) {
        this.frameType = frameType;
        frameColor = color;
        if (frameView != null)
            frameView.invalidate();
    }

    /**
     * The frame in this UI's pixels, centered in the part covered by the preview surface, or null
     * when no frame is shown or laid out yet.
     */
    public Rect getFrameRect() {
        if (frameView == null || "none".equals(frameType) || frameView.getWidth() == 0)
            return null;
        int viewW = frameView.getWidth(), viewH = frameView.getHeight();
        int w = viewW, h = viewH;
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            // The UI may be turned against the surface; compare the sides along the same axes.
            boolean turned = (surfaceWidth > surfaceHeight) != (viewW > viewH);
            w = Math.min(viewW, turned ? surfaceHeight : surfaceWidth);
            h = Math.min(viewH, turned ? surfaceWidth : surfaceHeight);
        }
        int frameW = (int) Math.max(1, w - 2 * px(offsetWidth));
        double ratio = fullAuthRatio > 0 ? fullAuthRatio
                : scenario == null ? 1.59 : ThemeUtils.getDocumentAspectRatio(frameType, false, scenario);
        if (ratio <= 0 && previewSize != null && previewSize.getHeight() > 0)
            ratio = Math.max(previewSize.getWidth(), previewSize.getHeight()) / (double) Math.min(previewSize.getWidth(), previewSize.getHeight());
        int frameH = ratio > 0 ? (int) Math.min(h - 2 * px(offsetWidth), frameW / ratio) : (int) (h - 2 * px(offsetWidth));
        int top = (int) ((viewH - frameH) / 2 + px(verticalOffset));
        return new Rect((viewW - frameW) / 2, top, (viewW + frameW) / 2, top + frameH);
    }

    /** Frame corners: the line style (null for solid), its width and the corner length in dp (0: whole sides). */
    public void setFrameLines(PathEffect style, float width, float length) {
        lineStyle = style;
        lineWidth = width;
        lineLength = length;
        updateFrame(frameType, frameColor);
    }

    public void setFrameOffsetWidth(float dp) {
        offsetWidth = dp;
    }

    public void setFrameVerticalOffset(float dp) {
        verticalOffset = dp;
    }

    /** Width to height of the frame for the full authenticity check; 0 uses the scenario's. */
    public void setFullAuthFrameRatio(float ratio) {
        fullAuthRatio = ratio;
    }

    /** Shows the help image once; false when there is nothing to show. */
    public boolean showHelpAnimation(Drawable image, int tint, int sizeDp) {
        if (helpView == null || (image == null && helpView.getDrawable() == null))
            return false;
        animateImage(image, tint, sizeDp, null);
        return true;
    }

    /** Fades the frame in. */
    public void showOverlayAnimation() {
        if (frameView == null)
            return;
        frameView.setAlpha(0);
        frameView.animate().alpha(1).setDuration(duration());
    }

    /** Shows the front of the next page, then its back, as a hint to turn the document. */
    public void showNextPageAnimation(Drawable front, int frontTint, int frontSize, Drawable back, int backTint, int backSize) {
        if (helpView == null)
            return;
        animateImage(front, frontTint, frontSize, () -> animateImage(back, backTint, backSize, null));
    }

    private void animateImage(Drawable image, int tint, int sizeDp, Runnable then) {
        if (image != null)
            helpView.setImageDrawable(image);
        if (tint != 0)
            helpView.setColorFilter(tint);
        if (sizeDp > 0)
            helpView.getLayoutParams().width = helpView.getLayoutParams().height = (int) px(sizeDp);
        helpView.setVisibility(View.VISIBLE);
        helpView.setAlpha(0);
        if (listener != null)
            listener.onAnimationStateChanged(true);
        helpView.animate().alpha(1).setDuration(duration() / 2).withEndAction(() ->
                helpView.animate().alpha(0).setDuration(duration() / 2).withEndAction(() -> {
                    helpView.setVisibility(View.GONE);
                    if (then != null)
                        then.run();
                    else if (listener != null)
                        listener.onAnimationStateChanged(false);
                }));
    }

    private long duration() {
        return getResources().getInteger(Integers.animationDuration);
    }

    public void setSwitchCameraVisible(boolean v) { switchCamera = v; refresh(); }
    public void setTorchButtonVisible(boolean v) { torch = v; refresh(); }
    public void setScanAnimationVisible(boolean v) { scanAnimation = v; refresh(); }
    public void setFrameButtonVisible(boolean v) { frameBtn = v; refresh(); }
    public void setChangeFrameVisible(boolean v) { changeFrame = v; refresh(); }
    public void setManualCaptureVisible(boolean v) { manualCapture = v; refresh(); }
    public void setShutterVisible(boolean v) { shutter = v; refresh(); }
    public void setSkipPageVisible(boolean v) { skipPage = v; refresh(); }
    public void setPageControlsVisible(boolean v) { pageControls = v; refresh(); }
    public void setCloseButtonVisible(boolean v) { close = v; refresh(); }
    public void setControlsVisible(boolean v) { controls = v; refresh(); }
    public void setUploadProgressVisible(boolean v) { uploadProgress = v; refresh(); }

    /** While processing, the progress shows and the capture and done buttons are disabled. */
    public void setProcessing(boolean v) {
        processing = v;
        if (root != null) {
            captureButton.setEnabled(!v);
            doneButton.setEnabled(!v);
        }
        refresh();
    }

    public void showCaptureProgress() {
        setProcessing(true);
    }

    public void setCaptureEnabled(boolean enabled) {
        if (captureButton != null)
            captureButton.setEnabled(enabled);
    }

    public void setDoneButtonEnabled(boolean enabled) {
        if (doneButton != null)
            doneButton.setEnabled(enabled);
    }

    public void setTorchIndicatorVisible(boolean v) {
        if (torchIndicator != null)
            torchIndicator.setVisibility(visible(v));
    }

    public void setTorchIndicatorColor(int color) {
        if (torchIndicator != null)
            torchIndicator.setBackgroundColor(color);
    }

    public void setBatteryVisible(boolean v) {
        if (batteryText != null)
            batteryText.setVisibility(visible(v));
    }

    public void setBatteryLevel(int percent) {
        if (batteryText != null)
            batteryText.setText(percent + "%");
    }

    /** Both hint lines. */
    public void setStatusVisible(boolean v) {
        setHintVisibility(true, v ? View.VISIBLE : View.INVISIBLE);
        setHintVisibility(false, v ? View.VISIBLE : View.INVISIBLE);
    }

    /** visibility is View.VISIBLE or View.INVISIBLE. */
    public void setHintVisibility(boolean top, int visibility) {
        if (root != null)
            hint(top).setVisibility(visibility);
    }

    private TextView hint(boolean top) {
        return top ? topHint : bottomHint;
    }

    /** Puts the bottom hint above the frame instead of below it. */
    public void setHintAboveFrame(boolean above) {
        if (root != null)
            ((RelativeLayout.LayoutParams) bottomHint.getLayoutParams()).topMargin = (int) px(above ? 90 : 120);
    }

    public void setHintTextColor(boolean top, int color) {
        if (root != null)
            hint(top).setTextColor(color);
    }

    public void setHintTextSize(boolean top, float sp) {
        if (root != null)
            hint(top).setTextSize(sp);
    }

    /** A Typeface style such as Typeface.BOLD. */
    public void setHintTextStyle(boolean top, int style) {
        if (root != null)
            hint(top).setTypeface(hint(top).getTypeface(), style);
    }

    public void setHintTypeface(boolean top, Typeface typeface) {
        if (root != null && typeface != null)
            hint(top).setTypeface(typeface, hint(top).getTypeface() != null ? hint(top).getTypeface().getStyle() : Typeface.NORMAL);
    }

    public void setTopHintText(String text) {
        if (root != null)
            topHint.setText(text);
    }

    public void setBottomHintText(String text) {
        if (root != null)
            bottomHint.setText(text);
    }

    public void setHintBackground(Drawable background) {
        if (root != null) {
            topHint.setBackground(background);
            bottomHint.setBackground(background == null ? null : background.getConstantState() == null ? background
                    : background.getConstantState().newDrawable());
        }
    }

    public void setTopPanelBackground(Drawable background) {
        if (topPanel != null)
            topPanel.setBackground(background);
    }

    public void setBottomPanelBackground(Drawable background) {
        if (bottomPanel != null)
            bottomPanel.setBackground(background);
    }

    public void setTopPanelHeight(int dp) {
        if (topPanel != null)
            topPanel.getLayoutParams().height = (int) px(dp);
    }

    public void setBottomPanelHeight(int dp) {
        if (bottomPanel != null)
            bottomPanel.getLayoutParams().height = (int) px(dp);
    }

    /** The size of each button, in pixels; 0 keeps the layout's. */
    public void setToolbarSize(int px) {
        if (root == null || px <= 0)
            return;
        for (View b : new View[]{closeButton, torchButton, frameButton, switchCameraButton, captureButton, doneButton})
            b.setMinimumHeight(px);
    }

    public void setCloseButtonImage(Drawable image) { setImage(closeButton, image); }
    public void setShutterImage(Drawable image) { setImage(captureButton, image); }
    public void setCameraSwitchImage(Drawable image) { setImage(switchCameraButton, image); }
    public void setSkipPageImage(Drawable image) { setImage(doneButton, image); }
    public void setTorchButtonImage(Drawable image) { setImage(torchButton, image); }
    public void setFrameButtonImage(Drawable image) { setImage(frameButton, image); }

    /** The image of the help animation. */
    public void setHelpImage(Drawable image) {
        if (helpView != null && image != null)
            helpView.setImageDrawable(image);
    }

    /** A null image keeps the button's own look; an image replaces it, text included. */
    private static void setImage(View button, Drawable image) {
        if (button != null && image != null) {
            button.setBackground(image);
            if (button instanceof TextView)
                ((TextView) button).setText(null);
        }
    }

    public void setShutterColor(int color) {
        if (captureButton != null && captureButton.getBackground() != null)
            captureButton.getBackground().mutate().setTint(color);
    }

    /** Counts down from duration seconds, a second at a time, until hideLightTimer. */
    public void showLightTimer(int duration, int textColor, float textSizeSp, int backgroundColor, float strokeDp) {
        if (timerText == null)
            return;
        timerText.setTextColor(textColor);
        timerText.setTextSize(textSizeSp);
        timerText.setBackgroundColor(backgroundColor);
        timerText.setPadding((int) px(strokeDp), (int) px(strokeDp), (int) px(strokeDp), (int) px(strokeDp));
        timerText.setVisibility(View.VISIBLE);
        tick(duration);
    }

    private void tick(int seconds) {
        if (timerText.getVisibility() != View.VISIBLE)
            return;
        timerText.setText(String.valueOf(seconds));
        if (seconds > 0)
            timerText.postDelayed(() -> tick(seconds - 1), 1000);
    }

    public void hideLightTimer() {
        if (timerText != null)
            timerText.setVisibility(View.GONE);
    }

    /** Acts as a click on the torch button. */
    public void toggleTorchState() {
        if (listener != null)
            listener.onViewClicked(Ids.torchButton);
    }

    /** Outlines the frame in color while focusing; done lets the outline go after a second. */
    public void drawFocusRect(int color, int strokePx, boolean done) {
        if (frameView == null)
            return;
        frameView.focusColor = color;
        frameView.focusStroke = strokePx;
        frameView.invalidate();
        if (done)
            frameView.postDelayed(() -> {
                frameView.focusColor = 0;
                frameView.invalidate();
            }, 1000);
    }

    public void showDebugText(String text) {
        if (debugText != null) {
            debugText.setText(text);
            debugText.setVisibility(View.VISIBLE);
        }
    }

    public void setDebugTextVisible(boolean v) {
        if (debugText != null)
            debugText.setVisibility(visible(v));
    }

    /** Draws the document frame, and the focus outline around it. */
    private class FrameView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int focusColor;
        int focusStroke;

        FrameView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect rect = getFrameRect();
            if (rect == null)
                return;
            paint.setColor(frameColor);
            paint.setStrokeWidth(px(lineWidth));
            paint.setPathEffect(lineStyle);
            float len = px(lineLength);
            if (len <= 0) {
                canvas.drawRect(rect, paint);
            } else {
                for (int x : new int[]{rect.left, rect.right})
                    for (int y : new int[]{rect.top, rect.bottom}) {
                        canvas.drawLine(x, y, x + (x == rect.left ? len : -len), y, paint);
                        canvas.drawLine(x, y, x, y + (y == rect.top ? len : -len), paint);
                    }
            }
            if (focusColor != 0) {
                paint.setColor(focusColor);
                paint.setStrokeWidth(focusStroke);
                paint.setPathEffect(null);
                RectF outline = new RectF(rect);
                outline.inset(-focusStroke * 2, -focusStroke * 2);
                canvas.drawRect(outline, paint);
            }
        }
    }
}
