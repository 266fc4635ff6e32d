/*
 * Tests what MainActivity sets up on launch: the crash handler, the topic subscriptions and the
 * auto-start prompt. Whether the prompt shows depends on the device maker, on the time it was last
 * answered, and on delivery counts and an override rate kept in the jimat_push_v34 preferences.
 * Each launch sets the maker by reflection, builds the activity and idles the main looper; the
 * dialog is then read and clicked through ShadowDialog. Every launch replaces the default
 * uncaught-exception handler, so the one captured at construction is put back after each test.
 */
package com.syvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PROMPT = "Aktifkan Auto Start";
    private static final String REPROMPT = "Aktifkan Auto Start (cek ulang)";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the prompt logic reads and writes; tests seed delivery counts and the
     * last prompt time here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("jimat_push_v34", Context.MODE_PRIVATE);
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private void launchOn(String manufacturer) {
        // Build.MANUFACTURER is a static final field, so it is changed by reflection; the value
        // stays for later launches in the same test.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the dialog that this launch left showing, or null. */
    private String promptTitle() {
        // Only the latest dialog is looked at, and a dismissed one counts as no prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moving the last prompt time back, for example by 8 days, puts it past the seven-day wait.
     */
    private void movePromptBack(long days) {
        prefs.edit().putLong("autostart_last_prompt_ts",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).apply();
    }

    @Test
    public void startPromptsOnTargetedMakersAndSubscribesTopics() {
        // A targeted maker gets the first prompt, and the four fixed topics are subscribed on
        // launch.
        launchOn("Xiaomi");
        assertEquals(PROMPT, promptTitle());
        List<String> messages = FcmTopicManagerTest.loggedMessages();
        for (String topic : new String[]{"all", "promo", "all_users", "brand_jimat"}) {
            assertTrue(topic, messages.contains("Subscribed topic: " + topic));
        }

        // Without the reset, the dialog from the earlier launch would still be the latest one.
        ShadowDialog.reset();
        launchOn("Google");
        assertNull(promptTitle());
    }

    @Test
    public void crashHandlerOpensCrashScreenWithTrace() {
        launchOn("Google");
        // Calling the installed handler directly lets the test inspect the intent it starts.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("trace").contains("boom"));
        // The started intent is fed to CrashActivity to check that the trace reaches the screen.
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, started).setup().get();
        assertTrue(CrashActivityTest.shownText(crash).contains("java.lang.RuntimeException: boom"));
    }

    @Test
    public void answeredPromptWaitsSevenDaysThenRepromptsOnce() {
        launchOn("Xiaomi");
        // The negative button records the prompt time; 3 of 10 delivered is a low rate, yet the
        // next launch stays silent because seven days have not passed.
        click(AlertDialog.BUTTON_NEGATIVE);
        prefs.edit().putInt("delivery_expected_7d", 10).putInt("delivery_delivered_7d", 3).apply();
        launchOn("Xiaomi");
        assertNull(promptTitle());

        // Eight days later, the low delivery rate brings the second prompt with the re-check
        // title.
        movePromptBack(8);
        launchOn("Xiaomi");
        assertEquals(REPROMPT, promptTitle());
        click(AlertDialog.BUTTON_NEGATIVE);

        // After one reprompt, another eight days bring no further prompt.
        movePromptBack(8);
        launchOn("Xiaomi");
        assertNull(promptTitle());
    }

    @Test
    public void deliverySignalDecidesTheReprompt() {
        // An old prompt time with no delivery counts shows nothing: without a delivery signal
        // there is no reprompt.
        movePromptBack(8);
        launchOn("Oppo");
        assertNull(promptTitle());

        // 10 of 10 delivered is a full rate, but the override of 0.2 decides instead and brings
        // the reprompt.
        prefs.edit().putInt("delivery_expected_7d", 10).putInt("delivery_delivered_7d", 10)
                .putFloat("notif_delivery_rate_override", 0.2f).apply();
        launchOn("Oppo");
        assertEquals(REPROMPT, promptTitle());
    }

    @Test
    public void laterAndCancelRecordTheTime() {
        launchOn("Vivo");
        click(AlertDialog.BUTTON_NEGATIVE);
        // Any nonzero value shows the answer was stored; the exact time is not checked.
        assertNotEquals(0L, prefs.getLong("autostart_last_prompt_ts", 0L));

        // Clearing the preferences makes the next launch show the first prompt again.
        prefs.edit().clear().apply();
        launchOn("Vivo");
        // Cancelling without a button also records the time.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0L, prefs.getLong("autostart_last_prompt_ts", 0L));
    }

    @Test
    public void settingsButtonOpensVendorScreenOrAppDetails() {
        launchOn("Xiaomi");
        click(AlertDialog.BUTTON_POSITIVE);
        // On a targeted maker the positive button opens the maker's own auto-start screen.
        assertEquals(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());

        prefs.edit().clear().apply();
        // With activity checking on, starting an intent that nothing resolves fails, so the
        // unregistered maker screen cannot open and the app falls back to the app-details settings
        // registered below.
        shadowOf(app).checkActivities(true);
        ComponentName details = new ComponentName("com.android.settings", "AppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        launchOn("Xiaomi");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details screen is opened for this app's own package.
        assertEquals(Uri.parse("package:com.syvetra.app"), started.getData());
    }
}
