/*
 * Lists the saved sessions with check boxes, shares one SparseBooleanArray with its adapter to
 * track which rows are checked, and, after a confirmation dialog, deletes the checked sessions'
 * database rows and audio files on a worker thread. It can open with one record already checked
 * when its intent carries hasSelectedId, the record id and the long-pressed position. When
 * deletion ends it returns RESULT_OK and closes.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.HistoryDeleteAdapter;

import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.models.RecordItem;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Selects saved sessions and deletes them, rows and audio files, after a confirmation. Keys of
 * checkedStates are adapter positions: record i sits at position i + 1, under the header.
 */
public class HistoryDeleteActivity extends AppCompatActivity implements HistoryDeleteAdapter.OnItemClickListener {

    private List<RecordItem> records;
    /**
     * Shared with the adapter, so checks made here and in the adapter land in one map. Unchecked
     * rows stay as false entries, so counts must read the values, not the size.
     */
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();
    private HistoryDeleteAdapter adapter;
    private boolean lightTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_delete);
        lightTheme = MainActivity.isLightTheme(this);
        // Loaded once. The keys of checkedStates index into this list, so it has to stay the same
        // while rows are checked.
        records = HistoryDatabase.getInstance(this).getAllRecords();
        adapter = new HistoryDeleteAdapter(this, records, lightTheme, checkedStates);
        adapter.setListener(this);
        RecyclerView list = findViewById(R.id.history_delete_rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        if (getIntent().getBooleanExtra("hasSelectedId", false)) {
            int id = getIntent().getIntExtra("id", 0);
            // Used only to scroll; the check itself goes by id below.
            int position = getIntent().getIntArrayExtra("jump_to_selected_item_position")[0];
            // The long-pressed record is checked by its id, in case the list moved meanwhile.
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).getId() == id) {
                    adapter.setSelection(i + 1, true);
                    checkedStates.put(i + 1, true);
                }
            }
            list.scrollToPosition(position);
        }

        // Selects all while any record is unchecked, else clears all: with 3 records and 2 checked
        // it selects all, and with 3 checked it clears them.
        findViewById(R.id.history_delete_btn_select_all).setOnClickListener(v ->
                adapter.setAllSelected(checkedCount() < records.size()));
        findViewById(R.id.history_delete_btn_delete).setOnClickListener(v -> confirmDelete());
    }

    private int checkedCount() {
        int count = 0;
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.valueAt(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onItemClick(int position, HistoryDeleteAdapter.HistoryDeleteViewHolder vh) {
        vh.selectBox.setChecked(!vh.selectBox.isChecked());
        // Stores the box's new state for this position, false included.
        checkedStates.put(position, vh.selectBox.isChecked());
        adapter.updateItemBackground(vh);
    }

    private void confirmDelete() {
        // With nothing checked the button does nothing and no dialog opens.
        if (checkedCount() == 0) {
            return;
        }
        new CommonDialog(this, lightTheme, false, getString(R.string.delete_title),
                getString(R.string.delete_describe), getString(R.string.delete),
                new CommonDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteChecked();
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    /**
     * Removes every checked session on a worker thread while DialogLoading shows, then returns
     * RESULT_OK.
     */
    private void deleteChecked() {
        DialogLoading loading = DialogLoading.showLoading(new WeakReference<Context>(this), lightTheme,
                getString(R.string.deleting), false, false);
        // Database and file work runs off the UI thread; only the dismissal and the finish go back
        // to it through runOnUiThread.
        new Thread(() -> {
            HistoryDatabase database = HistoryDatabase.getInstance(this);
            for (int i = 0; i < checkedStates.size(); i++) {
                if (checkedStates.valueAt(i)) {
                    // The key minus one turns an adapter position into a record index: key 3 is
                    // records.get(2).
                    RecordItem item = records.get(checkedStates.keyAt(i) - 1);
                    database.deleteHistory(item.getId());
                    // A session saved without audio has no path, so only its row is removed.
                    if (!TextUtils.isEmpty(item.getPath())) {
                        new File(item.getPath()).delete();
                    }
                }
            }
            runOnUiThread(() -> {
                loading.dismiss();
                // The caller gets RESULT_OK; HistoryActivity reloads its list when this screen
                // returns.
                setResult(RESULT_OK);
                finish();
            });
        }).start();
    }
}
