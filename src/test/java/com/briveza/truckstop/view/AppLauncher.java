/*
 * Test helpers that boot the app inside Robolectric the way a launcher tap would, plus a start()
 * test that prints the title, menu, login and markers and saves the window as target/screen.png.
 * launch clears the process-wide singletons first, so each start is independent. The other helpers
 * drive the main looper and location. withSiteServerDown and withChatServerDown kill a local
 * server through its pid file, run a check, and restart it.
 */
package com.briveza.truckstop.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.R;
import com.briveza.xmpp.MainService;
import com.briveza.xmpp.SettingsManager;
import com.briveza.xmpp.XmppManager;
import com.briveza.xmpp.XmppMuc;
import com.google.android.maps.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start, in its host Robolectric: does the Android system's part of launching
 * MainActivity, gives a location fix, and prints what the screen shows. The tests start the app
 * through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	/** Near Dallas, where the site server has three sites in view at zoom 8. */
	public static final double LAT = 32.78, LNG = -96.80;

	@Test
	public void start() throws Exception {
		MainActivity activity = launch().get();
		// The simulated GPS location is delivered while the main looper idles, and markers appear
		// once a site load finishes.
		fix(LAT, LNG);
		waitFor(() -> !markers().isEmpty());
		// The first frame sees the map's move to the fix, and loads the box once more.
		frame(activity);
		// marker_progress turning GONE marks the end of that second load, so the markers printed
		// below are its result.
		waitFor(() -> activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
		System.out.println("Title: " + activity.getTitle());
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		System.out.println("Login: " + MainActivity.mSettings.getLogin());
		for (SiteOverlayItem item : markers()) {
			System.out.println("Marker: " + item.getName() + " at " + item.getPoint().getLatitudeE6() / 1e6 + ", "
					+ item.getPoint().getLongitudeE6() / 1e6);
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A fresh frame is drawn for the picture, so the PNG shows the state after the load.
			frame(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/**
	 * Starts MainActivity from the manifest's launcher entry as a fresh process would, gives its
	 * window the focus, and routes its bind and start of MainService's CONNECT action to one
	 * MainService.
	 */
	public static ActivityController<MainActivity> launch() throws Exception {
		// Clearing state first makes every launch behave like a new process, even in tests that
		// launch twice.
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent connect = new Intent(MainService.ACTION_CONNECT);
		// The service is created once here, so its onCreate builds the room singleton before the
		// activity runs.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, connect).create();
		// Binding the CONNECT intent returns this service's own binder, so the activity's
		// bindService reaches the same instance that startCommand runs below.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect,
				new ComponentName(app, MainService.class), service.get().onBind(connect));
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup()
				.windowFocusChanged(true);
		// Idling lets work posted during setup run before the started service is looked up.
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			// Robolectric only records startService, so the recorded intent is passed to
			// onStartCommand by hand, with no flags and startId 1 as for a first start.
			service.withIntent(started).startCommand(0, 1);
		}
		return controller;
	}

	/** Robolectric keeps one JVM for all tests: drop the last start's connection and singletons. */
	private static void freshProcess() throws Exception {
		// The old connection is closed before the singletons are cleared, so its socket and room
		// listener don't live on beside the next start's.
		XmppManager last = XmppManager.getInstance(null);
		if (last != null) {
			synchronized (last) { // after a connect under way
				Field connection = XmppManager.class.getDeclaredField("mConnection");
				connection.setAccessible(true);
				if (connection.get(last) != null) {
					((XMPPConnection) connection.get(last)).disconnect();
				}
			}
		}
		for (Class<?> c : new Class<?>[] { SettingsManager.class, XmppManager.class, XmppMuc.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Each class's static field of its own type is its singleton. Setting it to null
				// makes the next getInstance build a new one on the current application.
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/**
	 * Stops the site server stand-in whose id with-servers.sh's pid file holds, runs the check, and
	 * starts the stand-in again, with its id in the same file.
	 */
	public static void withSiteServerDown(Check check) throws Exception {
		withServerDown(Path.of("/tmp/truckstop-site-server.pid"), 80, check, "java", "stubs/SiteServer.java");
	}

	/** The same for the chat server, prosody, which writes its pid file itself. */
	public static void withChatServerDown(Check check) throws Exception {
		withServerDown(Path.of("/tmp/truckstop-prosody/prosody.pid"), 5222, check, "prosody", "--config",
				new File("stubs/prosody.cfg.lua").getAbsolutePath(), "-F");
	}

	private static void withServerDown(Path pidFile, int port, Check check, String... command) throws Exception {
		// ifPresent skips a pid that is no longer running; destroy asks the process to end.
		ProcessHandle.of(Long.parseLong(Files.readString(pidFile).trim())).ifPresent(ProcessHandle::destroy);
		// The check runs only once the port refuses connections.
		waitFor(() -> !up(port));
		try {
			check.run();
		} finally {
			// Restarting in finally brings the server back even when the check fails, with its
			// output logged under target in a file named by port.
			Process server = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File("target/server-" + port + ".log")).start();
			// Writes the new pid back, so the next stop finds this process.
			Files.writeString(pidFile, server.pid() + "\n");
			// Waits up to a minute for the port to accept again, then returns either way without
			// failing.
			for (long end = System.currentTimeMillis() + 60000; !up(port) && System.currentTimeMillis() < end;) {
				Thread.sleep(200);
			}
		}
	}

	public interface Check {
		void run() throws Exception;
	}

	private static boolean up(int port) {
		// A successful TCP connect on localhost counts as the server being up; the socket is
		// closed at once.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		idle();
	}

	/** The markers of the newest site load on the map. */
	public static List<SiteOverlayItem> markers() {
		List<SiteOverlayItem> items = new ArrayList<SiteOverlayItem>();
		for (Overlay overlay : LocationViewers.mapView.getOverlays()) {
			if (overlay instanceof MarkerItemizedOverlay) {
				// Each marker overlay replaces the list, so only the last one in overlay order
				// counts.
				items.clear();
				for (int i = 0; i < ((MarkerItemizedOverlay) overlay).size(); i++) {
					items.add(((MarkerItemizedOverlay) overlay).createItem(i));
				}
			}
		}
		return items;
	}

	/** The options menu as the action bar creates it. */
	public static Menu menu(Activity activity) {
		// RoboMenu lets onCreateOptionsMenu fill a menu without an action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Draws the window once, as a frame does, and gives the picture. */
	public static Bitmap frame(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size, so the window must already be laid out; a zero
		// width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void idle() {
		// Runs the tasks due within the next 100 ms of the paused main looper's clock and advances
		// that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until the condition holds, for up to 15 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition before each idle and 50 ms sleep. The real sleep lets background
		// threads, such as network replies, make progress.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}
}
