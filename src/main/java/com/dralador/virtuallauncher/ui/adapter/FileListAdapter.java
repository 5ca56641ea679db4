/*
 * Shows file names as focusable rows, switching each row's background when focus changes and
 * sending a clicked row's value to Callback.showDetail. An entry that contains ",,," sends only
 * the part after it, while the label always shows the full entry text.
 */
package com.dralador.virtuallauncher.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralador.virtuallauncher.R;

import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    private List<String> data;
    private Context mContext;
    private int mPage;
    private int mPageSize;

    public FileListAdapter(Context context) {
        mContext = context;
    }

    private int pos = 0;
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Made focusable so key navigation can reach the rows and trigger the focus listener.
        View view = View.inflate(mContext, R.layout.item_file, null);
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Listeners are set again on every bind, so a recycled row acts on the entry now bound at
        // this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For "a,,,b" the callback receives "b", while the label set below still reads
                // "a,,,b".
                if (data.get(position).contains(",,,")) {
                    String[] parts = data.get(position).split(",,,");
                    callback.showDetail(parts[1]);
                } else {
                    callback.showDetail(data.get(position));
                }
            }
        });

        holder.tv_file_name.setText(data.get(position));
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_tab_focuse));
                } else {

                    view.setBackgroundResource(R.color.white_10);
                }
            }
        });

        if (pos != 0) {
            if (position == pos) {
                holder.rl_file_item.requestFocus();
            }
        }

    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Only keeps the reference; callers must notify the adapter for the rows to refresh.
     */
    public void setData(List<String> data) {
        this.data = data;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_file_name;
        private RelativeLayout rl_file_item;

        ViewHolder(View itemView) {
            super(itemView);
            tv_file_name = itemView.findViewById(R.id.tv_file_name);
            rl_file_item = itemView.findViewById(R.id.rl_file_item);
        }
    }

    /**
     * Receives the clicked entry, or its part after ",,," when the entry contains that separator.
     */
    public interface Callback {
        void showDetail(String name);
    }


}
