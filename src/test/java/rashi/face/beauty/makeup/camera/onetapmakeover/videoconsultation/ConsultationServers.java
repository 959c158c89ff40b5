package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.doserver.ConsultationServer;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The consultation server (on a free port) and the BeautyCircle server whose init names it; the
 * BeautyCircle init is loaded as the app loads it, which loads the consultation server's endpoints.
 */
final class ConsultationServers implements AutoCloseable {
    final ConsultationServer consultation;
    final BeautyCircleServer social;

    ConsultationServers() throws IOException {
        consultation = new ConsultationServer("http://127.0.0.1:0/do/init");
        social = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        social.setMakeupChatUrl(consultation.getInitUrl());
        try (InputStream in = new URL(social.getInitUrl()).openStream()) {
            NetworkService.setInitResponse(Model.fromJson(Key.Init.Response.class,
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    static void signIn(String token, long userId, String name) {
        UserInfo user = new UserInfo();
        user.id = userId;
        user.displayName = name;
        AccountManager.updateAccount(token, user, true);
    }

    /** Runs the main looper until the view shows the text (laid out at a phone's size), or 5 s pass. */
    static boolean waitFor(View root, String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            if (shows(root, text)) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void close() {
        consultation.stop();
        social.stop();
        NetworkService.initResponse = null;
        AccountManager.signOut();
    }
}
