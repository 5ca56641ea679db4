/*
 * Opens MainOneKeyActivity whenever a USB device is attached; detach broadcasts and all other
 * actions are only logged.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "UsbBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "" + intent.getAction());
        if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
            Log.i(TAG, "android.hardware.usb.action.USB_DEVICE_ATTACHED onReceive(), Do thing!");
            Intent oneKeyIntent = new Intent(context, MainOneKeyActivity.class);
            // A receiver's Context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            oneKeyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(oneKeyIntent);
        }else if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
            Log.i(TAG, "android.hardware.usb.action.USB_DEVICE_DETACHED onReceive(), Do thing!");
        }
    }
}
