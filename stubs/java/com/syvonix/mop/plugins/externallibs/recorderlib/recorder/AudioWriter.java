package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Part of the recorder library stand-in: writes 16-bit little-endian PCM into a file of one
 * RecordFormat. PCM as it is, WAV with a RIFF header, MP3 through jump3r (LAME), AAC (LC, ADTS
 * frames) through the platform's MediaCodec encoder.
 */
abstract class AudioWriter {

    static AudioWriter create(RecordConfig.RecordFormat format, File file, int sampleRate, int channels) throws IOException {
        switch (format) {
            case PCM:
                return new Pcm(file);
            case WAV:
                return new Wav(file, sampleRate, channels);
            case MP3:
                return new Mp3(file, sampleRate, channels);
            case AAC:
                return new Aac(file, sampleRate, channels);
            default:
                throw new IOException("unknown format " + format);
        }
    }

    abstract void write(byte[] pcm, int length) throws IOException;

    /** Writes what is left and closes the file. */
    abstract void finish() throws IOException;

    /** Closes without finishing; the file is deleted by the caller. */
    abstract void abort();

    static final class Pcm extends AudioWriter {
        private final OutputStream out;

        Pcm(File file) throws IOException {
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        void write(byte[] pcm, int length) throws IOException {
            out.write(pcm, 0, length);
        }

        @Override
        void finish() throws IOException {
            out.close();
        }

        @Override
        void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final class Wav extends AudioWriter {
        private final RandomAccessFile out;
        private final int sampleRate;
        private final int channels;
        private long dataLength;

        Wav(File file, int sampleRate, int channels) throws IOException {
            this.sampleRate = sampleRate;
            this.channels = channels;
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(header());
        }

        @Override
        void write(byte[] pcm, int length) throws IOException {
            out.write(pcm, 0, length);
            dataLength += length;
        }

        @Override
        void finish() throws IOException {
            out.seek(0);
            out.write(header());
            out.close();
        }

        @Override
        void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        private byte[] header() {
            ByteBuffer b = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataLength)).put(new byte[]{'W', 'A', 'V', 'E'});
            b.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            b.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLength);
            return b.array();
        }
    }

    static final class Mp3 extends AudioWriter {
        private final OutputStream out;
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final int channels;
        private byte[] mp3 = new byte[7200];

        Mp3(File file, int sampleRate, int channels) throws IOException {
            this.channels = channels;
            // The module wiring of jump3r's LameEncoder, which itself needs javax.sound.
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets presets = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version ver = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            MPGLib mpg = new MPGLib();
            Interface intf = new Interface();
            Common common = new Common();
            lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
            bs.setModules(ga, mpg, ver, vbr);
            id3.setModules(bs, ver);
            presets.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, ver);
            mpg.setModules(intf, common);
            intf.setModules(vbr, common);
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = sampleRate;
            flags.out_samplerate = sampleRate;
            // MPEG-1 rates (32 kHz and up) at 128 kbit/s, MPEG-2 (16-24 kHz) at 64, MPEG-2.5 at 32.
            flags.brate = sampleRate >= 32000 ? 128 : sampleRate >= 16000 ? 64 : 32;
            flags.quality = 5;
            id3.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("MP3 encoder refuses " + sampleRate + " Hz, " + channels + " channel(s)");
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        void write(byte[] pcm, int length) throws IOException {
            int samples = length / 2 / channels;
            int[] left = new int[samples];
            int[] right = new int[samples];
            for (int i = 0; i < samples; i++) {
                int at = i * 2 * channels;
                left[i] = (pcm[at + 1] << 24) | ((pcm[at] & 0xff) << 16);
                right[i] = channels == 2 ? (pcm[at + 3] << 24) | ((pcm[at + 2] & 0xff) << 16) : left[i];
            }
            int need = samples * 5 / 4 + 7200;
            if (mp3.length < need) {
                mp3 = new byte[need];
            }
            int n = lame.lame_encode_buffer_int(flags, left, right, samples, mp3, 0, mp3.length);
            if (n < 0) {
                throw new IOException("MP3 encoding failed: " + n);
            }
            out.write(mp3, 0, n);
        }

        @Override
        void finish() throws IOException {
            try {
                int n = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
                if (n > 0) {
                    out.write(mp3, 0, n);
                }
            } finally {
                lame.lame_close(flags);
                out.close();
            }
        }

        @Override
        void abort() {
            lame.lame_close(flags);
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final class Aac extends AudioWriter {
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        private static final long TIMEOUT_US = 10000;

        private final OutputStream out;
        private final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final int sampleRate;
        private final int channels;
        private final int rateIndex;
        private long samplesIn;

        Aac(File file, int sampleRate, int channels) throws IOException {
            this.sampleRate = sampleRate;
            this.channels = channels;
            int index = -1;
            for (int i = 0; i < RATES.length; i++) {
                if (RATES[i] == sampleRate) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new IOException("AAC has no sample rate " + sampleRate);
            }
            rateIndex = index;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate >= 32000 ? 96000 : 32000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (RuntimeException e) {
                codec.release();
                throw new IOException("AAC encoder refuses " + sampleRate + " Hz, " + channels + " channel(s)", e);
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        void write(byte[] pcm, int length) throws IOException {
            int offset = 0;
            while (offset < length) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    int n = Math.min(input.remaining(), length - offset);
                    input.put(pcm, offset, n);
                    codec.queueInputBuffer(index, 0, n, presentationUs(), 0);
                    samplesIn += n / 2 / channels;
                    offset += n;
                }
                drain(false);
            }
        }

        @Override
        void finish() throws IOException {
            try {
                int index;
                while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                    drain(false);
                }
                codec.queueInputBuffer(index, 0, 0, presentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            } finally {
                codec.stop();
                codec.release();
                out.close();
            }
        }

        @Override
        void abort() {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            codec.release();
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        private long presentationUs() {
            return samplesIn * 1000000L / sampleRate;
        }

        /**
         * Writes each encoded frame with its ADTS header; when untilEnd, to the end of stream (or
         * until the encoder has given nothing for a second).
         */
        private void drain(boolean untilEnd) throws IOException {
            int idle = 0;
            while (true) {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (untilEnd && ++idle < 100) {
                        continue;
                    }
                    return;
                }
                idle = 0;
                if (index < 0) {
                    continue;
                }
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    output.position(info.offset);
                    output.get(frame);
                    out.write(adts(frame.length + 7));
                    out.write(frame);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }

        private byte[] adts(int frameLength) {
            int profile = 2; // AAC LC
            return new byte[]{
                    (byte) 0xFF,
                    (byte) 0xF1,
                    (byte) (((profile - 1) << 6) | (rateIndex << 2) | (channels >> 2)),
                    (byte) (((channels & 3) << 6) | (frameLength >> 11)),
                    (byte) ((frameLength >> 3) & 0xFF),
                    (byte) (((frameLength & 7) << 5) | 0x1F),
                    (byte) 0xFC
            };
        }
    }
}
