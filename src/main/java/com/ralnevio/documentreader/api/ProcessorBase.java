package com.ralnevio.documentreader.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the processor: a busy flag, one serial background executor and the main-thread executor.
 */
abstract class ProcessorBase {
    /** True while a core call is in flight. */
    protected volatile boolean processing;
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Executor main = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    boolean isBusy() {
        return processing;
    }

    /** Runs tasks one after another, in order, off the main thread. */
    protected Executor backgroundExecutor() {
        return background;
    }

    /** Runs tasks on the main looper. */
    protected Executor mainExecutor() {
        return main;
    }
}
