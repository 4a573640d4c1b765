package com.ralnevio.documentreader.api;

import java.nio.ByteBuffer;

import c7.CropRequest;

/**
 * One camera frame kept for recognition: its bytes, its description for the core, the exposure
 * slot and page it belongs to, and its rotation in quarter turns.
 */
class FrameData {
    private ByteBuffer buffer;
    private CropRequest params;
    private int exposure;
    private int pageIndex;
    private int rotation;

    ByteBuffer getBuffer() {
        return buffer;
    }

    void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    CropRequest getParams() {
        return params;
    }

    void setParams(CropRequest params) {
        this.params = params;
    }

    int getExposure() {
        return exposure;
    }

    void setExposure(int exposure) {
        this.exposure = exposure;
    }

    int getPageIndex() {
        return pageIndex;
    }

    void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    int getRotation() {
        return rotation;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
