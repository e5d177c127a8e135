/*
 * Starts MainActivity through AppLauncher.launch against local servers and checks the start-up
 * paths: no network, account creation on a first start and reuse on the next, a chat server that
 * is down, the options menu, and search. Each launch clears the singletons, so
 * MainActivity.mSettings reflects only that start.
 */
package com.briveza.truckstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.TextView;

import com.briveza.truckstop.view.AppLauncher;
import com.briveza.truckstop.view.LocationViewers;
import com.briveza.truckstop.view.ShadowPlacesGeocoder;
import com.google.android.maps.GeoPoint;

import java.util.Locale;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withoutNetworkTheFailureDialogShowsAndNoMapIsSetUp() throws Exception {
		// A null active network sends the activity down its no-connection path.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity activity = AppLauncher.launch().get();
		assertEquals("Internet Connection Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(activity.findViewById(R.id.map));
	}

	@Test
	public void firstStartCreatesTheAutomaticAccountAndASecondStartKeepsIt() throws Exception {
		ActivityController<MainActivity> first = AppLauncher.launch();
		String login = MainActivity.mSettings.getLogin();
		String password = MainActivity.mSettings.getPassword();
		// The login must be "Trucker" plus six digits at the chat domain, and the password must
		// start with "RU-". The message argument shows the actual value on failure.
		assertTrue(login, login.matches("Trucker\\d{6}@chat\\.example"));
		assertTrue(password, password.startsWith("RU-"));
		// A separate connection with its own resource proves that the stored account really exists
		// on the server.
		XMPPConnection check = new XMPPConnection(new ConnectionConfiguration("chat.example", 5222));
		check.connect();
		check.login(StringUtils.parseName(login), password, "check");
		check.disconnect();

		// Destroying the first activity before the second launch shows that the stored account
		// outlives it and is not replaced.
		first.pause().stop().destroy();
		AppLauncher.launch();
		assertEquals(login, MainActivity.mSettings.getLogin());
		assertEquals(password, MainActivity.mSettings.getPassword());
	}

	@Test
	public void withTheChatServerDownNoLoginIsStored() throws Exception {
		// With the server stopped, account creation fails and nothing may be stored; the helper
		// starts the server again afterwards.
		AppLauncher.withChatServerDown(() -> {
			AppLauncher.launch();
			assertNull(MainActivity.mSettings.getLogin());
		});
	}

	@Test
	public void menuOpensEachScreenWithTheStoredLoginAndAboutShowsLinks() throws Exception {
		MainActivity activity = AppLauncher.launch().get();
		Menu menu = AppLauncher.menu(activity);
		int[] items = { R.id.menu_report, R.id.menu_login, R.id.menu_chat, R.id.menu_register };
		Class<?>[] screens = { SubmitActivity.class, LoginActivity.class, ChatActivity.class, RegisterActivity.class };
		// items and screens pair by index. Each item must be handled, start its own screen, and
		// pass the stored login as "myid".
		for (int i = 0; i < items.length; i++) {
			assertTrue(activity.onOptionsItemSelected(menu.findItem(items[i])));
			// getNextStartedActivity removes the intent from the queue, so each pass sees the
			// intent from its own item.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(MainActivity.mSettings.getLogin(), intent.getStringExtra("myid"));
		}
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle());
		// The about text must carry exactly two link spans.
		assertEquals(2, ((TextView) shadowOf(about).getView()).getUrls().length);
	}

	@Test
	public void searchMovesTheMapOnlyToAPlaceTheGeocoderFinds() throws Exception {
		ActivityController<MainActivity> controller = AppLauncher.launch();
		GeoPoint before = LocationViewers.mapView.getMapCenter();
		// A query the geocoder doesn't know must leave the map where it was.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Nowhere"));
		assertEquals(before, LocationViewers.mapView.getMapCenter());

		Address sacramento = new Address(Locale.US);
		sacramento.setLatitude(38.58);
		sacramento.setLongitude(-121.49);
		ShadowPlacesGeocoder.PLACES.put("Sacramento", sacramento);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Sacramento"));
		// GeoPoint stores microdegrees, so 38.58 and -121.49 become 38580000 and -121490000.
		assertEquals(new GeoPoint(38580000, -121490000), LocationViewers.mapView.getMapCenter());
	}
}
