package com.dralador.virtuallauncher;

import android.app.Application;
import android.os.Looper;

import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.android.NanoAppSet.NanoUsbVersionCallBack;
import com.android.NanoAppSet.Service.NanoVoiceService;
import com.dralador.stubs.DongleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-20: the dongle service, one-key settings, SN binding and firmware update. */
@RunWith(RobolectricTestRunner.class)
public class DongleTest {

    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void await(String event) {
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void serviceAnswersWithWhatTheDongleSends() {
        NanoVoiceService service = App.INSTANCE.nanoVoiceService;
        service.setUsbActionCallBack(new NanoUsbActionCallBack() {
            public void onUsbAttaced() { events.add("attached"); }
            public void onUsbDetaced() { events.add("detached"); }
            public void onUsbPermission(boolean granted) { events.add("permission " + granted); }
            public void onUsbConnection(boolean connected) { events.add("remote " + connected); }
        });
        NanoUsbVersionCallBack versions = (flag, code, info) -> events.add(flag + "/" + code + " " + info);
        DongleDevice dongle = DongleDevice.standard();
        dongle.plugIn(app);
        await("attached");
        await("permission true");
        service.getSnCodeInfo((state, sn) -> events.add(state + " " + sn.trim()));
        await("0 R103190300000");
        await("remote true");
        service.getDeviceVersion(versions, 2);
        await("2/11 DGL150V01");
        service.getDeviceVersion(versions, 1);
        await("1/11 0001");
        await("1/12 1208");
        await("1/14 2900");
        dongle.unplug(app);
        await("detached");
    }
}
