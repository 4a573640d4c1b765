package u6;

import com.ralnevio.common.http.RequestResponseData;

/**
 * Receives each request and response passed between the core and the chip.
 */
public interface NfcDataCallback {
    void onDataExchanged(RequestResponseData data);
}
