/*
 * Drives the home activity under Robolectric and checks what it shows from the test server and the
 * local database: recipe counts, the user line, the empty-database notice, the offline layout and
 * the server's ad switch. Most tests call Harness.server() and then startHome, which builds the
 * activity and waits for its startup dialog to close. The offline test builds the activity
 * directly because no dialog is expected there. Other tests in the package reuse the text and
 * startHome helpers.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Reads a view's text as a plain String. The view must be a TextView or the cast fails.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static BestRecipesNativeActivity startHome() {
		BestRecipesNativeActivity home = Robolectric.buildActivity(BestRecipesNativeActivity.class).setup().get();
		// Precondition: startup must show an alert dialog. With none, getLatestAlertDialog returns
		// null and this check throws.
		Harness.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return home;
	}

	@Test
	public void appStartsOnTheHomeScreenWithServerStatus() {
		Harness.server();
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		BestRecipesNativeActivity home = startHome();

		assertTrue(Harness.visibleTexts(home.getWindow().getDecorView())
				.contains(Html.fromHtml(home.getString(R.string.introDescription)).toString()));
		// The local database is still empty, so all 14 server recipes count as available and the
		// local count is 0. The empty notice therefore shows and the categories button stays
		// hidden.
		assertEquals("14", text(home, R.id.updateAvailableForUpdateCount));
		assertEquals("0", text(home, R.id.dbRecipesCount));
		assertEquals("User ID: 1", text(home, R.id.userInfo));
		assertEquals(View.VISIBLE, home.findViewById(R.id.dbIsEmpty).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.showCategoriesButton).getVisibility());
	}

	@Test
	public void checkButtonAsksAgainAndShowsTheAppsRecipes() {
		Harness.server();
		BestRecipesNativeActivity home = startHome();
		// Fills the database after the screen is up, so the counts change only when the check
		// button asks again. The available count goes from 14 to 0, and the local count becomes
		// 14.
		Harness.updateDatabase(false);

		home.findViewById(R.id.updateButtonCheck).performClick();
		Harness.await(() -> "0".equals(text(home, R.id.updateAvailableForUpdateCount)));
		assertEquals("14", text(home, R.id.dbRecipesCount));
		assertNotEquals(home.getString(R.string.notUpdatedYet), text(home, R.id.updateNotUpdatedYet));
		assertEquals(View.GONE, home.findViewById(R.id.dbIsEmpty).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.showCategoriesButton).getVisibility());
	}

	@Test
	public void withoutNetworkTheOfflineLayoutShows() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection. No dialog is expected, which is
		// why startHome is not used here.
		shadowOf(cm).setActiveNetworkInfo(null);
		BestRecipesNativeActivity home = Robolectric.buildActivity(BestRecipesNativeActivity.class).setup().get();

		assertEquals(View.VISIBLE, home.findViewById(R.id.updateLayoutInternetDisabled).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.updateLayoutInternetEnabled).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.ourAppView).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverAdSwitchDisablesAdsUntilItsDate() {
		Harness.server().setAdDisabled(Application.getInstance().getUniqueDeviceId(), "2027-01-31 10:00:00");
		BestRecipesNativeActivity home = startHome();

		Button disableAd = (Button) home.findViewById(R.id.buttonDisableAD);
		// Only the date part of the server's timestamp appears in the button label, and the button
		// is disabled while the ad switch is on.
		assertEquals(home.getString(R.string.adDisableduntilUntilDate, "2027-01-31"), disableAd.getText().toString());
		assertFalse(disableAd.isEnabled());
		assertTrue(Application.getInstance().adDisabled());
	}
}
