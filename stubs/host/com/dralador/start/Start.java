/*
 * Starts the app on its host, Robolectric, as a user would: the stand-in servers are up, the USB
 * stick and the dongle are plugged in, the storage permissions are granted, and the launcher
 * activity is opened. Each screen that the app opens is followed; the one left showing is printed with its text.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package com.dralador.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dralador.stubs.DongleDevice;
import com.dralador.stubs.StubServer;
import com.dralador.stubs.UsbStick;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        UsbStick.plugIn(UsbStick.DEFAULT, "USB drive");
        // a box has been up for a while when the user reaches the launcher
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Application app = RuntimeEnvironment.getApplication();
        // the app is the one in front, as a device reports it
        app.getSystemService(ActivityManager.class).getRunningAppProcesses().get(0).processState = 2;
        DongleDevice.standard().plugIn(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        for (Intent next; (next = nextStarted(shown)) != null; ) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
    }

    private static Intent nextStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
