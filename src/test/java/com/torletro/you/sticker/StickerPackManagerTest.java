package com.torletro.you.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StickerPackManagerTest {
    private final ChatWebServer server = new ChatWebServer();

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    @Test
    public void languageChangeFetchesTheUsersPacksInTheirOrder() throws Exception {
        server.addStickerPack(5, "Cats", 2);
        server.addStickerPack(6, "Dogs", 1);
        UserSession.getInstance().setUserId("token-1");
        UserSession.getInstance().setSavedLocale("xx-XX");
        AtomicReference<List<StickerPackObj>> packs = new AtomicReference<>();

        new StickerPackManager().syncUserPacks(new FriendsManager(1), new StickerPackManager.StickerPackListener() {
            @Override
            public void onSuccess(List<StickerPackObj> result) {
                packs.set(result);
            }

            @Override
            public void onError() {
                packs.set(new ArrayList<>());
            }
        });
        for (int i = 0; i < 500 && packs.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        List<String> names = new ArrayList<>();
        for (StickerPackObj pack : packs.get()) {
            names.add(pack.getName());
        }
        assertEquals(2, names.size());
        assertEquals("[6,5]", UserSession.getInstance().getUserPacksJson());
        assertTrue(UserSession.getInstance().isUserPackReady());
    }
}
