/*
 * Each test gets the app-wide ADManager singleton and, where needed, sets up its Branding network
 * from the OPTIONS JSON. It then checks the splash dialog's preloader area, the section screen
 * that Branding starts, and how the manager keeps and refuses networks.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import com.sytatro.AD.ADManager;
import com.sytatro.AD.networks.Branding;
import com.sytatro.AD.networks.branding.AdUnitItem;
import com.sytatro.bestrecipes2.activity.BrandingSectionActivity;
import com.sytatro.bestrecipes2.dialogs.SplashScreenModalDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad manager the app makes at start, the branding network set up as a server's ad settings would, the splash and the branding section. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	/**
	 * One section item s1 with a link and one preloader item p1. The sectiontitle is what the
	 * section screen must show as its title.
	 */
	static final String OPTIONS = "{\"sectiontitle\":\"Partner recipes\",\"section\":[{\"id\":\"s1\",\"url\":\"http://example.org/\"}],"
			+ "\"preloader\":[{\"id\":\"p1\"}]}";

	static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static SplashScreenModalDialog splash() {
		SplashScreenModalDialog splash = new SplashScreenModalDialog(host());
		splash.show();
		Harness.await(() -> true);
		return splash;
	}

	@Test
	public void splashFillsTheScreenAndShowsTheBrandingPreloaderArea() throws Exception {
		ADManager.getInstance().initAdNetwork("Branding", new JSONObject(OPTIONS));
		SplashScreenModalDialog splash = splash();
		DisplayMetrics screen = splash.getContext().getResources().getDisplayMetrics();
		View root = splash.findViewById(R.id.layout);
		// The root fills the display, and the preloader area and firstLayout each get half its
		// width. Example: a 640 px wide display gives 320 px each. The preloader area holds no
		// children.
		assertEquals(screen.widthPixels, root.getWidth());
		assertEquals(screen.heightPixels, root.getHeight());
		View preloader = splash.findViewById(R.id.progressLayout);
		assertEquals(View.VISIBLE, preloader.getVisibility());
		assertEquals(0, ((android.view.ViewGroup) preloader).getChildCount());
		assertEquals(screen.widthPixels / 2, preloader.getWidth());
		assertEquals(screen.widthPixels / 2, splash.findViewById(R.id.firstLayout).getWidth());
	}

	@Test
	public void splashShowsNoPreloaderWithoutTheBrandingNetworkOrWithAdsDisabled() throws Exception {
		ADManager manager = ADManager.getInstance();
		// The tracker exists from app start without any network set up. Branding is not active
		// yet, so the splash hides its preloader.
		assertNotNull("made at start with the analytics tracker", manager.getTracker());
		assertFalse(manager.isBrandingAd());
		assertEquals(View.GONE, splash().findViewById(R.id.progressLayout).getVisibility());

		manager.initAdNetwork("Branding", new JSONObject(OPTIONS));
		// With Branding active, disabling ads alone is enough to hide the preloader again.
		Application.getInstance().setAdDisabled(true);
		assertEquals(View.GONE, splash().findViewById(R.id.progressLayout).getVisibility());
	}

	@Test
	public void brandingSectionShowsItsTitleThenClosesWithoutASectionLayout() throws Exception {
		ADManager.getInstance().initAdNetwork("Branding", new JSONObject(OPTIONS));
		Activity from = host();
		((Branding) ADManager.getInstance().getAdNetwork("Branding")).showSection(from);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals("s1", ((AdUnitItem) intent.getSerializableExtra("adItem")).id);
		BrandingSectionActivity section = Robolectric.buildActivity(BrandingSectionActivity.class, intent).setup().get();
		assertNotNull("its page under the action bar", section.getPageView());
		assertEquals("Partner recipes", section.getSupportActionBar().getTitle());
		// The section screen sets its page and the section title, then finishes when it has no
		// section layout to show.
		assertTrue(section.isFinishing());
	}

	@Test
	public void managerMakesANetworkOnceReusesItAndRefusesAnUnknownType() throws Exception {
		ADManager manager = ADManager.getInstance();
		manager.initAdNetwork("Branding", new JSONObject(OPTIONS));
		Branding branding = (Branding) manager.getAdNetwork("Branding");
		// A second init of the same type updates the existing network rather than making a new
		// one. Options without a section leave showSection with nothing to start.
		manager.initAdNetwork("Branding", new JSONObject("{\"sectiontitle\":\"Other\"}"));
		assertSame(branding, manager.getAdNetwork("Branding"));
		assertEquals("Other", branding.getSectionTitle());
		Activity from = host();
		branding.showSection(from);
		assertNull("no section items, no screen", shadowOf(from).getNextStartedActivity());

		try {
			// An unknown type raises ClassNotFoundException and leaves nothing registered under
			// that name.
			manager.initAdNetwork("HeyZap", new JSONObject());
			fail();
		} catch (ClassNotFoundException e) {
			assertNull(manager.getAdNetwork("HeyZap"));
		}
	}
}
