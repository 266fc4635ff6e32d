/*
 * Keeps Firebase Cloud Messaging state in a private preference file and drives topic subscriptions
 * and token refresh. A token timestamp and a normalized user tier are stored there.
 * subscribeAllTopics reads the tier and subscribes to two legacy topics, two base topics and the
 * tier topic when one is present. Both Firebase entry points first initialize the default
 * FirebaseApp if none exists, and forceRefreshToken chains token deletion and reissue as
 * asynchronous tasks.
 */
package com.syvetra.app;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public final class FcmTopicManager {
    private static final String TAG = "FcmTopicManager";
    private static final String PREFS = "jimat_fcm";
    private static final String KEY_TOKEN_UPDATED_AT_MS = "token_updated_at_ms";
    private static final String KEY_USER_TIER = "user_tier";

    private static final String[] LEGACY_TOPICS = new String[]{
            "all",
            "promo"
    };

    private static final String[] NEW_BASE_TOPICS = new String[]{
            "all_users",
            "brand_jimat"
    };

    private FcmTopicManager() {
    }

    public static void saveTokenTimestamp(Context context, long timestampMs) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_TOKEN_UPDATED_AT_MS, timestampMs)
                .apply();
    }

    /**
     * Returns 0 when no timestamp has been saved.
     */
    public static long getTokenTimestamp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_TOKEN_UPDATED_AT_MS, 0L);
    }

    /**
     * Null or blank input is ignored and keeps any earlier tier; " Gold " becomes "tier_gold",
     * while "tier_Gold" is stored unchanged because the prefix check runs on the raw value first.
     */
    public static void setUserTier(Context context, String tier) {
        if (tier == null || tier.trim().isEmpty()) return;
        String normalized = tier.startsWith("tier_") ? tier : "tier_" + tier.trim().toLowerCase();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_USER_TIER, normalized)
                .apply();
    }

    /**
     * Null until setUserTier has stored a value; the stored string is used directly as a topic
     * name.
     */
    public static String getUserTierTopic(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_USER_TIER, null);
    }

    public static void subscribeAllTopics(Context context) {
        if (context == null) return;
        // Make sure Firebase is initialized before subscribing.
        try {
            // If initialization throws, no subscription is attempted at all.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Firebase init guard failed before subscribe", t);
            return;
        }
        List<String> topics = new ArrayList<>();
        for (String legacy : LEGACY_TOPICS) topics.add(legacy);
        for (String base : NEW_BASE_TOPICS) topics.add(base);

        // Example: with "tier_gold" stored the list is all, promo, all_users, brand_jimat,
        // tier_gold; without a tier it holds just the first four.
        String tierTopic = getUserTierTopic(context);
        if (tierTopic != null && !tierTopic.trim().isEmpty()) topics.add(tierTopic);

        // Subscriptions are fired without waiting and their results are only logged when they
        // arrive; a synchronous failure for one topic is caught so the remaining topics are still
        // requested.
        for (String t : topics) {
            try {
                FirebaseMessaging.getInstance()
                        .subscribeToTopic(t)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Subscribed topic: " + t);
                            } else {
                                Log.w(TAG, "Failed subscribe topic: " + t, task.getException());
                            }
                        });
            } catch (Throwable subscribeError) {
                Log.e(TAG, "Failed subscribe setup for topic: " + t, subscribeError);
            }
        }
    }

    /**
     * Deletes the current FCM token and requests a new one.
     * Uses async APIs only, so it can be called from the UI thread.
     */
    public static Task<String> forceRefreshToken(Context context) {
        try {
            if (context == null) {
                // Failures come back as a failed Task rather than being thrown, so callers handle
                // every error in one listener.
                return Tasks.forException(new IllegalArgumentException("context == null"));
            }

            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }

            // getToken runs once deleteTask completes, whether or not the deletion succeeded, so
            // the returned Task's result comes from the new token request.
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();

            // 1) Request deletion of current FCM registration token
            // 2) Then request a new token
            return messaging.deleteToken().continueWithTask(deleteTask -> messaging.getToken());

        } catch (Throwable t) {
            Log.e(TAG, "Failed to force refresh token", t);
            // Throwables that are not Exceptions, such as Errors, are wrapped because
            // Tasks.forException only accepts an Exception.
            return Tasks.forException(t instanceof Exception ? (Exception) t : new Exception(t));
        }
    }
}
