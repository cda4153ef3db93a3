/*
 * Lists the marks of one recording as rows, each showing time, sound level, a level icon, status
 * text and a collapsible notes panel. There is no header, so every adapter position maps to a list
 * item. The mapping is direct when newestFirst is true and mirrored as records.size() - 1 -
 * position when it is false, and each click path applies the same mapping before handing the
 * SettingItem to OnMarkActionListener. Theme colors flow from applyTheme through applyColors on
 * every bind, and setLightTheme rebinds all rows. Each bind also collapses the notes panel, which
 * the notes icon then toggles in the view alone, leaving the data untouched.
 */
package app.history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.soundmeter.util.NoiseLevelIcons;
import app.soundmeter.util.TimeFormatter;

import cn.fenvaro.tools.soundmeter.models.SettingItem;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.List;

public class MarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private boolean lightTheme;
    private List<SettingItem> records;
    /**
     * Chooses the index mapping. With 5 items and newestFirst false, position 0 shows
     * records.get(4).
     */
    private boolean newestFirst;
    /**
     * Final and set only in the constructor, so the click handlers never depend on a later setup
     * call.
     */
    private final OnMarkActionListener listener;

    public MarkAdapter(Context context, boolean lightTheme, boolean newestFirst, List<SettingItem> records, OnMarkActionListener listener) {
        this.context = context;
        this.lightTheme = lightTheme;
        this.newestFirst = newestFirst;
        this.records = records;
        this.listener = listener;
    }


    /**
     * Passes both the mapped item and the raw adapter position; the position is the form
     * setRecordsChanged takes.
     */
    private void onEditClick(int position, View v) {
        listener.onEditClick(records.get(newestFirst ? position : records.size() - 1 - position), position);
    }

    /**
     * Flips the notes panel only in the view. That state is lost on the next bind, which collapses
     * the panel.
     */
    private void onToggleNotes(MarkViewHolder vh, View view) {
        if (vh.notesLayout.getVisibility() == View.VISIBLE) {
            vh.notesLayout.setVisibility(View.GONE);
            updateNotesIcon(vh, false);
        } else {
            vh.notesLayout.setVisibility(View.VISIBLE);
            updateNotesIcon(vh, true);
        }
    }

    /**
     * Secondary text stays gray_light in both themes; only the primary text and the divider
     * change.
     */
    private void applyTheme(MarkViewHolder vh) {
        if (lightTheme) {
            applyColors(vh, context.getResources().getColor(R.color.black), context.getResources().getColor(R.color.gray_light), context.getResources().getColor(R.color.item_history_dividing_line_white));
        } else {
            applyColors(vh, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.gray_light), context.getResources().getColor(R.color.item_history_dividing_line_dark));
        }
    }

    /**
     * The expanded state selects ic_record_more2 over ic_record_more, and the tint follows the
     * theme: black on light, white on dark.
     */
    private void updateNotesIcon(MarkViewHolder holder, boolean expanded) {
        if (lightTheme) {
            int iconRes = expanded ? R.drawable.ic_record_more2 : R.drawable.ic_record_more;
            NoiseLevelIcons.setTintedIcon(context,iconRes,holder.showNotesIcon, context.getResources().getColor(R.color.black));
        } else {
            int iconRes = expanded ? R.drawable.ic_record_more2 : R.drawable.ic_record_more;
            NoiseLevelIcons.setTintedIcon(context,iconRes,holder.showNotesIcon, context.getResources().getColor(R.color.white));
        }
    }

    private void applyColors(MarkViewHolder holder, int primaryText, int secondaryText, int divider) {
        // Update text colors
        holder.timeView.setTextColor(primaryText);
        holder.dbView.setTextColor(primaryText);
        holder.dbStatusView.setTextColor(primaryText);
        holder.notesDescView.setTextColor(secondaryText);
        holder.notesView.setTextColor(primaryText);

        // The edit icon is tinted with the same color as the primary text.
        NoiseLevelIcons.setTintedIcon(context,R.drawable.ic_record_rename,holder.editIcon,primaryText);

        // 更新状态图标
        updateNotesIcon(holder, holder.notesLayout.getVisibility() == View.VISIBLE);

        // Update divider
        holder.dividerView.setBackgroundColor(divider);
    }

    public void setRecords(List<SettingItem> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * Notifies only one row. position is an adapter position, so under the mirrored order it
     * differs from the changed item's list index.
     */
    public void setRecordsChanged(List<SettingItem> records, int position) {
        this.records = records;
        notifyItemChanged(position);
    }


    public void setLightTheme(boolean theme) {
        this.lightTheme = theme;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MarkViewHolder) {
            MarkViewHolder vh = (MarkViewHolder) holder;
            // Uses the same mapping as the click handlers, so a row and its callbacks always refer
            // to the same item.
            SettingItem item = records.get(newestFirst ? position : records.size() - 1 - position);

            applyTheme(vh);

            // Only the bottom row drops its divider, and any other row restores it in case a
            // reused holder had it hidden.
            if (position == records.size() - 1) {//最后一个item的divider消失
                vh.dividerView.setVisibility(View.GONE);
            } else {
                if (vh.dividerView.getVisibility() == View.GONE) {
                    vh.dividerView.setVisibility(View.VISIBLE);
                }
            }

            // The index is divided by 10 before being formatted as a duration.
            vh.timeView.setText(TimeFormatter.formatDuration(item.getIndex() / 10));
            // The level is formatted with %d, so getLevel has to return an integral type; the db
            // string is appended as the unit.
            vh.dbView.setText(String.format("%d", item.getLevel()) + context.getResources().getString(R.string.db));
            TimeFormatter.setLevelText(context, vh.dbStatusView, item.getLevel());
            setDbStatusIcon(vh, item.getLevel());
            if (!TextUtils.isEmpty(item.getLabel())) {
                vh.notesView.setText(item.getLabel());
            } else {
                vh.notesView.setText("");
            }
            // Every bind starts with notes collapsed, which resets a panel the user had opened,
            // for example when setRecordsChanged rebinds this row.
            if (vh.notesLayout.getVisibility() == View.VISIBLE) {
                vh.notesLayout.setVisibility(View.GONE);
                updateNotesIcon(vh,false);
            }

            // The click lambdas capture this bind's position, and each handler reapplies the order
            // mapping when it fires.
            vh.editIcon.setOnClickListener(view -> onEditClick(position, view));
            vh.showNotesIcon.setOnClickListener(view -> onToggleNotes(vh, view));
            holder.itemView.setOnClickListener(view -> onItemClick(position, view));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mark_layout, parent, false);
        return new MarkViewHolder(view);
    }

    private void onItemClick(int position, View view) {
        listener.onItemClick(records.get(newestFirst ? position : records.size() - 1 - position));
    }


    private void setDbStatusIcon(MarkViewHolder vh, int db) {
        NoiseLevelIcons.setLevelIcon(db, vh.dbStatusIcon);
    }


    @Override
    public int getItemCount() {
        // There is no null check and no header, so records has to be non-null before the list is
        // laid out.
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

    public interface OnMarkActionListener {
        void onItemClick(SettingItem settingItem);

        void onEditClick(SettingItem settingItem, int position);
    }

    public class MarkViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeView;
        private final TextView dbView;
        private final TextView dbStatusView;
        private final LinearLayout notesLayout;
        private final TextView notesDescView;
        private final TextView notesView;
        private final ImageView dbStatusIcon;
        private final ImageView editIcon;
        private final ImageView showNotesIcon;
        private final View dividerView;

        MarkViewHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.item_mark_tv_time);
            dbView = view.findViewById(R.id.item_mark_tv_db);
            dbStatusView = view.findViewById(R.id.item_mark_tv_db_status);
            notesLayout = view.findViewById(R.id.item_mark_ll_notes);
            notesDescView = view.findViewById(R.id.item_mark_tv_notes_des);
            notesView = view.findViewById(R.id.item_mark_tv_notes);
            dbStatusIcon = view.findViewById(R.id.item_mark_iv_db_status);
            editIcon = view.findViewById(R.id.item_mark_iv_edit);
            showNotesIcon = view.findViewById(R.id.item_mark_iv_show_notes);
            dividerView = view.findViewById(R.id.item_mark_v_divider);
        }
    }


}
