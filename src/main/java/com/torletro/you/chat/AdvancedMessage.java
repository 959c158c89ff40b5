package com.torletro.you.chat;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A chat message element whose opening tag also carries whether it is scheduled and its time to
 * live. smack's Message is final, so this is a stanza of its own that writes the message element.
 */
public class AdvancedMessage extends Stanza {
	private String scheduled;
	private String ttl;

	public String getScheduled() {
		return scheduled;
	}
	public String getTtl() {
		return ttl;
	}
	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}
	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	@Override
	protected String addCommonAttributes(XmlStringBuilder xml, String enclosingNamespace) {
		// The base class writes its content first, so these two values always follow it.
		enclosingNamespace = super.addCommonAttributes(xml, enclosingNamespace);

		xml.optAttribute("isScheduled" , getScheduled());
		xml.optAttribute("isTtl" , getTtl());
		return enclosingNamespace;
	}

	@Override
	public XmlStringBuilder toXML(String enclosingNamespace) {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(Message.ELEMENT);
		enclosingNamespace = addCommonAttributes(xml, enclosingNamespace);
		xml.rightAngleBracket();
		xml.append(getExtensions(), enclosingNamespace);
		appendErrorIfExists(xml, enclosingNamespace);
		xml.closeElement(Message.ELEMENT);
		return xml;
	}

	@Override
	public String toString() {
		return toXML(null).toString();
	}
}
