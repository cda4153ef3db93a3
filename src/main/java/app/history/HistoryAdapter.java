/*
 * Shows saved recording summaries in a RecyclerView, with a tip header at adapter position 0 and
 * one row per RecordItem after it, so row position p shows records.get(p - 1). getItemViewType
 * returns the position itself, which makes position 0 the only type that onCreateViewHolder
 * inflates as the header; every other position gets a HistoryViewHolder. onBindViewHolder skips
 * the header and recolors each row for the theme chosen at construction. It then fills in the
 * title, start time, duration and min/avg/max values, and wires click and long-click handlers that
 * forward the adapter position to the OnItemActionListener. setListener has to be called before
 * any row is tapped, because the handlers call the listener directly.
 */
package app.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The backing list is held by reference. Row p maps to index p - 1, and a null list makes the
     * adapter report zero rows, the header included.
     */
    private List<RecordItem> records;
    /**
     * Fixed at construction, this chooses between the white and the dark color set in
     * onBindViewHolder.
     */
    private boolean lightTheme;
    private OnItemActionListener listener;

    public HistoryAdapter(Context context, List<RecordItem> records, boolean lightTheme) {
        this.context = context;
        this.records = records;
        this.lightTheme = lightTheme;
    }

    /**
     * Replaces the list wholesale and redraws every row, the header included, because
     * notifyDataSetChanged carries no finer change information.
     */
    public void setRecords(List<RecordItem> records) {
        this.records = records;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Position 0 is the tip header, which has no record to bind.
        if (position == 0) {
            return;
        }
        if (holder instanceof HistoryViewHolder) {
            HistoryViewHolder vh = (HistoryViewHolder) holder;
            // Shifts by one past the header, so position 1 shows records.get(0).
            RecordItem item = records.get(position - 1);

            // Colors are reapplied on every bind, so a reused holder always matches the current
            // theme. Both icon drawables are loaded from resources and tinted with the same color
            // as the text.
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
                Drawable durationDrawable = ResourcesCompat.getDrawable(context.getResources(),R.drawable.icon_history_time,null);
                vh.durationIcon.setImageDrawable(DrawableTinter.tint(durationDrawable,context.getResources().getColor(R.color.item_history_text_white)));
                Drawable arrowDrawable = ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_history_next,null);
                vh.nextIcon.setImageDrawable(DrawableTinter.tint(arrowDrawable,context.getResources().getColor(R.color.item_history_text_white)));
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
                Drawable durationDrawable = ResourcesCompat.getDrawable(context.getResources(),R.drawable.icon_history_time,null);
                vh.durationIcon.setImageDrawable(DrawableTinter.tint(durationDrawable,context.getResources().getColor(R.color.item_history_text_dark)));
                Drawable arrowDrawable = ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_history_next,null);
                vh.nextIcon.setImageDrawable(DrawableTinter.tint(arrowDrawable,context.getResources().getColor(R.color.item_history_text_dark)));
            }

            // The number shown is the adapter position, so the first record reads "1." because the
            // header takes position 0.
            vh.indexView.setText(position + ".");
            // TextUtils.isEmpty treats null and "" alike, so an untitled record uses its formatted
            // start time as the title.
            if(!TextUtils.isEmpty(item.getTitle())){
                vh.titleView.setText(item.getTitle());
            }else{
                vh.titleView.setText(DateFormats.formatDateTime(item.getStartTime()));
            }

            vh.startTimeView.setText(DateFormats.formatDateTime(item.getStartTime()));
            vh.durationView.setText(TimeFormatter.format(item.getDuration()));
            // The (int) cast drops any fraction, so 45.8 is shown as "45" rather than rounded to
            // 46.
            vh.minValue.setText(String.valueOf((int) item.getMinValue()));
            vh.avgValue.setText(String.valueOf((int) item.getAvgValue()));
            vh.maxValue.setText(String.valueOf((int) item.getMaxValue()));
            vh.dividerView.setVisibility(View.VISIBLE);
            // Both lambdas capture the adapter position, not the record index, so a callback
            // receiving 3 refers to records.get(2).
            holder.itemView.setOnLongClickListener(view -> onItemLongClick(position, view));
            holder.itemView.setOnClickListener(view -> onItemClick(position, view));
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_top_tip_layout, parent, false);
            return  new RecyclerView.ViewHolder(view) {
            };
        }else{
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_view, parent, false);
            return new HistoryViewHolder(view);
        }
    }

    /**
     * Returning true marks the long press as consumed, so the click listener on the same view does
     * not also fire.
     */
    private boolean onItemLongClick(int position, View v) {
        listener.onItemLongClick(position);
        return true;
    }

    private void onItemClick(int position, View view) {
        listener.onItemClick(position);
    }

    /**
     * Every position gets its own view type, and onCreateViewHolder relies on type 0 meaning the
     * header. Because RecyclerView pools holders by type, a row holder is only reused at the
     * position it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Both callbacks receive adapter positions, which include the one-slot header offset.
     */
    public interface OnItemActionListener {
        void onItemLongClick(int position);

        void onItemClick(int position);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the header, so 3 records give a count of 4.
        return records == null ? 0 : records.size() + 1;
    }

    /**
     * Looks up every child view once at creation, so binding needs no findViewById calls.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public  TextView titleView;
        private  TextView startTimeView;
        private  TextView durationView;
        private TextView indexView;
        private  TextView minValue;
        private  TextView avgValue;
        private  TextView maxValue;

        private  TextView minLabel;
        private  TextView avgLabel;
        private  TextView maxLabel;
        private  ImageView durationIcon;
        private  ImageView nextIcon;
        public  View dividerView;
        HistoryViewHolder(View view) {
            super(view);
            indexView = view.findViewById(R.id.item_history_tv_index);
            titleView = view.findViewById(R.id.item_history_roll_tv_title);
            durationView = view.findViewById(R.id.item_history_tv_duration);
            minLabel = view.findViewById(R.id.item_history_tv_min);
            minValue = view.findViewById(R.id.item_history_tv_min_value);
            avgLabel = view.findViewById(R.id.item_history_tv_avg);
            avgValue = view.findViewById(R.id.item_history_tv_avg_value);
            maxLabel = view.findViewById(R.id.item_history_tv_max);
            maxValue = view.findViewById(R.id.item_history_tv_max_value);
            startTimeView = view.findViewById(R.id.item_history_tv_start_time);
            durationIcon = view.findViewById(R.id.item_history_iv_duration);
            nextIcon = view.findViewById(R.id.item_history_iv_next);
            dividerView=view.findViewById(R.id.item_history_v_dividing_line);
        }
    }

}
