/*
 * Shows a selectable list of apps in a RecyclerView: each row displays the bean's app name, tints
 * the text and shows a checked or unchecked icon according to the bean's checked flag, highlights
 * its background while focused, and reports clicks as a position to a ChooseCallback. The caller
 * supplies the rows with setData and decides what a click changes; the adapter only redraws from
 * the beans when it is notified.
 */
package com.dralador.virtuallauncher.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.PackageInfoBean;

import java.util.List;

public class ChooseAdapter extends RecyclerView.Adapter<ChooseAdapter.ViewHolder> {

    private List<PackageInfoBean> list;
    private Context mContext;
    private ChooseCallback callback;

    public void setChooseCallback(ChooseCallback callback) {
        this.callback = callback;
    }

    public ChooseAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Stores the list reference only and issues no notify, so the caller must call
     * notifyDataSetChanged or a related method afterwards for the rows to redraw.
     */
    public void setData(List<PackageInfoBean> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_choose, parent, false);
        // Rows are made focusable so key navigation can land on them and fire the focus listener
        // set in onBindViewHolder.
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        Log.e("onFocusChange: ", "onBindViewHolder: " + position);
        holder.optionText.setText(list.get(position).getAppName());
        // The checked flag drives the text color and both icons together, so exactly one of the
        // two icons is visible in each row.
        holder.optionText.setTextColor(mContext.getResources().getColor(list.get(position).getChecked() ? R.color.color_31B0D4 : R.color.white));
        holder.checkedIcon.setVisibility(list.get(position).getChecked() ? View.VISIBLE : View.GONE);
        holder.uncheckedIcon.setVisibility(list.get(position).getChecked() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                holder.optionLayout.setBackgroundResource(hasFocus ? R.color.color_0C7DC5 : R.color.transparent);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured at bind time; the callback must be set before any
                // row is clicked, because it is called without a null check.
                callback.refresh(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView optionText;
        ImageView checkedIcon;
        ImageView uncheckedIcon;
        RelativeLayout optionLayout;

        ViewHolder(View itemView) {
            super(itemView);
            optionText = itemView.findViewById(R.id.tvOption);
            checkedIcon = itemView.findViewById(R.id.ivChecked);
            uncheckedIcon = itemView.findViewById(R.id.ivUnCheck);
            optionLayout = itemView.findViewById(R.id.rlChooseOption);
        }
    }


    public interface ChooseCallback {
        void refresh(int position);
    }
}
