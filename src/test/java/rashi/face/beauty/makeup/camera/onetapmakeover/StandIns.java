package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.torletro.beautycircle.doserver.ConsultationServer;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.contentserver.ContentServer;
import com.torletro.you.broadcast.BroadcastManager;
import com.torletro.you.server.ChatWebServer;
import com.torletro.you.server.ChatXmppServer;

import daltarex.DaltaRex;
import ycl.daltarex.server.LiveShowServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

/**
 * The stand-ins of stubs/ as the start brings them up (README), at the addresses that the app's
 * own settings name: the BeautyCircle server at the port of bc_server_production_init_url, the
 * content server at content_server_domain (an empty folder: no data beyond what ships with the
 * app), the chat web server at u_server_domain_url and the chat XMPP server at u_xmpp_servers; the
 * consultation and live show servers on free ports, named by the BeautyCircle init. The device gets mounted
 * external storage, as a phone has. Tests put their data on the servers and sign in through the
 * app (AppSignIn). close() stops them and forgets what this process learnt from them (the loaded
 * init, the signed-in account), as the next start of the app would not know it.
 */
public final class StandIns implements AutoCloseable {
    public final BeautyCircleServer social;
    public final ContentServer content;
    public final ChatWebServer chatWeb;
    public final ChatXmppServer chatXmpp;
    public final ConsultationServer consultation;
    public final LiveShowServer live;

    public StandIns() throws java.io.IOException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            consultation = new ConsultationServer("http://127.0.0.1:0/do/init");
            social = new BeautyCircleServer(context.getString(R.string.bc_server_production_init_url));
            social.setMakeupChatUrl(consultation.getInitUrl());
            consultation.setAccounts(social);
            live = new LiveShowServer(social);
            social.setLiveUrl(live.getInitUrl());
            File folder = Files.createTempDirectory("content").toFile();
            folder.deleteOnExit();
            content = content(folder);
            chatWeb = new ChatWebServer();
            chatWeb.start(URI.create(context.getString(R.string.u_server_domain_url)).getPort());
            String xmpp = context.getResources().getStringArray(R.array.u_xmpp_servers)[0];
            chatXmpp = new ChatXmppServer(chatWeb, "chat.localhost");
            chatXmpp.start(Integer.parseInt(xmpp.substring(xmpp.lastIndexOf(':') + 1)));
        } catch (java.io.IOException | RuntimeException e) {
            // a port still taken: the servers already started free theirs, else every later test finds them taken
            stopServers();
            throw e;
        }
    }

    /** The content server alone, at content_server_domain, serving the folder. */
    public static ContentServer content(File folder) throws java.io.IOException {
        return new ContentServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.content_server_domain)).getPort(), folder).start();
    }

    @Override
    public void close() throws Exception {
        try {
            // The chat module's broadcast check, started by a sign-in, ends before its server stops.
            for (int i = 0; i < 500 && BroadcastManager.getInstance().isInitialized(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            AccountManager.signOut();
            // The terms consent a test agreed to: this process's settings store keeps it past the app.
            com.torletro.beautycircle.BeautyCircleLogger.getInstance().edit().remove("PREF_KEY_GDPR_AGREE").commit();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
        } finally {
            // a sign-out that throws still frees the fixed ports for the next test
            stopServers();
        }
    }

    private void stopServers() throws java.io.IOException {
        if (chatXmpp != null) chatXmpp.stop();
        if (chatWeb != null) chatWeb.stop();
        if (content != null) content.stop();
        if (social != null) social.stop();
        if (consultation != null) consultation.stop();
        if (live != null) live.stop();
    }
}
