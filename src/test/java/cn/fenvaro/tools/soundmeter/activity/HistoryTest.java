/*
 * Drives the history list and the delete screen under Robolectric, over sessions written straight
 * to the database with saveSession. save stores one session with given figures and, optionally, a
 * WAV file. openHistory reaches HistoryActivity through the main screen's history button. list
 * lays a RecyclerView out so its rows get view holders, and row and checkBox read those rows back.
 * Each test saves its sessions before opening the screen it checks. Position 0 of the history list
 * is the tip row, so sessions start at position 1, newest first.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import app.soundmeter.util.DateFormats;

import cn.fenvaro.tools.soundmeter.AppTestSupport;
import cn.fenvaro.tools.soundmeter.models.RecordItem;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /**
     * Fixed base start time; later sessions add a few milliseconds or a minute to it, so their
     * newest-first order is known.
     */
    private static final long START = 1785578400000L;

    /**
     * Returns the written WAV so a test can check it is deleted with its row. When audio is false
     * it returns null, and the stored path is null too.
     */
    private File save(String title, long startTime, float min, float avg, float max, boolean audio)
            throws IOException {
        RecordItem item = session(title, startTime);
        item.setMinValue(min);
        item.setAvgValue(avg);
        item.setMaxValue(max);
        File file = audio ? writeWav(100) : null;
        item.setPath(audio ? file.getAbsolutePath() : null);
        saveSession(item);
        return file;
    }

    /**
     * Builds HistoryActivity from the intent the history button actually started, so it gets
     * whatever extras the main screen puts on it.
     */
    protected HistoryActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_history).performClick();
        return Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // A RecyclerView makes no view holders until it is measured and laid out. The 1000 by 5000
        // pixel box is tall enough for every row these tests use, so
        // findViewHolderForAdapterPosition does not return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    private static String row(RecyclerView list, int position) {
        // Joins the texts of the row's views; a position with no holder throws a
        // NullPointerException here.
        return textOf(list.findViewHolderForAdapterPosition(position).itemView).trim();
    }

    private HistoryDeleteActivity openDelete(Activity from) {
        // Consumes the recorded start-for-result, so a second call would find nothing; callers
        // that also need the request peek it first.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(HistoryDeleteActivity.class, intent).setup().get();
    }

    private void confirmInDialog(int buttonId) {
        // Works only right after the click that shows the confirmation; otherwise the latest
        // dialog may be an older one or null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
    }

    @Test
    public void listsSessionsNewestFirstUnderTheTip() throws Exception {
        HistoryActivity empty = openHistory();
        // With no sessions the adapter still holds one item, the tip row.
        assertEquals(1, ((RecyclerView) empty.findViewById(R.id.history_rv_list)).getAdapter().getItemCount());

        save("Street", START, 40.9f, 55.5f, 70.2f, false);
        // A null title makes the row show the start time in its place, which is why the newest row
        // below holds that time twice. Figures are cut, not rounded: 40.9, 55.5 and 70.2 show as
        // 40, 55 and 70.
        save(null, START + 60_000, 30, 35, 41, false);
        RecyclerView list = list(openHistory(), R.id.history_rv_list);

        assertEquals(app.getString(R.string.history_tip), row(list, 0));
        String newest = DateFormats.formatDateTime(START + 60_000);
        assertEquals("1. " + newest + " 02:05 " + newest + " MIN 30 AVG 35 MAX 41", row(list, 1));
        assertEquals("2. Street 02:05 " + DateFormats.formatDateTime(START) + " MIN 40 AVG 55 MAX 70",
                row(list, 2));
    }

    @Test
    public void longPressSelectsThatSessionAndDeleteRemovesItWithItsFile() throws Exception {
        save("Oldest", START, 30, 35, 40, false);
        File audio = save("Middle", START + 1, 30, 35, 40, true);
        save("Newest", START + 2, 30, 35, 40, false);
        HistoryActivity history = openHistory();
        RecyclerView list = list(history, R.id.history_rv_list);
        // Position 2 is Middle, between Newest at 1 and Oldest at 3; the long press opens the
        // delete screen with only that session ticked.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();

        // Peeked, not consumed, so openDelete can still take it, and kept so the result can be
        // handed back to the history screen.
        Intent request = shadowOf(history).peekNextStartedActivityForResult().intent;
        HistoryDeleteActivity delete = openDelete(history);
        RecyclerView deleteList = list(delete, R.id.history_delete_rv_list);
        assertFalse(checkBox(deleteList, 1).isChecked());
        assertTrue(checkBox(deleteList, 2).isChecked());
        delete.findViewById(R.id.history_delete_btn_delete).performClick();
        confirmInDialog(R.id.dialog_common_tv_ok);
        // The deletion finishes the activity asynchronously, so the test polls instead of
        // asserting at once.
        waitUntil(delete::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        assertFalse(audio.exists());
        // Handing back RESULT_OK makes the history reload: three items are the tip plus the two
        // sessions left.
        shadowOf(history).receiveResult(request, Activity.RESULT_OK, null);
        list = list(history, R.id.history_rv_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(row(list, 1).contains("Newest"));
        assertTrue(row(list, 2).contains("Oldest"));
    }

    private static CheckBox checkBox(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_history_delete_cb_select);
    }

    /** Two saved sessions, and the delete screen opened with the delete button. */
    private HistoryDeleteActivity openDeleteOnTwoSessions() throws IOException {
        save("A", START, 30, 35, 40, false);
        save("B", START + 1, 30, 35, 40, false);
        HistoryActivity history = openHistory();
        history.findViewById(R.id.history_btn_edit).performClick();
        return openDelete(history);
    }

    @Test
    public void selectAllThenDeleteRemovesEverySession() throws Exception {
        HistoryDeleteActivity delete = openDeleteOnTwoSessions();

        // Select all ticks both sessions, and the confirmed delete leaves the database empty.
        delete.findViewById(R.id.history_delete_btn_select_all).performClick();
        delete.findViewById(R.id.history_delete_btn_delete).performClick();
        confirmInDialog(R.id.dialog_common_tv_ok);
        waitUntil(delete::isFinishing);
        assertTrue(HistoryDatabase.getInstance(app).getAllHistory().isEmpty());
    }

    @Test
    public void selectAllTwiceClearsAndCancelKeepsEverything() throws Exception {
        HistoryDeleteActivity delete = openDeleteOnTwoSessions();
        RecyclerView list = list(delete, R.id.history_delete_rv_list);

        delete.findViewById(R.id.history_delete_btn_select_all).performClick();
        // A second press of select all clears every tick instead of keeping them.
        delete.findViewById(R.id.history_delete_btn_select_all).performClick();
        list = list(delete, R.id.history_delete_rv_list);
        assertFalse(checkBox(list, 1).isChecked() || checkBox(list, 2).isChecked());
        delete.findViewById(R.id.history_delete_btn_delete).performClick();
        // With nothing ticked, delete shows no confirmation at all.
        assertNull(ShadowDialog.getLatestDialog());

        // Clicking a row toggles its check box.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(checkBox(list, 1).isChecked());
        delete.findViewById(R.id.history_delete_btn_delete).performClick();
        // Cancel dismisses the dialog; idle runs any queued work, so a delete started anyway would
        // show in the count below.
        confirmInDialog(R.id.dialog_common_tv_cancel);
        idle();
        assertFalse(delete.isFinishing());
        assertEquals(2, HistoryDatabase.getInstance(app).getAllHistory().size());
    }
}
