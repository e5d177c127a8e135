/*
 * Drives the detail screen from hand-built intents and the report screen against the site server.
 * The detail test checks which text sections stay hidden and which image is chosen. The report
 * test finds the submitted fields in the server's report file, then repeats the submit with the
 * server stopped and expects the error text.
 */
package com.briveza.truckstop;

import static com.briveza.truckstop.view.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveza.truckstop.view.AppLauncher;
import com.briveza.truckstop.view.SiteOverlayItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void detailsHideTheSectionsOfLengthZeroOrOneAndPickTheImageByTypeAndIcon() {
		Activity poi = detail(SiteOverlayItem.Type.POI, 3);
		assertEquals("Grand Prairie Travel Center", ((TextView) poi.findViewById(R.id.clubname)).getText().toString());
		assertEquals("972-555-0133", ((TextView) poi.findViewById(R.id.phone)).getText().toString());
		int[] sections = { R.id.addresssec, R.id.phonesec, R.id.foodsec, R.id.facilitysec, R.id.historysec };
		// From the intent built in detail, addr "" has length zero and food " " and facility "x"
		// have length one, so they hide. phone and history are longer and show.
		boolean[] shown = { false, true, false, false, true };
		for (int i = 0; i < sections.length; i++) {
			assertEquals(shown[i], poi.findViewById(sections[i]).isShown());
		}
		// A POI with icon 3 keeps the default image, while a trucker with icon 3 gets truck3. A
		// trucker with icon 5 falls back to the default.
		assertEquals(R.drawable.original, image(poi));
		assertEquals(R.drawable.truck3, image(detail(SiteOverlayItem.Type.TRUCKER, 3)));
		assertEquals(R.drawable.original, image(detail(SiteOverlayItem.Type.TRUCKER, 5)));
	}

	@Test
	public void aReportReachesTheSiteServerAndThanks() throws Exception {
		AppLauncher.launch();
		// A nanoTime-based name picks out this run's line in a report file that may already hold
		// earlier lines.
		String name = "Report " + System.nanoTime();
		SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
		((EditText) submit.findViewById(R.id.truckstopName)).setText(name);
		((EditText) submit.findViewById(R.id.truckstopAddress)).setText("9 Depot Rd");
		((EditText) submit.findViewById(R.id.truckstopPhone)).setText("555-0199");
		((EditText) submit.findViewById(R.id.truckstopUrl)).setText("http://depot.example");
		((EditText) submit.findViewById(R.id.truckstopOther)).setText("Big lot");
		((CheckBox) submit.findViewById(R.id.iscurrentlocation)).setChecked(true);
		submit.findViewById(R.id.btnSubmit).performClick();
		// The submit answers asynchronously, so the looper runs until the thank-you dialog exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thank you for your contribution!", shadowOf(thanks).getTitle());
		Path reports = Paths.get(System.getProperty("java.io.tmpdir"), "truckstop-reports.txt");
		String report = Files.readAllLines(reports).stream().filter(line -> line.contains(name)).findFirst().get();
		// current=1 must follow from the checked box, and uid must be the login that launch
		// stored.
		for (String field : new String[] { "address=9 Depot Rd", "phone=555-0199", "website=http://depot.example",
				"other=Big lot", "current=1", "uid=" + MainActivity.mSettings.getLogin() }) {
			assertTrue(report, report.contains(field));
		}

		AppLauncher.withSiteServerDown(() -> {
			SubmitActivity failing = Robolectric.buildActivity(SubmitActivity.class).setup().get();
			failing.findViewById(R.id.btnSubmit).performClick();
			TextView error = (TextView) failing.findViewById(R.id.truckstopError);
			// With the server stopped, the form's error view must show exactly this text within
			// the wait.
			waitFor(() -> error.getText().toString().equals("Error occured in submit"));
		});
	}

	private static Activity detail(SiteOverlayItem.Type type, int icon) {
		Intent intent = new Intent().putExtra("type", type).putExtra("icon", icon)
				.putExtra("name", "Grand Prairie Travel Center").putExtra("addr", "").putExtra("phone", "972-555-0133")
				.putExtra("food", " ").putExtra("facility", "x").putExtra("history", "Fuel\nFood");
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	private static int image(Activity detail) {
		// getCreatedFromResId gives the drawable resource that the image view was set from.
		return shadowOf(((ImageView) detail.findViewById(R.id.clubimage)).getDrawable()).getCreatedFromResId();
	}
}
