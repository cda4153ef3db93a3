package util;

import android.content.Context;
import android.media.AudioManager;

import cn.fenvaro.tools.soundmeter.recordmanager.RecordController;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioUtils {

    /**
     * Reads a WAV file's chunks up to its data: returns the fmt chunk's byte rate and the data
     * chunk's size, and leaves the file at the first sample.
     */
    private static int[] readHeader(RandomAccessFile file) throws IOException {
        file.seek(12);
        int byteRate = 0;
        while (file.getFilePointer() + 8 <= file.length()) {
            byte[] id = new byte[4];
            file.readFully(id);
            int size = Integer.reverseBytes(file.readInt());
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                file.skipBytes(8);
                byteRate = Integer.reverseBytes(file.readInt());
                file.skipBytes(size - 12);
            } else if (chunk.equals("data")) {
                return new int[]{byteRate, size};
            } else {
                file.skipBytes(size);
            }
        }
        throw new IOException("no data chunk");
    }

    /**
     * The length in ms of a saved WAV recording, read from its header: the data chunk's size over
     * the fmt chunk's byte rate. 0 when the file can't be read.
     */
    public static long getDuration(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int[] header = readHeader(file);
            return header[0] == 0 ? 0 : header[1] * 1000L / header[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The level of each whole 200 ms window of a saved mono 16-bit WAV recording, by the rule
     * RecordController measures with; empty when the file can't be read.
     */
    public static String[] readLevels(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int[] header = readHeader(file);
            int windowBytes = header[0] / 5;
            String[] levels = new String[header[1] / windowBytes];
            byte[] bytes = new byte[windowBytes];
            short[] samples = new short[windowBytes / 2];
            for (int i = 0; i < levels.length; i++) {
                file.readFully(bytes);
                for (int j = 0; j < samples.length; j++) {
                    samples[j] = (short) ((bytes[j * 2] & 0xff) | (bytes[j * 2 + 1] << 8));
                }
                levels[i] = String.valueOf(RecordController.toDecibel(samples, samples.length));
            }
            return levels;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * The step before a new session: takes the audio focus, so other players pause and don't
     * sound in the measurement.
     */
    public static void prepareRecording(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }
}
