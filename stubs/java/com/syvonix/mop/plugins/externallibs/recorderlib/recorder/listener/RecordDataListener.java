package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

/**
 * Stand-in for the recorder library's RecordDataListener (called members only): each block of
 * 16-bit PCM as it is recorded; called on the main thread.
 */
public interface RecordDataListener {
    void onData(byte[] data);
}
