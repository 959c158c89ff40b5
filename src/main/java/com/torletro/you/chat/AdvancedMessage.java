package com.torletro.you.chat;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.l;

public class AdvancedMessage extends Message {
	private String scheduled;
	private String ttl;

	public String getScheduled() {
		return scheduled;
	}
	public String getTtl() {
		return ttl;
	}

	@Override
	protected void a(l xml) {
		// The base class writes its content first, so these two values always follow it.
		super.a(xml);

		xml.d("isScheduled" , getScheduled());
		xml.d("isTtl" , getTtl());
	}
}
