package com.renvivel.rulenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.startup.InitializationProvider;

import com.pf.common.push.PushManager;
import com.pf.common.push.PushProvider;
import com.pf.common.push.PushManager.PushToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RuleNotificationManagerTest {
    private final List<PushManager.PushMessage> shown = new ArrayList<>();

    @Before
    public void setUp() {
        // The system creates the manifest's providers at start; androidx.startup's starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        RuleNotificationManager.setAllowNotifyHours(0, 24);
        // The manager's settings outlive a test in this process.
        RuleNotificationManager.setDisableNotification(false);
        RuleNotificationManager.setPushListener(new PushManager.PushHandler() {
            @Override
            public void onRegistered(PushProvider provider, PushToken id) {
            }

            @Override
            public boolean handleMessage(PushProvider provider, Context context, PushManager.PushMessage message) {
                shown.add(message);
                return true;
            }
        });
        RuleNotificationManager.init();
    }

    private static String at(long offsetMs) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + offsetMs));
    }

    private static String campaign(String id, long startOffsetMs) {
        return "{\"campaignID\":\"" + id + "\",\"campaignVersion\":\"1.0\",\"lastModified\":1,"
                + "\"endDate\":\"" + at(TimeUnit.DAYS.toMillis(2)) + "\","
                + "\"rules\":[{\"ruleType\":\"LocalDateTime\",\"localDateTime\":\"" + at(startOffsetMs) + "\"}],"
                + "\"actions\":[{\"actionType\":\"Message\",\"message\":{\"title\":\"Title " + id + "\",\"body\":\"Body\"}}]}";
    }

    @Test
    public void aDueCampaignIsHandedToThePushHandlerOnceThenArchived() {
        assertTrue(RuleNotificationManager.addNotificationCampaign(campaign("due", -TimeUnit.HOURS.toMillis(1))));
        assertEquals(1, shown.size());
        assertEquals("Title due", shown.get(0).getTitle());

        // Shown campaigns stay in the archive, so the same rule is not taken again.
        assertFalse(RuleNotificationManager.addNotificationCampaign(campaign("due", -TimeUnit.HOURS.toMillis(1))));
        assertEquals(1, shown.size());
    }

    @Test
    public void aFutureOrDisabledCampaignIsNotShown() {
        assertTrue(RuleNotificationManager.addNotificationCampaign(campaign("later", TimeUnit.HOURS.toMillis(3))));
        assertTrue(shown.isEmpty());

        RuleNotificationManager.setDisableNotification(true);
        assertTrue(RuleNotificationManager.addNotificationCampaign(campaign("off", -TimeUnit.HOURS.toMillis(1))));
        assertTrue(shown.isEmpty());
    }
}
