// Stand-in: the chat (XMPP) server is outside this project. This small one answers what
// ChatManager's sign-in asks of it over a socket on this machine: the stream, STARTTLS, which it
// requires before sign-in (with the key of the test resource chat-xmpp.p12, a certificate for
// chat.localhost that the tests' JVM trusts), SASL PLAIN
// (a user "<id>" of the ChatWebServer it is given, whose password is that user's token) and
// resource binding. A message from a signed-in user is answered with an ack naming its id (the
// stream-management answer the client waits for; a "nack" when the chat's other members all blocked
// the sender) and relayed to the signed-in receivers the ChatWebServer names: from the sender's
// address when it was addressed to a user (a one-to-one chat), else from the group's address with
// the sender as resource. Other stanzas get an empty result (iq) or are read and dropped.
package com.torletro.you.server;

import android.util.Base64;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.ParserUtils;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ChatXmppServer {
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String ACK = "urn:xmpp:message-ack";
    private static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";

    private final ChatWebServer users;
    private final String domain;
    private ServerSocket server;
    private ExecutorService workers;
    /** user id -> the streams of that user's signed-in connections */
    private final Map<String, List<OutputStream>> sessions = new ConcurrentHashMap<>();
    /** the connections taken, closed when the server stops */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public ChatXmppServer(ChatWebServer users, String domain) {
        this.users = users;
        this.domain = domain;
    }

    /** Listens on 127.0.0.1 (port 0: any free one); returns "127.0.0.1:port" for the server list. */
    public synchronized String start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool();
        final ServerSocket listening = server;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    // one accepted as stop() runs is closed, not left unanswered
                    synchronized (this) {
                        if (server != listening) {
                            socket.close();
                            return;
                        }
                        clients.add(socket);
                        workers.execute(() -> serve(socket));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        return "127.0.0.1:" + server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            for (Socket client : clients) {
                client.close();
            }
            workers.shutdownNow();
            server = null;
        }
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            XmlPullParser parser = PacketParserUtils.newXmppParser(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = s.getOutputStream();
            String user = null;
            boolean secured = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && parser.getName().equals("stream")) {
                    send(out, "</stream:stream>");
                    return;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("stream")) {
                    send(out, "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
                            + domain + "' id='" + UUID.randomUUID() + "' version='1.0'><stream:features>"
                            + (!secured ? "<starttls xmlns='" + TLS + "'><required/></starttls>"
                            : user == null ? "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
                            : "<bind xmlns='" + BIND + "'/>") + "</stream:features>");
                } else if (name.equals("starttls") && !secured) {
                    send(out, "<proceed xmlns='" + TLS + "'/>");
                    SSLSocket tls = (SSLSocket) tlsContext().getSocketFactory().createSocket(s, null, s.getPort(), true);
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    parser = PacketParserUtils.newXmppParser(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
                    out = tls.getOutputStream();
                    secured = true;
                } else if (name.equals("auth") && SASL.equals(parser.getNamespace())) {
                    String[] parts = new String(Base64.decode(parser.nextText(), Base64.DEFAULT), StandardCharsets.UTF_8).split("\u0000", -1);
                    if (parts.length == 3 && users.isUser(parts[1], parts[2])) {
                        user = parts[1];
                        sessions.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(out);
                        send(out, "<success xmlns='" + SASL + "'/>");
                    } else {
                        send(out, "<failure xmlns='" + SASL + "'><not-authorized/></failure>");
                    }
                } else if (name.equals("iq")) {
                    String id = parser.getAttributeValue(null, "id");
                    String resource = "chat";
                    boolean bind = false;
                    int depth = parser.getDepth();
                    while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("bind")) {
                            bind = true;
                        } else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("resource")) {
                            resource = parser.nextText();
                        }
                    }
                    send(out, bind && user != null
                            ? "<iq type='result' id='" + id + "'><bind xmlns='" + BIND + "'><jid>" + user + "@" + domain + "/"
                            + resource + "</jid></bind></iq>"
                            : "<iq type='result' id='" + id + "'/>");
                } else if (name.equals("message") && user != null) {
                    Message message = PacketParserUtils.parseMessage(parser);
                    String id = message.getStanzaId();
                    boolean relayed = message.getTo() == null || relay(user, message);
                    if (id != null) {
                        send(out, "<message from='" + domain + "' to='" + user + "@" + domain + "'><sm xmlns='" + ACK
                                + "' id='" + id + "' type='" + (relayed ? "ack" : "nack") + "'/></message>");
                    }
                } else if (!name.equals("features")) {
                    ParserUtils.forwardToEndTagOfDepth(parser, parser.getDepth());
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            for (List<OutputStream> streams : sessions.values()) {
                streams.remove(out);
            }
            clients.remove(socket);
        }
    }

    /** False when the chat's other members all blocked the sender: none may receive it. */
    private boolean relay(String sender, Message message) throws Exception {
        String to = message.getTo().asBareJid().toString();
        List<Long> receivers = users.receivers(Long.parseLong(sender), to);
        if (receivers.isEmpty() && !users.members(Long.parseLong(sender), to).isEmpty()) {
            return false;
        }
        boolean toUser = receivers.size() == 1 && to.equals(receivers.get(0) + "@" + domain);
        message.setFrom(JidCreate.from(toUser ? sender + "@" + domain : to + "/" + sender));
        for (long receiver : receivers) {
            message.setTo(JidCreate.from(receiver + "@" + domain));
            String xml = message.toXML(null).toString();
            for (OutputStream stream : sessions.getOrDefault(String.valueOf(receiver), new CopyOnWriteArrayList<>())) {
                try {
                    send(stream, xml);
                } catch (IOException e) {
                    // that receiver went away
                }
            }
        }
        return true;
    }

    /** The TLS context of the stand-in's key (test resource chat-xmpp.p12, password "stand-in"). */
    private static SSLContext tlsContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(ChatXmppServer.class.getResourceAsStream("/chat-xmpp.p12"), "stand-in".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void send(OutputStream out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
