package com.ralnevio.documentreader.api;

/**
 * The frame pipeline state of the capture screen. The camera, the core callbacks and the device
 * callbacks use it from different threads, so every field is volatile.
 */
class CaptureState {
    /** Frames dropped since the camera opened. */
    volatile int skippedFrames;
    volatile boolean framesPaused;
    /** Motion and focus gating apply while true. */
    volatile boolean motionCheckEnabled = true;
    /** True when no frame is being recognized, so the next one may go to the core. */
    volatile boolean readyForFrame;
    /** Frames and pictures go to the core while true. */
    volatile boolean acceptFrames = true;
    /** Set once the user asked for a capture (button or locate result). */
    volatile boolean captureRequested;
    volatile boolean serialRecognitionRunning;
    /** The torch flash phases reported by the device callbacks. */
    volatile boolean firstUvPhase, secondUvPhase, whitePhase;
    volatile FrameData lastFrame, processingFrame, documentFrame;
    volatile FrameData firstUvFrame, secondUvFrame, whiteFrame, extraFrame, firstIrFrame, secondIrFrame;
}
