/*
 * Tests the favourites list screen and FavoriteSync against the test server and the local
 * Favorites table. The helpers read the grid back as text rows, post favourites to the server's
 * sync endpoint as another device of the account would, and collect local favourite ids from the
 * favourites cursor. Tests seed the database with Harness.updateDatabase or with raw SQL through
 * execServerSQL, then open FavoriteListFragment inside FragmentContentActivity. The @After method
 * closes screens so that each test starts without leftover activities. The last test writes a
 * version-4 database by hand and opens it through Adapter to check the upgrade.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;

import com.sytatro.account.RequireAuthDialogActivity;
import com.sytatro.bestrecipes.db.Adapter;
import com.sytatro.bestrecipes.fragments.FavoriteListFragment;
import com.sytatro.bestrecipes2.utils.FavoriteSync;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class NewerFavoritesTest {

	@After
	public void closeScreens() {
		// Closes the screens opened through Harness so the next test does not see them.
		Harness.closeScreens();
	}

	/** "# title" for a category header, the title for a recipe. */
	static List<String> rows(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.recipeGridView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			JSONObject item = (JSONObject) grid.getAdapter().getItem(i);
			// Null and ad items are skipped, so indexes in the returned list need not match grid
			// positions.
			if (item != null && !item.has("adObj")) {
				rows.add((item.has("categoryObj") ? "# " : "") + item.optString("title"));
			}
		}
		return rows;
	}

	/** Posts favourites as another device of the account does; returns the ids the server keeps. */
	static Set<String> serverFavorites(RecipeServer server, String token, String body) throws Exception {
		// The token goes in the query string and the body carries form-encoded favourites[id][id]
		// and [date] pairs. An empty body is used to read the server's set without adding
		// anything.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/recipe/syncfavorites/?auth_token=" + token).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		Set<String> ids = new TreeSet<String>();
		// Only the keys under data.items are kept, as recipe id strings that the TreeSet keeps
		// sorted.
		answer.getJSONObject("data").getJSONObject("items").keys().forEachRemaining(ids::add);
		return ids;
	}

	static Set<Integer> localFavorites(Adapter db) {
		Set<Integer> ids = new TreeSet<Integer>();
		Cursor cr = db.getFavoritesTable();
		while (cr.moveToNext()) {
			// Column 0 of getFavoritesTable is taken as the recipe id.
			ids.add(cr.getInt(0));
		}
		cr.close();
		return ids;
	}

	@Test
	public void favouritesAreGroupedUnderTheirCategoriesAndOpen() {
		Harness.server();
		Harness.updateDatabase(false);
		// Added out of order. The expected rows put id 1 under the first header and ids 5 and 9
		// under the second, and grid position 3 opens id 5.
		for (int id : new int[] { 9, 1, 5 }) {
			Application.getInstance().getDB().addToFavorite(id);
		}
		FragmentContentActivity screen = Harness.open(FavoriteListFragment.class, null);

		assertEquals(List.of("# Первые блюда", "Борщ украинский", "# Вторые блюда", "Бефстроганов", "Рис с овощами"), rows(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.listIsEmpty).getVisibility());
		((GridView) screen.findViewById(R.id.recipeGridView)).performItemClick(null, 3, 3);
		assertEquals(5, shadowOf(screen).getNextStartedActivity().getIntExtra("recipeId", 0));
	}

	@Test
	public void markedFavouritesAreLeftOutUntilRemovedAndTheEmptyTextShows() {
		Harness.server();
		Harness.updateDatabase(false);
		Adapter db = Application.getInstance().getDB();
		db.addToFavorite(1);
		db.addToFavorite(5);
		// Rows marked for deletion stay in the table but are left out of the list, so only the
		// empty text shows.
		db.markForDeleteInFavorite(1);
		db.markForDeleteInFavorite(5);
		FragmentContentActivity screen = Harness.open(FavoriteListFragment.class, null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.listIsEmpty).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.listLayout).getVisibility());

		// Adding 5 again keeps it through removeDeletedFromFavorite, which drops only 1.
		db.addToFavorite(5);
		db.removeDeletedFromFavorite();
		assertEquals(Set.of(5), localFavorites(db));
	}

	@Test
	public void fortyFavouritesDoNotReloadFromTheFooter() {
		List<String> sql = new ArrayList<String>();
		// Forty favourites in one category give 40 recipe rows plus one header, 41 rows in all.
		sql.add("INSERT OR REPLACE INTO CookBookCategory (CookBookCategory_ID, Title, Rank, ParentCategory_ID) VALUES (30, 'C', 1, 0)");
		for (int id = 100; id < 140; id++) {
			sql.add("INSERT OR REPLACE INTO CookBook (CookBook_ID, Title, MediaVK, CookBookCategory_ID, isStepPhoto, Rating, IsNew)"
					+ " VALUES (" + id + ", 'R" + id + "', '', 30, 0, 0, 0)");
			sql.add("INSERT OR REPLACE INTO Favorites (CookBook_ID, Date, Deleted) VALUES (" + id + ", 1, 0)");
		}
		Application.getInstance().getDB().execServerSQL(String.join(";", sql));
		FragmentContentActivity screen = Harness.open(FavoriteListFragment.class, null);
		GridView grid = (GridView) screen.findViewById(R.id.recipeGridView);
		RecipeListAdapter adapter = (RecipeListAdapter) grid.getAdapter();
		Object shown = adapter.getRecipes();

		// Binding the footer is what would ask for another page. With all 40 already shown, it
		// stays GONE and the adapter keeps the same recipe object.
		View footer = adapter.getView(adapter.getCount() - 1, null, grid);
		assertEquals(View.GONE, footer.getVisibility());
		assertSame(shown, adapter.getRecipes());
		assertEquals(41, rows(screen).size());
	}

	@Test
	public void refreshAsksSignedOutUsersToLogInAndShowsServerErrors() {
		RecipeServer server = Harness.server();
		FragmentContentActivity screen = Harness.open(FavoriteListFragment.class, null);
		// Menu item 1000 is the refresh action. When signed out, it opens the auth dialog instead
		// of syncing.
		shadowOf(screen).clickMenuItem(1000);
		assertEquals(RequireAuthDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		Harness.signIn("Anna");
		// Stopping the server after sign-in makes the sync request fail, so the error text and the
		// sync layout show.
		server.stop();
		shadowOf(screen).clickMenuItem(1000);
		Harness.await(() -> screen.getString(R.string.favoriteList_SyncError).equals(NewerHomeTest.text(screen, R.id.syncStatusTextView)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.syncLayout).getVisibility());
	}

	@Test
	public void syncSendsTheDevicesFavouritesAndBringsTheServers() throws Exception {
		RecipeServer server = Harness.server();
		Harness.updateDatabase(false);
		String token = Harness.signIn("Anna");
		// Another device puts recipe 3 on the server before the screen opens. Opening the screen
		// brings 3 in as a row.
		serverFavorites(server, token, "favorites[3][id]=3&favorites[3][date]=100&");
		Application.getInstance().getDB().addToFavorite(1);
		FragmentContentActivity screen = Harness.open(FavoriteListFragment.class, null);
		Harness.await(() -> rows(screen).contains("Куриный суп с лапшой"));
		assertEquals(View.GONE, screen.findViewById(R.id.syncLayout).getVisibility());

		Application.getInstance().getDB().addToFavorite(9);
		shadowOf(screen).clickMenuItem(1000);
		Harness.await(() -> rows(screen).contains("Рис с овощами"));
		// After the refresh the server holds the local 1 and 9 as well as 3.
		assertEquals(Set.of("1", "3", "9"), serverFavorites(server, token, ""));
	}

	@Test
	public void syncSendsOnlyNewFavouritesAndDeletesThoseTheServerLacks() throws Exception {
		RecipeServer server = Harness.server();
		Harness.updateDatabase(false);
		String token = Harness.signIn("Boris");
		Adapter db = Application.getInstance().getDB();
		// Date 100 is far older than the last sync date set below, so favourite 1 counts as
		// already synced, and the server lacking it deletes it locally. Favourite 5, added through
		// addToFavorite, is the one expected on the server.
		db.execServerSQL("INSERT OR REPLACE INTO Favorites (CookBook_ID, Date, Deleted) VALUES (1, 100, 0)");
		db.addToFavorite(5);
		FavoriteSync sync = new FavoriteSync();
		// Sets the last sync one minute back, in epoch seconds.
		sync.updateLastSyncDate((int) (System.currentTimeMillis() / 1000) - 60);
		AtomicBoolean done = new AtomicBoolean();
		sync.sync(new FavoriteSync.OnSyncListener() {
			public void onSynced() {
				done.set(true);
			}

			public void onError() {
			}
		});
		// sync reports through the listener, and onSynced sets the flag that is polled here.
		Harness.await(done::get);

		assertEquals(Set.of(5), localFavorites(db));
		assertEquals(Set.of("5"), serverFavorites(server, token, ""));
		// A finished sync leaves isNeedSync false.
		assertEquals(false, sync.isNeedSync());
	}

	@Test
	public void upgradeFromVersion4KeepsTheFavourites() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The app's open handle is closed before the file is deleted and recreated with the old
		// schema.
		Application.getInstance().getDB().close();
		ctx.deleteDatabase("bestRecipesNative.db");
		SQLiteDatabase old = ctx.openOrCreateDatabase("bestRecipesNative.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE CookBookCategory (CookBookCategory_ID INTEGER PRIMARY KEY, Title TEXT)");
		old.execSQL("CREATE TABLE CookBook (CookBook_ID INTEGER PRIMARY KEY, Title TEXT, CookBookCategory_ID INTEGER, PublishDate NUMERIC)");
		// In the version-4 schema, Favorites has only CookBook_ID and CookBook has no comment
		// count.
		old.execSQL("CREATE TABLE Favorites (CookBook_ID INTEGER PRIMARY KEY)");
		old.execSQL("INSERT INTO CookBookCategory VALUES (1, 'Супы')");
		old.execSQL("INSERT INTO CookBook VALUES (7, 'Уха', 1, '2024-01-01')");
		old.execSQL("INSERT INTO Favorites VALUES (7)");
		old.setVersion(4);
		old.close();

		Adapter db = new Adapter();
		db.open();
		Cursor favorites = db.getFavorites(0);
		favorites.moveToFirst();
		// After the upgrade, the old favourite still joins its category title and reports a
		// CommentsCount of 0.
		assertEquals("Уха|Супы|0", favorites.getString(favorites.getColumnIndex("Title")) + "|"
				+ favorites.getString(favorites.getColumnIndex("categoryTitle")) + "|" + favorites.getInt(favorites.getColumnIndex("CommentsCount")));
		favorites.close();
		// The upgraded table also supports the mark-then-remove cycle.
		db.markForDeleteInFavorite(7);
		db.removeDeletedFromFavorite();
		assertEquals(Set.of(), localFavorites(db));
		db.close();
	}
}
