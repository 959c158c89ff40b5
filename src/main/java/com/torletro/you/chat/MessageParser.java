package com.torletro.you.chat;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamMgmt;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads chat messages kept or sent as XML (message stanzas one after another, in the client
 * namespace of the chat stream).
 */
public class MessageParser {
    private static final String TAG = "MessageParser";

    /**
     * Hears the server's answer to a message sent; returns whether it took the answer.
     */
    public interface AckListener {
        boolean onStreamMgmt(StreamMgmt stream);
    }

    /**
     * The message stanzas in the text, in their order; the tag names the source in the log. A
     * stanza that cannot be read ends the list there.
     */
    public static List<Message> parseMessages(String xml, String tag) {
        List<Message> messages = new ArrayList<>();
        try {
            XmlPullParser parser = PacketParserUtils.getParserFor("<messages xmlns='jabber:client'>" + xml + "</messages>");
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
                    messages.add(PacketParserUtils.parseMessage(parser));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, tag + " [parseMessages]", e);
        }
        return messages;
    }
}
