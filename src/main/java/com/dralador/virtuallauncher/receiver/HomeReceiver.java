package com.dralador.virtuallauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralador.virtuallauncher.data.bean.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by PlayerActivity for ACTION_CLOSE_SYSTEM_DIALOGS. When the system closes its dialogs
 * because the home key was pressed, it posts MessageEvent(1003), which closes the player.
 */
public class HomeReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
            EventBus.getDefault().post(new MessageEvent(1003));
        }
    }
}
