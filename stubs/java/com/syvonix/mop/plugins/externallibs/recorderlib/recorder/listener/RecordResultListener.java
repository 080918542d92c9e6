package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

/**
 * Stand-in for the recorder library's RecordResultListener (called members only): the finished
 * file and the recorded length in ms; called on the main thread.
 */
public interface RecordResultListener {
    void onResult(File result, long duration);
}
