/*
 * Shows one saved session, found by the id extra among all stored records, with its figures, its
 * marks in two lists and, when its audio file exists and opens, a playback panel. The timeline
 * views and the follower loop share one scale of one pixel per 40 ms, and mark indexes in tenths
 * of a second are converted to it when seeking. Each edit, a rename or a mark change, goes through
 * save, which rewrites the whole record as JSON and sets RESULT_OK. The player exists only after
 * setUpPlayback succeeds and is released in onDestroy.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.MarkAdapter;
import app.history.ShareAdapter;
import app.soundmeter.util.DateFormats;
import app.soundmeter.util.FileSizeUtils;
import app.soundmeter.util.TimeFormatter;

import cn.fenvaro.tools.soundmeter.dialog.MarkDialog;
import cn.fenvaro.tools.soundmeter.dialog.NameDialog;
import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordItem;
import cn.fenvaro.tools.soundmeter.models.SettingItem;
import cn.fenvaro.tools.soundmeter.views.MyHorizontalScrollView;
import cn.fenvaro.tools.soundmeter.views.PlayRecordMarkView;
import cn.fenvaro.tools.soundmeter.views.PlaySoundRecordView;

import com.google.gson.Gson;

import db.HistoryDatabase;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import util.AudioUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * One saved session: its figures, rename, its marks, playback of its audio on a timeline at one
 * pixel per 40 ms, and sharing its card as an image.
 */
public class RecordDetailActivity extends AppCompatActivity implements MarkAdapter.OnMarkActionListener {

    private RecordItem item;
    /**
     * One list is passed to both adapters and the mark view; edits change it in place and then
     * notify them.
     */
    private List<SettingItem> marks;
    private boolean lightTheme;
    private MarkAdapter markAdapter;
    private ShareAdapter shareAdapter;
    private MediaPlayer player;
    /**
     * Set only when playback is set up, the same case in which player is non-null, which
     * onItemClick checks.
     */
    private MyHorizontalScrollView timeline;
    /**
     * Null without playback, which onDelete checks.
     */
    private PlayRecordMarkView markView;
    private Button playButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the user's touch until the scroll settles; the follower leaves the timeline alone
     * meanwhile.
     */
    private boolean userScrolling;
    private int scrolledPosition;

