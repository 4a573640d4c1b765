/*
 * Drives the screen that reads a document chip, either through the phone's NFC adapter or through
 * an external Bluetooth reader reached via bleWrapper. NFC tags arrive as ACTION_TECH_DISCOVERED
 * intents in onNewIntent. The BLE path goes through MTU setup, polling, power control and an ATR
 * response, then relaunches this activity single-top so the same onNewIntent path reads from a
 * BleTagAdapter. Both routes end in RfidViewModel.startReading, whose busy, status, progress,
 * crop-result, result and timeout LiveData are observed in onCreate and drive the pulse animation,
 * progress bar and result overlay. The isNeedToStopPolling flag is shared by the BLE callbacks,
 * the skip and back handlers and completeUsingBleDevice, and decides whether the reader's polling
 * is stopped when the device is released.
 */
package com.ralnevio.documentreader.api;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.internal.utils.NfcUtils;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepTag;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bleadapter.BleCallbackAdapter;
import blecallback.BleCallback;
import bletag.BleTagAdapter;
import documenttype.PageTypeResolver;
import x6.ProcessResult;
import errors.RetryInfo;
import helpers.DeviceUtils;
import p6.ExceptionLogger;
import helpers.PermissionUtils;
import app.messages.ResultStrings;
import n7.CropResult;
import readingstatus.ProgressInfo;
import viewmodel.ResultState;
import viewmodel.RfidViewModel;
import viewmodel.RfidViewModelFactory;

public class RfidActivity extends BaseReaderActivity {

    private NfcAdapter nfcAdapter;

    private Button settingsButton;
    private ImageButton skipButton;
    private TextView hintText;
    private ProgressBar progressBar;
    private ImageView pulseImage;
    private ImageView cardImage;

    private View dimmerView;
    private RelativeLayout overlayLayout;
    private TextView statusText;
    private ImageView resultIcon;
    private TextView subtitleText;

    /**
     * Mirrors the view model's busy state; while it is true, startPulseAnimation does nothing.
     */
    private boolean isBusy;
    /**
     * Starts true. It is set false when the BLE reader connects, the MTU changes, a tag intent
     * arrives or reading becomes busy. It is set true by skip, back, terminal results and setup
     * failures, so completeUsingBleDevice stops polling only in those cases.
     */
    public boolean isNeedToStopPolling = true;
    /**
     * Replaced on each restart of the pulse animation; the previous set is cancelled first so the
     * old loop stops before the new one starts.
     */
    AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Kept as one instance so setBusyState can remove the delayed retry that onResultReceived
     * posts.
     */
    private final Runnable retryRunnable = this::retryProcessing;
    private RfidViewModel viewModel;
    private LinearLayout buttonsLayout;
    private ImageView batteryIcon;
    private ImageView bluetoothIcon;

