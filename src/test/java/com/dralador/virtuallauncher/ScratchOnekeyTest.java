package com.dralador.virtuallauncher;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.dralador.stubs.DongleDevice;
import com.dralador.stubs.StubServer;
import com.dralador.virtuallauncher.ui.activity.yjt.MainOneKeyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchOnekeyTest {
    @Test
    public void releaseKillsService() throws Exception {
        StubServer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        File dir = new File(App.getInstance().basePath + "/yfyOkHttp"); dir.mkdirs();
        Files.write(new File(dir, "lastsn.json").toPath(), "R103190300001".getBytes());
        ActivityController<MainOneKeyActivity> c = Robolectric.buildActivity(MainOneKeyActivity.class).create().start().resume();
        for (int i = 0; i < 60 && !c.get().isFinishing(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
        c.pause().stop().destroy();
        List<String> ev = new ArrayList<>();
        App.INSTANCE.nanoVoiceService.setUsbActionCallBack(new NanoUsbActionCallBack() {
            public void onUsbAttaced() { ev.add("attached"); }
            public void onUsbDetaced() { }
            public void onUsbPermission(boolean g) { ev.add("perm " + g); }
            public void onUsbConnection(boolean b) { }
        });
        DongleDevice.standard().plugIn(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("SCRATCH events=" + ev + " context=" + App.INSTANCE.nanoVoiceService.getContext());
    }
}
