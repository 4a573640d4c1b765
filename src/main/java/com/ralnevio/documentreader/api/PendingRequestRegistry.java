/*
 * Stores, per request id, a CountDownLatch and a response record as a single shared registry
 * created lazily by getInstance. registerRequest fills both maps for an id, and getLatch and
 * getResponse read them back. removeLatch, removeResponse and clear drop the entries, either one
 * id at a time or all at once.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.common.http.RequestResponseData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the latches and responses of pending requests, keyed by request id.
 */
class PendingRequestRegistry {
    private Map<String, CountDownLatch> latches = new HashMap<>();
    private Map<String, RequestResponseData> responses = new HashMap<>();

    private static PendingRequestRegistry instance;

    private PendingRequestRegistry() {}

    static PendingRequestRegistry getInstance() {
        if (instance == null) instance = new PendingRequestRegistry();
        return instance;
    }

    /**
     * A second call with the same guid replaces both the latch and the response stored for it, so
     * any result already written into the earlier response is lost.
     */
    void registerRequest(CountDownLatch latch, String guid) {
        latches.put(guid, latch);
        RequestResponseData response = new RequestResponseData();
        // The response exists with command set to 1 before any answer arrives, so getResponse
        // returns a non-null record for every registered guid until it is removed or cleared.
        response.command = 1;
        responses.put(guid, response);
    }

    void clear() {
        latches.clear();
        responses.clear();
    }

    CountDownLatch getLatch(String guid) {
        return latches.get(guid);
    }

    RequestResponseData getResponse(String guid) {
        return responses.get(guid);
    }

    void removeLatch(String guid) {
        latches.remove(guid);
    }

    void removeResponse(String guid) {
        responses.remove(guid);
    }
}
