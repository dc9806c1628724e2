/*
 * Runs the recipe update against the local recipe server that Harness.server() provides, with the
 * application's single database and Updater shared by every test. UpdateActivity only starts
 * UpdateService, which Robolectric records but does not run, so the tests build and start the
 * service themselves and then wait until the Updater's started flag drops before checking the
 * database, image cache, screen and notifications. Further tests cover receiver registration
 * across the activity lifecycle, incremental versus full reloads, rating sync, page-offset
 * arithmetic, how Adapter splits and runs SQL, and how recipes are flagged new.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sytatro.bestrecipes.db.Adapter;
import com.sytatro.bestrecipes.dialogs.UpdateErrorDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.apache.commons.io.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void updateFromEmptyDatabaseFillsCategoriesRecipesAndImages() {
		Harness.server();
		// Emptying the image cache first means the existence check below proves that this update
		// downloaded the thumbnail.
		FileUtils.deleteQuietly(Application.getInstance().getCacheImageDir(""));
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		Updater updater = Application.getInstance().getUpdater();
		// The server's recipe count arrives asynchronously; the update is started only once the 14
		// recipes are known.
		Harness.await(() -> updater.getServerRecipesCount() == 14);
		screen.findViewById(R.id.downloadPhotoEnabled).performClick();
		screen.findViewById(R.id.startUpdate).performClick();

		Intent service = shadowOf(screen).getNextStartedService();
		// Start flags 0 and start id 1, as the system would pass for a first start.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// The flag drops when the update ends, on success here and on failure in the next test.
		Harness.await(() -> !updater.getUpdateStarted());

		assertEquals(14, Application.getInstance().getDB().getRecipesCount());
		assertEquals(12, Application.getInstance().getDB().getCategories().getCount());
		// The disc cache is keyed by the image's full server URL.
		File image = ImageLoader.getInstance().getDiscCache().get(Harness.server.url() + "/images/vk_r1_thumb.png");
		assertTrue(image.getPath(), image.exists());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.updateFinishedTextView).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.showRecipesLayout).getVisibility());
		NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		screen.findViewById(R.id.showRecipes).performClick();
		Harness.next(screen, CategoryListActivity.class);
	}

	@Test
	public void anUpdateWithTheServerUnreachableEndsAndOpensTheErrorDialog() {
		Harness.server().stop();
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		Updater updater = Application.getInstance().getUpdater();
		screen.findViewById(R.id.startUpdate).performClick();
		// With the server stopped, the service's requests fail and the update must still end.
		Robolectric.buildService(UpdateService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
		Harness.await(() -> !updater.getUpdateStarted());

		assertEquals(View.GONE, screen.findViewById(R.id.updateProgressBar).getVisibility());
		assertEquals(screen.getString(R.string.dialog_UpdateError_Title), ((TextView) screen.findViewById(R.id.updateFinishedTextView)).getText().toString());
		// The error dialog is started from the application context, so it is found on the
		// application's shadow rather than the screen's.
		Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UpdateErrorDialog.class.getName(), dialog.getComponent().getClassName());
	}

	@Test
	public void theUpdateScreenListensOnceWhileItLivesAndNotAfter() {
		Harness.server();
		ActivityController<UpdateActivity> c = Robolectric.buildActivity(UpdateActivity.class).setup();
		c.get().findViewById(R.id.startUpdate).performClick();
		// A pause and resume while the update runs must not register a second receiver for either
		// action.
		c.pause().resume();
		assertEquals(1, receivers(Updater.BROADCASTNAME_RECIPES_COUNT));
		assertEquals(1, receivers(Updater.BROADCASTNAME_UPDATE_PROGRESS));
		c.pause().stop().destroy();
		Application.getInstance().getUpdater().setUpdateStarted(true);
		// A second screen, opened while the update is flagged as running, goes through its whole
		// lifecycle; afterwards no receiver for either action may remain.
		Robolectric.buildActivity(UpdateActivity.class).setup().pause().stop().destroy();
		assertEquals(0, receivers(Updater.BROADCASTNAME_RECIPES_COUNT) + receivers(Updater.BROADCASTNAME_UPDATE_PROGRESS));
	}

	/**
	 * Counts the registered receivers whose filter lists the action; the assertions above need
	 * exactly one or none.
	 */
	static int receivers(String action) {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			n += w.getIntentFilter().hasAction(action) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void secondUpdateBringsOnlyWhatIsNewUnlessTheWholeDatabaseIsAsked() throws Exception {
		RecipeServer server = Harness.server();
		// Fills the database from the server, then sets recipe 1's rating locally so that a later
		// reload of it can be detected.
		Harness.updateDatabase(false);
		Adapter db = Application.getInstance().getDB();
		db.updateRecipeRating(1, 1.0, 1);
		// Gives the server one recipe more, id 15, for the second update to bring.
		server.addRecipe(new JSONObject().put("CookBook_ID", 15).put("Title", "Окрошка").put("TitleEN", "Okroshka")
				.put("CookBookCategory_ID", 1).put("CookBookSubCategory_ID", 4).put("PublishDate", "2024-03-20 10:00:00")
				.put("Media", "").put("MediaVK", "").put("Ingredients", "[]").put("isStepPhoto", 0));

		Harness.updateDatabase(false);
		assertEquals(15, db.getRecipesCount());
		assertEquals(1, column(db.getRecipeById("15"), "IsNew"), 0);
		assertEquals(0, column(db.getRecipeById("13"), "IsNew"), 0);
		// The local rating survives, so the page holding recipe 1 was not fetched again.
		assertEquals("page 1 is not loaded again", 1.0, column(db.getRecipeById("1"), "Rating"), 0);

		Application.getInstance().getUpdater().getSettings().updateAllDB = true;
		Harness.updateDatabase(false);
		assertEquals(15, db.getRecipesCount());
		// With updateAllDB every page is fetched again, and the server's rating of 4.6 replaces
		// the local 1.0.
		assertEquals("the whole database is loaded again", 4.6, column(db.getRecipeById("1"), "Rating"), 0);
	}

	@Test
	public void ratingsSyncFromTheServerAfterGetinfo() throws Exception {
		Harness.server();
		Harness.updateDatabase(false);
		// A vote from another device, so that the sync below has something to bring.
		Harness.get("deviceId=other&controller=cookbook&action=recipevote&recipeId=7&rating=1");

		Adapter db = Application.getInstance().getDB();
		Application.getInstance().getUpdater().loadServerInfo();
		// loadServerInfo syncs the votes in the background; the test waits for the new count of 16
		// before checking the rating.
		Harness.await(() -> column(db.getRecipeById("7"), "VotesCount") == 16);
		assertEquals(4.6, column(db.getRecipeById("7"), "Rating"), 0.001);
		String me = java.net.URLEncoder.encode(Application.getInstance().getUniqueDeviceId(), "UTF-8");
		// Waits until the last-votes query for this device's own id returns an empty list.
		Harness.await(() -> {
			try {
				return Harness.get("deviceId=" + me + "&controller=cookbook&action=getlastvotes").contains("[]");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void pagingResumesAtTheLastFullPage() {
		Updater updater = Application.getInstance().getUpdater();
		updater.setUpdatePageLimit(5);
		updater.appRecipesCount = 13;
		// With 13 recipes and pages of 5, two pages are full, so the offset is 2 × 5 = 10 and the
		// three recipes of the partial page are fetched again.
		updater.calcPageOffset();
		assertEquals(10, updater.pageOffset);
		updater.getSettings().updateAllDB = true;
		// A full reload always starts at offset 0.
		updater.calcPageOffset();
		assertEquals(0, updater.pageOffset);
		updater.getSettings().updateAllDB = false;
		// A page limit of 0 must also give offset 0.
		updater.setUpdatePageLimit(0); // the server info did not load
		updater.calcPageOffset();
		assertEquals(0, updater.pageOffset);
	}

	@Test
	public void serverSqlIsSplitIntoStatements() {
		Adapter db = Application.getInstance().getDB();
		// One statement without a trailing semicolon must still run.
		db.execServerSQL("INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (1, 2)");
		assertEquals(1, db.getUserVote(1).getCount());
		// The malformed middle statement must not stop the third, and the semicolon inside the
		// quoted 'a;b' must not split it, since row 3 is expected to exist.
		db.execServerSQL("INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (2, 2);"
				+ "INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (x y);"
				+ "INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (3, 'a;b')\n");
		assertEquals(1, db.getUserVote(2).getCount());
		assertEquals(1, db.getUserVote(3).getCount());
	}

	@Test
	public void recipeSqlRunsEveryStatementUpToTheLast() {
		Adapter db = Application.getInstance().getDB();
		db.updateRecipes("INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (1, 2)");
		// Both statements must run, including the last one, which ends in a newline instead of a
		// semicolon.
		db.updateRecipes("INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (2, 2);"
				+ "INSERT OR REPLACE INTO CookBookVotes (CookBook_ID, Rating) VALUES (3, 2)\n");
		assertEquals(1, db.getUserVote(1).getCount());
		assertEquals(1, db.getUserVote(3).getCount());
	}

	@Test
	public void recipesFromTheLastPublishedDayOnAreMarkedNew() {
		Adapter db = Application.getInstance().getDB();
		// Recipes 10 to 14 are published one day apart, all flagged new.
		for (int day = 10; day <= 14; day++) {
			db.execServerSQL("INSERT OR REPLACE INTO CookBook (CookBook_ID, PublishDate, IsNew) VALUES (" + day
					+ ", '2024-03-" + day + " 10:00:00', 1)");
		}
		// The cutoff falls on recipe 13's day, before its publish time, so recipe 12 loses the
		// flag while 13 and 14 keep it.
		db.setRecipesAsNew("2024-03-13 09:00:00");
		assertEquals(0, column(db.getRecipeById("12"), "IsNew"), 0);
		assertEquals(1, column(db.getRecipeById("13"), "IsNew"), 0);
		assertEquals(1, column(db.getRecipeById("14"), "IsNew"), 0);
	}

	/**
	 * Fails the test on an empty cursor, and reads every value as a double, so IsNew, Rating and
	 * VotesCount can all be compared with assertEquals and a tolerance.
	 */
	static double column(Cursor cr, String name) {
		assertTrue(cr.moveToFirst());
		return cr.getDouble(cr.getColumnIndex(name));
	}
}
