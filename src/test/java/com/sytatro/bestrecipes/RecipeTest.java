/*
 * Robolectric tests for the activity-based recipe screen, RecipeInfoActivity, and its ingredient
 * view from the view package. They also cover the vote dialog, an activity that returns a result,
 * the favourites list grouped by category, the cart, and the rate-us prompt counter. Every test
 * except the last sets up its own server and database. open builds and fully sets up an activity
 * for a recipe id; rows and ingredients read the ingredient list from the view's direct children.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sytatro.bestrecipes.db.Adapter;
import com.sytatro.bestrecipes.dialogs.RecipeVoteDialog;
import com.sytatro.bestrecipes.view.Ingredients;
import com.sytatro.rateus.RateUsActivity;
import com.sytatro.rateus.RateUsSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipeTest {

	/**
	 * setup() runs the activity through create, start and resume, so the returned screen already
	 * shows the recipe.
	 */
	static RecipeInfoActivity open(int recipeId) {
		return Robolectric.buildActivity(RecipeInfoActivity.class, new Intent().putExtra("recipeId", recipeId)).setup().get();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The ingredient view's rows: group titles as they are, ingredient rows by their full text. */
	static List<String> rows(Ingredients ingredients) {
		List<String> rows = new ArrayList<String>();
		// Reads the view's direct children and skips the last one; TextView children are group
		// titles and get a "# " prefix.
		for (int i = 0; i < ingredients.getChildCount() - 1; i++) {
			View row = ingredients.getChildAt(i);
			rows.add(row instanceof TextView ? "# " + ((TextView) row).getText() : text(row, R.id.ingredientFullText));
		}
		return rows;
	}

	static Ingredients ingredients(Activity screen) {
		// The ingredient view is the first child of the recipeInfoIngredients container.
		return (Ingredients) ((LinearLayout) screen.findViewById(R.id.recipeInfoIngredients)).getChildAt(0);
	}

	@Test
	public void recipeScreenShowsDetailsIngredientsAndPhotos() {
		Harness.server();
		Harness.updateDatabase(false);
		RecipeInfoActivity screen = open(5);

		assertEquals("Бефстроганов", text(screen.getWindow().getDecorView(), R.id.recipeTitle));
		assertTrue(text(screen.getWindow().getDecorView(), R.id.description).startsWith("Говядину нарежьте соломкой и быстро обжарьте.\n"));
		assertEquals("Игорь", text(screen.getWindow().getDecorView(), R.id.recipeAuthor));
		assertEquals("4", text(screen.getWindow().getDecorView(), R.id.servingsNumber));
		assertEquals("4.7", text(screen.getWindow().getDecorView(), R.id.avgRating));
		assertEquals("27", text(screen.getWindow().getDecorView(), R.id.votesCount));
		assertEquals(List.of("# Мясо", "Говядина — 600 г (вырезка)", "Лук репчатый — 1 шт", "# Соус", "Молоко — 200 мл",
				"Мука пшеничная — 1 ст. л.", "Сливочное масло — 30 г"), rows(ingredients(screen)));
		LinearLayout photos = (LinearLayout) screen.findViewById(R.id.photoDescriptionLayout);
		assertEquals(6, photos.getChildCount());
		assertEquals("Обжарьте", ((TextView) photos.getChildAt(3)).getText().toString());
		// The full-size photo view is visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fullPhotoImage).getVisibility());

		// Recipe 13 opens with the interesting-page title and hides its ingredients, servings and
		// author sections.
		RecipeInfoActivity interesting = open(13);
		assertEquals(interesting.getString(R.string.recipeInfoIntrostingActivityTitle), text(interesting.getWindow().getDecorView(), R.id.pageTitle));
		assertEquals(View.GONE, interesting.findViewById(R.id.recipeInfoIngredientsLayout).getVisibility());
		assertEquals(View.GONE, interesting.findViewById(R.id.servingNumberLayout).getVisibility());
		assertEquals(View.GONE, interesting.findViewById(R.id.recipeInfoRecipeAuthorLayout).getVisibility());
	}

	@Test
	public void ingredientJsonBecomesRows() {
		Harness.server();
		Harness.updateDatabase(false);
		// The opened activity serves as the view's context.
		Ingredients view = new Ingredients(open(1));
		view.loadIngredients("[{\"name\":\"\",\"childs\":[{\"id\":12,\"count\":\"\",\"type\":4,\"comment\":\"по вкусу\"},"
				+ "{\"id\":9,\"count\":\"2\",\"type\":0,\"comment\":\"\"}]},{\"name\":\"<b>Крем</b>\",\"childs\":null}]");
		// A group with null childs still produces its title row.
		assertEquals(List.of("Соль (по вкусу)", "Яйцо куриное — 2", "# Крем"), rows(view));
	}

	@Test
	public void favouriteButtonAddsAndRemovesAndTheListGroupsByCategory() {
		Harness.server();
		Harness.updateDatabase(false);
		RecipeInfoActivity screen = open(5);
		TextView button = (TextView) screen.findViewById(R.id.addToFavoriteButton);
		button.performClick();
		assertEquals(screen.getString(R.string.buttonRemoveToFavorite), button.getText().toString());
		assertEquals(screen.getString(R.string.recipeInfoRecipeAddedToFavorites), ShadowToast.getTextOfLatestToast());
		// Adds a second favourite from another screen, so the list holds two categories.
		open(1).findViewById(R.id.addToFavoriteButton).performClick();

		FavoriteListActivity favorites = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		ListView list = (ListView) favorites.findViewById(R.id.recipeListView);
		List<String> texts = new ArrayList<String>();
		// Rows mix category headers and recipes; each row's kind is told by whether it has a
		// recipeTitle view, and the last position is skipped.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(text(row, row.findViewById(R.id.recipeTitle) != null ? R.id.recipeTitle : R.id.categoryTitle));
		}
		assertEquals(List.of("Первые блюда", "Борщ украинский", "Вторые блюда", "Бефстроганов"), texts);
		// Position 3 is "Бефстроганов", so the started intent carries recipeId 5.
		list.performItemClick(null, 3, 3);
		assertEquals(5, shadowOf(favorites).getNextStartedActivity().getIntExtra("recipeId", 0));

		button.performClick();
		assertEquals(screen.getString(R.string.buttonAddToFavorite), button.getText().toString());
		assertEquals(screen.getString(R.string.recipeInfoRecipeDeletedFromFavorites), ShadowToast.getTextOfLatestToast());
		// Removes the other favourite straight through the database, so the new list shows its
		// empty state.
		Application.getInstance().getDB().removeFromFavorite(1);
		FavoriteListActivity empty = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.listIsEmpty).getVisibility());
	}

	@Test
	public void voteIsSentStoredAndShown() {
		Harness.server();
		Harness.updateDatabase(false);
		RecipeInfoActivity screen = open(7);
		screen.findViewById(R.id.rateRecipeButton).performClick();
		// The rate button starts the vote dialog for a result; Robolectric does not join the two
		// activities, so the test builds the dialog from that intent and delivers its result back
		// by hand.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		RecipeVoteDialog dialog = Robolectric.buildActivity(RecipeVoteDialog.class, request).setup().get();
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
		dialog.findViewById(R.id.buttonOk).performClick();
		Harness.await(dialog::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

		// The screen shows the new average and count only after receiving the result.
		assertEquals("4.8", text(screen.getWindow().getDecorView(), R.id.avgRating));
		assertEquals("16", text(screen.getWindow().getDecorView(), R.id.votesCount));
		Cursor recipe = Application.getInstance().getDB().getRecipeById("7");
		recipe.moveToFirst();
		assertEquals(4.8, recipe.getDouble(recipe.getColumnIndex("Rating")), 0);
		assertEquals(screen.getString(R.string.recipeVoteRatedSuccesfully), ShadowToast.getTextOfLatestToast());
		RecipeVoteDialog again = Robolectric.buildActivity(RecipeVoteDialog.class, request).setup().get();
		// A dialog opened again preselects the stored vote of 5.
		assertEquals(5f, ((RatingBar) again.findViewById(R.id.ratingBar)).getRating(), 0);

		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		again.findViewById(R.id.buttonOk).performClick();
		assertEquals(screen.getString(R.string.recipeVoteInternetRequired), ShadowToast.getTextOfLatestToast());
		// With no network, the dialog shows a toast and stays open instead of finishing.
		assertFalse(again.isFinishing());
	}

	@Test
	public void voteErrorFromTheNetworkIsToldOnTheScreen() {
		Harness.server();
		Harness.updateDatabase(false);
		// Stopping the server makes the vote request fail.
		Harness.server.stop();
		// The dialog is started directly with the recipe id in the CookBook_ID extra.
		RecipeVoteDialog dialog = Robolectric.buildActivity(RecipeVoteDialog.class,
				new Intent().putExtra("CookBook_ID", 7)).setup().get();
		dialog.findViewById(R.id.buttonOk).performClick();
		Harness.await(dialog::isFinishing);
		assertEquals(dialog.getString(R.string.recipeVoteRatedError), ShadowToast.getTextOfLatestToast());
		// A failed request finishes the dialog with an error toast and RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}

	@Test
	public void checkedIngredientsGoToTheCart() {
		Harness.server();
		Harness.updateDatabase(false);
		Ingredients ingredients = ingredients(open(5));
		((CheckBox) ingredients.getChildAt(1).findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) ingredients.getChildAt(4).findViewById(R.id.checkBox1)).setChecked(true);
		ingredients.findViewById(R.id.addToShopingCartButton).performClick();
		assertEquals(ingredients.getContext().getString(R.string.ingredientsAddedToCart), ShadowToast.getTextOfLatestToast());
		// Adding clears the ticks.
		assertFalse(((CheckBox) ingredients.getChildAt(1).findViewById(R.id.checkBox1)).isChecked());

		((CheckBox) ingredients.getChildAt(1).findViewById(R.id.checkBox1)).setChecked(true);
		ingredients.findViewById(R.id.addToShopingCartButton).performClick();
		Adapter db = Application.getInstance().getDB();
		Cursor cart = db.getShopingCart();
		assertEquals(2, cart.getCount());
		// The cart row is looked up by ingredient id "6", and a second add appends its weight.
		Cursor beef = db.getShopingCartIngredientByIngredientId("6");
		assertTrue(beef.moveToFirst());
		assertEquals("Говядина", beef.getString(beef.getColumnIndex("Title")));
		assertEquals("600 г, 600 г", beef.getString(beef.getColumnIndex("Weight")));
	}

	@Test
	public void rateUsPromptComesOnTheThirtiethRecipeUntilNever() {
		Harness.server();
		Harness.updateDatabase(false);
		RateUsSettings settings = new RateUsSettings(Application.getInstance());
		settings.saveShowCount(29);
		// With a stored count of 29, the first opening starts nothing.
		assertNull(shadowOf(open(1)).getNextStartedActivity());
		// The second opening starts the prompt; its later button closes it.
		RateUsActivity prompt = Harness.next(open(1), RateUsActivity.class);
		prompt.findViewById(R.id.rateUsLaterButton).performClick();
		assertTrue(prompt.isFinishing());

		settings.saveShowCount(30);
		// With a count of 30, the very next opening shows the prompt.
		prompt = Harness.next(open(1), RateUsActivity.class);
		prompt.findViewById(R.id.rateUsRateButton).performClick();
		// The rate button opens the app market link through ACTION_VIEW.
		Intent market = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(prompt.getString(R.string.BESTRECIPES_APPMARKET_LINK), market.getDataString());
		settings.saveShowCount(30);
		// After rating, resetting the count to 30 no longer brings the prompt.
		assertNull(shadowOf(open(1)).getNextStartedActivity());
	}

	@Test
	public void rateUsCounterShowsOnTheThirtiethCallThenEveryThirtyFirst() {
		RateUsSettings settings = new RateUsSettings(Application.getInstance());
		for (int round = 0; round < 2; round++) {
			// The first round shows the prompt on its 30th call; later rounds show it on their
			// 31st call.
			for (int i = 0; i < (round == 0 ? 29 : 30); i++) {
				assertFalse(settings.checkForShowDialog());
			}
			assertTrue(settings.checkForShowDialog());
		}
		// Once never-show is saved, even a count of 30 gives false.
		settings.saveNeverShow();
		settings.saveShowCount(30);
		assertFalse(settings.checkForShowDialog());
	}
}
