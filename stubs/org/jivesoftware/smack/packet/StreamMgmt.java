// Stand-in: the chat client's smack build answers each message it sends with a stream-management
// element naming that message (q(): its id) and the answer (d(): "ack", or "nack" when the server
// refused it); that build is not served. Here the element rides in a message from the server, as
// <sm xmlns='urn:xmpp:message-ack' id='...' type='ack'/>, with the provider that reads it.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class StreamMgmt implements ExtensionElement {
    public static final String ELEMENT = "sm";
    public static final String NAMESPACE = "urn:xmpp:message-ack";

    private final String id;
    private final String type;

    public StreamMgmt(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /** The id of the message answered. */
    public String q() {
        return id;
    }

    /** "ack", or "nack" for a message the server refused. */
    public String d() {
        return type;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", id);
        xml.optAttribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<StreamMgmt> {
        @Override
        public StreamMgmt parse(XmlPullParser parser, int initialDepth) throws Exception {
            StreamMgmt answer = new StreamMgmt(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "type"));
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // an empty element; nothing inside is read
            }
            return answer;
        }
    }
}
