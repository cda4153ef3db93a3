package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.HistoryAdapter;
import app.soundmeter.util.ActivityNavigator;

import cn.fenvaro.tools.soundmeter.models.RecordItem;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.List;

/**
 * The saved sessions, newest first. A click opens a session's detail; a long press, or the delete
 * button, opens the delete screen. The list reloads when either returns.
 */
public class HistoryActivity extends AppCompatActivity implements HistoryAdapter.OnItemActionListener {

    private List<RecordItem> records;
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        records = HistoryDatabase.getInstance(this).getAllRecords();
        adapter = new HistoryAdapter(this, records, MainActivity.isLightTheme(this));
        adapter.setListener(this);
        RecyclerView list = findViewById(R.id.history_rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.history_btn_edit).setOnClickListener(v ->
                ActivityNavigator.openActivity(this, HistoryDeleteActivity.class));
    }

    @Override
    public void onItemLongClick(int position) {
        // Position 0 is the header row, so the record sits one lower.
        ActivityNavigator.openActivityWithSelection(this, HistoryDeleteActivity.class,
                records.get(position - 1).getId(), new int[]{position});
    }

    @Override
    public void onItemClick(int position) {
        // Returns through the same request code, so a rename shows in the list too.
        startActivityForResult(new Intent(this, RecordDetailActivity.class)
                .putExtra("id", records.get(position - 1).getId()), ActivityNavigator.requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityNavigator.requestCode) {
            records = HistoryDatabase.getInstance(this).getAllRecords();
            adapter.setRecords(records);
        }
    }
}
