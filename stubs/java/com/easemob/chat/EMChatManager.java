// Stand-in for the Easemob chat SDK's chat manager: no chat server here; every user's conversations and
// messages are kept in this process, and the calls act for the logged-in user.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.easemob.EMCallBack;

public class EMChatManager {
	private static final int ERROR_INVALID_ARGUMENT = 101;
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, Map<String, EMConversation>> store = new HashMap<String, Map<String, EMConversation>>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String user, String password, EMCallBack callback) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			callback.onError(ERROR_INVALID_ARGUMENT, "user name or password is empty");
			return;
		}
		synchronized (this) {
			currentUser = user;
		}
		// This stub accepts any non-empty password and runs onSuccess at once on the caller's
		// thread, unlike the SDK, which checks the account with its server asynchronously.
		callback.onSuccess();
	}

	public synchronized void logout() {
		currentUser = null;
	}

	public synchronized String getCurrentUser() {
		return currentUser;
	}

	public void loadAllConversations() {
	}

	private Map<String, EMConversation> conversationsOf(String user) {
		Map<String, EMConversation> map = store.get(user);
		if (map == null) {
			map = new HashMap<String, EMConversation>();
			store.put(user, map);
		}
		return map;
	}

	private EMConversation conversation(String user, String other) {
		Map<String, EMConversation> map = conversationsOf(user);
		EMConversation c = map.get(other);
		if (c == null) {
			c = new EMConversation(other);
			map.put(other, c);
		}
		return c;
	}

	public synchronized EMConversation getConversation(String otherUser) {
		return conversation(currentUser, otherUser);
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		Hashtable<String, EMConversation> all = new Hashtable<String, EMConversation>();
		if (currentUser != null) {
			for (EMConversation c : conversationsOf(currentUser).values()) {
				if (c.getMsgCount() > 0) {
					all.put(c.getUserName(), c);
				}
			}
		}
		return all;
	}

	public synchronized int getUnreadMsgsCount() {
		int n = 0;
		if (currentUser != null) {
			for (EMConversation c : conversationsOf(currentUser).values()) {
				n += c.getUnreadMsgCount();
			}
		}
		return n;
	}

	public synchronized void sendMessage(EMMessage msg) {
		if (currentUser == null || msg.getTo() == null) {
			return;
		}
		msg.from = currentUser;
		conversation(currentUser, msg.getTo()).add(msg, false);
		conversation(msg.getTo(), currentUser).add(msg, true);
	}
}
