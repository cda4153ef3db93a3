/*
 * Keeps saved sessions in one SQLite table under auto-assigned ids. The single instance is built
 * on the application context. getAllRecords builds on getAllHistory, parsing each row's JSON with
 * Gson and putting the row id on the resulting item. updateHistory and deleteHistory find their
 * row by that id.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved sessions: one row each, its RecordItem as Gson JSON in historyJson.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "history";
    private static HistoryDatabase instance;

    /**
     * Database file history.db at schema version 1, with no cursor factory.
     */
    private HistoryDatabase(Context context) {
        super(context, "history.db", null, 1);
    }

    /**
     * Keeps the application context rather than the caller's, so the instance does not hold on to
     * an Activity.
     */
    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created; AUTOINCREMENT keeps the ids of deleted rows
        // from being handed out again.
        db.execSQL("CREATE TABLE " + TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, historyJson TEXT)");
    }

    /**
     * Empty: raising the version above 1 would run this and leave the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertHistory(HistoryRecord record) {
        ContentValues values = new ContentValues();
        // The record's own id is not written; SQLite assigns a new one.
        values.put("historyJson", record.getHistoryJson());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Newest first, each with its row id set.
     */
    public List<HistoryRecord> getAllHistory() {
        List<HistoryRecord> records = new ArrayList<>();
        // Column indexes 0 and 1 below follow this projection, and try-with-resources closes the
        // cursor. Descending id puts the latest inserted row first.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "historyJson"},
                null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                HistoryRecord record = new HistoryRecord();
                record.setId(cursor.getInt(0));
                record.setHistoryJson(cursor.getString(1));
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Every saved session, newest first, read back from its JSON with the row id set.
     */
    public List<RecordItem> getAllRecords() {
        Gson gson = new Gson();
        List<RecordItem> items = new ArrayList<>();
        for (HistoryRecord record : getAllHistory()) {
            RecordItem item = gson.fromJson(record.getHistoryJson(), RecordItem.class);
            // The row id replaces any id parsed from the JSON, so update and delete address the
            // row this item came from.
            item.setId(record.getId());
            items.add(item);
        }
        return items;
    }

    public void updateHistory(HistoryRecord record) {
        ContentValues values = new ContentValues();
        values.put("historyJson", record.getHistoryJson());
        // Matches by id only; an id with no row updates nothing.
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(record.getId())});
    }

    public void deleteHistory(int id) {
        // An id with no row deletes nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
