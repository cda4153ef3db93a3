/*
 * Renders marks as a compact read-only list for sharing, one row per SettingItem in list order,
 * with time, level and notes. The theme is fixed at construction and applied as a single text
 * color on every bind. No click handling is wired, so the rows are display-only.
 */
package app.history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.soundmeter.util.TimeFormatter;

import cn.fenvaro.tools.soundmeter.models.SettingItem;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.List;

public class ShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Never replaced after construction; rows read it directly by position, with no reordering.
     */
    private final List<SettingItem> records;
    private final boolean lightTheme;

    public ShareAdapter(Context context, List<SettingItem> records, boolean lightTheme) {
        this.context = context;
        this.records = records;
        this.lightTheme = lightTheme;
    }

    private void applyTextColor(ShareViewHolder holder, int primaryText) {
        holder.timeView.setTextColor(primaryText);
        holder.dbView.setTextColor(primaryText);
        holder.notesView.setTextColor(primaryText);
    }

    private void applyTheme(ShareViewHolder vh) {
        if (lightTheme) {
            // The light and dark themes differ only in which default text color all three cells
            // use.
            applyTextColor(vh, context.getResources().getColor(R.color.theme_02_default_text));
        } else {
            applyTextColor(vh, context.getResources().getColor(R.color.theme_04_default_text));
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ShareViewHolder) {
            ShareViewHolder vh = (ShareViewHolder) holder;
            SettingItem item = records.get(position);
            applyTheme(vh);
            // Uses the same time conversion as the mark list, formatting a tenth of the index as a
            // duration.
            vh.timeView.setText(TimeFormatter.formatDuration(item.getIndex() / 10));
            // Shows the plain number, without the dB unit that the on-screen mark list appends.
            vh.dbView.setText(String.format("%d", item.getLevel()));
            if (!TextUtils.isEmpty(item.getLabel())) {
                vh.notesView.setText(item.getLabel());
            } else {
                // An empty or null note is shown as a dash so the cell is not left blank.
                vh.notesView.setText("-");
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mark_share_layout, parent, false);
        return new ShareViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class ShareViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeView;
        private final TextView dbView;
        private final TextView notesView;

        ShareViewHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.item_mark_share_tv_time);
            dbView = view.findViewById(R.id.item_mark_share_tv_db);
            notesView = view.findViewById(R.id.item_mark_share_tv_notes);
        }
    }

}
