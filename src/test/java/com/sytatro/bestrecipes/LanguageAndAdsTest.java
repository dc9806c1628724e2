/*
 * Covers language switching on the home screen and how ads appear and disappear across screens.
 * switchLanguage opens the options menu to reach SelectLanguage, picks a language and rebuilds the
 * home activity from the relaunch intent, so each switch yields a fresh activity. The ad tests
 * either call setAdDisabled or start the ad activity. They then check each screen's adMob slot,
 * the ad rows of a recipe list and the mobi-ad page counter kept in the mobiAdSettings
 * preferences.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndAdsTest {

	static BestRecipesNativeActivity switchLanguage(BestRecipesNativeActivity home, int button) {
		// Opening the options panel is what starts SelectLanguage; the test then takes that
		// started screen with Harness.next.
		home.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		SelectLanguage select = Harness.next(home, SelectLanguage.class);
		select.findViewById(button).performClick();
		assertTrue(select.isFinishing());
		Intent launch = shadowOf(select).getNextStartedActivity();
		// The selector finishes and relaunches home with FLAG_ACTIVITY_CLEAR_TOP. The test builds
		// that relaunch itself and waits out its startup dialog, as startHome does.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		BestRecipesNativeActivity next = Robolectric.buildActivity(BestRecipesNativeActivity.class, launch).setup().get();
		Harness.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return next;
	}

	@Test
	public void languageSwitchChangesTheTextsAndTheServerCount() {
		Harness.server();
		BestRecipesNativeActivity home = HomeScreenTest.startHome();
		assertEquals("Обновить рецепты", HomeScreenTest.text(home, R.id.goToUpdateActivity));

		BestRecipesNativeActivity english = switchLanguage(home, R.id.languageEN);
		assertEquals("Update recipes", HomeScreenTest.text(english, R.id.goToUpdateActivity));
		// The server count depends on the language: 13 for English against 14 for Russian. The
		// chosen code is stored under languageName.
		assertEquals("13", HomeScreenTest.text(english, R.id.updateAvailableForUpdateCount));
		assertEquals("en", PreferenceManager.getDefaultSharedPreferences(english).getString("languageName", ""));

		BestRecipesNativeActivity russian = switchLanguage(english, R.id.languageRU);
		assertEquals("Обновить рецепты", HomeScreenTest.text(russian, R.id.goToUpdateActivity));
		assertEquals("14", HomeScreenTest.text(russian, R.id.updateAvailableForUpdateCount));
	}

	@Test
	public void ourAppsPanelShowsAnAppFromTheServerAndOpensItsLink() {
		Harness.server();
		BestRecipesNativeActivity home = HomeScreenTest.startHome();
		TextView title = (TextView) home.findViewById(R.id.ourAppAppTitle);
		// The app card's title is not filled at setup, so the test waits for non-empty text before
		// clicking the panel's first child.
		Harness.await(() -> title.getText().length() > 0);
		((ViewGroup) home.findViewById(R.id.ourAppView)).getChildAt(0).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The server may offer either app, so the expected market link is chosen from the title
		// shown.
		assertEquals(title.getText().toString().startsWith("Салаты") ? "market://details?id=example.recipes.salads"
				: "market://details?id=example.recipes.baking", open.getDataString());
	}

	@Test
	public void disableAdsButtonOpensItsMarketLink() {
		// No test server here. The disable-ads button still opens the market link from resources
		// and does not itself turn ads off.
		BestRecipesNativeActivity home = Robolectric.buildActivity(BestRecipesNativeActivity.class).setup().get();
		home.findViewById(R.id.buttonDisableAD).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(home.getString(R.string.DISABLEAD_APPMARKET_LINK), open.getDataString());
		assertEquals(false, Application.getInstance().adDisabled());

		Application.getInstance().getAccount().logout(); // ads stay on: the button keeps its label and works
		// Runs pending main-thread work so that any reaction to the logout is applied before the
		// label is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Button button = (Button) home.findViewById(R.id.buttonDisableAD);
		assertEquals(home.getString(R.string.disableAd), button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void adSlotsShowUntilAdsAreDisabledThenHide() {
		Harness.server();
		Harness.updateDatabase(false);
		// The extra recipes give the list a position 20. Once ads are off, that row has view type
		// 2 and renders as GONE.
		BrowseTest.insertRecipes(101, 110);
		RecipeListActivity list = BrowseTest.recipeList("0", "0");
		assertEquals(View.VISIBLE, list.pageView.adMob.getVisibility());
		assertTrue(list.pageView.adMob.getChildAt(0) instanceof AdView);
		RecipeInfoActivity recipe = RecipeTest.open(1);
		assertEquals(View.VISIBLE, recipe.findViewById(R.id.adMobRecipeInfo).getVisibility());

		// Disabling ads must reach the list and recipe screens already open, as well as screens
		// opened afterwards.
		Application.getInstance().setAdDisabled(true);
		Harness.await(() -> list.pageView.adMob.getVisibility() == View.GONE);
		assertEquals(View.GONE, recipe.findViewById(R.id.adMobRecipeInfo).getVisibility());
		ListView rows = (ListView) list.findViewById(R.id.recipeListView);
		assertEquals(2, rows.getAdapter().getItemViewType(20));
		assertEquals(View.GONE, rows.getAdapter().getView(20, null, rows).getVisibility());
		assertEquals(View.GONE, RecipeTest.open(2).findViewById(R.id.adMobRecipeInfo).getVisibility());
		assertEquals(View.GONE, BrowseTest.recipeList("0", "0").pageView.adMob.getVisibility());
	}

	@Test
	public void openingTheAdActivityDisablesAdsUntilRestart() {
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Merely starting the AdActivity component turns the ad switch on and hides the current
		// screen's slot at once.
		screen.startActivityForResult(new Intent().setComponent(
				new ComponentName(screen.getPackageName(), "com.google.ads.AdActivity")), 1);
		assertTrue(Application.getInstance().adDisabled());
		assertEquals(View.GONE, screen.pageView.adMob.getVisibility());
	}

	@Test
	public void aScreenOpenedBeforeTheAdScreenHidesItsSlotOnResume() {
		ActivityController<CategoryListActivity> behind = Robolectric.buildActivity(CategoryListActivity.class).setup();
		assertEquals(View.VISIBLE, behind.get().pageView.adMob.getVisibility());
		// The screen behind is stopped before the ad screen opens, so it can only react to the
		// switch when it resumes.
		behind.pause().stop();
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
		screen.startActivityForResult(new Intent().setComponent(
				new ComponentName(screen.getPackageName(), "com.google.ads.AdActivity")), 1);
		behind.restart().start().resume();
		assertEquals(View.GONE, behind.get().pageView.adMob.getVisibility());
	}

	@Test
	public void mobiAdComesOnTheFirstPageThenEverySeventh() {
		// isAppLoaded becomes true with the first activity. That first page shows the ad without
		// writing SHOW_COUNT_KEY, which reads as its default of 1.
		assertEquals(false, Application.getInstance().isAppLoaded());
		SearchActivity first = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertTrue(Application.getInstance().isAppLoaded());
		android.content.SharedPreferences counter = first.getSharedPreferences("mobiAdSettings", 0);
		assertEquals("the first page shows the ad without counting", 1, counter.getInt("SHOW_COUNT_KEY", 1));

		// Each showMobiAd call advances the counter: after calls 1 to 5 it reads 2 to 6. The sixth
		// call resets it to 0, giving the seven-page cycle named in the test.
		for (int page = 1; page <= 5; page++) {
			first.pageView.showMobiAd();
			assertEquals(page + 1, counter.getInt("SHOW_COUNT_KEY", 1));
		}
		first.pageView.showMobiAd();
		assertEquals(0, counter.getInt("SHOW_COUNT_KEY", 1));
		// With ads disabled, showMobiAd leaves the counter at 0.
		Application.getInstance().setAdDisabled(true);
		first.pageView.showMobiAd();
		assertEquals(0, counter.getInt("SHOW_COUNT_KEY", 1));
	}
}