    /**
     * With a supported BLE hardware revision, the settings button is shown only while NFC is on.
     * Otherwise, unless the screen is Bluetooth-only, the button is shown only while NFC is off.
     * When NFC is on, the core is ready and the NFC permission is granted, foreground dispatch is
     * enabled so tags are delivered to this activity. In Bluetooth-only mode without a supported
     * revision, nothing changes here.
     */
    private void updateNfcButtonVisibility() {
        if (ReaderSettings.isHardwareRevisionSupported(bleWrapper)) {
            settingsButton.setVisibility(isNfcEnabled() ? View.VISIBLE : View.GONE);
        } else if (!isBluetoothOnly()) {
            if (isNfcEnabled()) {
                settingsButton.setVisibility(View.GONE);

                if (ReaderController.getInstance().isCoreReady()) {
                    if (PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.NFC)) {
                        NfcUtils.enableForegroundDispatch(this, nfcAdapter);
                    }
                }
            } else {
                settingsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the result overlay and raises it above the card and pulse images; refreshStatusText
     * hides it again.
     */
    private void showResultMessage(int iconId, String message) {
        statusText.setText(message);
        resultIcon.setImageResource(iconId);

        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.bringToFront();
    }

    /**
     * Gives the distance the pulse image slides over the card: the card height minus the full
     * pulse height for the type-two and default images, or minus half of it for the USA image.
     * Example: a 400 px card and a 100 px pulse give 300 for the default image and 350 for the USA
     * image. It needs laid-out views, so it is called inside pulseImage.post.
     */
    private float calcMoveDistance() {
        float imageHeight = cardImage.getHeight();
        float lineHeight = getImageTag(pulseImage) == DrawableIds.typeTwoDocument || getImageTag(pulseImage) == DrawableIds.defaultDocument ? pulseImage.getHeight() : pulseImage.getHeight() / 2;
        return imageHeight - lineHeight;
    }

    /**
     * Relies on initViews having stored a drawable id as an Integer tag; unboxing an unset tag
     * would throw a NullPointerException.
     */
    private int getImageTag(ImageView view) {
        return (int) view.getTag();
    }

    /**
     * Returns string field 1 of the shared crop result, or null when there is none. Callers
     * compare it with "USA" to choose the artwork and the animation speed.
     */
    private String getDocumentCountry() {
        return ReaderController.getInstance().cropResult != null ? ReaderController.getInstance().cropResult.getStringField(1) : null;
    }

    /**
     * For a tech-discovered intent, wraps the intent's tag as an IsoDep tag; otherwise it reuses
     * the view model's current tag, which the BLE path sets through setTagAdapter. The handler's
     * start is signalled before any check, so it fires even when the intent has no tag or no
     * IsoDep and the method returns without reading.
     */
    private void handleNfcIntent(Intent intent, boolean isFromIntent) {
        ExceptionLogger.log("Intent received");

        ReaderController.getInstance().rfidHandler.start();

        IUniversalNfcTag currentTag;
        if (isFromIntent) {
            String action = intent.getAction();
            ExceptionLogger.log("NfcAdapter.ACTION: " + action);
            if (action != null) {
                if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                    ExceptionLogger.log("Chip reading started!");

                    Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                    ExceptionLogger.log("nfcTag extracted from NfcAdapter.EXTRA_TAG");

                    if (nfcTag == null) {
                        return;
                    }

                    final IsoDep isoDep = IsoDep.get(nfcTag);
                    ExceptionLogger.log("IsoDep.get(nfcTag) successful");

                    if (isoDep == null) {
                        return;
                    }

                    ExceptionLogger.log("Passing to fragment");

                    currentTag = new IsoDepTag(isoDep);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            currentTag = viewModel.getCurrentTag();
        }

        // Passes the fast-scan choice from the shared RFID config; the view model reports back
        // through the LiveData observed in onCreate.
        viewModel.startReading(currentTag, ReaderController.getInstance().rfidConfig.useFastScan);
    }

    /**
     * Wires both buttons, applies the dimmer, hides the buttons row and picks the pulse artwork
     * from the crop result's page type. The drawable id is stored as the view tag so
     * calcMoveDistance can tell the images apart.
     */
    private void initViews() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(intent);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionLogger.log("Clicked on skip button");

                // Set before releasing the device so that completeUsingBleDevice stops the
                // reader's polling.
                isNeedToStopPolling = true;

                completeUsingBleDevice();
                // Finishes with code 3 and no error object.
                ReaderController.getInstance().finishWithLastResults(RfidActivity.this, 3, null);
            }
        });

        if (ReaderController.getInstance().uiFeatures.isDimmerEnabled()) {
            dimmerView.setVisibility(View.VISIBLE);
            subtitleText.setTextColor(getResources().getColor(ColorResIds.colorId));
        }

        // Stays hidden until updateCardView finds a supported BLE reader.
        buttonsLayout.setVisibility(View.INVISIBLE);

        int pageType = PageTypeResolver.getPageType(ReaderController.getInstance().cropResult);
        String documentCountry = getDocumentCountry();