    /**
     * While playing, keeps the timeline on the player's position, unless the user holds it.
     */
    private final Runnable follower = new Runnable() {
        @Override
        public void run() {
            if (!userScrolling) {
                // Milliseconds to pixels at 40 ms each: 10000 ms scrolls to 250.
                timeline.scrollTo(player.getCurrentPosition() / 40, 0);
            }
            // A 40 ms period moves the timeline about one pixel per tick at normal speed. It keeps
            // posting until pause, completion or onDestroy removes it.
            handler.postDelayed(this, 40);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        lightTheme = MainActivity.isLightTheme(this);
        int id = getIntent().getIntExtra("id", 0);
        // Scans every record; the last one with a matching id wins.
        for (RecordItem record : HistoryDatabase.getInstance(this).getAllRecords()) {
            if (record.getId() == id) {
                item = record;
            }
        }
        // The marks come from the record's stored JSON, which save writes back.
        marks = MainActivity.readMarks(item.getMark());
        showFigures();

        findViewById(R.id.detail_ll_share).setBackgroundResource(lightTheme ? R.color.white : R.color.dark);
        shareAdapter = new ShareAdapter(this, marks, lightTheme);
        RecyclerView shareList = findViewById(R.id.detail_rv_share);
        shareList.setLayoutManager(new LinearLayoutManager(this));
        shareList.setAdapter(shareAdapter);
        markAdapter = new MarkAdapter(this, lightTheme, true, marks, this);
        RecyclerView markList = findViewById(R.id.detail_rv_marks);
        markList.setLayoutManager(new LinearLayoutManager(this));
        markList.setAdapter(markAdapter);

        findViewById(R.id.detail_btn_rename).setOnClickListener(v -> rename());
        findViewById(R.id.detail_btn_share).setOnClickListener(v -> share());
        // Without a path or a file on disk the playback panel stays hidden and player stays null.
        if (!TextUtils.isEmpty(item.getPath()) && new File(item.getPath()).exists()) {
            setUpPlayback();
        }
    }

    private void showFigures() {
        // An untitled session shows its start time as its title.
        String startTime = DateFormats.formatDateTime(item.getStartTime());
        ((TextView) findViewById(R.id.detail_tv_title)).setText(
                TextUtils.isEmpty(item.getTitle()) ? startTime : item.getTitle());
        ((TextView) findViewById(R.id.detail_tv_start_time)).setText(startTime);
        ((TextView) findViewById(R.id.detail_tv_duration)).setText(TimeFormatter.format(item.getDuration()));
        ((TextView) findViewById(R.id.detail_tv_level)).setText(item.getStatus());
        ((TextView) findViewById(R.id.detail_tv_figures)).setText(getString(R.string.min) + " "
                + TimeFormatter.formatDecibel(item.getMinValue()) + "  " + getString(R.string.avg) + " "
                + TimeFormatter.formatDecibel(item.getAvgValue()) + "  " + getString(R.string.max) + " "
                + TimeFormatter.formatDecibel(item.getMaxValue()));
        // Sessions without audio show no file size.
        if (!TextUtils.isEmpty(item.getPath())) {
            ((TextView) findViewById(R.id.detail_tv_size)).setText(getString(R.string.file_size,
                    FileSizeUtils.getFormattedFileSize(item.getPath(), 2)));
        }
    }

    private void save() {
        // The marks go back into the item first, so the item JSON below carries them.
        item.setMark(new Gson().toJson(marks));
        HistoryRecord record = new HistoryRecord();
        record.setId(item.getId());
        record.setHistoryJson(new Gson().toJson(item));
        // The row is replaced by id with the whole item, so the title and marks are saved
        // together.
        HistoryDatabase.getInstance(this).updateHistory(record);
        // Tells the opener something changed.
        setResult(RESULT_OK);
    }

    private void rename() {
        new NameDialog(this, this, lightTheme, true, false, getString(R.string.rename),
                item.getTitle(), getString(R.string.name_hint), getString(R.string.ok),
                new NameDialog.NameActionListener() {
                    @Override
                    public void onConfirm(String newName) {
                        item.setTitle(newName);
                        save();
                        // Redraws the title from the renamed item.
                        showFigures();
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    @Override
    public void onEditClick(SettingItem settingItem, int position) {
        // Index / 10 gives whole seconds: index 123 shows as 12.
        new MarkDialog(this, this, lightTheme, settingItem.getIndex() / 10, settingItem.getLevel(),
                settingItem.getLabel(), true, new MarkDialog.MarkActionListener() {
            @Override
            public void onConfirm(String newMark) {
                settingItem.setLabel(newMark);
                save();
                // Only the edited row is refreshed in the mark list; the share list redraws whole.
                markAdapter.setRecordsChanged(marks, position);
                shareAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDelete() {
                // The mark leaves the shared list, and save then writes the shorter list.
                marks.remove(settingItem);
                save();
                markAdapter.setRecords(marks);
                shareAdapter.notifyDataSetChanged();
                if (markView != null) {
                    markView.setMarks(marks, true);
                }
            }
        }).show();
    }

    /**
     * A mark's index is in tenths of a second.
     */
    @Override
    public void onItemClick(SettingItem settingItem) {
        if (player != null) {
            // Index 123 seeks to 12300 ms and scrolls to 12300 / 40 = 307 pixels.
            player.seekTo(settingItem.getIndex() * 100);
            timeline.scrollTo(settingItem.getIndex() * 100 / 40, 0);
        }
    }

    private void setUpPlayback() {
        player = new MediaPlayer();
        try {
            player.setDataSource(item.getPath());
            // Prepares synchronously; on failure player is cleared and the panel below never
            // shows.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            player = null;
            return;
        }
        findViewById(R.id.detail_ll_play).setVisibility(View.VISIBLE);
        // Timeline width from the stored duration at 40 ms per pixel: a 60000 ms session gives
        // 1500.
        long pixels = item.getDuration() / 40;
        PlaySoundRecordView playView = findViewById(R.id.detail_play_view);
        playView.setTimeList(pixels);
        // The waveform levels are read from the audio file itself.
        playView.setVolumeData(lightTheme, AudioUtils.readLevels(item.getPath()));
        markView = findViewById(R.id.detail_mark_view);
        markView.setTimeList(pixels);
        markView.setMarks(marks, false);
        timeline = findViewById(R.id.detail_hsv_timeline);
        playView.setHorizontalScrollView(timeline);
        playView.setOnScrollListenerCallback(new PlaySoundRecordView.ScrollCallback() {
            @Override
            public void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            }

            @Override
            public void onTouchDown() {
                // A touch alone stops the follower until the scroll goes idle.
                userScrolling = true;
            }

            @Override
            public void onScrollStarted(int position) {
                userScrolling = true;
                scrolledPosition = position;
            }

            @Override
            public void onScrollIdle() {
                // The user's scroll has settled: playback moves to the time it shows.
                player.seekTo(scrolledPosition);
                userScrolling = false;
            }
        });

        playButton = findViewById(R.id.detail_btn_play);
        playButton.setOnClickListener(v -> {
            // One button toggles; the follower runs only while playing.
            if (player.isPlaying()) {
                player.pause();
                handler.removeCallbacks(follower);
                playButton.setText(R.string.play);
            } else {
                player.start();
                handler.post(follower);
                playButton.setText(R.string.pause);
            }
        });
        // At the end the follower stops and the button offers play again.
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(follower);
            playButton.setText(R.string.play);
        });
    }

    /**
     * Sends the session's card as a PNG image through the system share sheet.
     */
    private void share() {
        View card = findViewById(R.id.detail_ll_share);
        // The bitmap takes the card's laid-out size, so the image matches the card on screen.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        File dir = new File(getCacheDir(), "share");
        // Makes the share folder in the cache on first use.
        dir.mkdirs();
        // One file per session, overwritten by each share of it.
        File file = new File(dir, "session_" + item.getId() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The authority must match a FileProvider declared for this package, and the file must sit
        // under a path it serves.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the image through the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the follower before release, so it never reads a released player.
        handler.removeCallbacks(follower);
        if (player != null) {
            player.release();
        }
    }
}
