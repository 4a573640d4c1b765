package com.ralnevio.documentreader.api;

import android.content.Context;
import android.content.Intent;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import p6.ExceptionLogger;

/**
 * The core's sender for chip reading. Each request is registered in PendingRequestRegistry and
 * broadcast to the open reader screen (BaseScanActivity) with its id. While a chip read has a tag,
 * a command APDU (byte[]) is answered by the tag itself; any other request waits for the screen
 * to answer through the registry.
 */
public class UniversalDataTransceiver implements CoreWrapper.DataTransceiver {
    /** How long a request without a tag waits for the screen's answer. */
    static final long RESPONSE_TIMEOUT_MS = 15000;

    /** Completion of the chip read in progress. */
    public u6.NfcCallback nfcCallback;
    /** The host's extra callback of the chip read in progress. */
    public u6.NfcDataCallback dataCallback;
    /** The chip being read; null outside a read. */
    public IUniversalNfcTag nfcTag;

    /** Never returns null: an unanswered request returns the registered response as it is. */
    @Override
    public RequestResponseData send(RequestResponseData data) {
        final String guid = UUID.randomUUID().toString();
        final CountDownLatch latch = new CountDownLatch(1);
        final PendingRequestRegistry registry = PendingRequestRegistry.getInstance();
        registry.registerRequest(latch, guid);
        final RequestResponseData response = registry.getResponse(guid);
        response.setRequestData(data.getRequestData());

        final IUniversalNfcTag tag = nfcTag;
        final boolean answeredByTag = tag != null && data.getRequestData() instanceof byte[];
        if (answeredByTag) {
            response.setResponseData(exchange(tag, (byte[]) data.getRequestData()));
            response.command = 0;
            latch.countDown();
        }

        final Context context = ReaderController.getInstance().appContext;
        if (context != null) {
            Intent intent = new Intent(UniversalDataTransceiver.class.getCanonicalName());
            intent.setPackage(context.getPackageName());
            intent.putExtra("UDT_ExtraParam", data);
            intent.putExtra("UDT_ExtraParam_Sync", !answeredByTag);
            intent.putExtra("UDT_ExtraParam_Hash", guid);
            context.sendBroadcast(intent);
        }

        if (!answeredByTag) {
            try {
                latch.await(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        registry.removeLatch(guid);
        registry.removeResponse(guid);
        final u6.NfcDataCallback callback = dataCallback;
        if (callback != null) callback.onDataExchanged(response);
        return response;
    }

    /** One APDU with the chip; a failed exchange gives an empty reply (no status word). */
    private static byte[] exchange(IUniversalNfcTag tag, byte[] command) {
        try {
            byte[] reply = tag.transceive(command);
            return reply != null ? reply : new byte[0];
        } catch (IOException | RuntimeException e) {
            ExceptionLogger.logException(e);
            return new byte[0];
        }
    }
}
