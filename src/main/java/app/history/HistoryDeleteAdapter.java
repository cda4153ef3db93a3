/*
 * Shows the same recording rows as the history list, but in a selection mode for deletion, with a
 * tip header at position 0 and row p mapped to records.get(p - 1). Checked state lives in a
 * SparseBooleanArray keyed by adapter position. The caller hands in that array and the adapter
 * keeps the reference, so both read and write the same selections. Each bind copies the array's
 * value into the row's CheckBox and then shades the row background to match, while setAllSelected
 * fills or clears the array and redraws. Row taps go to OnItemClickListener together with the
 * holder, whose public selectBox and the public updateItemBackground let the listener change and
 * restyle a row in place.
 */
package app.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.soundmeter.util.DateFormats;
import app.soundmeter.util.DrawableTinter;
import app.soundmeter.util.TimeFormatter;

import cn.fenvaro.tools.soundmeter.models.RecordItem;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.List;

public class HistoryDeleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;
    private List<RecordItem> records;
    private boolean lightTheme;
    /**
     * Set through setSelection, this is a one-shot request to check the row at selectedPosition on
     * its next bind.
     */
    private boolean pendingSelect;
    private int selectedPosition;
    /**
     * Keys are adapter positions starting at 1, and a missing key reads as unchecked.
     */
    private SparseBooleanArray checkedStates;
    private OnItemClickListener listener;

    public HistoryDeleteAdapter(Context context, List<RecordItem> records, boolean lightTheme, SparseBooleanArray checkedStates) {
        this.context = context;
        this.records = records;
        this.lightTheme = lightTheme;
        this.checkedStates = checkedStates;
    }

    /**
     * Runs at the end of every row bind. When a pending selection matches this position, the flag
     * is cleared so only the first matching bind sees it. Either way the box ends up holding
     * checkedStates.get(position), and the background is then derived from the box.
     */
    private void bindCheckState(HistoryDeleteViewHolder vh, int position, int selectedPosition) {

        if (pendingSelect && position == selectedPosition) {
            vh.selectBox.setChecked(true);
            pendingSelect = false;
        }
        vh.selectBox.setChecked(checkedStates.get(position));
        updateItemBackground(vh);
    }


    /**
     * Select-all writes keys 1 through records.size(), which match row positions and skip the
     * header; with 3 records it stores 1, 2 and 3. Deselect-all empties the shared array. Both
     * then redraw every row so the boxes re-read the array.
     */
    public void setAllSelected(boolean select) {
        if (!select) {
            checkedStates.clear();
        } else {
            for (int i = 1; i < records.size() + 1; i++) {
                checkedStates.put(i, true);
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Only stores the request and redraws nothing, so the matching row picks it up on its next
     * bind.
     */
    public void setSelection(int selectedPosition, boolean pendingSelect) {
        this.selectedPosition = selectedPosition;
        this.pendingSelect = pendingSelect;
    }

    /**
     * Reads the CheckBox rather than checkedStates, so it has to run after the box has been set. A
     * checked row gets white in the light theme or the dark selected color otherwise. An unchecked
     * row has its background removed.
     */
    public void updateItemBackground(HistoryDeleteViewHolder vh) {
        if (vh.selectBox.isChecked()) {
            if (lightTheme) {
                vh.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                vh.itemView.setBackgroundColor(context.getResources().getColor(R.color.history_delete_item_selected_dark));
            }
        } else {
            vh.itemView.setBackground(null);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The header at position 0 has no checkbox or record.
        if (position == 0) {
            return;
        }
        //修改选中的序列
        if (holder instanceof HistoryDeleteViewHolder) {
            HistoryDeleteViewHolder vh = (HistoryDeleteViewHolder) holder;
            RecordItem item = records.get(position - 1);
            // Theme colors are reapplied on each bind, so a reused holder never keeps the other
            // theme's colors.
            if (lightTheme) {
                vh.indexView.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.titleView.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.durationView.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.minLabel.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.minValue.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.avgLabel.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.avgValue.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.maxLabel.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.maxValue.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.dividerView.setBackgroundColor(context.getResources().getColor(R.color.item_history_dividing_line_white));
                Drawable durationDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_history_time, null);
                vh.durationIcon.setImageDrawable(DrawableTinter.tint(durationDrawable, context.getResources().getColor(R.color.item_history_text_white)));
            } else {
                vh.indexView.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.titleView.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.durationView.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.minLabel.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.minValue.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.avgLabel.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.avgValue.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.maxLabel.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.maxValue.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.dividerView.setBackgroundColor(context.getResources().getColor(R.color.item_history_dividing_line_dark));
                Drawable durationDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_history_time, null);
                vh.durationIcon.setImageDrawable(DrawableTinter.tint(durationDrawable, context.getResources().getColor(R.color.item_history_text_dark)));
            }

            // Numbering follows the adapter position, so the first record is labeled "1.".
            vh.indexView.setText(position + ".");

            // A null or empty title falls back to the formatted start time.
            if (!TextUtils.isEmpty(item.getTitle())) {
                vh.titleView.setText(item.getTitle());
            } else {
                vh.titleView.setText(DateFormats.formatDateTime(item.getStartTime()));
            }

            vh.startTimeView.setText(DateFormats.formatDateTime(item.getStartTime()));
            vh.durationView.setText(TimeFormatter.format(item.getDuration()));
            // The int cast truncates these values instead of rounding them, so 45.8 shows as "45".
            vh.minValue.setText(String.valueOf((int) item.getMinValue()));
            vh.avgValue.setText(String.valueOf((int) item.getAvgValue()));
            vh.maxValue.setText(String.valueOf((int) item.getMaxValue()));
            // This call has to come after the fields are bound. It sets the box first and then
            // styles the background from it.
            bindCheckState(vh, position, selectedPosition);
            // The listener gets the adapter position, which is also this row's key in
            // checkedStates.
            holder.itemView.setOnClickListener(view -> onItemClick(position, vh, view));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_top_tip_layout, parent, false);
            // Zeroes the tip text's bottom margin for this screen. The cast requires the tip
            // TextView's parent in that layout to be a LinearLayout.
            TextView mTipTv = view.findViewById(R.id.history_top_tip_tv);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTipTv.getLayoutParams();
            layoutParams.bottomMargin = 0;
            mTipTv.setLayoutParams(layoutParams);
            return new RecyclerView.ViewHolder(view) {
            };
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_delete_view, parent, false);
            return new HistoryDeleteViewHolder(view);
        }
    }

    private void onItemClick(int position, HistoryDeleteViewHolder vh, View view) {
        listener.onItemClick(position, vh);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, HistoryDeleteViewHolder vh);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Adds the header slot, so 0 records give 1, while a null list gives 0.
        return records == null ? 0 : records.size() + 1;
    }

    /**
     * Caches the row's child views. selectBox is public so listener code can read or toggle it.
     */
    public class HistoryDeleteViewHolder extends RecyclerView.ViewHolder {
        private TextView indexView;
        private TextView titleView;
        private TextView startTimeView;
        private TextView durationView;
        private TextView minValue;
        private TextView avgValue;
        private TextView maxValue;

        private TextView minLabel;
        private TextView avgLabel;
        private TextView maxLabel;
        private ImageView durationIcon;
        public CheckBox selectBox;
        private View dividerView;

        HistoryDeleteViewHolder(View view) {
            super(view);
            indexView = view.findViewById(R.id.item_history_delete_tv_index);
            titleView = view.findViewById(R.id.item_history_delete_roll_tv_title);
            durationView = view.findViewById(R.id.item_history_delete_tv_duration);
            minLabel = view.findViewById(R.id.item_history_delete_tv_min);
            minValue = view.findViewById(R.id.item_history_delete_tv_min_value);
            avgLabel = view.findViewById(R.id.item_history_delete_tv_avg);
            avgValue = view.findViewById(R.id.item_history_delete_tv_avg_value);
            maxLabel = view.findViewById(R.id.item_history_delete_tv_max);
            maxValue = view.findViewById(R.id.item_history_delete_tv_max_value);
            startTimeView = view.findViewById(R.id.item_history_delete_tv_start_time);
            durationIcon = view.findViewById(R.id.item_history_delete_iv_duration);
            selectBox = view.findViewById(R.id.item_history_delete_cb_select);
            dividerView = view.findViewById(R.id.item_history_delete_v_dividing_line);

        }
    }
}
