/*
 * Checks RecordDetailActivity opened as the history list opens it, from the intent a clicked row
 * starts, for sessions saved straight to the database. The tests cover the figures and audio size
 * shown, and renaming with its duplicate check and the history refresh that follows. They also
 * cover editing and deleting marks, the waveform values read from a WAV, the timeline seeking the
 * MediaPlayer, and sharing the session card as a PNG. A session with audio needs its file
 * registered with ShadowMediaPlayer before the detail screen is built, so the shadow player
 * accepts that path.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.soundmeter.util.DateFormats;

import cn.fenvaro.tools.soundmeter.AppTestSupport;
import cn.fenvaro.tools.soundmeter.models.RecordItem;
import cn.fenvaro.tools.soundmeter.views.MyHorizontalScrollView;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailTest extends AppTestSupport {

    private static final long START = 1785578400000L;
    /**
     * Kept from the last openFromHistory, so a test can hand the detail screen's result back to
     * this same history screen.
     */
    private HistoryActivity history;

    /** Opens the history and clicks the session at this list position (1 is the newest). */
    private RecordDetailActivity openFromHistory(int position) {
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_rv_list);
        // Laid out so rows get view holders; position 0 is the history tip, so sessions start at
        // 1.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Peeked, not consumed, so the rename test can still take the same request to return its
        // result.
        Intent intent = shadowOf(history).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get();
    }

    /**
     * Records come newest first: with Street saved before Park, index 0 is Park.
     */
    private RecordItem stored(int index) {
        return HistoryDatabase.getInstance(app).getAllRecords().get(index);
    }

    private static void typeAndOk(int editId, String text, int okId) {
        // The dialog must be the one the click before this call opened, since it is fetched as the
        // latest shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        dialog.findViewById(okId).performClick();
    }

    @Test
    public void showsFiguresAndTheAudioFileSize() throws Exception {
        RecordItem withAudio = session("Street", START);
        withAudio.setStatus(app.getString(R.string.level_50));
        // Sixty zero amplitudes give a WAV whose file size the detail screen shows in kilobytes.
        withAudio.setPath(writeWav(new int[60]).getAbsolutePath());
        // Registers a 12000 ms duration for this path; ShadowMediaPlayer refuses a data source it
        // has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(withAudio.getPath()),
                new ShadowMediaPlayer.MediaInfo(12_000, 0));
        saveSession(withAudio);
        saveSession(session(null, START + 1000));

        // Position 2 is Street, older than the untitled session at position 1.
        String shown = textOf(openFromHistory(2).getWindow().getDecorView());
        // The detail shows figures with one decimal, 40.0, 55.5 and 70.0, where the history row
        // cuts them to whole numbers.
        assertTrue(shown, shown.contains("Street " + DateFormats.formatDateTime(START) + " 02:05 "
                + app.getString(R.string.level_50) + " MIN 40.0  AVG 55.5  MAX 70.0 Audio: 187.54 KB"));
        assertTrue(shown.contains(app.getString(R.string.play)));

        RecordDetailActivity noAudio = openFromHistory(1);
        shown = textOf(noAudio.getWindow().getDecorView());
        String startTime = DateFormats.formatDateTime(START + 1000);
        // With no title the start time stands in for it, so it appears twice before the duration.
        assertTrue(shown, shown.contains(startTime + " " + startTime + " 02:05"));
        assertFalse(shown.contains("KB"));
        // Without audio the play row is gone, not just hidden, and no size is shown.
        assertEquals(View.GONE, noAudio.findViewById(R.id.detail_ll_play).getVisibility());
    }

    @Test
    public void renameStoresTheTitleAndRefusesOneAnotherSessionHas() {
        saveSession(session("Street", START));
        saveSession(session("Park", START + 1000));
        RecordDetailActivity detail = openFromHistory(1);

        detail.findViewById(R.id.detail_btn_rename).performClick();
        typeAndOk(R.id.dialog_name_et_name, "Street", R.id.dialog_name_tv_ok);
        // Street belongs to the other session, so the name is refused with a toast, the dialog
        // stays open and the title is unchanged.
        assertEquals(app.getString(R.string.repeat), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Park", stored(0).getTitle());

        // Spaces around the name are trimmed before it is stored.
        typeAndOk(R.id.dialog_name_et_name, " Home ", R.id.dialog_name_tv_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Home", stored(0).getTitle());
        // The header text starts with the button labels, then the new title.
        assertTrue(textOf(detail.getWindow().getDecorView()).startsWith("Rename Share Home "));

        // Returning RESULT_OK for the detail request makes the history reload and show the new
        // title in the newest row.
        shadowOf(history).receiveResult(shadowOf(history).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        RecyclerView list = history.findViewById(R.id.history_rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        assertTrue(textOf(list.findViewHolderForAdapterPosition(1).itemView).startsWith("1. Home "));
    }

    @Test
    public void marksAreListedEditedAndDeleted() {
        RecordItem item = session("Street", START);
        // Index 50 is listed at 00:05 and 125 at 00:12: one tenth of a second per index, with the
        // fraction dropped.
        item.setMark("[{\"index\":50,\"level\":60,\"label\":\"door\"},"
                + "{\"index\":125,\"level\":80,\"label\":\"truck\"}]");
        saveSession(item);
        RecordDetailActivity detail = openFromHistory(1);
        RecyclerView marks = detail.findViewById(R.id.detail_rv_marks);
        marks.measure(0, 0);
        marks.layout(0, 0, 1000, 5000);
        assertEquals("00:05 60dB " + app.getString(R.string.level_60),
                textOf(marks.findViewHolderForAdapterPosition(0).itemView).trim());
        assertEquals("00:12 80dB " + app.getString(R.string.level_80),
                textOf(marks.findViewHolderForAdapterPosition(1).itemView).trim());

        marks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_mark_iv_edit).performClick();
        typeAndOk(R.id.dialog_mark_et_mark, "front door", R.id.dialog_mark_tv_ok);
        // Only the edited mark's label changes in the stored JSON.
        assertTrue(stored(0).getMark().contains("\"label\":\"front door\""));

        marks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_mark_iv_edit).performClick();
        // Delete in the mark dialog removes that mark from both the stored JSON and the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_mark_tv_delete).performClick();
        assertEquals("[{\"index\":50,\"level\":60,\"label\":\"front door\"}]", stored(0).getMark());
        assertEquals(1, marks.getAdapter().getItemCount());
    }

    @Test
    public void playsTheFileAndScrollingSeeksThePlayer() throws Exception {
        int[] amplitudes = new int[60];
        // Amplitude 100 reads as 40 and 3162 as 70; the two fills cover separate halves of the
        // array.
        Arrays.fill(amplitudes, 30, 60, 3162);
        Arrays.fill(amplitudes, 0, 30, 100);
        File wav = writeWav(amplitudes);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(12_000, 0));
        RecordItem item = session("Street", START);
        item.setDuration(12_000);
        item.setPath(wav.getAbsolutePath());
        saveSession(item);
        RecordDetailActivity detail = openFromHistory(1);

        String[] expected = new String[60];
        Arrays.fill(expected, 0, 30, "40");
        Arrays.fill(expected, 30, 60, "70");
        // volumeValues holds one reading per amplitude entry, 30 at 40 followed by 30 at 70.
        assertArrayEquals(expected, (String[]) field(detail.findViewById(R.id.detail_play_view), "volumeValues"));

        // A fling moves the timeline on after the finger lifts. Robolectric draws no frames, so
        // the test calls computeScroll as each frame would.
        MediaPlayer player = (MediaPlayer) field(detail, "player");
        MyHorizontalScrollView timeline = detail.findViewById(R.id.detail_hsv_timeline);
        long now = SystemClock.uptimeMillis();
        timeline.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        timeline.fling(1000);
        timeline.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            timeline.computeScroll();
        }
        // The fling carried the timeline more than 100 pixels after the finger lifted.
        assertTrue(timeline.getScrollX() > 100);
        // While paused, the player seeks 40 ms per pixel of scroll, the same rate that maps 250
        // pixels to 10000 ms below.
        assertEquals(timeline.getScrollX() * 40, player.getCurrentPosition());

        // Once playing, a drag to 250 pixels seeks to 250 times 40, that is 10000 ms.
        detail.findViewById(R.id.detail_btn_play).performClick();
        assertTrue(player.isPlaying());
        now = SystemClock.uptimeMillis();
        timeline.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        timeline.scrollTo(250, 0);
        timeline.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lets the main-looper work queued by the release run before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(10_000, player.getCurrentPosition());
    }

    @Test
    public void aTimelineWithNoListenerTakesTouchesWithoutCrashing() {
        // Built with no listener; the test passes if the down and move events go through without
        // an exception.
        MyHorizontalScrollView timeline = new MyHorizontalScrollView(app);
        long now = SystemClock.uptimeMillis();
        timeline.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        timeline.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 0, 0));
    }

    @Test
    public void shareSendsTheSessionCardAsAnImage() throws Exception {
        saveSession(session("Street", START));
        RecordDetailActivity detail = openFromHistory(1);
        detail.findViewById(R.id.detail_btn_share).performClick();

        // Share starts a chooser wrapping an ACTION_SEND of one PNG, given as a content URI.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared image is read through the content resolver and must match the share card's
        // laid-out size.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            View card = detail.findViewById(R.id.detail_ll_share);
            assertEquals(card.getWidth(), image.getWidth());
            assertEquals(card.getHeight(), image.getHeight());
        }
    }
}
