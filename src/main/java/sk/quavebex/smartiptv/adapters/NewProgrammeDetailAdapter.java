/*
 * Lays out one channel's programmes as a horizontal timeline in which each cell's width is
 * proportional to the programme's length. Cells without a title act as blank gaps. The programme
 * whose start equals that of actual is highlighted. The list is read through the reference passed
 * in.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Programme;

public class NewProgrammeDetailAdapter extends RecyclerView.Adapter<NewProgrammeDetailAdapter.ViewHolder> {
    /**
     * The programme to highlight. Its start is compared with each titled entry, so it must be
     * non-null whenever the list has one.
     */
    private Programme actual;
    private List<Programme> list;
    private Context context;

    public NewProgrammeDetailAdapter(Context context, List<Programme> items, Programme actual) {
        this.context = context;
        this.list = items;
        this.actual = actual;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_programme_detial, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (list.get(position).title != null) {
            holder.textView.setText(list.get(position).title);
            holder.timeStartTextView.setText(list.get(position).getStartTime());
            holder.timeEndTextView.setText(list.get(position).getEndTime());

            // Matching is by start time alone: compareTo returns 0 for equal instants, so any
            // entry starting at the same moment as actual is highlighted.
            if (actual.start.compareTo(list.get(position).start) == 0) {
                holder.textView.setBackgroundColor(Color.parseColor("#8455F7"));
            } else {
                holder.textView.setBackgroundColor(Color.WHITE);
            }
        } else {
            // Every field is reset here as well, because a recycled holder may still show a titled
            // programme's text and colour.
            holder.textView.setText("");
            holder.textView.setBackgroundColor(Color.TRANSPARENT);
            holder.timeStartTextView.setText("");
            holder.timeEndTextView.setText("");
        }

        // The cast holds because the row was inflated with the RecyclerView as parent, which gives
        // it RecyclerView.LayoutParams.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.layout.getLayoutParams();
        // Width is minutes times pixels per minute: a widthDuration of 45 with a minute_width of 4
        // px gives 180 px. Setting it on every bind stops a recycled cell from keeping an old
        // width.
        params.width = list.get(position).widthDuration * context.getResources().getDimensionPixelSize(R.dimen.minute_width);
        holder.layout.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        private TextView textView;
        private TextView timeStartTextView;
        private TextView timeEndTextView;

        ViewHolder(View v) {
            super(v);
            layout = v;
            textView = v.findViewById(R.id.textView);
            timeStartTextView = v.findViewById(R.id.time_start_textView);
            timeEndTextView = v.findViewById(R.id.time_end_textView);
        }

    }

}
