/*
 * Tests the browsing screens: the category tree, recipe lists with paging, ad rows and sort order,
 * search, and the page chrome. Each test fills the database either from the local RecipeServer
 * through Harness.updateDatabase or directly with execServerSQL. Lists are read through their
 * adapters: titles collects rows of view type 0, and groupName reads the categoryName of a group
 * or child entry.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sytatro.bestrecipes.dialogs.SelectOrderDialog;
import com.sytatro.bestrecipes.view.RecipeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Ids go as strings, with "0" for no subcategory, the same form the category screen sends.
	 */
	static RecipeListActivity recipeList(String categoryId, String subCategoryId) {
		Intent intent = new Intent().putExtra("categoryId", categoryId).putExtra("subCategoryId", subCategoryId)
				.putExtra("categoryName", "c").putExtra("subCategoryName", "s");
		return Robolectric.buildActivity(RecipeListActivity.class, intent).setup().get();
	}

	/** Titles of the recipe rows the list shows, in order. */
	static List<String> titles(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.recipeListView);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Type 0 rows are recipe rows and the others are skipped. Each row is built with a
			// null convertView, so no recycled view is read.
			if (list.getAdapter().getItemViewType(i) == 0) {
				View row = list.getAdapter().getView(i, null, list);
				titles.add(((TextView) row.findViewById(R.id.recipeTitle)).getText().toString());
			}
		}
		return titles;
	}

	@SuppressWarnings("unchecked")
	static String groupName(ExpandableListView list, int group, int child) {
		// A negative child reads the group itself. Entries are maps keyed by categoryName.
		Object item = child < 0 ? list.getExpandableListAdapter().getGroup(group)
				: list.getExpandableListAdapter().getChild(group, child);
		return ((Map<String, String>) item).get("categoryName");
	}

	@Test
	public void categoriesOpenTheRecipesOfAGroupOrSubcategory() {
		Harness.server();
		Harness.updateDatabase(false);
		CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.categoryListView);
		// Waits until the screen has set its adapter.
		Harness.await(() -> list.getExpandableListAdapter() != null);

		// Group 0 is the all-categories entry, and the top categories follow it.
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());
		assertEquals(screen.getString(R.string.categoryListAllCategoriesName), groupName(list, 0, -1));
		assertEquals("Первые блюда", groupName(list, 1, -1));
		// Each name carries its recipe count in brackets, and child 0 of a group is its
		// all-recipes entry.
		assertEquals("Все рецепты (4)", groupName(list, 1, 0));
		assertEquals("Борщи и щи (3)", groupName(list, 1, 2));
		list.expandGroup(1);
		list.expandGroup(2);
		// Expanding another group collapses the open one.
		assertFalse(list.isGroupExpanded(1));

		// With only group 2 open, flat positions 0 to 2 are groups 0 to 2 and 3 onward are group
		// 2's children. So position 4 is its second child, subcategory 6.
		list.performItemClick(null, 4, 0);
		Intent child = shadowOf(screen).getNextStartedActivity();
		assertEquals("2", child.getStringExtra("categoryId"));
		assertEquals("6", child.getStringExtra("subCategoryId"));
		assertEquals("Мясо (2)", child.getStringExtra("subCategoryName"));
		// A later position lands on a group with no subcategories, which opens its list with
		// subcategory "0".
		list.performItemClick(null, 8, 0);
		Intent childless = shadowOf(screen).getNextStartedActivity();
		assertEquals("12", childless.getStringExtra("categoryId"));
		assertEquals("0", childless.getStringExtra("subCategoryId"));
	}

	@Test
	public void topCategoriesWithoutSubcategoriesAreAllListed() {
		// Two top categories with no subcategories and no recipes. Both must still be listed as
		// groups, and B shows a count of 0.
		Application.getInstance().getDB().execServerSQL(
				"INSERT OR REPLACE INTO CookBookCategory (CookBookCategory_ID, Title, Rank, ParentCategory_ID) VALUES (1, 'A', 2, 0);"
						+ "INSERT OR REPLACE INTO CookBookCategory (CookBookCategory_ID, Title, Rank, ParentCategory_ID) VALUES (2, 'B', 1, 0)");
		CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.categoryListView);
		Harness.await(() -> list.getExpandableListAdapter() != null);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("B (0)", groupName(list, 2, -1));
	}

	@Test
	public void recipeListShowsRowsWithTheirMarks() {
		Harness.server();
		Harness.updateDatabase(false);
		// Recipe 20 in subcategory 5 has rating 2.5, is marked new, has no step photos, and is
		// then made a favourite. As the newest publication, it heads the newest-first list.
		Application.getInstance().getDB().execServerSQL("INSERT OR REPLACE INTO CookBook (CookBook_ID, Title, MediaVK,"
				+ " CookBookCategory_ID, CookBookSubCategory_ID, PublishDate, isStepPhoto, Rating, IsNew) VALUES"
				+ " (20, 'Борщ без фото', '', 1, 5, '2024-03-30 10:00:00', 0, 2.5, 1)");
		Application.getInstance().getDB().addToFavorite(20);
		RecipeListActivity screen = recipeList("1", "5");

		assertEquals(List.of("Борщ без фото", "Щи из свежей капусты", "Борщ зелёный", "Борщ украинский"), titles(screen));
		ListView list = (ListView) screen.findViewById(R.id.recipeListView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(2.5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.recipeIsNew).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.inFavorites).getVisibility());
		// Recipe 20, inserted with isStepPhoto 0, hides the step-photo mark.
		assertEquals(View.GONE, row.findViewById(R.id.fullPhotoImage).getVisibility());
		View borsch = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, borsch.findViewById(R.id.fullPhotoImage).getVisibility());
		assertEquals("говядина, свёкла, капуста белокочанная, картофель, морковь, лук репчатый, соль",
				((TextView) borsch.findViewById(R.id.recipeIngredients)).getText().toString());

		// Row 3 is recipe 1, and a click opens it with its id as the recipeId extra.
		list.performItemClick(borsch, 3, 3);
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("recipeId", 0));

		// Category 12 without a subcategory shows a fixed title from the resources.
		assertEquals(screen.getString(R.string.recipeListIntrostingActivityTitle),
				((TextView) recipeList("12", "0").findViewById(R.id.pageTitle)).getText().toString());
		// An unknown category shows the empty-list text.
		RecipeListActivity empty = recipeList("99", "0");
		assertEquals(View.VISIBLE, empty.findViewById(R.id.recipeListIsEmpty).getVisibility());
		assertEquals(screen.getString(R.string.recipeListIsEmptyText),
				((TextView) empty.findViewById(R.id.recipeListIsEmpty)).getText().toString());
	}

	/** Plain recipes R<id> without media, published in id order. */
	static void insertRecipes(int from, int to) {
		// Example: insertRecipes(1, 3) joins three INSERTs with semicolons. Their publish times
		// run from "2024-01-01 1001" to "1003", so a higher id is newer.
		StringBuilder sql = new StringBuilder();
		for (int id = from; id <= to; id++) {
			sql.append(id > from ? ";" : "").append("INSERT OR REPLACE INTO CookBook (CookBook_ID, Title, MediaVK, PublishDate,"
					+ " isStepPhoto, Rating, IsNew) VALUES (" + id + ", 'R" + id + "', '', '2024-01-01 " + (1000 + id) + "', 0, 0, 0)");
		}
		Application.getInstance().getDB().execServerSQL(sql.toString());
	}

	@Test
	public void recipesComeInPagesWithAnAdRowEveryTwenty() {
		insertRecipes(1, 120);
		RecipeListActivity screen = recipeList("0", "0");
		ListView list = (ListView) screen.findViewById(R.id.recipeListView);
		ListAdapter adapter = list.getAdapter();
		// 120 recipes with a first page of 100 give 100 recipe rows, one ad row after every 20 (5
		// rows), and one trailing row. The row after the first 20 recipes reports type 2.
		assertEquals(100 + 5 + 1, adapter.getCount());
		assertEquals(2, adapter.getItemViewType(20));

		// Building the last row loads the next page: 20 more recipes and one more ad row give 127.
		// The oldest, R1, ends up as the 120th recipe row.
		adapter.getView(adapter.getCount() - 1, null, list);
		assertEquals(120 + 6 + 1, adapter.getCount());
		assertEquals("R1", titles(screen).get(119));
	}

	/** Scrolls a list past its first page as a finger does; every recipe row shown on the way is a recipe view. */
	static void scrollPastFirstPage(ListView list) {
		// Runs pending main-thread work so the list is laid out before scrolling.
		shadowOf(Looper.getMainLooper()).idle();
		int first = list.getAdapter().getCount();
		// Takes at most 100 steps. It stops when the list cannot scroll further or its first
		// visible row is 10 past the starting count, well into rows loaded during the scroll.
		for (int step = 0; step < 100 && list.canScrollList(1) && list.getFirstVisiblePosition() < first + 10; step++) {
			list.scrollListBy(list.getHeight());
			list.requestLayout(); // touch moves and flings lay the rows out again once the data has changed
			shadowOf(Looper.getMainLooper()).idle();
			// Every visible child at a recipe-type position must be a RecipeItem; a recycled view
			// of another type there fails this check.
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getAdapter().getItemViewType(list.getFirstVisiblePosition() + i) == 0) {
					assertTrue(list.getChildAt(i) instanceof RecipeItem);
				}
			}
		}
		assertTrue(list.getAdapter().getCount() > first);
	}

	@Test
	public void secondPageRowsAreAllRecipeRows() throws Exception {
		new Instrumentation().setInTouchMode(true); // a finger scrolls the lists
		RecipeServer server = Harness.server();
		// 110 recipes are added in category 1, subcategory 4. The final count of 111 means one
		// more recipe there comes from the server's own data.
		for (int id = 101; id <= 210; id++) {
			server.addRecipe(new JSONObject().put("CookBook_ID", id).put("Title", "R" + id).put("CookBookCategory_ID", 1)
					.put("CookBookSubCategory_ID", 4).put("PublishDate", "2024-01-01 10:00:00").put("Media", "").put("MediaVK", "").put("isStepPhoto", 0));
		}
		Harness.updateDatabase(false);
		RecipeListActivity screen = recipeList("1", "4");
		scrollPastFirstPage((ListView) screen.findViewById(R.id.recipeListView));
		assertEquals(111, titles(screen).size());
		// Marks up to 100 recipes with ids above 10 as favourites, and the favourites screen must
		// then load more rows while scrolling.
		Application.getInstance().getDB().execServerSQL("INSERT INTO Favorites (CookBook_ID) SELECT CookBook_ID FROM CookBook WHERE CookBook_ID > 10 LIMIT 100");
		scrollPastFirstPage((ListView) Robolectric.buildActivity(FavoriteListActivity.class).setup().get().findViewById(R.id.recipeListView));
	}

	@Test
	public void sortOrderReloadsTheList() {
		Harness.server();
		Harness.updateDatabase(false);
		RecipeListActivity screen = recipeList("1", "5");
		screen.findViewById(R.id.orderTypeLayout).performClick();
		// The order picker is started for a result. Its intent drives a real SelectOrderDialog,
		// whose result is handed back to the list screen.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		SelectOrderDialog dialog = Robolectric.buildActivity(SelectOrderDialog.class, request).setup().get();
		// Newest-first by publication date is the preselected order.
		assertTrue(((RadioButton) dialog.findViewById(R.id.orderByPublicationDateDescendingRadioButton)).isChecked());

		dialog.findViewById(R.id.orderByRatingAscendingRadioButton).performClick();
		dialog.findViewById(R.id.buttonOk).performClick();
		shadowOf(screen).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		// Rating ascending gives this order. The header shows the rating label with only the
		// ascending arrow.
		assertEquals(List.of("Щи из свежей капусты", "Борщ зелёный", "Борщ украинский"), titles(screen));
		assertEquals(screen.getString(R.string.orderTypeByRatingText),
				((TextView) screen.findViewById(R.id.orderTypeTextView)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.orderTypeAscending).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.orderTypeDescending).getVisibility());
	}

	@Test
	public void searchListsRecipesWithAnyOfTheWords() {
		Harness.server();
		Harness.updateDatabase(false);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText field = (EditText) search.findViewById(R.id.searchEdit);
		search.findViewById(R.id.buttonSearchRecipeByTitle).performClick();
		// An empty field raises a toast and starts nothing.
		assertEquals(search.getString(R.string.searchPleaseEnterText), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(search).getNextStartedActivity());

		field.setText("борщ");
		// Enter in the field searches as the button does.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		RecipeListActivity found = Harness.next(search, RecipeListActivity.class);
		assertEquals(List.of("Борщ зелёный", "Борщ украинский"), titles(found));

		// Words are matched one by one, and any word found in a title brings that recipe in. The
		// word with the apostrophe matches no title and causes no error.
		field.setText("Лосось блины д'Артаньян");
		search.findViewById(R.id.buttonSearchRecipeByTitle).performClick();
		assertEquals(List.of("Блины на молоке", "Лосось запечённый с лимоном"), titles(Harness.next(search, RecipeListActivity.class)));
		search.findViewById(R.id.clearSearchEdit).performClick();
		assertEquals("", field.getText().toString());
	}

	@Test
	public void pageChromeNavigates() {
		CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		View menu = screen.findViewById(R.id.menuButtonsLayout);
		// The menu button toggles the panel between visible and gone.
		screen.findViewById(R.id.menuButton).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		screen.findViewById(R.id.menuButton).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		int[] buttons = { R.id.searchButton, R.id.buttonToUpdateDB, R.id.buttonToFavorites, R.id.buttonToShopingCart };
		Class<?>[] targets = { SearchActivity.class, UpdateActivity.class, FavoriteListActivity.class, ShopingCartActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals(targets[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		// Home starts the home screen with withExit false. Exit starts it too, and both that
		// screen and this one finish.
		screen.findViewById(R.id.buttonToHomePage).performClick();
		assertFalse(shadowOf(screen).getNextStartedActivity().getBooleanExtra("withExit", true));
		screen.findViewById(R.id.buttonExit).performClick();
		BestRecipesNativeActivity home = Harness.next(screen, BestRecipesNativeActivity.class);
		assertTrue(home.isFinishing());
		assertTrue(screen.isFinishing());

		SearchActivity other = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Back finishes the screen.
		other.findViewById(R.id.backButton).performClick();
		assertTrue(other.isFinishing());
	}
}
