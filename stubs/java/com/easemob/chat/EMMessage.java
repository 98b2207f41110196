// Stand-in for the Easemob chat SDK's message: sender, receiver, time and body.
package com.easemob.chat;

public class EMMessage {
	public enum Type {
		TXT
	}

	String from;
	private String to;
	private final long msgTime = System.currentTimeMillis();
	private MessageBody body;

	private EMMessage() {
	}

	/**
	 * This stub ignores the type; the SDK's message keeps it.
	 */
	public static EMMessage createSendMessage(Type type) {
		return new EMMessage();
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
