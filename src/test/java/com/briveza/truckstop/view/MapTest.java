/*
 * Robolectric tests, with native graphics, of the map screen. AppLauncher.launch starts
 * MainActivity, fix feeds it a location, and the sites that markers() reports load asynchronously,
 * so every check waits for them with waitFor. The cases cover the sites shown at Dallas and after
 * a drag to Sacramento, the alert when the site server is down, and a marker tap that highlights
 * the marker and opens its details. They also cover MarkerItemizedOverlay's rules on repeats,
 * removal, the open bubble and directions. Every case works on the static LocationViewers.mapView
 * that the launch sets up.
 */
package com.briveza.truckstop.view;

import static com.briveza.truckstop.view.AppLauncher.fix;
import static com.briveza.truckstop.view.AppLauncher.frame;
import static com.briveza.truckstop.view.AppLauncher.markers;
import static com.briveza.truckstop.view.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briveza.truckstop.DetailActivity;
import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/** Microdegrees a pixel at the start's zoom 8. */
	private static final double PER_PIXEL = 360000000.0 / (256 << 8);

	@Test
	public void theMarkersAreTheSitesInViewAndAPanLoadsTheOtherArea() throws Exception {
		ActivityController<MainActivity> controller = AppLauncher.launch();
		MainActivity activity = controller.get();
		fix(AppLauncher.LAT, AppLauncher.LNG);
		waitFor(() -> !markers().isEmpty());
		assertEquals(names("Dallas Big Rig Plaza", "Mesquite Fuel Stop", "Grand Prairie Travel Center"), names(markers()));

		// Drag the map from Dallas to Sacramento: right for west, down for north.
		MyMapView map = LocationViewers.mapView;
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		// One pixel at zoom 8 is 360000000 / (256 × 256) ≈ 5493 microdegrees, so the move is
		// (121.49 - 96.80) × 1e6 / 5493 ≈ 4495 pixels right and (38.58 - 32.78) × 1e6 / 5493 ≈
		// 1056 pixels down, ending near (4595, 1156).
		touch(map, MotionEvent.ACTION_MOVE, 100 + (121.49 - 96.80) * 1e6 / PER_PIXEL, 100 + (38.58 - 32.78) * 1e6 / PER_PIXEL);
		touch(map, MotionEvent.ACTION_UP, 0, 0);
		frame(activity);
		waitFor(() -> names(markers()).contains("Sacramento Truck Stop"));
		// Only the Sacramento sites remain, so the pan replaced the Dallas markers rather than
		// adding to them.
		assertEquals(names("Sacramento Truck Stop", "Roseville Rest Area"), names(markers()));
		// Counting MarkerItemizedOverlay instances shows that the reload kept one site overlay
		// instead of stacking a second one on the map.
		int siteOverlays = 0;
		for (Overlay overlay : map.getOverlays()) {
			siteOverlays += overlay instanceof MarkerItemizedOverlay ? 1 : 0;
		}
		assertEquals(1, siteOverlays);

		controller.pause().stop().destroy();
		assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withTheSiteServerDownTheNetworkAlertShows() throws Exception {
		AppLauncher.launch();
		AppLauncher.withSiteServerDown(() -> {
			fix(AppLauncher.LAT, AppLauncher.LNG);
			// getLatestAlertDialog is null until some dialog has been built, so it is checked
			// before isShowing.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("Internet Connection Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertTrue(markers().isEmpty());
		});
	}

	@Test
	public void aTapOnAMarkerHighlightsItAndItsBubbleOpensTheDetails() throws Exception {
		MainActivity activity = AppLauncher.launch().get();
		fix(32.78, -96.80);
		waitFor(() -> !markers().isEmpty());
		frame(activity);
		// Waiting for the marker progress view to be GONE keeps the tap from landing before
		// loading has finished.
		waitFor(() -> activity.findViewById(R.id.marker_progress).getVisibility() == View.GONE);

		// Dallas Big Rig Plaza is at the center, its marker's tip on it.
		MyMapView map = LocationViewers.mapView;
		// The point 8 pixels above the centre lies on the body of the marker drawn upward from its
		// tip, and a DOWN and an UP at the same spot make the tap.
		touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2 - 8);
		touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2 - 8);
		TextView name = (TextView) map.findViewById(R.id.sclub_name);
		assertEquals("Dallas Big Rig Plaza", name.getText().toString());
		int[] at = new int[2];
		// The map's offset in the window is added to the tap point, because the frame's pixels are
		// read in window coordinates.
		map.getLocationInWindow(at);
		assertEquals(0xFFFFC800, frame(activity).getPixel(at[0] + map.getWidth() / 2, at[1] + map.getHeight() / 2 - 8));

		((View) name.getParent()).performClick();
		// The click on the name field's parent, the bubble, starts DetailActivity with the site's
		// fields as extras.
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(SiteOverlayItem.Type.POI, detail.getSerializableExtra("type"));
		assertEquals("1200 Commerce St, Dallas, TX", detail.getStringExtra("addr"));
		assertEquals("214-555-0101", detail.getStringExtra("phone"));
		assertEquals("Diner open 24h", detail.getStringExtra("food"));
		assertEquals("Showers, scales, 120 truck spaces", detail.getStringExtra("facility"));
		assertEquals("", detail.getStringExtra("history"));
	}

	@Test
	public void overlayRulesForDuplicatesRemovalAndDirections() throws Exception {
		MainActivity activity = AppLauncher.launch().get();
		Drawable marker = activity.getDrawable(R.drawable.bubble);
		MarkerItemizedOverlay overlay = new MarkerItemizedOverlay(new ArrayList<Drawable>(Arrays.asList(marker)),
				new ArrayList<Drawable>(Arrays.asList(marker)), activity);
		SiteOverlayItem trucker = site(7, SiteOverlayItem.Type.TRUCKER);
		overlay.addOverlay(site(1, SiteOverlayItem.Type.POI));
		overlay.addOverlay(site(1, SiteOverlayItem.Type.POI));
		overlay.addOverlay(trucker);
		overlay.addOverlay(trucker);
		overlay.addOverlay(site(7, SiteOverlayItem.Type.TRUCKER));
		// Five adds keep three items, so two of them are dropped as repeats of items already held.
		assertEquals(3, overlay.size());
		overlay.removeOverlay(trucker);
		assertEquals(2, overlay.size());
		assertFalse(overlay.isOverlay(trucker));

		// The GeoPoint is in microdegrees: 35500000 and -97250000 become 35.5 and -97.25 in the
		// destination of the URL.
		overlay.showDirections(new GeoPoint(35500000, -97250000), "Stop");
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?f=d&daddr=35.5,-97.25+ (Stop)", directions.getDataString());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

		// A highlighted marker keeps its place when one before it goes, and its bubble goes with it.
		MyMapView map = LocationViewers.mapView;
		// After the trucker's removal two items remain, so last becomes index 2. Removing index 0
		// then moves it to index 1, so the later onTap(1) taps this same site.
		SiteOverlayItem last = site(3, SiteOverlayItem.Type.POI);
		overlay.addOverlay(last);
		overlay.onTap(2);
		overlay.removeOverlay(overlay.createItem(0));
		// A tap at 0,0 lies far from every test site, since they all sit at 32, -97 degrees.
		overlay.onTap(new GeoPoint(0, 0), map);
		overlay.onTap(1);
		overlay.removeOverlay(last);
		// Removing the item whose bubble is open also takes the bubble off the map, and clear()
		// below does the same.
		assertNull(map.findViewById(R.id.sclub_name));
		overlay.onTap(0);
		overlay.clear();
		overlay.onTap(new GeoPoint(0, 0), map);
		assertNull(map.findViewById(R.id.sclub_name));
	}

	private static SiteOverlayItem site(int id, SiteOverlayItem.Type type) {
		// Every test site shares one point and has empty text fields and a final 0, so only id and
		// type tell them apart.
		return new SiteOverlayItem(id, type, new GeoPoint(32000000, -97000000), "Site", "", "", "", "", "", 0);
	}

	/**
	 * Uses the current uptime as both down and event time, with no meta state, and goes through
	 * dispatchTouchEvent so the map's own touch handling runs.
	 */
	private static void touch(View view, int action, double x, double y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) x, (float) y, 0));
	}

	private static Set<String> names(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	private static Set<String> names(List<SiteOverlayItem> items) {
		Set<String> names = new HashSet<String>();
		for (SiteOverlayItem item : items) {
			names.add(item.getName());
		}
		return names;
	}
}
