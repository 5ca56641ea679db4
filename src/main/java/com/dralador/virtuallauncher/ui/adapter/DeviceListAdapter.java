/*
 * Lists storage devices as focusable rows. Each entry is either "description,,,path" as built by
 * FileFragment.getUName, a bare path, or other text, and both the row label and the value sent to
 * Callback.showDetail are taken from it. Focus swaps the row background and records the focused
 * position, which FileFragment reads through getFocusePos to decide how a left key is handled.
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

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private List<String> data;
    private Context mContext;

    public DeviceListAdapter(Context context) {
        mContext = context;
    }
    private int pos = 0;
    private Callback callback;
    /**
     * Last position that gained focus; it keeps that value after focus leaves the list and starts
     * at 0.
     */
    private int focusePos;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the root of item_device are not applied
        // when the row is inflated.
        View view = View.inflate(mContext, R.layout.item_device, null);
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An entry with the ",,," separator sends its second part, the path; for example,
                // "USB,,,/storage/ABCD" sends "/storage/ABCD". Any other entry is sent whole.
                if (data.get(position).contains(",,,")) {
                    String[] parts = data.get(position).split(",,,");
                    callback.showDetail(parts[1]);
                } else {
                    callback.showDetail(data.get(position));
                }
            }
        });
        // Label rule: "USB,,,/storage/ABCD" shows "USB", "/mnt/usb/sda1" shows its last segment
        // "sda1", and any other entry is shown as it is.
        if (data.get(position).contains(",,,")) {
            String[] parts = data.get(position).split(",,,");
            holder.tv_device_name.setText(parts[0]);
        } else if (data.get(position).contains("/")) {
            String[] parts = data.get(position).split("/");
            holder.tv_device_name.setText(parts[parts.length - 1]);
        } else {
            holder.tv_device_name.setText(data.get(position));
        }
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusePos = position;
                    view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_udevice_focuse));
                } else {
                    view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_udevice_normal));
                }
            }
        });

        if (pos != 0) {
            if (position == pos) {
                holder.rl_device_item.requestFocus();
            }
        }

    }

    public int getFocusePos() {
        return focusePos;
    }

    @Override
    public int getItemCount() {
        // No rows are reported until setData receives a non-null list.
        return data == null ? 0 : data.size();
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_device_name;
        private RelativeLayout rl_device_item;

        ViewHolder(View itemView) {
            super(itemView);
            tv_device_name = itemView.findViewById(R.id.tv_device_name);
            rl_device_item = itemView.findViewById(R.id.rl_device_item);
        }
    }

    public interface Callback {
        void showDetail(String name);
    }
}
