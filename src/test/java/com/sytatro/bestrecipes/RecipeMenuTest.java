/*
 * Robolectric tests for recipe menus: the category list screen, the add-to-menu dialog opened from
 * a recipe, and the RecipeMenuData calls beneath both. Before each test, a test server and a
 * refreshed database are set up and an account is signed in. The test also clears the Factory's
 * cached data map by reflection, so menus loaded in an earlier test cannot leak in. UI tests drive
 * screens through the static helpers menus, rows, save and edit. Data tests send each asynchronous
 * RecipeMenuData request through call and a Heard listener, which turns whatever arrives into one
 * comparable string. serverMenus reads the server's own copy to confirm that a change reached it.
 */
package com.sytatro.bestrecipes;

import static com.sytatro.bestrecipes.RecipeScreenTest.s;
import static com.sytatro.bestrecipes.RecipeScreenTest.text;
import static com.sytatro.bestrecipes.RecipeScreenTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sytatro.bestrecipes.fragments.RecipeMenuCategoryListFragment;
import com.sytatro.bestrecipes.fragments.RecipeMenuRecipeListFragment;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu;
import com.sytatro.bestrecipes2.data.Factory;
import com.sytatro.bestrecipes2.data.RecipeMenuData;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class RecipeMenuTest {
	/**
	 * Test server handle; serverMenus builds its query URL from it.
	 */
	RecipeServer server;

	@Before
	public void signIn() throws Exception {
		server = Harness.server();
		Harness.updateDatabase(false);
		Harness.signIn("Anna");
		// the process-wide factory keeps the menus it loaded: each test's new account starts without them
		java.lang.reflect.Field data = Factory.class.getDeclaredField("dataList");
		// The map field is private, so it must be made accessible; get(null) works because the
		// field is static.
		data.setAccessible(true);
		((Map<?, ?>) data.get(null)).clear();
	}

	@After
	public void close() {
		// Reuses RecipeScreenTest's teardown, which closes the screens this test opened.
		new RecipeScreenTest().close();
	}

	/**
	 * Opens the category list fragment with empty arguments and returns only after the progress
	 * container is GONE, so that later row checks see the loaded list rather than the loading
	 * state.
	 */
	static FragmentContentActivity menus() {
		FragmentContentActivity screen = Harness.open(RecipeMenuCategoryListFragment.class, new Bundle());
		Harness.await(() -> screen.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		return screen;
	}

	/** The category rows as shown: "title / description". */
	static List<String> rows(Activity screen) {
		// Each row is built fresh through the adapter's getView, and its visible texts are joined
		// with " / ", so a row with an empty description reads as the bare title, for example
		// "Обед".
		ListView list = (ListView) screen.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		// Stops at getCount() - 1, which leaves out the adapter's last position; with one category
		// and a count of 2, only position 0 is read.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			rows.add(String.join(" / ", Harness.visibleTexts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	/** Fills the open category form and presses OK. */
	static void save(Activity screen, String title, String description) {
		((EditText) screen.findViewById(R.id.categoryTitleEdit)).setText(title);
		((EditText) screen.findViewById(R.id.descriptionEdit)).setText(description);
		// A rejected form stays open, which is why the test can call save again without reopening
		// it.
		screen.findViewById(R.id.buttonOk).performClick();
	}

	/**
	 * Presses the edit button on the first row, so at least one category must exist; the row view
	 * comes from a fresh getView call.
	 */
	static void edit(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.buttonEdit).performClick();
	}

	@Test
	public void categoryIsCreatedEditedAndDeleted() throws Exception {
		FragmentContentActivity screen = menus();
		// A new account starts with no categories, so the empty-state layout and its own add
		// button are used.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyLayout).getVisibility());
		screen.findViewById(R.id.buttonAddCategoryEmpty).performClick();
		// A title of spaces alone counts as blank: the fill-error toast appears and the title
		// label turns red.
		save(screen, "  ", "");
		assertEquals(s(R.string.fragment_RecipeMenuCategory_ViewAddCategory_FillError), toast());
		assertEquals(screen.getResources().getColor(R.color.red), ((TextView) screen.findViewById(R.id.categoryTitleView)).getCurrentTextColor());

		save(screen, "Ужин", "На неделю");
		// Waits for both the list layout and the single row, since saving finishes asynchronously.
		Harness.await(() -> screen.findViewById(R.id.categorylistLayout).getVisibility() == View.VISIBLE && rows(screen).size() == 1);
		assertEquals(List.of("Ужин / На неделю"), rows(screen));

		// Builds an options menu by hand and passes it to the activity; the first item's selection
		// must be handled (returning true) before a row's edit button is used.
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0)));
		edit(screen);
		assertEquals("Ужин", text(screen, R.id.categoryTitleEdit));
		save(screen, "Обед", "");
		Harness.await(() -> rows(screen).equals(List.of("Обед")));
		// The server's JSON keeps the cleared description as an empty string rather than dropping
		// it.
		assertTrue(serverMenus().contains("\"title\":\"Обед\",\"description\":\"\""));

		edit(screen);
		screen.findViewById(R.id.buttonDelete).performClick();
		// The delete button opens a confirmation dialog; its OK performs the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		Harness.await(() -> rows(screen).isEmpty() && screen.findViewById(R.id.categorylistLayout).getVisibility() == View.VISIBLE);
		assertEquals(s(R.string.fragment_RecipeMenuCategory_ViewAddCategory_DeletedSuccesfully), toast());
		assertEquals("[]", serverMenus());
		// Once the list is empty after the deletion, the list's add button stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.buttonAddCategory).getVisibility());
	}

	@Test
	public void recipeGoesIntoAMenuAndTheMenuOpensItsRecipes() {
		FragmentContentActivity screen = menus();
		// Creates the one category that the dialog will offer.
		screen.findViewById(R.id.buttonAddCategoryEmpty).performClick();
		save(screen, "Ужин", "");
		Harness.await(() -> rows(screen).size() == 1);

		// the recipe screen's add-to-menu button (the screen keeps it hidden) opens the category choice
		RecipeScreenTest.recipe(5).findViewById(R.id.addToRecipeMenuButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// OK with no category chosen only shows an error toast; the dialog stays open for the next
		// attempt.
		dialog.findViewById(R.id.buttonOk).performClick();
		assertEquals(s(R.string.dialog_RecipeMenuSelectCategory_ErrorSelectCategory), toast());
		ViewGroup body = (ViewGroup) dialog.findViewById(R.id.dialogDescription).getParent();
		// The radio group is found as the last child of the dialog description's parent view.
		RadioGroup choice = (RadioGroup) body.getChildAt(body.getChildCount() - 1);
		assertEquals("Ужин", text(choice.getChildAt(0)));
		// RadioGroup.check takes a view id, so this selects the radio button whose id is 0.
		choice.check(0);
		dialog.findViewById(R.id.buttonOk).performClick();
		assertFalse(dialog.isShowing());
		// The add request completes later, so the test waits for its toast instead of reading it
		// at once.
		Harness.await(() -> s(R.string.recipeInfo_RecipeAddedToMenu).equals(toast()));

		((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Tapping category row 0 starts an activity whose intent names the recipe-list fragment;
		// the test then starts it by hand.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecipeMenuRecipeListFragment.class, next.getSerializableExtra("fragmentClass"));
		FragmentContentActivity recipes = Harness.start(FragmentContentActivity.class, next);
		GridView grid = (GridView) recipes.findViewById(R.id.gridView);
		Harness.await(() -> grid.getAdapter().getCount() > 0);
		assertTrue(Harness.visibleTexts(grid.getAdapter().getView(0, null, grid)).contains("Бефстроганов"));
		grid.performItemClick(null, 0, 0);
		// Tapping the first grid item opens recipe 5, the one added above.
		assertEquals(5, shadowOf(recipes).getNextStartedActivity().getIntExtra("recipeId", 0));
	}

	@Test
	public void menuDataAddsUpdatesAndDeletes() throws Exception {
		RecipeMenuData data = (RecipeMenuData) Factory.getRemoteData(RecipeMenuData.class);
		// A fresh account's data arrives as an empty list, rendered "[]".
		assertEquals("[]", call(h -> data.getData(h)));
		// An empty title is refused through onError.
		assertEquals("error", call(h -> data.addCategory("", "утро", h)));
		// describe puts the category id first, so splitting on spaces takes it; for example "12
		// Завтрак утро: " yields "12".
		String id = call(h -> data.addCategory("Завтрак", "утро", h)).split(" ")[0];
		// A recipe id of 0 is refused when updating.
		assertEquals("error", call(h -> data.updateCategory(id, null, null, 0, null, h)));
		call(h -> data.updateCategory(id, null, null, 3, "к чаю", h));
		// A second update for recipe 3 replaces that item's description instead of adding a second
		// item.
		call(h -> data.updateCategory(id, null, null, 3, "с мёдом", h));
		// A null description appears as "null" because describe joins it by string concatenation.
		call(h -> data.updateCategory(id, null, null, 5, null, h));
		assertEquals("[" + id + " Завтрак утро: 3 с мёдом, 5 null]", call(h -> data.getData(h)));

		// Deleting with recipe id 3 removes only that item and keeps the category.
		call(h -> data.deleteCategory(id, 3, h));
		assertEquals("[" + id + " Завтрак утро: 5 null]", call(h -> data.getData(h)));
		assertEquals("error", call(h -> data.deleteCategory("999", 0, h)));
		// Deleting with recipe id 0 removes the whole category, and the server's copy empties too.
		call(h -> data.deleteCategory(id, 0, h));
		assertEquals("[]", call(h -> data.getData(h)));
		assertEquals("[]", serverMenus());
	}

	@Test
	public void recipeGoesIntoACategoryThatCameWithoutAList() {
		RecipeMenuData data = (RecipeMenuData) Factory.getRemoteData(RecipeMenuData.class);
		String id = call(h -> data.addCategory("Ужин", "", h)).split(" ")[0];
		// The first read fills the factory's cache that the next listener alters.
		call(h -> data.getData(h));
		// a menu reply may leave out an empty recipe_list: the cached category then has none
		data.getData(new Heard() {
			public void onData(ArrayList<RecipeMenu.Category> list) {
				list.get(0).recipe_list = null;
			}
		});
		// The reply holds only the new item, and the empty description leaves a blank between
		// title and colon: "id Ужин : 5 null".
		assertEquals(id + " Ужин : 5 null", call(h -> data.updateCategory(id, null, null, 5, null, h)));
	}

	/** Runs a menu data call; returns what its listener heard: a category or list as text, the deleted id or "error". */
	static String call(Consumer<Heard> request) {
		// A fresh Heard for each request keeps one answer out of the next; the wait ends once any
		// callback has stored a value.
		Heard heard = new Heard();
		request.accept(heard);
		Harness.await(() -> heard.value != null);
		return heard.value;
	}

	/**
	 * One object implements all three listener interfaces, so call can pass it to any
	 * RecipeMenuData request.
	 */
	static class Heard implements RecipeMenuData.OnChangeCategoryDataListener, RecipeMenuData.OnDeleteCategoryDataListener, RecipeMenuData.OnDataListener {
		String value;

		public void onChange(RecipeMenu.Category category) {
			value = describe(category);
		}

		public void onDelete(String id) {
			value = id;
		}

		public void onData(ArrayList<RecipeMenu.Category> list) {
			// Uses List.toString on the described categories, so an empty list gives "[]" and
			// several are separated by ", ".
			value = list.stream().map(Heard::describe).collect(Collectors.toList()).toString();
		}

		public void onError() {
			value = "error";
		}

		/**
		 * Formats a category as "id title description: " plus its items; for example, id 7 with
		 * items (3, "с мёдом") and (5, null) gives "7 Завтрак утро: 3 с мёдом, 5 null".
		 */
		static String describe(RecipeMenu.Category category) {
			List<String> items = new ArrayList<String>();
			for (RecipeMenu.CategoryItem item : category.recipe_list) {
				items.add(item.recipe_id + " " + item.description);
			}
			return category.id + " " + category.title + " " + category.description + ": " + String.join(", ", items);
		}
	}

	/** The account's menus as the server keeps them. */
	String serverMenus() throws Exception {
		// Uses the signed-in account's token, so the result is that account's menus.
		String token = Application.getInstance().getAccount().getSettings().getToken();
		try (InputStream in = new URL(server.url() + "/recipe/recipemenu/?auth_token=" + token).openStream()) {
			// The "data" array is re-serialised by org.json, so assertions compare against its
			// compact form with no spaces; try-with-resources closes the stream.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("data").toString();
		}
	}
}
