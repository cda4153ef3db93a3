/*
 * Records microphone audio from start() through pause and resume to stop(), discard or failure.
 * start() opens an AudioRecord and a WAV file that begins with an empty 44-byte header, then
 * launches a thread running readLoop. That thread gathers 1600-sample windows, appends each chunk
 * to the file through writeSamples and posts each full window's level to the listener. pause,
 * stop, release and fail all go through haltReading, which sets the state, stops the microphone
 * and joins the thread before closeWavFile fills in the header. startTime and recordPath are
 * static, so every instance shares them and they describe the latest session.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.soundmeter.util.DateFormats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the microphone (mono 16-bit PCM) on its own thread, reports one level per 200 ms window
 * of audio and writes the session to a WAV file. States sent to the listener: 1 recording, 2
 * paused, 3 discarded, 4 stopped, 5 microphone failure. Callbacks arrive on the main thread.
 */
public class RecordController {

    public static final int SAMPLE_RATE = 8000;
    // 200 ms of audio: five readings a second.
    public static final int WINDOW_SAMPLES = SAMPLE_RATE / 5;
    /**
     * Five hours in ms (18,000,000); readLoop stops the session once the audio read reaches it.
     */
    static final long MAX_DURATION = 5 * 60 * 60 * 1000L;
    /**
     * Size of the RIFF/fmt/data header that start reserves as zeros and closeWavFile later
     * overwrites.
     */
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Set when a new session opens, not on resume; static, so it is readable without an instance.
     */
    private static long startTime;
    private static String recordPath;

    public interface RecordListener {
        void onRecordingUpdate(int state, long durationMs, int level);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecordListener listener;
    private AudioRecord audioRecord;
    private RandomAccessFile wavFile;
    /**
     * A new thread for each start or resume; haltReading joins it and clears it.
     */
    private Thread readThread;
    // 0 idle, 1 recording, 2 paused
    private volatile int state;
    /**
     * Samples read since the new session began, with pauses adding nothing; duration() and the
     * length limit come from it.
     */
    private long samplesRecorded;

