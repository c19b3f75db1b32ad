/*
 * Robolectric tests for the AndroidUtils Cordova plugin, run against the real app launched through
 * MainActivityTest.start. Before each test a data folder is filled with a file nested under files
 * and a library under lib. assertCleaned then checks whether files is gone while lib survives. The
 * tests cover cleaning at start-up depending on how recently the package was updated, the
 * clearUserData action, and the permission-request actions.
 */
package com.elnebex.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;

import com.elnebex.psu.RideOn.MainActivity;
import com.elnebex.psu.RideOn.MainActivityTest;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    private Application app;
    private File data;

    /** The app's data folder holds a nested folder and the native libraries' lib. */
    @Before
    public void fillDataFolder() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cache folder's parent is the app's data root, the folder that cleaning works on.
        data = app.getCacheDir().getParentFile();
        // Wrapping the calls in assertTrue makes setup fail loudly if a folder already exists or
        // cannot be made.
        assertTrue(new File(data, "files/nested").mkdirs() && new File(data, "lib").mkdirs());
        assertTrue(new File(data, "files/nested/ride.txt").createNewFile());
        assertTrue(new File(data, "lib/libride.so").createNewFile());
    }

    private void assertCleaned(boolean cleaned) {
        // cleaned true means the files folder must be gone, and false means it must still exist,
        // while lib must always survive.
        assertEquals(cleaned, !new File(data, "files").exists());
        assertTrue(new File(data, "lib/libride.so").exists());
    }

    private void updatedMillisAgo(long millis) {
        // Rewrites the lastUpdateTime that Robolectric's package manager reports, so the app sees
        // an update that many milliseconds ago.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime = System.currentTimeMillis() - millis;
    }

    @Test
    public void startCleansDataOnlyWithinTwoMinutesOfAnUpdate() {
        // 3 × 60 × 1000 = 180000 ms ago, so a start now must leave files alone.
        updatedMillisAgo(3 * 60 * 1000);
        MainActivityTest.start();
        assertCleaned(false);

        // 60000 ms ago, so the next start must remove files.
        updatedMillisAgo(60 * 1000);
        MainActivityTest.start();
        assertCleaned(true);
    }

    @Test
    public void clearUserDataCleansSetsARestartAlarmAndExits() {
        CordovaWebView webView = MainActivityTest.start();
        List<Integer> exits = new ArrayList<>();
        // Intercepts System.exit: each status is recorded and a SecurityException stops the JVM
        // from really exiting. The empty checkPermission lets every other check pass, including
        // removing this manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // "callback" is the callback id and "[]" is an empty JSON argument array.
            webView.getPluginManager().exec("AndroidUtils", "clearUserData", "callback", "[]");
        } finally {
            // Resets the security manager even if exec throws, so later tests can exit normally.
            System.setSecurityManager(null);
        }
        // Exactly one exit, with status 0.
        assertEquals(List.of(0), exits);
        assertCleaned(true);

        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger time must lie in the future and no more than 1000 ms away.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 1000);
        // The alarm's pending intent targets MainActivity, so the app is relaunched when it fires.
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Runs an action and waits, at most five seconds, for the task it hands Cordova's pool. */
    private static PermissionsRequest ask(CordovaPlugin plugin, String action) throws Exception {
        // Cordova's pool must be a ThreadPoolExecutor so its completed-task count can be read
        // before and after the action.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) plugin.cordova.getThreadPool();
        long done = pool.getCompletedTaskCount();
        // A null callback context is passed, so the action must not need one to send its request.
        assertTrue(plugin.execute(action, new JSONArray(), null));
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
        // Returns the activity's latest permission request, which is an earlier one if this action
        // asked for nothing.
        return shadowOf(plugin.cordova.getActivity()).getLastRequestedPermission();
    }

    @Test
    public void permissionsAreRequestedOnlyWhileMissingAndUnknownActionsRefused() throws Exception {
        CordovaPlugin plugin = MainActivityTest.start().getPluginManager().getPlugin("AndroidUtils");
        PermissionsRequest mic = ask(plugin, "askMicPermission");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, mic.requestedPermissions);
        // The microphone request uses code 1 and the phone request uses code 2.
        assertEquals(1, mic.requestCode);
        PermissionsRequest phone = ask(plugin, "askPhoneCallPermission");
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, phone.requestedPermissions);
        assertEquals(2, phone.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // The last request is still the phone one, which proves neither action asked again once
        // both were granted.
        assertSame(phone, ask(plugin, "askMicPermission"));
        assertSame(phone, ask(plugin, "askPhoneCallPermission"));

        // execute returns false for an action it does not handle.
        assertFalse(plugin.execute("unknownAction", new JSONArray(), null));
    }
}
