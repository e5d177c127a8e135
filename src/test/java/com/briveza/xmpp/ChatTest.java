/*
 * Integration tests of the app's chat against a live XMPP server at chat.example, port 5222,
 * reached through Smack; its account data also lies under /tmp/truckstop-prosody. Each test
 * launches the app, then drives ChatActivity, LoginActivity, RegisterActivity or the logout menu.
 * It checks the outcome in the views and on the server through a separate tester connection or
 * room occupant; the last test calls XmppTools and XmppOfflineMessages directly. Names end in
 * System.nanoTime, so reruns register fresh accounts. room, account and nextMessage are public
 * because XMPPLoginTest uses them too.
 */
package com.briveza.xmpp;

import static com.briveza.truckstop.view.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briveza.truckstop.ChatActivity;
import com.briveza.truckstop.LoginActivity;
import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.R;
import com.briveza.truckstop.RegisterActivity;
import com.briveza.truckstop.view.AppLauncher;
import com.briveza.truckstop.xmpp.DiscussArrayAdapter;
import com.briveza.truckstop.xmpp.OneComment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void textSentInTheChatReachesTheRoomAndTheRoomsTextShowsAtTheLeft() throws Exception {
		AppLauncher.launch();
		// The app's stored login is also its nick in the room, so the app shows up as the occupant
		// room/login.
		String login = MainActivity.mSettings.getLogin();
		String nick = "Tester" + System.nanoTime();
		MultiUserChat tester = new MultiUserChat(account(nick, "pw"), room());
		tester.join(nick);
		// The app joins the room asynchronously, so the test waits to see it there before talking.
		waitFor(() -> tester.getOccupant(room() + "/" + login) != null);

		Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
		// Replaces the static adapter before ChatActivity is built and records each registered
		// observer, so the end of the test can prove that destroying the activity unregistered
		// every one.
		MainActivity.adapter = new DiscussArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.listitem_discuss) {
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				super.registerDataSetObserver(observer);
				observers.add(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				super.unregisterDataSetObserver(observer);
				observers.remove(observer);
			}
		};
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("myid", login)).setup();
		ChatActivity chat = screen.get();
		assertEquals(StringUtils.parseName(login), ((TextView) chat.findViewById(R.id.myidText1)).getText().toString());
		EditText input = (EditText) chat.findViewById(R.id.editText1);
		input.setText("Hello from the app");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", input.getText().toString());
		// The room relays the app's message from room/login, the app's nick, and Enter has already
		// emptied the field.
		assertEquals(room() + "/" + login, nextMessage(tester, "Hello from the app").getFrom());

		tester.sendMessage("Hello from the road");
		// Others' text is listed as nick:body and the app's own without a prefix. Both rows are
		// awaited because they arrive asynchronously; others' rows lean left and the app's own
		// lean right.
		waitFor(() -> row(chat, nick + ":Hello from the road") >= 0 && row(chat, "Hello from the app") >= 0);
		assertEquals(Gravity.LEFT, gravity(chat, row(chat, nick + ":Hello from the road")));
		assertEquals(Gravity.RIGHT, gravity(chat, row(chat, "Hello from the app")));
		screen.pause().stop().destroy();
		assertTrue(observers.isEmpty());
	}

	@Test
	public void loginStoresAnExistingAccountAndRefusesAWrongOrEmptyOne() throws Exception {
		AppLauncher.launch();
		String name = "driver" + System.nanoTime();
		account(name, "secret").disconnect();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView error = (TextView) login.findViewById(R.id.login_error);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Empty screenname or password", error.getText().toString());

		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPassword)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// A wrong password fails asynchronously and leaves the screen open, while empty fields
		// failed without a wait.
		waitFor(() -> error.getText().toString().equals("Error occured during login"));
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		// A good login finishes the activity and stores the name with @chat.example added, along
		// with the password as typed.
		assertEquals(name + "@chat.example", MainActivity.mSettings.getLogin());
		assertEquals("secret", MainActivity.mSettings.getPassword());
	}

	@Test
	public void registrationCreatesANewAccountWithItsEmailAndRefusesTakenOrBadNames() throws Exception {
		AppLauncher.launch();
		String refusal = "Please choose a different screen name. Screen name should not contain special characters"
				+ " other than - and _ or starts with Trucker.";
		// A name that starts with Trucker or holds a space is refused at once with the same text.
		for (String bad : new String[] { "Trucker7", "two words" }) {
			assertEquals(refusal, register(bad).getText().toString());
		}
		String name = "driver" + System.nanoTime();
		TextView error = register(name);
		waitFor(() -> ((Activity) error.getContext()).isFinishing());
		XMPPConnection check = new XMPPConnection(new ConnectionConfiguration("chat.example", 5222));
		check.connect();
		// Logging in with "pw-" plus the name proves the account exists with the password that
		// register typed.
		check.login(name, "pw-" + name);
		check.disconnect();
		// The server's stored account details must hold the email that register typed.
		assertTrue(new String(Files.readAllBytes(Paths.get("/tmp/truckstop-prosody/chat%2eexample/account_details/"
				+ name + ".dat"))).contains(name + "@mail.example"));

		TextView taken = register(name);
		// A second registration of the same name fails asynchronously.
		waitFor(() -> taken.getText().toString().equals("Error occured during registration"));
	}

	@Test
	public void logoutForgetsTheLoginAndDisconnects() throws Exception {
		MainActivity activity = AppLauncher.launch().get();
		// The manager's connection appears some time after launch, so the test waits for it first.
		waitFor(() -> XmppManager.getInstance(null).getConnection() != null);
		XMPPConnection connection = XmppManager.getInstance(null).getConnection();
		Menu menu = AppLauncher.menu(activity);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
		// Logout clears both stored fields, drops the manager's connection and disconnects it.
		assertNull(MainActivity.mSettings.getLogin());
		assertNull(MainActivity.mSettings.getPassword());
		assertNull(XmppManager.getInstance(null).getConnection());
		assertFalse(connection.isConnected());

		activity.onOptionsItemSelected(menu.findItem(R.id.menu_chat));
		// With no login, the chat menu starts ChatActivity as "Anonymous".
		assertEquals("Anonymous", shadowOf(activity).getNextStartedActivity().getStringExtra("myid"));
		// A ChatActivity started without a myid extra leaves the text unsent and in place on
		// Enter.
		EditText input = (EditText) Robolectric.buildActivity(ChatActivity.class).setup().get().findViewById(R.id.editText1);
		input.setText("Not sent");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Not sent", input.getText().toString());
	}

	@Test
	public void toolRulesAndOfflineMessagesStayWithoutFlexibleRetrieval() throws Exception {
		// isValidJID accepts only a bare name@host: a resource or a missing @ fails.
		assertTrue(XmppTools.isValidJID("a@b"));
		assertFalse(XmppTools.isValidJID("a@b/phone"));
		assertFalse(XmppTools.isValidJID("ab"));
		assertTrue(XmppTools.isValidServername("a.b"));
		// A servername needs a dot that is neither first nor last.
		for (String bad : new String[] { ".ab", "ab.", "abc" }) {
			assertFalse(bad, XmppTools.isValidServername(bad));
		}

		String sender = "sender" + System.nanoTime();
		String receiver = "receiver" + System.nanoTime();
		account(receiver, "pw").disconnect();
		XMPPConnection from = account(sender, "pw");
		Message message = new Message(receiver + "@chat.example", Message.Type.chat);
		message.setBody("While you were away");
		// The receiver is offline, so the server keeps this message for it.
		from.sendPacket(message);
		from.disconnect();

		ConnectionConfiguration quiet = new ConnectionConfiguration("chat.example", 5222);
		// Logging in without presence keeps the server from delivering the stored messages yet.
		quiet.setSendPresence(false);
		XMPPConnection to = new XMPPConnection(quiet);
		to.connect();
		to.login(receiver, "pw");
		XmppOfflineMessages.handleOfflineMessages(to, new String[] { sender + "@chat.example" },
				RuntimeEnvironment.getApplication());
		// The collector is made before presence goes out, so the message delivered in answer to
		// that presence cannot be missed.
		PacketCollector collector = to.createPacketCollector(new PacketTypeFilter(Message.class));
		to.sendPacket(new Presence(Presence.Type.available));
		// The message still arrives after presence, so handleOfflineMessages did not remove it
		// from the server.
		assertEquals("While you were away", ((Message) collector.nextResult(10000)).getBody());
		to.disconnect();
	}

	public static String room() {
		return RuntimeEnvironment.getApplication().getString(R.string.muc);
	}

	/** The room's next message with this body, skipping the others; each wait is up to 10 seconds. */
	public static Message nextMessage(MultiUserChat room, String body) {
		Message got;
		do {
			// Each skipped message restarts the wait, so the total wait has no fixed bound.
			got = room.nextMessage(10000);
		} while (!body.equals(got.getBody()));
		return got;
	}

	/** Registers name on the chat server and gives a connection logged in as it. */
	public static XMPPConnection account(String name, String password) throws Exception {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("chat.example", 5222));
		connection.connect();
		// createAccount registers in-band on the unauthenticated connection, and a taken name
		// makes it throw. The caller owns the logged-in connection and must disconnect it.
		connection.getAccountManager().createAccount(name, password);
		connection.login(name, password);
		return connection;
	}

	private static TextView register(String name) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.registerName)).setText(name);
		((EditText) register.findViewById(R.id.registerEmail)).setText(name + "@mail.example");
		((EditText) register.findViewById(R.id.registerPassword)).setText("pw-" + name);
		register.findViewById(R.id.btnRegister).performClick();
		return (TextView) register.findViewById(R.id.register_error);
	}

	private static int row(ChatActivity chat, String text) {
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		// Gives the index of the first row whose comment equals text, or -1 if there is none.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((OneComment) list.getAdapter().getItem(i)).comment.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private static int gravity(ChatActivity chat, int row) {
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		// getView with no convert view builds a fresh row, and the mask drops the vertical part of
		// its gravity.
		return ((LinearLayout) list.getAdapter().getView(row, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
	}
}