        // A type-two page from the USA gets its own image, other type-two pages get the type-two
        // image, and every other page gets the default image.
        if (documentCountry != null && pageType == PageTypeResolver.TYPE_TWO && documentCountry.equals("USA")) {
            pulseImage.setImageResource(DrawableIds.usaDocument);
            pulseImage.setTag(DrawableIds.usaDocument);
        } else if (pageType == PageTypeResolver.TYPE_TWO) {
            pulseImage.setImageResource(DrawableIds.typeTwoDocument);
            pulseImage.setTag(DrawableIds.typeTwoDocument);
        } else {
            pulseImage.setImageResource(DrawableIds.defaultDocument);
            pulseImage.setTag(DrawableIds.defaultDocument);
        }
        updateCardView();
    }

    /**
     * Shows the BLE reader artwork with the buttons row when the hardware revision is supported,
     * and the phone-with-NFC artwork otherwise. The pulse image is raised in the BLE case and the
     * card image in the NFC case, so the stacking of the two views differs. It ends by resetting
     * the status text, which also restarts the animation.
     */
    private void updateCardView() {
        View view;

        if (ReaderSettings.isHardwareRevisionSupported(bleWrapper)) {
            buttonsLayout.setVisibility(View.VISIBLE);
            settingsButton.setText(ReaderController.getInstance().getLocalizedString(RfidActivity.this, customization, StringIds.settingsButtonLabel));
            cardImage.setImageResource(DrawableIds.bleReader);
            view = pulseImage;
        } else {
            cardImage.setImageResource(DrawableIds.nfcPhone);
            view = cardImage;
        }
        view.bringToFront();

        refreshStatusText();
    }

    private boolean isNfcEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * LiveData may deliver null; only real values reach setBusyState.
     */
    private void onBusyChanged(Boolean busy) {
        if (busy == null) {
            return;
        }
        setBusyState(busy);
    }

    private void showStatus(String message) {
        if (message == null) {
            return;
        }
        statusText.setText(message);
    }

    private static void forwardProgress(ProgressInfo progressInfo) {
        ReaderController.getInstance().rfidHandler.onProgress(progressInfo);
    }

    /**
     * Percent values outside 0..100 leave the bar unchanged but are still forwarded. Forwarding
     * runs on a new single-thread executor, off the main thread. shutdown lets the queued task
     * finish and then ends that thread.
     */
    private void handleProgressUpdate(ProgressInfo progressInfo) {
        if (progressInfo == null) {
            return;
        }

        int progress = progressInfo.getPercent();

        if (progress >= 0 && progress <= 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> forwardProgress(progressInfo));
        executor.shutdown();
    }

    private static void reportResult(final ResultState result) {
        ReaderController.getInstance().notifyCompletion(result.getCode(), result.getCropResult(), result.getProcessResult());
    }

    /**
     * Only code 101 is reported to ReaderController, on its own background thread. Codes 0 and 3
     * clear the pending request registry, and other codes do nothing here.
     */
    private static void handleResultState(final ResultState result) {
        if (result == null) {
            return;
        }

        if (result.getCode() == 101) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> reportResult(result));
            executor.shutdown();
        }
        switch (result.getCode()) {
            case 0:
            case 3: {
                PendingRequestRegistry.getInstance().clear();
                break;
            }
        }
    }

    /**
     * Runs on the view model's timeout event and finishes with code 6, keeping the current crop
     * result.
     */
    private void handleTimeout(Void unused) {
        ReaderController.getInstance().finishWithResult(this, 6, ReaderController.getInstance().cropResult, new ProcessResult("Rfid reader timeout"));
    }

    /**
     * Runs from the delayed retryRunnable after a retryable failure. The busy flag is cleared
     * first because startPulseAnimation, called through refreshStatusText, returns early while
     * busy. Reading is stopped after the prompt is restored.
     */
    private void retryProcessing() {
        isBusy = false;

        refreshStatusText();
        viewModel.stopReading();
    }

    /**
     * The code is 0 for success or 4 for error, as chosen in onResultReceived.
     */
    private void finishProcessing(int code, ProcessResult ex) {
        ExceptionLogger.log("Processing finished: finished with " + code + " action, exception: " + ex);
        ReaderController.getInstance().finishWithLastResults(RfidActivity.this, code, ex);
    }

    /**
     * Skipped while phone NFC is on. When the MTU is already at its maximum, the callback's
     * onMtuChanged is called directly with 512 to start polling; otherwise the maximum MTU is
     * requested, and onMtuChanged starts polling when it is called.
     */
    private void checkMtu() {
        if (isNfcEnabled()) {
            return;
        }

        if (bleWrapper.isMtuValueMax()) {
            bleCallback.onMtuChanged(512);
        } else {
            bleWrapper.requestMaxMtu();
        }
    }

    /**
     * Reacts to NFC being turned on or off while the screen is resumed. In Bluetooth-only mode,
     * turning NFC on stops a connected reader's polling, and turning it off restarts the MTU and
     * polling chain when isPollingRequired allows. In every mode the settings button is refreshed.
     */
    private final BroadcastReceiver nfcStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) return;

            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                if (isBluetoothOnly()) {
                    if (isNfcEnabled()) {
                        if (bleWrapper != null && bleWrapper.isConnected()) {
                            bleWrapper.stopPolling();
                        }
                    } else if (isPollingRequired()) {
                        checkMtu();
                    }
                }

                updateNfcButtonVisibility();
            }
        }
    };

    /**
     * Does nothing while busy. The work is posted to pulseImage so sizes are measured first. It
     * fades the image in, then slides it back and forth without end by calcMoveDistance, each leg
     * taking 2250 ms for USA documents and 2000 ms otherwise.
     */
    private void startPulseAnimation() {
        if (isBusy) return;

        pulseImage.post(new Runnable() {
            @Override
            public void run() {
                String documentCountry = getDocumentCountry();

                ObjectAnimator appearAnim = ObjectAnimator.ofFloat(pulseImage, View.ALPHA, 0, 1);
                appearAnim.setDuration(getResources().getInteger(IntegerResIds.appearDuration));

                ObjectAnimator animY = ObjectAnimator.ofFloat(pulseImage, View.TRANSLATION_Y, calcMoveDistance());
                animY.setRepeatCount(ObjectAnimator.INFINITE);
                animY.setRepeatMode(ObjectAnimator.REVERSE);
                animY.setDuration(documentCountry != null && documentCountry.equals("USA") ? 2250L : 2000L);

                animatorSet.cancel();
                animatorSet = new AnimatorSet();
                animatorSet.playSequentially(appearAnim, animY);
                pulseImage.setVisibility(View.VISIBLE);
                animatorSet.start();
            }
        });
    }

    /**
     * When busy, it blocks stopping the polling and cancels a pending retry so the retry cannot
     * reset the screen during a read. It also shows the busy label and hint, hides skip and the
     * overlay, and stops the animation. When idle, it restarts the animation and shows skip only
     * if configured.
     */
    private void setBusyState(boolean isBusy) {
        this.isBusy = isBusy;

        if (isBusy) {
            isNeedToStopPolling = false;
            handler.removeCallbacks(retryRunnable);
            statusText.setText(ReaderController.getInstance().getLocalizedString(RfidActivity.this, customization, StringIds.busyLabel));

            skipButton.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.GONE);
            animatorSet.cancel();
        } else {
            startPulseAnimation();
            skipButton.setVisibility(ReaderSettings.isCloseButtonShown() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the view model's final chip result. Retryable codes, or any code while
     * ReaderState.scanningEnabled is set, report a retry, show an error overlay and schedule
     * retryRunnable, leaving the activity open. Other codes end the screen: code 1 maps to finish
     * action 0 with the processed label, and every other code maps to 4 with the error label plus
     * that code's message. Example: a non-retryable code 1 with scanning off shows the success
     * icon and finishes with 0 after 300 ms.
     */
    public void onResultReceived(CropResult resultStatus) {
        if (resultStatus == null) {
            return;
        }

        int errorCode = resultStatus.code;
        // 0 finishes normally, 4 finishes with an error
        int finishAction;
        boolean needToSkipScanning = false;

        hintText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // Returns the pulse image to its starting position before the overlay covers it.
        pulseImage.animate().translationX(0).translationY(0);

        if (NfcUtils.isRetryable(errorCode) || ReaderState.scanningEnabled) {
            ExceptionLogger.log("Processing finished: failed with retry attempt");
            ReaderController.getInstance().rfidHandler.retry(new RetryInfo(errorCode));

            handler.postDelayed(retryRunnable, getResources().getInteger(IntegerResIds.retryDelay));
            finishAction = 4;
            skipButton.setVisibility(ReaderSettings.isCloseButtonShown() ? View.VISIBLE : View.GONE);
        } else {
            ExceptionLogger.log("Processing finished: closing RFIDActivity, code: " + errorCode);
            finishAction = errorCode == 1 ? 0 : 4;
            needToSkipScanning = true;
            isNeedToStopPolling = true;
        }

        String resultLabel;
        ProcessResult ex = null;
        int icon = DrawableIds.successIcon;
        if (finishAction != 4) {
            resultLabel = ReaderController.getInstance().getLocalizedString(RfidActivity.this, customization, StringIds.processedLabel);
        } else {
            resultLabel = ReaderController.getInstance().getLocalizedString(RfidActivity.this, customization, StringIds.errorLabel) + "\n" + ResultStrings.getStringForCode(RfidActivity.this, errorCode);
            ex = new ProcessResult(resultLabel);
            icon = DrawableIds.errorIcon;
        }

        showResultMessage(icon, resultLabel);
        int finalFinishAction = finishAction;
        ProcessResult finalEx = ex;
        if (needToSkipScanning) {
            // The 300 ms delay keeps the overlay visible before finishing; onDestroy drops the
            // delayed call if the activity goes first.
            handler.postDelayed(() -> finishProcessing(finalFinishAction, finalEx), 300);
        }
    }

    /**
     * Chooses the BLE or NFC reading prompt. On legacy devices with a supported BLE reader, the
     * literal "1120" in the text is replaced by "1110". It then hides the result overlay and
     * restarts the animation unless busy.
     */
    void refreshStatusText() {
        int readingStatusId = ReaderSettings.isHardwareRevisionSupported(bleWrapper) ? StringIds.readingStatusBle : StringIds.readingStatusNfc;
        String statusText = ReaderController.getInstance().getLocalizedString(this, customization, readingStatusId);
        if (DeviceUtils.isLegacyDeviceCheck() && ReaderSettings.isHardwareRevisionSupported(bleWrapper)) {
            statusText = statusText.replace("1120", "1110");
        }
        this.statusText.setText(statusText);
        overlayLayout.setVisibility(View.GONE);
        startPulseAnimation();
    }

    /**
     * Adds checks after the base class. With infrared capability, auto capture must be on. Without
     * it, an NFC adapter with the NFC permission is required, and with no adapter the check fails.
     * Every failure marks polling for stopping, logs, and finishes with code 4 and a ProcessResult
     * carrying 600. The infrared case sets no message, so the default message is used.
     */
    @Override
    protected boolean isReaderReady() {
        if (!super.isReaderReady()) {
            return false;
        }

        boolean hasError = false;
        String errorMessage = null;

        if (nfcAdapter != null || ReaderSettings.isInfraredCapable()) {
            if (ReaderSettings.isInfraredCapable()) {
                if (!ReaderSettings.isAutoCaptureEnabled()) {
                    hasError = true;
                }
            } else {
                if (!PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.NFC)) {
                    errorMessage = "android.permission.NFC permission is missing in the AndroidManifest.xml";
                    hasError = true;
                }
            }
        } else {
            errorMessage = "Please, turn on parameter uvTorchEnable from functionality to read RFID with torch";
            hasError = true;
        }

        if (hasError) {
            if (errorMessage == null) {
                errorMessage = "BTDevice API is absent. You should include BTDevice API to your " +
                        "project for working with external Rfid device.";
            }

            isNeedToStopPolling = true;

            ExceptionLogger.log(errorMessage);
            ReaderController.getInstance().finishWithLastResults(this, 4, new ProcessResult(600, errorMessage));
            return false;
        }

        return true;
    }

    @Override
    public void handleTransceiverRequest(RequestResponseData data, boolean isSync, String hash) {}

    @Override
    protected void completeUsingBleDevice() {
        ExceptionLogger.log("completeUsingBleDevice: isNeedToStopPolling=" + isNeedToStopPolling);
        // Stops polling only when isNeedToStopPolling marks the session as over, then lets the
        // base class release the device.
        if (bleWrapper != null && isNeedToStopPolling) {
            ExceptionLogger.log("Stop polling");
            bleWrapper.stopPolling();
        }

        super.completeUsingBleDevice();
    }

    @Override
    protected BleCallback getBleCallback() {
        return bleCallback;
    }

    /**
     * Handles the external reader's events. A battery reading leads to checkMtu, an MTU change
     * starts polling, and a parameters response powers on. A card status change either powers off
     * or starts the read, and the ATR response hands a BLE tag to the view model.
     */
    private final BleCallback bleCallback = new BleCallbackAdapter() {
        @Override
        public void onDeviceConnected(BluetoothDevice d) {
            ExceptionLogger.log("BLE has connected");
            isNeedToStopPolling = false;
            // Dismisses activeFragment if it is showing once the reader connects.
            if (activeFragment != null && activeFragment.isVisible()) {
                activeFragment.dismiss();
            }
            bluetoothIcon.setColorFilter(Color.GREEN);

            if (bleWrapper != null) {
                updateBatteryIcon(bleWrapper.getBatteryValue(), batteryIcon);
            }
        }

        @Override
        public void onDeviceStopSearching() {
            ExceptionLogger.log("onDeviceStopSearching");
            // A search that ends without a connection calls setBusyStateReset.
            if (!bleWrapper.isConnected()) {
                setBusyStateReset();
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice d) {
            setBusyStateReset();
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            ExceptionLogger.log("Connection loss");
            // Link loss is handled as a disconnect.
            this.onDeviceDisconnected(device);
        }

        @Override
        public void onMtuChanged(int mtu) {
            isNeedToStopPolling = false;
            bleWrapper.startPolling();
        }

        @Override
        public void onParametersResponse(byte[] bytes) {
            bleWrapper.powerOn();
        }

        @Override
        public void onCardStatusChanged(byte[] data, boolean poweredOn) {
            // A powered-on status leads to powerOff. Otherwise the view model's current tag, which
            // must be the BleTagAdapter set in onReceivedATRResponse for the cast to hold, starts
            // reading.
            if (poweredOn) {
                bleWrapper.powerOff();
            } else {
                ((BleTagAdapter) viewModel.getCurrentTag()).startRead();
            }
        }

        @Override
        public void onBatteryValueReceived(int batteryValue) {
            ExceptionLogger.log("onCharacteristicNotified battery level: " + batteryValue);
            checkMtu();

            // Reuses the connected handler to colour the Bluetooth icon and refresh the battery
            // display.
            this.onDeviceConnected(null);
        }

        @Override
        public void onReceivedATRResponse(byte[] response) {
            // Installs the BLE tag before relaunching, so the non-NFC intent in onNewIntent finds
            // it as the current tag.
            viewModel.setTagAdapter(new BleTagAdapter(bleWrapper));
            // Brings this activity back on top; onNewIntent then reads from the BLE tag
            Intent intent = new Intent(RfidActivity.this, RfidActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    };

    /**
     * Unless a BLE tag is already in use, a connected reader colours the Bluetooth icon and
     * resumes the handshake. It calls the connected handler when bleReady is set, reads the
     * battery for the primary model, and goes to the MTU step for other models. With a BLE tag in
     * use, the base class refresh runs instead.
     */
    @Override
    protected void refreshUi() {
        updateCardView();
        updateNfcButtonVisibility();

        if (!(viewModel.getCurrentTag() instanceof BleTagAdapter)) {
            if (bleWrapper != null && bleWrapper.isConnected()) {
                bluetoothIcon.setColorFilter(Color.GREEN);
                if (bleReady) {
                    bleCallback.onDeviceConnected(null);
                } else {
                    if (ReaderSettings.isPrimaryModelConnected(bleWrapper)) {
                        ExceptionLogger.log("Read battery level");
                        bleWrapper.readBatteryLevel();
                    } else {
                        ExceptionLogger.log("Request new mtu");
                        checkMtu();
                    }
                }
            }
        } else {
            super.refreshUi();
        }
    }

    @Override
    public void applyUiCustomization() {
        // The cast and index need the progress drawable to be a LayerDrawable with at least three
        // layers; layer 2 is tinted.
        LayerDrawable ld = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable d = ld.getDrawable(2);
        d.setColorFilter(getResources().getColor(ColorResIds.colorId), PorterDuff.Mode.SRC);
    }

    @Override
    protected boolean isBluetoothOnly() {
        return ReaderSettings.isBluetoothOnly();
    }

    @Override
    public void onBackPressed() {
        // Marks polling for stopping and drops the config callback and pending requests before the
        // base class closes the screen.
        isNeedToStopPolling = true;

        ReaderController.getInstance().rfidConfig.callback = null;
        PendingRequestRegistry.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that isReaderReady and other overrides see it if
        // the base class calls them there.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        super.onCreate(savedInstanceState);

        // With initFailed set, no layout or view model is set up and the view fields stay null.
        if (initFailed) return;

        setContentView(CropLayoutIds.rfidLayout);

        // Values 2, 3 and 4 lock sensor landscape, 1 locks portrait, and any other value keeps the
        // default orientation.
        if (ReaderSettings.getOrientation() == 2 ||
                ReaderSettings.getOrientation() == 3 ||
                ReaderSettings.getOrientation() == 4) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (ReaderSettings.getOrientation() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        skipButton = findViewById(ViewIds.skipButton);
        settingsButton = findViewById(ViewIds.settingsButton);
        progressBar = findViewById(ViewIds.progressBar);
        buttonsLayout = findViewById(ViewIds.buttonsLayout);
        batteryIcon = findViewById(ViewIds.batteryIcon);
        bluetoothIcon = findViewById(ViewIds.bluetoothIcon);

        if (!ReaderSettings.isCloseButtonShown()) {
            skipButton.setVisibility(View.GONE);
        }

        overlayLayout = findViewById(ViewIds.overlayLayout);

        statusText = findViewById(ViewIds.statusText);
        // Starts with the NFC prompt; updateCardView, through initViews, replaces it with the BLE
        // prompt when a supported reader is present.
        statusText.setText(ReaderController.getInstance().getLocalizedString(RfidActivity.this, customization, StringIds.readingStatusNfc));
        hintText = findViewById(ViewIds.hintText);
        pulseImage = findViewById(ViewIds.pulseImage);
        cardImage = findViewById(ViewIds.cardImage);

        resultIcon = findViewById(ViewIds.resultIcon);
        subtitleText = findViewById(ViewIds.subtitleText);
        dimmerView = findViewById(ViewIds.dimmerView);

        RfidViewModelFactory factory = new RfidViewModelFactory(getApplication());
        viewModel = new ViewModelProvider(this, factory).get(RfidViewModel.class);
        // Seeds the busy flag from the retained view model, so the animation started through
        // initViews respects a read still running after recreation.
        isBusy = Boolean.TRUE.equals(viewModel.getBusyState().getValue());

        initViews();

        // Observers are added after initViews so every view they touch is already set up.
        viewModel.getBusyState().observe(this, this::onBusyChanged);
        viewModel.getStatusState().observe(this, this::showStatus);
        viewModel.getProgressState().observe(this, this::handleProgressUpdate);
        viewModel.getCropResultState().observe(this, this::onResultReceived);
        viewModel.getResultState().observe(this, RfidActivity::handleResultState);
        viewModel.getTimeoutState().observe(this, this::handleTimeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending retry or delayed finish so they do not run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ExceptionLogger.log("onNewIntent");
        String action = intent.getAction();
        // Any other intent, such as the single-top relaunch from onReceivedATRResponse, reads from
        // the view model's current tag.
        boolean isFromIntent = action != null && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED);
        handleNfcIntent(intent, isFromIntent);

        // Set after reading starts so a release during the read leaves the reader polling.
        isNeedToStopPolling = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ExceptionLogger.log("onPause");

        // Foreground dispatch may only be active while the activity is in the foreground, so it is
        // turned off here.
        if (isNfcEnabled() && PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.NFC)) {
            NfcUtils.disableForegroundDispatch(this, nfcAdapter);
        }

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // the try logs that case instead of crashing.
            unregisterReceiver(nfcStateReceiver);
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }

        if (bleWrapper != null) {
            // Detaching the callback keeps reader events from reaching a paused screen.
            bleWrapper.removeCallback(bleCallback);
        }

        ExceptionLogger.log("OnPause: all reg_done");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionLogger.log("onResume");

        applyUiCustomization();

        try {
            // Registered on each resume and removed on each pause, so NFC state changes are
            // handled only while resumed.
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            registerReceiver(nfcStateReceiver, filter);
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }

        updateNfcButtonVisibility();
    }
}
