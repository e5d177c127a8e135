/*
 * Does account work on the chat server over short-lived connections. tryToCreateAccount registers
 * a bare name, and makeConnectionAndSavePreferences proves a login by logging in before storing
 * it. logIn is shared with XmppManager, which keeps the connection it returns.
 */
package com.briveza.xmpp;

import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Creates accounts and checks logins on the chat server.
 */
public class XmppAccountManager {
	/** The XMPP domain that every login carries. */
	private static final String DOMAIN = "chat.example";
	private static final int PORT = 5222;

	/**
	 * Creates the account login (a name without domain) on the host server, with the attributes
	 * when they aren't null. Every failure throws, so the result is never null.
	 */
	public static XMPPConnection tryToCreateAccount(String login, String server, String password,
			Map<String, String> attributes) throws XMPPException {
		if (!XmppTools.isValidServername(server)) {
			throw new XMPPException("Invalid server name: " + server);
		}
		// Port 5222 and the fixed DOMAIN build the configuration, so the new account's full login
		// is the name at DOMAIN, whichever host is reached.
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(server, PORT, DOMAIN));
		try {
			connection.connect();
			if (attributes == null) {
				connection.getAccountManager().createAccount(login, password);
			} else {
				connection.getAccountManager().createAccount(login, password, attributes);
			}
		} finally {
			// Runs on success and failure alike, so the returned connection is already
			// disconnected.
			connection.disconnect();
		}
		return connection;
	}

	public static void savePreferences(String login, String password, String address, SettingsManager settings) {
		settings.savePreferences(login, password, address);
	}

	/** Logs in as login (name@server) and stores the account once that worked. */
	public static void makeConnectionAndSavePreferences(String login, String password, String address,
			SettingsManager settings) throws XMPPException {
		if (!XmppTools.isValidJID(login)) {
			throw new XMPPException("Invalid login: " + login);
		}
		// The test connection is closed at once. The account is stored only if logIn returned,
		// because any failure throws past this line.
		logIn(login, password).disconnect();
		savePreferences(login, password, address, settings);
	}

	/** Connects to the server part of login and logs in with its name part; gives the connection. */
	static XMPPConnection logIn(String login, String password) throws XMPPException {
		// For the login "ann@host", parseServer gives "host" to connect to and parseName gives
		// "ann" for the login call.
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(StringUtils.parseServer(login), PORT));
		try {
			connection.connect();
			connection.login(StringUtils.parseName(login), password);
		} catch (XMPPException e) {
			// Closes the socket before rethrowing, so a failed login leaves no open connection.
			connection.disconnect();
			throw e;
		}
		return connection;
	}
}
