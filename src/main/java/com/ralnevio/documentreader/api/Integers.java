package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.integer.*</b> ids of the capture screen (milliseconds).
 */
public final class Integers {
    public static final int animationDuration = R.integer.dw_animation_duration;
}
