package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.integer.*</b> ids of the RFID screen (milliseconds).
 */
public final class IntegerResIds {
    public static final int appearDuration = R.integer.dw_appear_duration;
    public static final int retryDelay = R.integer.dw_retry_delay;
}
