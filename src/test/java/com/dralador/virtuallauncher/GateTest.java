/*
 * Robolectric tests drive the entry gate (MainActivity) and the agreement screen
 * (UserRuleActivity) and check which activity each starts next. With both storage permissions
 * granted, the gate routes by the int "hasagree" in the "wnuserrule" preferences and finishes
 * itself. A denied or empty permission result finishes it without starting anything. On the
 * agreement screen, agreeing writes the flag and moves on, disagreeing writes nothing, and the two
 * links open asset pages in DialogWebViewActivity. Every test reads and writes those preferences
 * through the application fetched in setUp.
 */
package com.dralador.virtuallauncher;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dralador.virtuallauncher.ui.activity.yjt.MainActivity;
import com.dralador.virtuallauncher.ui.activity.yjt.MainOneKeyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the entry gate and the user agreement. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    /**
     * Both storage permissions the gate asks for; granting them lets it pass without a dialog, and
     * the same array stands in as the permissions of a faked result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        // Robolectric sets up the application for each test, so a flag written in one test is not
        // seen by the next.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * commit() writes synchronously, so the flag is stored before the next activity is built and
     * reads it.
     */
    private void agreed(int hasagree) {
        app.getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).edit().putInt("hasagree", hasagree).commit();
    }

    @Test
    public void grantedGateRoutesByAgreement() {
        // With permissions granted but no flag stored yet, the gate must send the user to the
        // agreement, tagging the intent with "mainactivity".
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(UserRuleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("mainactivity", next.getStringExtra("intent"));
        assertTrue(first.isFinishing());

        // Once hasagree is 1, a second launch skips the agreement and goes straight to the one-key
        // screen.
        agreed(1);
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(MainOneKeyActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedOrEmptyPermissionResultClosesTheGate() {
        // Permissions are not granted here, so the gate requests them with code 1001.
        MainActivity gate = Robolectric.setupActivity(MainActivity.class);
        assertEquals(1001, shadowOf(gate).getLastRequestedPermission().requestCode);
        // Drained so the null check below sees only what the gate itself starts after the result.
        shadowOf(gate).getNextStartedActivity(); // the system's permission dialog
        // One denied entry is enough to close the gate, even though the other is granted.
        gate.onRequestPermissionsResult(1001, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());

        MainActivity empty = Robolectric.setupActivity(MainActivity.class);
        shadowOf(empty).getNextStartedActivity();
        // Empty arrays, as when the request is cancelled, are treated as a failure too, and the
        // toast is shown.
        empty.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertEquals("权限获取失败，请重新进入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreeingStoresTheFlagAndOpensTheCountdown() {
        UserRuleActivity rule = Robolectric.setupActivity(UserRuleActivity.class);
        rule.findViewById(R.id.tvAgree).performClick();
        assertEquals(1, app.getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).getInt("hasagree", 0));
        assertEquals(CountDownADActivity.class.getName(), shadowOf(rule).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rule.isFinishing());
    }

    @Test
    public void disagreeingClosesAndStoresNothing() {
        UserRuleActivity rule = Robolectric.setupActivity(UserRuleActivity.class);
        rule.findViewById(R.id.tvUnAgree).performClick();
        assertTrue(rule.isFinishing());
        assertNull(shadowOf(rule).getNextStartedActivity());
        // contains() is used because a missing key and a stored 0 would both read as 0 through
        // getInt.
        assertFalse(app.getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).contains("hasagree"));
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        UserRuleActivity rule = Robolectric.setupActivity(UserRuleActivity.class);
        // Each link passes its page as the "url" extra; the second is checked by its URL alone.
        rule.findViewById(R.id.tv_yszc).performClick();
        Intent privacy = shadowOf(rule).getNextStartedActivity();
        assertEquals(DialogWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("file:///android_asset/yszc.html", privacy.getStringExtra("url"));
        rule.findViewById(R.id.tv_yhxy).performClick();
        assertEquals("file:///android_asset/yhxy.html", shadowOf(rule).getNextStartedActivity().getStringExtra("url"));
    }
}
