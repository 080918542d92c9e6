/*
 * Captures microphone audio on a background thread and passes each filled buffer to a listener.
 * start() creates the AudioRecord and launches a RecordingTask, which reads into fresh arrays
 * until stop() sets stopRequested. stop() joins that thread before it stops and releases the
 * recorder. The volatile flags carry state between the caller's thread and the reader thread.
 */
package app.audio.recorder;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

public class AudioRecorder {
    public AudioListener listener;
    public AudioRecord recorder;
    public Thread thread;
    public boolean active = true;
    /**
     * Minimum buffer size for a 44100 Hz recorder. The same value sizes the AudioRecord and every
     * read.
     */
    public int bufferSize = AudioRecord.getMinBufferSize(44100, 16, 2);
    public volatile boolean isRecording = false;
    /**
     * Written by stop() and polled by the reader loop on each pass. It is volatile so the reader
     * thread sees the write.
     */
    public volatile boolean stopRequested = false;

    public interface AudioListener {
        void onAudioData(byte[] buffer, int len);
    }

    /**
     * Builds the AudioRecord from the microphone and starts the reader thread.
     */
    public void start() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, 16, 2, bufferSize);
        // Cleared before the thread starts, so an earlier stop() does not end the new loop at
        // once.
        stopRequested = false;
        recorder.startRecording();
        isRecording = true;
        thread = new Thread(new RecordingTask(), "AudioRecorder");
        thread.start();
    }

    /**
     * Ends the reader thread, then stops and releases the AudioRecord.
     */
    public void stop() {
        // Returns early when not recording, so a second stop() call does nothing.
        if (!isRecording) {
            return;
        }
        stopRequested = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The recorder cleanup below still runs.
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        isRecording = false;
    }

    public class RecordingTask implements Runnable {
        public RecordingTask() {
        }

        @Override
        public void run() {
            while (!AudioRecorder.this.stopRequested) {
                int size = AudioRecorder.this.bufferSize;
                // Allocated fresh on each pass, so a listener can keep the array without the next
                // read overwriting it.
                byte[] audioData = new byte[size];
                int bytesRead = AudioRecorder.this.recorder.read(audioData, 0, size);
                // A read of zero bytes or a negative error code is never passed to the listener.
                if (bytesRead <= 0) {
                    if (AudioRecorder.this.active) {
                    }
                } else if (AudioRecorder.this.listener != null) {
                    AudioRecorder.this.listener.onAudioData(audioData, bytesRead);
                } else if (AudioRecorder.this.active) {
                }
                // Pauses 10 ms after every read, including failed ones, before checking
                // stopRequested again.
                SystemClock.sleep(10);
            }
        }
    }
}
