/*
 * Decides whether to show an in-app dialog asking the user to allow auto start and unrestricted
 * background running, and opens a matching system settings screen when they agree. Only devices
 * whose manufacturer is in a fixed set are considered. maybeShowPrompt reads the prompt history
 * from private preferences: the first prompt appears until a dismissal is recorded, and one
 * further prompt is allowed after a seven-day cooldown, and only when the delivery-rate signal is
 * below 0.5. Every way of closing the dialog goes through persistPromptDismiss, the only place
 * that writes the prompt history.
 */
package com.syvetra.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class AutoStartPermissionHelper {
    /**
     * The delivery counter and override keys in this file are only read in this class, never
     * written.
     */
    private static final String PREFS = "jimat_push_v34";

    private static final String KEY_LAST_PROMPT_TS = "autostart_last_prompt_ts";
    private static final String KEY_REPROMPT_USED = "autostart_reprompt_used";

    private static final String KEY_DELIVERED_7D = "delivery_delivered_7d";
    private static final String KEY_EXPECTED_7D = "delivery_expected_7d";
    private static final String KEY_DELIVERY_RATE_OVERRIDE = "notif_delivery_rate_override";

    /**
     * 7 days is 604,800,000 ms, measured from the last recorded dismissal rather than from when
     * the dialog was shown.
     */
    private static final long REPROMPT_COOLDOWN_MS = TimeUnit.DAYS.toMillis(7L);

    /**
     * Checked with an exact match against the lowercased manufacturer, so every entry must be
     * lowercase.
     */
    private static final Set<String> TARGETED_MANUFACTURERS = new HashSet<>(Arrays.asList(
            "xiaomi", "oppo", "vivo", "huawei", "honor", "realme"
    ));

    private AutoStartPermissionHelper() {
    }

    public static void maybeShowPrompt(AppCompatActivity activity) {
        if (!isTargetedManufacturer()) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastPromptTs = prefs.getLong(KEY_LAST_PROMPT_TS, 0L);

        // Zero means no dismissal has been stored yet, so the first prompt shows on every call
        // until the user closes the dialog in some way.
        if (lastPromptTs == 0L) {
            showPrompt(activity, prefs, false);
            return;
        }

        // Example: dismissed 8 days ago, reprompt unused, and 3 of 10 expected deliveries arrived
        // gives a rate of 0.3, so the second dialog shows; at 5 of 10 the rate is exactly 0.5 and
        // nothing shows.
        boolean cooldownOver = System.currentTimeMillis() - lastPromptTs >= REPROMPT_COOLDOWN_MS;
        boolean repromptUsed = prefs.getBoolean(KEY_REPROMPT_USED, false);
        double deliveryRate = getDeliveryRateSignal(activity, prefs);

        // Anti-spam: reprompt max sekali dan hanya bila delivery rate buruk.
        if (cooldownOver && !repromptUsed && deliveryRate < 0.5d) {
            showPrompt(activity, prefs, true);
        }
    }

    private static void showPrompt(AppCompatActivity activity, SharedPreferences prefs, boolean isReprompt) {
        String title = isReprompt ? "Aktifkan Auto Start (cek ulang)" : "Aktifkan Auto Start";
        String body = "Biar notifikasi tetap masuk stabil, izinkan Auto Start dan jalankan aplikasi di background tanpa batasan baterai.";

        // The negative button, the positive button and cancel all record the dismissal, so the
        // cooldown restarts whichever way the user leaves.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(true)
                .setNegativeButton("Nanti", (d, w) -> {
                    persistPromptDismiss(prefs, isReprompt);
                    d.dismiss();
                })
                .setPositiveButton("Buka Pengaturan", (d, w) -> {
                    // Settings are opened before the dismissal is recorded, and the timestamp is
                    // written whether or not a settings screen actually launched.
                    openAutoStartSettings(activity);
                    persistPromptDismiss(prefs, isReprompt);
                    d.dismiss();
                })
                .setOnCancelListener(d -> persistPromptDismiss(prefs, isReprompt))
                .show();
    }

    /**
     * Stamps the current time and, for the second dialog only, marks the reprompt as spent, which
     * blocks every later prompt because maybeShowPrompt requires it unused; apply() writes
     * asynchronously.
     */
    private static void persistPromptDismiss(SharedPreferences prefs, boolean isReprompt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_PROMPT_TS, System.currentTimeMillis());
        if (isReprompt) {
            editor.putBoolean(KEY_REPROMPT_USED, true);
        }
        editor.apply();
    }

    /**
     * Uses one source, in priority order: a stored override, then the seven-day delivered/expected
     * ratio, then a coarse 1 or 0 from whether notifications are enabled for the app.
     */
    private static double getDeliveryRateSignal(Context context, SharedPreferences prefs) {
        if (prefs.contains(KEY_DELIVERY_RATE_OVERRIDE)) {
            // The default of 1 is never used because contains() was checked first; a stored
            // override is returned as is, without clamping.
            return prefs.getFloat(KEY_DELIVERY_RATE_OVERRIDE, 1f);
        }

        int expected = prefs.getInt(KEY_EXPECTED_7D, -1);
        // An expected count of zero or below, including the missing-key default of -1, skips the
        // ratio so there is no division by zero.
        if (expected > 0) {
            int delivered = prefs.getInt(KEY_DELIVERED_7D, 0);
            // Clamped to [0,1]: 12 delivered of 10 expected gives 1.0 rather than 1.2.
            return Math.max(0d, Math.min(1d, (double) delivered / expected));
        }

        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        return enabled ? 1d : 0d;
    }

    private static boolean isTargetedManufacturer() {
        // Locale.US makes the lowercasing independent of the device locale; a null manufacturer
        // becomes an empty string, which matches no entry.
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.US);
        return TARGETED_MANUFACTURERS.contains(manufacturer);
    }

    private static void openAutoStartSettings(Context context) {
        // Intents are tried in array order and the first one the system accepts wins;
        // startActivity throws when the named component is absent on the device.
        for (Intent intent : getVendorIntents()) {
            try {
                context.startActivity(intent);
                return;
            } catch (Exception ignored) {
                // fallback ke intent berikutnya
            }
        }

        // Reached only when every vendor intent failed; opens this app's own details page in
        // system settings.
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fallback.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(fallback);
    }

    /**
     * Explicit component targets in vendor security apps; array order sets priority, and the first
     * package appears with two different activities.
     */
    private static Intent[] getVendorIntents() {
        return new Intent[]{
                componentIntent(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                ),
                componentIntent(
                        "com.miui.securitycenter",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                ),
                componentIntent(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                ),
                componentIntent(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"
                ),
                componentIntent(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                ),
                componentIntent(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                componentIntent(
                        "com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.optimize.process.ProtectActivity"
                ),
                componentIntent(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity"
                )
        };
    }

    private static Intent componentIntent(String pkg, String cls) {
        Intent intent = new Intent();
        // NEW_TASK lets startActivity work from a non-activity Context, which
        // openAutoStartSettings accepts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(pkg, cls));
        return intent;
    }
}
