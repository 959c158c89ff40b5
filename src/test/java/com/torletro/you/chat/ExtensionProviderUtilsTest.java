/*
 * Round-trips chat reply extensions through Smack's parser. A post reply built by buildSourceXml
 * and a text reply element are embedded in message stanzas and read back by the providers
 * registered for them. Their content is checked as JSON, together with the message body parsed
 * around them.
 */
package com.torletro.you.chat;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionProviderUtilsTest {

    /** A post shared in a chat (buildSourceXml) is read back by the post reply provider. */
    @Test
    public void sharedPostIsReadBackFromTheMessage() throws Exception {
        String source = ExtensionProviderUtils.buildSourceXml(42, "thumb.jpg", null, "Red & gold", "look",
                "a.jpg", 7, "Ann", "makeup", 640, 480, 3, 1, 0, 1000, "Nice <3");
        // Registering the provider for this element name and namespace is what makes parseMessage
        // hand the element to it.
        ProviderManager.addExtensionProvider("postReply", "urn:xmpp:postreply:0",
                new ExtensionProviderUtils.ReplyPostExtensionProvider());

        Message message = PacketParserUtils.parseMessage(PacketParserUtils.getParserFor(
                "<message xmlns='jabber:client' from='a@chat.localhost' to='b@chat.localhost' id='m1'><body>post</body>"
                        + "<postReply xmlns='urn:xmpp:postreply:0'>" + source + "</postReply></message>"));

        XmlExtensionElement reply = message.getExtension("postReply", "urn:xmpp:postreply:0");
        JSONObject meta = new JSONObject(reply.getContent());
        assertEquals("42", meta.getString("postId"));
        // The title's & and the body's < survive XML escaping and come back as they were written.
        assertEquals("Red & gold", meta.getString("postTitle"));
        assertEquals("Nice <3", meta.getString("body"));
        // The parsed JSON has no postSourceUrl key.
        assertEquals(false, meta.has("postSourceUrl"));
        // The body outside the extension is still parsed as the message's own body.
        assertEquals("post", message.getBody());
    }

    /** A text reply quoting its source without a body of its own leaves the message's body to the message. */
    @Test
    public void aTextReplyWithoutBodyEndsAtItsElement() throws Exception {
        ProviderManager.addExtensionProvider("textReply", "urn:xmpp:textreply:0",
                new ExtensionProviderUtils.ReplyMessageExtensionProvider());

        Message message = PacketParserUtils.parseMessage(PacketParserUtils.getParserFor(
                "<message xmlns='jabber:client' from='a@chat.localhost' to='b@chat.localhost' id='m2'>"
                        + "<textReply xmlns='urn:xmpp:textreply:0' sourceId='m1'><source>Hi</source></textReply><body>Hello</body></message>"));

        XmlExtensionElement reply = message.getExtension("textReply", "urn:xmpp:textreply:0");
        // The content holds only the source text. The sourceId attribute is not part of it.
        assertEquals("{\"source\":\"Hi\"}", reply.getContent());
        // The body that follows the extension still parses, so the provider stops at its own end
        // tag.
        assertEquals("Hello", message.getBody());
    }
}
