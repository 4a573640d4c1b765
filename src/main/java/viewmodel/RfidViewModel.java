package viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralnevio.documentreader.api.ReaderController;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import n7.CropResult;
import p6.ExceptionLogger;
import readingstatus.ProgressInfo;
import x6.ProcessResult;

/**
 * State of the RFID screen across configuration changes. A read goes through the controller
 * (readTag, then RecognitionProcessor.readRfid and the core); its completions come back on the main
 * thread and are published as LiveData.
 */
public class RfidViewModel extends AndroidViewModel {
    /** A read that has not completed by then is reported as a reader timeout. */
    static final long READ_TIMEOUT_MS = 60000;

    private final MutableLiveData<Boolean> busyState = new MutableLiveData<>(false);
    private final MutableLiveData<String> statusState = new MutableLiveData<>();
    private final MutableLiveData<ProgressInfo> progressState = new MutableLiveData<>();
    private final MutableLiveData<CropResult> cropResultState = new MutableLiveData<>();
    private final MutableLiveData<ResultState> resultState = new MutableLiveData<>();
    private final MutableLiveData<Void> timeoutState = new MutableLiveData<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private IUniversalNfcTag currentTag;
    private boolean reading;

    public RfidViewModel(Application application) {
        super(application);
    }

    public LiveData<Boolean> getBusyState() {
        return busyState;
    }

    public LiveData<String> getStatusState() {
        return statusState;
    }

    public LiveData<ProgressInfo> getProgressState() {
        return progressState;
    }

    /** The final result of each read; its code is the RFID status (1 = read). */
    public LiveData<CropResult> getCropResultState() {
        return cropResultState;
    }

    /** Every completion the controller reports, intermediate ones (101) included. */
    public LiveData<ResultState> getResultState() {
        return resultState;
    }

    public LiveData<Void> getTimeoutState() {
        return timeoutState;
    }

    public IUniversalNfcTag getCurrentTag() {
        return currentTag;
    }

    /** Installs the chip of an external reader; the next read without an NFC tag uses it. */
    public void setTagAdapter(IUniversalNfcTag tag) {
        currentTag = tag;
    }

    /** Starts a read of the tag unless one is running; busy until it completes. */
    public void startReading(IUniversalNfcTag tag, boolean useFastScan) {
        if (tag == null || reading) return;
        ExceptionLogger.log("Start reading, fast scan: " + useFastScan);
        currentTag = tag;
        reading = true;
        busyState.setValue(true);
        progressState.setValue(new ProgressInfo(0));
        handler.postDelayed(timeout, READ_TIMEOUT_MS);
        ReaderController controller = ReaderController.getInstance();
        controller.readTag(tag, this::onReadCompleted, controller.rfidConfig.callback);
    }

    /** Ends the current attempt, so the next tag starts afresh. */
    public void stopReading() {
        handler.removeCallbacks(timeout);
        reading = false;
        currentTag = null;
    }

    private void onReadCompleted(int action, CropResult results, ProcessResult error) {
        resultState.setValue(new ResultState(action, results, error));
        if (action == 101) return;
        handler.removeCallbacks(timeout);
        reading = false;
        progressState.setValue(new ProgressInfo(100));
        if (error != null) statusState.setValue(error.getMessage());
        busyState.setValue(false);
        if (results == null) {
            // Nothing was read: the error's code stands for the RFID status.
            results = new CropResult();
            results.code = error != null ? error.getCode() : 0;
        }
        cropResultState.setValue(results);
    }

    private void onTimeout() {
        reading = false;
        busyState.setValue(false);
        timeoutState.setValue(null);
    }

    @Override
    protected void onCleared() {
        handler.removeCallbacks(timeout);
    }
}
