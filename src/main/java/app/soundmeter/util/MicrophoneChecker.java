/*
 * Probes the microphone by opening an 8 kHz mono 16-bit AudioRecord at the minimum buffer size,
 * starting it and reading once. It answers true only when that read returns bytes. The caller must
 * already hold the record-audio permission, since the lint check for it is suppressed.
 */
package app.soundmeter.util;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;

public class MicrophoneChecker {

    @SuppressLint("MissingPermission")
    public static boolean isMicrophoneAvailable() {
        AudioRecord record = null;

        int audioSource = android.media.MediaRecorder.AudioSource.DEFAULT;
        int frequency = 8000;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        int channelInConfiguration = AudioFormat.CHANNEL_IN_MONO;

        int mAudioBufSize = AudioRecord.getMinBufferSize(frequency, channelInConfiguration,
                audioEncoding);
        // 640 bytes is 320 samples of 16 bits, which is 40 ms of audio at 8000 Hz.
        byte[] buffer = new byte[640];

        try {
            record = new AudioRecord(audioSource, frequency,
                    channelInConfiguration, audioEncoding,
                    mAudioBufSize);
            record.startRecording();
        } catch (Exception e) {
            if (null != record) {
                record.release();
            }
            return false;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
            record.release();
            return false;
        }

        int read = record.read(buffer, 0, buffer.length);

        record.stop();
        record.release();

        return read > 0;
    }

}
