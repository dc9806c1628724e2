/*
 * Robolectric tests for the fragment-based recipe screen hosted in FragmentContentActivity. They
 * cover the shown details and photos, favourites, voting, the shopping cart, notes, the share
 * menu, ingredient JSON parsing and image cache keys. fill gives each test a test server and a
 * refreshed database, and close shuts the screens afterwards. Helpers open a recipe by id, read
 * view texts, strings and toasts, and wrap the vote and note dialogs into single calls.
 * RecipeMenuTest reuses recipe, text, s, toast and close.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sytatro.Share.EntityInfo;
import com.sytatro.Share.ProviderTwitterActivity;
import com.sytatro.Share.ProviderVKActivity;
import com.sytatro.Share.Share;
import com.sytatro.Share.ShareDialog;
import com.sytatro.account.RequireAuthDialogActivity;
import com.sytatro.bestrecipes.dialogs.RecipeNotFoundDialog;
import com.sytatro.bestrecipes.fragments.RecipeInfoFragment;
import com.sytatro.bestrecipes.view.RecipeInfo.Ingredients;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class RecipeScreenTest {
	/**
	 * Test server handle kept for the test's lifetime.
	 */
	RecipeServer server;

	/**
	 * Each call opens a new screen with the id in the "recipeId" argument, so tests reopen a
	 * recipe to check that a change was stored.
	 */
	static FragmentContentActivity recipe(int id) {
		Bundle args = new Bundle();
		args.putInt("recipeId", id);
		return Harness.open(RecipeInfoFragment.class, args);
	}

	static String text(Activity screen, int id) {
		return text(screen.findViewById(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static String s(int id) {
		// Resolves a string resource through the application, so assertions follow the app's own
		// texts.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		// Returns the latest toast's text, or null when no toast has been shown (relied on after a
		// refused vote).
		return ShadowToast.getTextOfLatestToast();
	}

	@Before
	public void fill() {
		server = Harness.server();
		Harness.updateDatabase(false);
	}

	@After
	public void close() {
		// Closes the screens each test opened.
		Harness.closeScreens();
	}

	@Test
	public void recipeScreenShowsTheRecipeWithItsPhotos() {
		FragmentContentActivity screen = recipe(5);
		assertEquals(List.of("Бефстроганов", "4", "Игорь", "4.7", "27"), List.of(text(screen, R.id.recipeTitle),
				text(screen, R.id.servingsNumber), text(screen, R.id.recipeAuthor), text(screen, R.id.avgRating), text(screen, R.id.votesCount)));
		assertEquals(List.of("# Мясо", "Говядина — 600 г (вырезка)", "Лук репчатый — 1 шт", "# Соус", "Молоко — 200 мл",
				"Мука пшеничная — 1 ст. л.", "Сливочное масло — 30 г"), rows(ingredients(screen)));
		LinearLayout photos = (LinearLayout) screen.findViewById(R.id.photoDescriptionLayout);
		// The photo layout holds six children.
		assertEquals(6, photos.getChildCount());
		// The photo layout must match the title's width.
		assertEquals(screen.findViewById(R.id.recipeTitle).getWidth(), photos.getWidth());
		ImageView preview = (ImageView) screen.findViewById(R.id.recipePreviewImg);
		// Photos load asynchronously, so the test waits until both the preview and the fifth photo
		// child show the server's bitmap.
		Harness.await(() -> loaded(preview) && loaded((ImageView) photos.getChildAt(4)));

		Activity missing = recipe(99);
		// An unknown id finishes the screen and opens the not-found dialog instead.
		assertTrue(missing.isFinishing());
		assertEquals(s(R.string.dialog_RecipeNotFound_Title), text(Harness.next(missing, RecipeNotFoundDialog.class), R.id.dialogTitle));
	}

	/** The server's picture (120 px wide) is shown, not the 64 px placeholder. */
	static boolean loaded(ImageView view) {
		// The instanceof check comes first, so a non-bitmap drawable gives false without a failing
		// cast.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 120;
	}

	static Ingredients ingredients(Activity screen) {
		// The Ingredients view is the first child of the ingredients container.
		return (Ingredients) ((LinearLayout) screen.findViewById(R.id.recipeInfoIngredients)).getChildAt(0);
	}

	/** The ingredient rows: group titles as "# title", ingredient rows by their full text. */
	static List<String> rows(Ingredients ingredients) {
		// Rows live in the view's contentLayout; the last child is skipped.
		ViewGroup content = (ViewGroup) ingredients.findViewById(R.id.contentLayout);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < content.getChildCount() - 1; i++) {
			View row = content.getChildAt(i);
			// A plain TextView child is a group title and gets a "# " prefix; any other child is
			// an ingredient row read from ingredientFullText, for example "# Мясо" then "Говядина
			// — 600 г (вырезка)".
			rows.add(row instanceof TextView ? "# " + ((TextView) row).getText() : text(row.findViewById(R.id.ingredientFullText)));
		}
		return rows;
	}

	@Test
	public void favouriteButtonAddsAndRemovesAndTheListFollows() {
		Activity screen = recipe(5);
		screen.findViewById(R.id.addToFavoriteButton).performClick();
		assertEquals(s(R.string.buttonRemoveToFavorite), text(screen, R.id.addToFavoriteButton));
		// After adding, the favourites list no longer shows its empty state.
		assertEquals(View.GONE, favourites().findViewById(R.id.listIsEmpty).getVisibility());
		// A newly opened screen for the same recipe also shows the remove label, so the state is
		// stored and not held only by the button.
		assertEquals(s(R.string.buttonRemoveToFavorite), text(recipe(5), R.id.addToFavoriteButton));

		screen.findViewById(R.id.addToFavoriteButton).performClick();
		assertEquals(s(R.string.buttonAddToFavorite), text(screen, R.id.addToFavoriteButton));
		assertEquals(View.VISIBLE, favourites().findViewById(R.id.listIsEmpty).getVisibility());
	}

	static Activity favourites() {
		// Starts a new list activity on each call so that it reads the current favourites.
		return Harness.start(FavoriteListActivity.class, new Intent(RuntimeEnvironment.getApplication(), FavoriteListActivity.class));
	}

	@Test
	public void voteAsksForSignInThenReachesTheServerAndNeedsNetwork() {
		FragmentContentActivity screen = recipe(9);
		screen.findViewById(R.id.rateRecipeButton).performClick();
		// Without a signed-in account, voting starts the sign-in requirement activity instead of
		// the dialog.
		assertEquals(RequireAuthDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		Harness.signIn("Anna");
		voted(screen, 5);
		// The numbers fit four earlier votes averaging 3.5 (sum 14): a vote of 5 gives 19 / 5 =
		// 3.8 over 5 votes.
		assertEquals("3.8 5", text(screen, R.id.avgRating) + " " + text(screen, R.id.votesCount));
		assertEquals(s(R.string.recipeVoteRatedSuccesfully), toast());

		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes the next vote fail before sending: the dialog stays
		// open and a toast asks for internet.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(vote(screen, 4).isShowing());
		assertEquals(s(R.string.recipeVoteInternetRequired), toast());
	}

	/** Opens the vote dialog from the recipe screen, sets the stars and presses OK. */
	static Dialog vote(Activity screen, int stars) {
		// Asserts the dialog is showing before setting stars, so a flow that opens no dialog fails
		// here; the helper does not wait, so callers can check whether the dialog stayed open.
		screen.findViewById(R.id.rateRecipeButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
		dialog.findViewById(R.id.buttonOk).performClick();
		return dialog;
	}

	static void voted(Activity screen, int stars) {
		Dialog dialog = vote(screen, stars);
		// The dialog closes once the vote is handled, so waiting for that makes the new rating
		// visible to later checks.
		Harness.await(() -> !dialog.isShowing());
	}

	@Test
	public void tickedIngredientsGoToTheCart() {
		Ingredients ingredients = ingredients(recipe(5));
		ViewGroup content = (ViewGroup) ingredients.findViewById(R.id.contentLayout);
		View add = ingredients.findViewById(R.id.addToShopingCartButton);
		// With nothing ticked, no rows are added and a prompt to select ingredients is shown.
		add.performClick();
		assertEquals(s(R.string.ingredientsSelectIngredients), toast());

		// Child 0 is the "# Мясо" title, so child 1 is beef; child 4 is milk, after "Лук" and "#
		// Соус".
		CheckBox beef = (CheckBox) content.getChildAt(1).findViewById(R.id.checkBox1);
		beef.setChecked(true);
		((CheckBox) content.getChildAt(4).findViewById(R.id.checkBox1)).setChecked(true);
		add.performClick();
		assertEquals(s(R.string.ingredientsAddedToCart), toast());
		// Adding clears the ticks.
		assertFalse(beef.isChecked());
		beef.setChecked(true);
		add.performClick();
		// Adding beef a second time appends its weight to the existing cart row ("600 г, 600 г")
		// rather than creating a second row.
		assertEquals(List.of("Говядина: 600 г, 600 г", "Молоко: 200 мл"), cart());
	}

	static List<String> cart() {
		List<String> rows = new ArrayList<String>();
		// Reads the Title and Weight columns of every cart row from the database in cursor order.
		Cursor cr = Application.getInstance().getDB().getShopingCart();
		while (cr.moveToNext()) {
			rows.add(cr.getString(cr.getColumnIndex("Title")) + ": " + cr.getString(cr.getColumnIndex("Weight")));
		}
		return rows;
	}

	@Test
	public void noteIsAddedEditedStaysWithTheRecipeAndABlankOneDeletesIt() {
		String placeholder = s(R.string.recipeNoteTextDefault);
		// Without a note, the screen shows the placeholder text.
		assertEquals(placeholder, text(recipe(1), R.id.noteText));
		// The dialog offers an empty field for a new note, not the placeholder.
		assertEquals("", note(recipe(1), "Меньше соли"));
		Activity again = recipe(1);
		assertEquals("Меньше соли", text(again, R.id.noteText));
		assertEquals("Меньше соли", note(again, "Меньше соли, больше укропа"));
		assertEquals("Меньше соли, больше укропа", text(recipe(1), R.id.noteText));
		// Notes belong to their recipe: recipe 2 still shows the placeholder.
		assertEquals(placeholder, text(recipe(2), R.id.noteText));

		// Text of only whitespace deletes the note: the placeholder returns and the database row
		// is gone.
		note(again, " \n ");
		assertEquals(placeholder, text(again, R.id.noteText));
		assertFalse(Application.getInstance().getDB().getRecipeNoteById(1).moveToFirst());
		assertEquals(placeholder, text(recipe(1), R.id.noteText));
	}

	/** Opens the note dialog, types the text and presses OK; returns the text the dialog offered. */
	static String note(Activity screen, String text) {
		screen.findViewById(R.id.buttonAddNote).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.editText);
		// Reads the offered text before overwriting it, so callers can check what the dialog
		// preloaded.
		String offered = edit.getText().toString();
		edit.setText(text);
		dialog.findViewById(R.id.buttonOk).performClick();
		assertFalse(dialog.isShowing());
		return offered;
	}

	@Test
	public void shareMenuSendsTheRecipeAndTheDialogOpensAProvider() {
		FragmentContentActivity screen = recipe(1);
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The share targets form the submenu of the first options item.
		android.view.Menu items = menu.getItem(0).getSubMenu();
		String title = "Борщ украинский", link = "http://recipes.example/recipe/info/id/1/";

		Intent vk = share(screen, items, 0);
		// The VK target passes the recipe as an EntityInfo whose title, link and description come
		// from recipe 1.
		EntityInfo entity = (EntityInfo) vk.getSerializableExtra("fieldEntityInfo");
		assertEquals(title + " " + link, entity.title + " " + entity.link);
		assertTrue(entity.description.startsWith("Сварите бульон из говядины."));
		// The provider activity is already finishing once started in the test.
		assertTrue(Harness.start(ProviderVKActivity.class, vk).isFinishing());

		// The SMS, mail and generic targets all send the description, a newline and the link; SMS
		// and mail also prefix the title.
		String text = entity.description + "\n" + link;
		assertEquals(title + "\n" + text, share(screen, items, 4).getStringExtra("sms_body"));
		Intent mail = share(screen, items, 5);
		assertEquals(title + " " + text, mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		// Position 6 starts an intent that wraps the sending intent in EXTRA_INTENT; the text is
		// read from the inner one.
		assertEquals(text, ((Intent) share(screen, items, 6).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		Share.getInstance().showShareDialog(screen, entity);
		ShareDialog dialog = Harness.next(screen, ShareDialog.class);
		((ViewGroup) dialog.findViewById(R.id.layoutButtons)).getChildAt(3).performClick();
		Intent twitter = shadowOf(dialog).getNextStartedActivity();
		assertEquals(title, ((EntityInfo) twitter.getSerializableExtra("fieldEntityInfo")).title);
		assertTrue(Harness.start(ProviderTwitterActivity.class, twitter).isFinishing());
	}

	/** Picks the share menu's item at the position; returns what it started. */
	static Intent share(Activity screen, android.view.Menu items, int position) {
		// The selection must be handled (returning true), and then the next started activity is
		// returned.
		assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, items.getItem(position)));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void ingredientJsonBecomesRowsUntilABrokenOne() {
		Ingredients view = new Ingredients(RuntimeEnvironment.getApplication());
		// The first group has an empty name, so its items come without a title row. The
		// "<b>Крем</b>" name is shown as "Крем", and its null childs gives a title row only. The
		// "Соус" group's first child lacks "comment", and the expected rows stop at the "# Соус"
		// title, so neither that child nor the valid one after it produces a row.
		view.loadIngredients("[{\"name\":\"\",\"childs\":[{\"id\":12,\"count\":\"\",\"type\":4,\"comment\":\"по вкусу\"},"
				+ "{\"id\":9,\"count\":\"2\",\"type\":0,\"comment\":\"\"},{\"id\":6,\"count\":\"600\",\"type\":1,\"comment\":\"\"}]},"
				+ "{\"name\":\"<b>Крем</b>\",\"childs\":null},{\"name\":\"Соус\",\"childs\":[{\"id\":10,\"count\":\"1\",\"type\":0},"
				+ "{\"id\":9,\"count\":\"1\",\"type\":0,\"comment\":\"\"}]}]");
		assertEquals(List.of("Соль (по вкусу)", "Яйцо куриное — 2", "Говядина — 600 г", "# Крем", "# Соус"), rows(view));
		// Each ingredient row's view id is the ingredient's id, here 12 for the first row.
		assertEquals(12, ((ViewGroup) view.findViewById(R.id.contentLayout)).getChildAt(0).getId());
	}

	@Test
	public void aSecondVoteReplacesTheAccountsFirstAndARefusedOneChangesNothing() {
		Harness.signIn("Anna");
		FragmentContentActivity screen = recipe(9);
		voted(screen, 0);
		// A vote of 0 stars shows no toast, leaves the average at 3.5 and stores no vote for the
		// account.
		assertEquals(null, toast());
		assertEquals("3.5", text(screen, R.id.avgRating));
		assertFalse(Application.getInstance().getDB().getUserVote(9).moveToFirst());

		voted(screen, 5);
		voted(screen, 3);
		// The second vote replaces the first instead of adding one: from sum 14 over four votes, 5
		// gives 19 / 5 = 3.8, and replacing it with 3 gives 17 / 5 = 3.4, still over 5 votes.
		assertEquals("3.4 5", text(screen, R.id.avgRating) + " " + text(screen, R.id.votesCount));
		Cursor stored = Application.getInstance().getDB().getRecipeById("9");
		stored.moveToFirst();
		// The recipe row in the database holds the same rating and count as the screen.
		assertEquals("3.4 5", stored.getString(stored.getColumnIndex("Rating")) + " " + stored.getString(stored.getColumnIndex("VotesCount")));
		recipe(9).findViewById(R.id.rateRecipeButton).performClick();
		// A reopened dialog preselects the account's last vote.
		assertEquals(3f, ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void recipeImageKeysNameTheLinksPicture() {
		String link = "http://127.0.0.1/images/vk_r5_thumb.png";
		// A key built from an id and a link survives a round trip through toString.
		RecipeURI key = new RecipeURI(new RecipeURI(1234, link).toString());
		assertEquals("1234 " + link, key.getRecipeId() + " " + key.getImageUrl());
		// A key built from the link alone reports recipe id 0.
		assertEquals("0 " + link, new RecipeURI(link).getRecipeId() + " " + new RecipeURI(link).getImageUrl());
		// The MD5 file name is the same for the bare link and for the key string, so the cache
		// file depends on the image link and not on the recipe id.
		assertEquals(new CustomMd5FileNameGenerator().generate(link), new CustomMd5FileNameGenerator().generate(key.toString()));
	}
}
