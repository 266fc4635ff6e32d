/*
 * Tests FcmTopicManager's stored tier and tier topic, its saved token timestamp, topic
 * subscription and forced token refresh. Subscription results are observed only through log lines
 * under the FcmTopicManager tag. Those lines and refreshed tokens are read after idling the main
 * looper, so work posted to it has run. The helper that gathers log lines is shared with
 * MainActivityTest.
 */
package com.syvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmTopicManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper before reading the log, so messages written by posted completion
     * callbacks are included, then returns just the message strings.
     */
    static List<String> loggedMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FcmTopicManager")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void tierIsNormalisedAndBlankKeepsIt() {
        // Surrounding spaces are trimmed, the name lowercased and prefixed: " Gold " becomes
        // tier_gold.
        FcmTopicManager.setUserTier(context, " Gold ");
        assertEquals("tier_gold", FcmTopicManager.getUserTierTopic(context));
        // A blank tier leaves the stored tier unchanged rather than clearing it.
        FcmTopicManager.setUserTier(context, "  ");
        assertEquals("tier_gold", FcmTopicManager.getUserTierTopic(context));
        // A value already starting with tier_ is neither prefixed again nor lowercased.
        FcmTopicManager.setUserTier(context, "tier_VIP");
        assertEquals("tier_VIP", FcmTopicManager.getUserTierTopic(context));
    }

    @Test
    public void tokenTimestampIsZeroUntilSaved() {
        // Zero stands for no timestamp ever saved.
        assertEquals(0L, FcmTopicManager.getTokenTimestamp(context));
        FcmTopicManager.saveTokenTimestamp(context, 1_700_000_000_000L);
        assertEquals(1_700_000_000_000L, FcmTopicManager.getTokenTimestamp(context));
    }

    @Test
    public void subscribesEveryTopicAndLogsAnInvalidOne() {
        FcmTopicManager.setUserTier(context, "gold");
        FcmTopicManager.subscribeAllTopics(context);
        List<String> messages = loggedMessages();
        // The four fixed topics plus the topic built from the tier.
        for (String topic : new String[]{"all", "promo", "all_users", "brand_jimat", "tier_gold"}) {
            assertTrue(topic, messages.contains("Subscribed topic: " + topic));
        }

        ShadowLog.clear();
        // A space is not allowed in a topic name, so only the tier topic fails and is logged as a
        // failed setup while the four fixed topics still subscribe.
        FcmTopicManager.setUserTier(context, "gold plus");
        FcmTopicManager.subscribeAllTopics(context);
        messages = loggedMessages();
        for (String topic : new String[]{"all", "promo", "all_users", "brand_jimat"}) {
            assertTrue(topic, messages.contains("Subscribed topic: " + topic));
        }
        assertTrue(messages.contains("Failed subscribe setup for topic: tier_gold plus"));
        assertFalse(messages.contains("Subscribed topic: tier_gold plus"));
    }

    @Test
    public void forceRefreshGivesANewTokenOrAFailedTask() {
        // Two refreshes in a row must give two different non-empty tokens, each read after the
        // looper is idled.
        Task<String> first = FcmTopicManager.forceRefreshToken(context);
        shadowOf(Looper.getMainLooper()).idle();
        Task<String> second = FcmTopicManager.forceRefreshToken(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.getResult().isEmpty());
        assertNotEquals(first.getResult(), second.getResult());

        // A null context does not throw; it comes back as a failed task holding an
        // IllegalArgumentException.
        Task<String> failed = FcmTopicManager.forceRefreshToken(null);
        assertFalse(failed.isSuccessful());
        assertTrue(failed.getException() instanceof IllegalArgumentException);
    }
}
