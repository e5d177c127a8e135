/*
 * Runs XMPPLogin against the live chat server that ChatTest.account also uses. It logs in with the
 * launch's stored account, joins the room and receives a tester's text into MainActivity.adapter.
 * It then posts through PostDialog, fails to register a taken name through RegisterDialog, and
 * logs in with another account. Names end in System.nanoTime, so each run makes new accounts and
 * nicks.
 */
package com.briveza.truckstop.xmpp;

import static com.briveza.truckstop.view.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.R;
import com.briveza.truckstop.view.AppLauncher;
import com.briveza.truckstop.view.LocationViewers;
import com.briveza.xmpp.ChatTest;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMPPLoginTest {

	@Test
	public void loginUsesTheStoredAccountAndTalksInTheRoomThroughTheDialogs() throws Exception {
		// The device has no last known location yet. XMPPLogin logs in with the account that the
		// start made and wrote to the installation file. The server then drops the app's own chat
		// connection, which has the same account and resource, so only XMPPLogin lists room text.
		MainActivity activity = AppLauncher.launch().get();
		XMPPLogin xmpp = new XMPPLogin(activity);
		xmpp.Login(LocationViewers.mapView);
		assertTrue(xmpp.loggedin());
		assertTrue(xmpp.getUsername(), xmpp.getUsername().matches("Trucker\\d{6}"));
		String id = new String(Files.readAllBytes(new File(activity.getFilesDir(), "INSTALLATION").toPath()));
		// The username is "Trucker" plus the second colon-separated field of the INSTALLATION
		// file: a file holding "a:042137" would give Trucker042137.
		assertEquals(xmpp.getUsername(), "Trucker" + id.split(":")[1]);

		String nick = "Tester" + System.nanoTime();
		MultiUserChat tester = new MultiUserChat(ChatTest.account(nick, "pw"), ChatTest.room());
		tester.join(nick);
		xmpp.joinRoom();
		tester.sendMessage("Anyone near Dallas?");
		waitFor(() -> {
			for (int i = 0; i < MainActivity.adapter.getCount(); i++) {
				OneComment comment = MainActivity.adapter.getItem(i);
				// Room text from others appears as a left-side row of the form nick:body.
				if (comment.left && comment.comment.equals(nick + ":Anyone near Dallas?")) {
					return true;
				}
			}
			return false;
		});

		PostDialog post = new PostDialog(activity, xmpp);
		post.show();
		((EditText) post.findViewById(R.id.post)).setText("Yes, at the plaza");
		post.findViewById(R.id.send).performClick();
		Message got = ChatTest.nextMessage(tester, "Yes, at the plaza");
		// The room gives the sender's nick as the resource, so the app posts under its username.
		assertEquals(xmpp.getUsername(), StringUtils.parseResource(got.getFrom()));

		RegisterDialog register = new RegisterDialog(activity, xmpp);
		register.show();
		((EditText) register.findViewById(R.id.register)).setText(nick);
		register.findViewById(R.id.submit).performClick();
		// The nick was registered as an account above, so registration fails at once and shows
		// register_fail without a wait.
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_fail).getVisibility());

		String driver = "driver" + System.nanoTime();
		// The password holds a colon, the separator the installation file is split on.
		ChatTest.account(driver, "pa:ss").disconnect();
		assertTrue(xmpp.login(driver, "pa:ss"));
		xmpp.id(activity);
		assertEquals(driver, xmpp.getUsername());
	}
}
