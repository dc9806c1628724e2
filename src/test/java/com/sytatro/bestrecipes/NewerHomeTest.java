/*
 * Tests the home fragment, several dialog activities, the settings font-size bar, a shopping-cart
 * row and the app card view. Screens are started with Harness.open, which hosts a fragment in
 * FragmentContentActivity, or with Harness.start for plain activities. The intents they launch are
 * then read from the Robolectric shadows. asked turns a started intent into a short name such as
 * .FragmentContentActivity:CategoryListFragment. link reads intents started from the application
 * context, which is where the web and market links appear.
 */
package com.sytatro.bestrecipes;

import static com.sytatro.bestrecipes.Harness.open;
import static com.sytatro.bestrecipes.Harness.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytatro.bestrecipes.dialogs.OurPlansDialog;
import com.sytatro.bestrecipes.dialogs.RecipeNotFoundDialog;
import com.sytatro.bestrecipes.dialogs.WarningAllDbUpdateDialog;
import com.sytatro.bestrecipes.fragments.MainFragment;
import com.sytatro.bestrecipes.utils.Dialogs;
import com.sytatro.bestrecipes.view.ShopingCartiIngredientItem;
import com.sytatro.monetize.view.AppView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewerHomeTest {
	/** The screen `from` asked for: its class, and the fragment it hosts if any. */
	static String asked(Activity from) {
		// Takes the intent off the queue, so each call sees the next one started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Object fragment = intent.getSerializableExtra("fragmentClass");
		// A fragmentClass extra is appended after a colon as its simple class name; without one,
		// only the short class name is returned.
		return intent.getComponent().getShortClassName() + (fragment == null ? "" : ":" + ((Class<?>) fragment).getSimpleName());
	}

	static Intent link() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Object screen, int id) {
		// Works for an activity or for a view root such as the hosted fragment's content view.
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	@After
	public void closeScreens() {
		Harness.closeScreens();
	}

	@Test
	public void homeShowsTheDatabaseAndOpensItsScreens() {
		Harness.server();
		Harness.updateDatabase(false);
		FragmentContentActivity screen = open(MainFragment.class, null);
		View home = screen.findViewById(R.id.fragmentContent);
		// The home content is not filled when open returns, so the test waits until the count is
		// shown.
		Harness.await(() -> home.findViewById(R.id.dbRecipesCount).isShown());

		assertEquals("14", text(home, R.id.dbRecipesCount));
		assertEquals(screen.getString(R.string.mainActivity_availableUpdateCount, 0), text(home, R.id.updateAvailableForUpdateCount));
		// The last-update line must end in a two-digit day, a month word, a four-digit year, a
		// comma and hour:minute.
		assertTrue(text(home, R.id.updateNotUpdatedYet).matches(".*\\d\\d \\S+ \\d{4}, \\d\\d:\\d\\d"));
		assertEquals(View.GONE, home.findViewById(R.id.dbIsEmpty).getVisibility());
		assertTrue(home.findViewById(R.id.layoutAuthRequire).isShown());
		int[] buttons = { R.id.showCategoriesButton, R.id.searchButton, R.id.showFavoriteButton, R.id.showCartButton,
				R.id.lastCommentsButton, R.id.goToUpdateActivity, R.id.buttonDisableAD };
		List<String> screens = new ArrayList<String>();
		for (int id : buttons) {
			home.findViewById(id).performClick();
			// Peeks rather than takes, so an intent without a component, like the market link, is
			// read from its data. asked then removes intents that do have a component.
			Intent intent = shadowOf(screen).peekNextStartedActivity();
			screens.add(intent.getComponent() == null ? intent.getDataString() : asked(screen));
		}
		assertEquals(List.of(".FragmentContentActivity:CategoryListFragment", ".SearchActivity",
				".FragmentContentActivity:FavoriteListFragment", ".ShopingCartActivity", ".LastCommentsListActivity",
				".UpdateActivity", screen.getString(R.string.DISABLEAD_APPMARKET_LINK)), screens);
		// The site block starts its link from the application context, so it is read with link.
		home.findViewById(R.id.blockOurSite).performClick();
		assertEquals("http://our-site.example/", link().getDataString());
	}

	@Test
	public void homeOfflineWithAnEmptyDatabaseShowsOnlyTheNotice() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline with an empty database, only the notice and the offline layout show, and the
		// last update reads as a dash.
		shadowOf(cm).setActiveNetworkInfo(null);
		FragmentContentActivity screen = open(MainFragment.class, null);
		View home = screen.findViewById(R.id.fragmentContent);
		Harness.await(() -> home.findViewById(R.id.dbIsEmpty).isShown());

		assertEquals(View.GONE, home.findViewById(R.id.updateLayoutInternetEnabled).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.updateLayoutInternetDisabled).getVisibility());
		assertEquals(screen.getString(R.string.updateLastDate, "-"), text(home, R.id.updateNotUpdatedYet));
		for (int id : new int[] { R.id.showCategoriesButton, R.id.searchButton, R.id.showFavoriteButton, R.id.showCartButton, R.id.lastCommentsButton }) {
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		}
		home.findViewById(R.id.goToUpdateActivity).performClick();
		// The update button starts nothing in this state.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void dialogsButtonsDoWhatTheySay() {
		Activity plans = start(OurPlansDialog.class, null);
		// OK in the plans dialog opens the ad-disable market link and Cancel opens nothing; both
		// finish the dialog.
		plans.findViewById(R.id.buttonOk).performClick();
		assertEquals(plans.getString(R.string.DISABLEAD_APPMARKET_LINK), shadowOf(plans).getNextStartedActivity().getDataString());
		assertTrue(plans.isFinishing());
		Activity later = start(OurPlansDialog.class, null);
		later.findViewById(R.id.buttonCancel).performClick();
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());

		Activity warning = start(WarningAllDbUpdateDialog.class, null);
		assertEquals(warning.getString(R.string.dialog_WarningUpdateAllDB_Title), text(warning, R.id.dialogTitle));
		// In this warning dialog, Cancel is the button that opens the market link.
		warning.findViewById(R.id.buttonCancel).performClick();
		assertEquals(warning.getString(R.string.DISABLEAD_APPMARKET_LINK), shadowOf(warning).getNextStartedActivity().getDataString());
		assertTrue(warning.isFinishing());

		// recipeId 7 feeds both answers. OK asks for UpdateActivity, and Cancel opens the recipe's
		// web page with 7 in its path.
		Intent notFound = new Intent(RuntimeEnvironment.getApplication(), RecipeNotFoundDialog.class).putExtra("recipeId", 7);
		Activity update = start(RecipeNotFoundDialog.class, notFound);
		update.findViewById(R.id.buttonOk).performClick();
		assertEquals(".UpdateActivity", asked(update));
		start(RecipeNotFoundDialog.class, notFound).findViewById(R.id.buttonCancel).performClick();
		assertEquals("http://cookbook.example/recipe/info/id/7/", link().getDataString());
	}

	@Test
	public void ourPlansOfferShowsOnceWhenTheServerOffersFewerRecipes() {
		Harness.server();
		Harness.updateDatabase(false);
		Activity home = open(MainFragment.class, null);
		Dialogs.showDialogOurPlans(home);
		// No offer yet. After the server count is set to 10, fewer than the 14 local recipes, the
		// dialog shows once, and the third call shows nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
		Application.getInstance().getUpdater().setServerRecipesCount(10);
		Dialogs.showDialogOurPlans(home);
		assertEquals(".dialogs.OurPlansDialog", asked(home));
		Dialogs.showDialogOurPlans(home);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void settingsSeekBarShowsAndStoresTheFontSize() {
		SettingsActivity settings = start(SettingsActivity.class, null);
		SeekBar bar = (SeekBar) settings.findViewById(R.id.fontSizeSeekBar);
		// The bar maps to a delta of progress minus 2: progress 2 shows 0 and progress 4 shows 2.
		assertEquals(2, bar.getProgress());
		assertEquals("0", text(settings, R.id.textFontSize));
		bar.setProgress(4);
		assertEquals("2", text(settings, R.id.textFontSize));
		// The delta is stored in the updater's settings, and a new settings screen restores
		// progress 4 from it.
		assertEquals(2, Application.getInstance().getUpdater().getSettings().appFontSizeDelta);
		SettingsActivity again = start(SettingsActivity.class, null);
		assertEquals(4, ((SeekBar) again.findViewById(R.id.fontSizeSeekBar)).getProgress());
		assertEquals("2", text(again, R.id.textFontSize));
	}

	@Test
	public void cartRowShowsItsItemAndActs() {
		// Creates cart item id 1, the same id given to the row view below, so the row's actions
		// reach this item.
		Application.getInstance().getDB().addIngredientToCart("Соль", "10 г", "", "false");
		ShopingCartActivity cart = start(ShopingCartActivity.class, null);
		LinearLayout list = new LinearLayout(cart);
		ShopingCartiIngredientItem row = new ShopingCartiIngredientItem(cart);
		row.setId(1);
		list.addView(row);
		// The sibling added after the row shows whether checking moves it.
		list.addView(new View(cart));
		row.setTitle("Соль");
		row.setWeight("10 г");
		((TextView) row.findViewById(R.id.priceEdit)).setText("12"); // typed in
		assertEquals(List.of("Соль", "10 г", "12"), Harness.visibleTexts(row));

		((CheckBox) row.findViewById(R.id.checkBox1)).performClick();
		// Checking moves the row to index 1, after its sibling, and strikes through its title. It
		// also saves the checked state and the typed price, read as columns 5 and 4.
		assertEquals(1, list.indexOfChild(row));
		assertTrue((((TextView) row.findViewById(R.id.ingredientTitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		android.database.Cursor cr = Application.getInstance().getDB().getShopingCartIngredientById("1");
		cr.moveToFirst();
		assertEquals("true|12", cr.getString(5) + "|" + cr.getString(4));
		cr.close();

		// Edit starts an activity for result with the row's view id as the Id extra.
		row.findViewById(R.id.buttonEditIngredient).performClick();
		assertEquals(1, shadowOf(cart).getNextStartedActivityForResult().intent.getIntExtra("Id", 0));
	}

	@Test
	public void appCardShowsTheAppAndOpensItsLink() {
		AppView card = new AppView(RuntimeEnvironment.getApplication());
		card.setAppTitle("<b>Выпечка</b>");
		card.setAppDescription("Рецепты &amp; советы");
		card.setPlatforms("Android");
		// The market button stays hidden until a URL is set.
		assertEquals(View.GONE, card.findViewById(R.id.buttonShowInMarket).getVisibility());
		card.setAppUrl("market://details?id=example.baking");
		// Title and description are shown as HTML, so the bold tag disappears and &amp; becomes &.
		assertEquals(List.of("Выпечка", "Рецепты & советы", card.getContext().getString(R.string.disableAdDialog_Platforms, "Android"),
				card.getContext().getString(R.string.monetizeAppView_ButtonShowInMarket)), Harness.visibleTexts(card));
		card.findViewById(R.id.buttonShowInMarket).performClick();
		assertEquals("market://details?id=example.baking", link().getDataString());
	}
}
