package util;

import android.content.Context;
import android.media.AudioManager;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioUtils {

    /**
     * The length in ms of a saved WAV recording, read from its header: the data chunk's size over
     * the fmt chunk's byte rate. 0 when the file can't be read.
     */
    public static long getDuration(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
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
                    return byteRate == 0 ? 0 : size * 1000L / byteRate;
                } else {
                    file.skipBytes(size);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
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
