/*
 * Republishes four generated view ids from R as public int constants.
 */
package com.ralnevio.documentreader.api;

public final class ResourceIds {
    public static final int viewIdFirst = R.id.viewIdFirst;
    public static final int viewIdSecond = R.id.viewIdSecond;
    public static final int viewIdThird = R.id.viewIdThird;
    public static final int viewIdFourth = R.id.viewIdFourth;
}
