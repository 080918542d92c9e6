package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the recorder library's RecordHelper (called members only): records 16-bit PCM with
 * AudioRecord on its own thread into a file of the configured format (see AudioWriter), one
 * recording at a time. pause() stops the microphone until resume(); stop(), or reaching the
 * configured maximum duration, finishes the file and reports it with its length. Listeners are
 * called on the main thread.
 */
public class RecordHelper {

    public enum RecordState {
        /** Nothing recorded yet. */
        IDLE,
        RECORDING,
        PAUSE,
        /** Stop asked for; the file is being finished. */
        STOP,
        /** The last recording is done (or failed); a new one may start. */
        FINISH
    }

    private static final RecordHelper INSTANCE = new RecordHelper();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private volatile RecordState state = RecordState.IDLE;
    private volatile RecordStateListener stateListener;
    private volatile RecordDataListener dataListener;
    private volatile RecordResultListener resultListener;

    private RecordHelper() {
    }

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        dataListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public void start(String filePath, RecordConfig config) {
        synchronized (lock) {
            if (state != RecordState.IDLE && state != RecordState.FINISH) {
                notifyError("a recording is already running (" + state + ")");
                return;
            }
            if (filePath == null) {
                notifyError("no file to record into");
                return;
            }
            setState(RecordState.RECORDING);
        }
        new Thread(new Recording(new File(filePath), config), "recorder").start();
    }

    public void pause() {
        synchronized (lock) {
            if (state == RecordState.RECORDING) {
                setState(RecordState.PAUSE);
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (state == RecordState.PAUSE) {
                setState(RecordState.RECORDING);
                lock.notifyAll();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
                setState(RecordState.STOP);
                lock.notifyAll();
            }
        }
    }

    /** Called with lock held. */
    private void setState(RecordState newState) {
        state = newState;
        main.post(() -> {
            RecordStateListener l = stateListener;
            if (l != null) {
                l.onStateChange(newState);
            }
        });
    }

    private void notifyError(String error) {
        main.post(() -> {
            RecordStateListener l = stateListener;
            if (l != null) {
                l.onError(error);
            }
        });
    }

    private final class Recording implements Runnable {
        private final File file;
        private final int sampleRate;
        private final int channelConfig;
        private final int channels;
        private final int source;
        private final long maxDuration;
        private final RecordConfig.RecordFormat format;

        Recording(File file, RecordConfig config) {
            this.file = file;
            this.sampleRate = config.getSampleRate();
            this.channelConfig = config.getChannelConfig();
            this.channels = config.getChannelCount();
            this.source = config.getSource();
            this.maxDuration = config.getMaxDuration();
            this.format = config.getFormat();
        }

        @Override
        public void run() {
            int bytesPerSecond = sampleRate * channels * 2;
            long maxBytes = maxDuration > 0 ? maxDuration * bytesPerSecond / 1000 / (channels * 2) * (channels * 2) : Long.MAX_VALUE;
            long recorded = 0;
            AudioRecord record = null;
            AudioWriter writer = null;
            String error = null;
            try {
                int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                if (minBuffer <= 0) {
                    throw new IOException("the microphone can't record " + sampleRate + " Hz, " + channels + " channel(s)");
                }
                int bufferSize = Math.max(minBuffer, bytesPerSecond / 10);
                record = new AudioRecord(source, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("the microphone could not be opened");
                }
                writer = AudioWriter.create(format, file, sampleRate, channels);
                byte[] buffer = new byte[bufferSize];
                boolean listening = false;
                while (recorded < maxBytes) {
                    RecordState now;
                    synchronized (lock) {
                        while (state == RecordState.PAUSE) {
                            if (listening) {
                                record.stop();
                                listening = false;
                            }
                            lock.wait();
                        }
                        now = state;
                    }
                    if (now != RecordState.RECORDING) {
                        break;
                    }
                    if (!listening) {
                        record.startRecording();
                        listening = true;
                    }
                    int n = record.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - recorded));
                    if (n < 0) {
                        throw new IOException("the microphone stopped giving sound (" + n + ")");
                    }
                    if (n == 0) {
                        continue;
                    }
                    writer.write(buffer, n);
                    recorded += n;
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    main.post(() -> {
                        RecordDataListener l = dataListener;
                        if (l != null) {
                            l.onData(data);
                        }
                    });
                }
                if (listening) {
                    record.stop();
                }
                writer.finish();
                writer = null;
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers SecurityException (no RECORD_AUDIO) and codec failures.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } catch (InterruptedException e) {
                error = "recording interrupted";
                Thread.currentThread().interrupt();
            } finally {
                if (record != null) {
                    record.release();
                }
                if (writer != null) {
                    writer.abort();
                }
            }
            long duration = recorded * 1000 / bytesPerSecond;
            synchronized (lock) {
                setState(RecordState.FINISH);
            }
            if (error != null) {
                file.delete();
                notifyError(error);
            } else {
                main.post(() -> {
                    RecordResultListener l = resultListener;
                    if (l != null) {
                        l.onResult(file, duration);
                    }
                });
            }
        }
    }
}