    public RecordController(Context context, RecordListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static String getRecordPath() {
        return recordPath;
    }

    /**
     * dB = 20 * log10(RMS) of the given 16-bit samples; 0 for silence.
     */
    public static int toDecibel(short[] samples, int count) {
        // Summing squares in double keeps 1600 full-scale samples, each square near 1.07e9, from
        // overflowing.
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = count == 0 ? 0 : Math.sqrt(sum / count);
        // Example: a steady ±1000 tone gives RMS 1000 and 20 * 3 = 60; a single ±1 among 1600
        // zeros gives RMS 0.025 and -32, so the result can be negative.
        return rms == 0 ? 0 : (int) Math.round(20 * Math.log10(rms));
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    public String getStorageVolume() {
        return getRecordDir().getAbsolutePath();
    }

    private File getRecordDir() {
        return new File(context.getFilesDir(), "recordings");
    }

    /**
     * Opens the microphone on a new session, or resumes a paused one.
     */
    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // A second call while recording neither reopens the microphone nor starts a second thread.
        if (state == 1) {
            return;
        }
        try {
            // Only an idle controller opens a new file and AudioRecord; from paused (2) the
            // existing ones are reused and the audio is appended.
            if (state == 0) {
                startTime = System.currentTimeMillis();
                samplesRecorded = 0;
                File dir = getRecordDir();
                dir.mkdirs();
                File file = new File(dir, DateFormats.formatCompactDate(startTime) + "_" + startTime + ".wav");
                recordPath = file.getAbsolutePath();
                wavFile = new RandomAccessFile(file, "rw");
                // Truncates any earlier content before the placeholder header is written.
                wavFile.setLength(0);
                wavFile.write(new byte[WAV_HEADER_SIZE]);
                // At least one window in bytes: 1600 samples * 2 = 3200.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), WINDOW_SAMPLES * 2);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("recording_occupied", true).apply();
            }
            // Runs for both a new session and a resume; a microphone that does not reach
            // RECORDSTATE_RECORDING is treated like any exception, so fail() deletes the file and
            // reports 5.
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("microphone did not start");
            }
        } catch (Exception e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Set before the thread starts, because readLoop exits at once unless the state is 1.
        state = 1;
        // The thread holds its own reference, so reset() clearing the field does not change what
        // the loop reads from.
        final AudioRecord record = audioRecord;
        readThread = new Thread(() -> readLoop(record));
        readThread.start();
    }

    private void readLoop(AudioRecord record) {
        short[] window = new short[WINDOW_SAMPLES];
        int filled = 0;
        while (state == 1) {
            // A read may return fewer samples than asked; filled carries the offset so that a
            // window is completed across several reads.
            int read = record.read(window, filled, WINDOW_SAMPLES - filled);
            if (read < 0) {
                // Posted rather than called: fail() joins readThread, and a thread joining itself
                // never returns.
                mainHandler.post(this::fail);
                return;
            }
            // Each chunk goes to the file as soon as it is read, so the samples of a window cut
            // short by a pause are kept and counted but never reported as a level.
            writeSamples(window, filled, read);
            filled += read;
            if (filled == WINDOW_SAMPLES) {
                filled = 0;
                long duration = duration();
                notifyListener(1, duration, toDecibel(window, WINDOW_SAMPLES));
                // Reached after 144,000,000 samples. The stop is posted for the same self-join
                // reason as fail, and the file is kept when the isMedia preference is set.
                if (duration >= MAX_DURATION) {
                    mainHandler.post(() -> stop(PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("isMedia", false), false));
                    return;
                }
            }
        }
    }

    /**
     * The session's elapsed time in ms, pauses excluded: the audio read so far.
     */
    private long duration() {
        // Integer ms, truncated: 1600 samples give 200, and 12,345 samples give 1543.
        return samplesRecorded * 1000 / SAMPLE_RATE;
    }

    /**
     * Synchronized with closeWavFile, so no chunk is written while the header is being written or
     * after the file closes.
     */
    private synchronized void writeSamples(short[] samples, int offset, int count) {
        // Counted even after the file is closed or a write fails, so duration tracks the audio
        // read, not the audio saved.
        samplesRecorded += count;
        if (wavFile == null) {
            return;
        }
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            // Little-endian, as WAV requires: 0x1234 becomes 0x34 then 0x12, and -2 (0xFFFE)
            // becomes 0xFE then 0xFF.
            bytes[i * 2] = (byte) samples[offset + i];
            bytes[i * 2 + 1] = (byte) (samples[offset + i] >> 8);
        }
        try {
            wavFile.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (state != 1) {
            return;
        }
        // The reading thread has ended before the pause is reported, so no later sample changes
        // the duration sent.
        haltReading(2);
        notifyListener(2, duration(), 0);
    }

    /**
     * discard deletes the file and reports 3; else the file is kept as a WAV when keepFile is
     * set, and 4 is reported.
     */
    public void stop(boolean keepFile, boolean discard) {
        if (state == 0) {
            return;
        }
        // Joining first means every sample read is in the file when closeWavFile measures its
        // length. The AudioRecord stays open here; reset() releases it.
        haltReading(0);
        closeWavFile();
        if (discard || !keepFile) {
            // Uses the static recordPath of the session just closed.
            new File(recordPath).delete();
        }
        notifyListener(discard ? 3 : 4, duration(), 0);
    }

    /**
     * Readies the controller for the next session.
     */
    public synchronized void reset() {
        // Does not touch the file or the reading thread; release() halts and closes them before
        // calling this.
        state = 0;
        samplesRecorded = 0;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Frees the microphone and the reading thread.
     */
    public void release() {
        // Halting before reset keeps the reading thread from reading an AudioRecord that reset()
        // releases.
        haltReading(0);
        closeWavFile();
        reset();
    }

    private void haltReading(int newState) {
        // Set first, so the loop sees a state other than 1 once its current read returns.
        state = newState;
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            // Stopping unblocks a read in progress, which lets the join below finish.
            audioRecord.stop();
        }
        if (readThread != null) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread reference is dropped anyway.
                Thread.currentThread().interrupt();
            }
            readThread = null;
        }
    }

    /**
     * Writes the RIFF header now that the data size is known.
     */
    private synchronized void closeWavFile() {
        if (wavFile == null) {
            return;
        }
        try {
            // Everything past the placeholder header is sample data; for example, 10 s is 160,000
            // bytes.
            long dataSize = wavFile.length() - WAV_HEADER_SIZE;
            wavFile.seek(0);
            wavFile.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, so each number is byte-reversed. The RIFF size
            // is the data plus the 36 header bytes after this field, 160,036 in the example. Five
            // hours of data is 288,000,000 bytes, which is within int range.
            wavFile.writeInt(Integer.reverseBytes((int) (dataSize + 36)));
            wavFile.writeBytes("WAVEfmt ");
            wavFile.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM), then 1 channel; the byte rate of 16,000 and block align of 2 follow
            // from 8000 Hz, 16-bit mono.
            wavFile.writeShort(Short.reverseBytes((short) 1));
            wavFile.writeShort(Short.reverseBytes((short) 1));
            wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            wavFile.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            wavFile.writeShort(Short.reverseBytes((short) 2));
            wavFile.writeShort(Short.reverseBytes((short) 16));
            wavFile.writeBytes("data");
            wavFile.writeInt(Integer.reverseBytes((int) dataSize));
            wavFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even after an IOException, so later writes are skipped and a second close does
        // nothing.
        wavFile = null;
    }

    /**
     * Ends the session after a microphone error: the recording is deleted and state 5 is reported
     * with zero duration and level.
     */
    private void fail() {
        haltReading(0);
        closeWavFile();
        if (recordPath != null) {
            new File(recordPath).delete();
        }
        notifyListener(5, 0, 0);
    }

    private void notifyListener(int newState, long duration, int level) {
        // The listener field is read when the message runs, so whichever listener is set by then
        // receives it, and nothing is called when it is null.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRecordingUpdate(newState, duration, level);
            }
        });
    }
}
