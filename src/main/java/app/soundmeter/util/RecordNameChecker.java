/*
 * Tells whether a title is already used by a saved history record. It loads every record, parses
 * its JSON into a RecordItem and compares titles exactly and case-sensitively.
 */
package app.soundmeter.util;

import android.content.Context;
import android.text.TextUtils;

import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordItem;

import com.google.gson.Gson;

import db.HistoryDatabase;

import java.util.List;

public class RecordNameChecker {
    public static boolean isNameTaken(Context context, String title){
        Gson gson = new Gson();
        List<HistoryRecord> historyRecords = HistoryDatabase.getInstance(context).getAllHistory();
        for (HistoryRecord hr : historyRecords) {
            RecordItem items = gson.fromJson(hr.getHistoryJson(), RecordItem.class);
            // Records with an empty or null title are skipped; an empty history returns false.
            if (!TextUtils.isEmpty(items.getTitle())) {
                if (items.getTitle().equals(title)) {
                    return true;
                }
            }
        }
        return false;
    }

}
