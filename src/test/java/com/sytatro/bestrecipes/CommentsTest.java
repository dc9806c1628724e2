/*
 * Drives the comment screens under Robolectric against a local recipe server that Harness.server()
 * starts afresh for each test instance. The helpers open the comment list fragment or an activity
 * and wait until its progress view is gone. They then read the list back as "author: text" rows.
 * Other clients' comments are posted straight to the server's API, so the app first sees them when
 * it loads. Tests cover paging and the stored count, empty, failed and offline lists, the sign-in
 * gate, posting through the modal dialog and the activity form, the rules screen, latest comments
 * and the adapter on its own.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatro.account.Account;
import com.sytatro.account.RequireAuthDialogActivity;
import com.sytatro.comments.AddCommentDialog;
import com.sytatro.comments.AddCommentModalDialog;
import com.sytatro.comments.CommentListActivity;
import com.sytatro.comments.CommentListAdapter;
import com.sytatro.comments.CommentListFragment;
import com.sytatro.comments.CommentRulesDialog;
import com.sytatro.comments.view.CommentItem;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	/**
	 * JUnit builds a new instance for each test, so each test runs against a freshly started
	 * server loaded from the data file.
	 */
	RecipeServer server = Harness.server();

	@After
	public void destroy() {
		// Destroys the screens started through Harness.start; FragmentHostTest shows a destroyed
		// screen frees its fragment singleton, which the next test relies on.
		Harness.closeScreens();
	}

	/** The recipe's comment list, as FragmentUtils.showFragmentActivity opens it; waits for its first load. */
	Activity open(int recipeId) {
		Bundle args = new Bundle();
		args.putInt("recipeId", recipeId);
		Activity screen = Harness.open(CommentListFragment.class, args);
		// Waiting here means every assertion after open sees the first page, the empty text or the
		// error text, not the spinner.
		loaded(screen);
		return screen;
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		T screen = Harness.start(cls, intent);
		loaded(screen);
		return screen;
	}

	static void loaded(Activity screen) {
		// Done when the progress container is absent or GONE; Harness.await pumps the main looper
		// so the background load can post its result, and fails after 20 seconds.
		Harness.await(() -> screen.findViewById(R.id.progress_container) == null
				|| screen.findViewById(R.id.progress_container).getVisibility() == View.GONE);
	}

	/** Signs in as SignInActivity leaves the account: token saved, account info loaded. */
	String signIn(String name) {
		String token = Harness.signIn(name);
		Account account = Application.getInstance().getAccount();
		// loadAccountInfo finishes in the background; await pumps the looper until isLoaded turns
		// true.
		account.loadAccountInfo(null);
		Harness.await(() -> account.isLoaded());
		return token;
	}

	/** A request of the newer API, sent straight to the server as another client would. */
	JSONObject api(String path) throws Exception {
		// A plain HTTP connection that bypasses the app's own request code; the body is parsed as
		// one JSON object.
		try (java.io.InputStream in = new URL(server.url() + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Another client's comment. */
	void post(String token, int recipeId, String text) throws Exception {
		// The text is URL-encoded so that characters such as "&" and Cyrillic letters reach the
		// server intact.
		api("/comment/add/?content_type=recipe&language=ru&content_id=" + recipeId + "&comment=" + URLEncoder.encode(text, "UTF-8") + "&auth_token=" + token);
	}

	int serverCount(int recipeId) throws Exception {
		// Reads data.count, the server's own tally for the recipe, which shows whether a post
		// reached it.
		return api("/comment/comments/?content_type=recipe&appmulti_id=1&offset=0&content_id=" + recipeId).getJSONObject("data").getInt("count");
	}

	static String text(Object parent, int id) {
		// Works on an activity, a dialog or a row view; the found view must be a TextView or the
		// cast fails.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
				: parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The list's rows as a person reads them: "author: text", and the next-page row while it shows. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh view for each adapter position (null convertView) instead of reading
			// the ListView's children, so rows off screen count too.
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof CommentItem) {
				rows.add(text(row, R.id.commentAuthor) + ": " + text(row, R.id.commentText));
			} else if (row.getVisibility() == View.VISIBLE && row.findViewById(CommentListFragment.BUTTON_NEXTPAGE_ID) != null) {
				rows.add("[" + text(row, CommentListFragment.BUTTON_NEXTPAGE_ID) + "]");
			}
		}
		return rows;
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.commentListView);
	}

	static void clickNext(Activity screen) {
		ListView list = list(screen);
		// The next-page row is the adapter's last position; its button is clicked on a freshly
		// built view, and loaded then waits for the page to arrive.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(CommentListFragment.BUTTON_NEXTPAGE_ID).performClick();
		loaded(screen);
	}

	static AddCommentModalDialog addDialog(Activity screen) {
		screen.findViewById(R.id.buttonAddComment).performClick();
		// Signed out, no dialog appears and this returns null, as the sign-in test checks.
		return (AddCommentModalDialog) ShadowDialog.getLatestDialog();
	}

	static void send(Dialog dialog, String comment) {
		((TextView) dialog.findViewById(R.id.commentEdit)).setText(comment);
		// OK must be enabled before the click; after a failed send this also shows it was enabled
		// again.
		assertTrue(dialog.findViewById(R.id.buttonOk).isEnabled());
		dialog.findViewById(R.id.buttonOk).performClick();
	}

	@Test
	public void recipeCommentsLoadPageByPageAndTheirCountIsStored() throws Exception {
		// Fills the local database from the server, without photos, so recipe 5 has a row whose
		// CommentsCount the list can update.
		Harness.updateDatabase(false);
		String anna = server.signIn("Anna");
		// 27 comments make one full page of 25 plus a second page of 2; the comment on recipe 3
		// must not be counted.
		for (int i = 1; i <= 27; i++) {
			post(anna, 5, "c" + i);
		}
		post(anna, 3, "other recipe");
		Activity screen = open(5);

		List<String> rows = rows(list(screen));
		// First page: 25 comments, newest first, plus the next-page row; row 24 is c3 because 27 -
		// 24 = 3.
		assertEquals(26, rows.size());
		assertEquals("Anna: c27", rows.get(0));
		assertEquals("Anna: c3", rows.get(24));
		assertEquals("[" + screen.getString(R.string.commentListActivity_buttonNextPage) + "]", rows.get(25));
		Cursor recipe = Application.getInstance().getDB().getRecipeById("5");
		recipe.moveToFirst();
		// The stored count is the server's total, 27, not the 25 rows loaded.
		assertEquals(27, recipe.getInt(recipe.getColumnIndex("CommentsCount")));
		recipe.close();

		clickNext(screen);
		rows = rows(list(screen));
		// The second page of 2 is shorter than 25, so the next-page row goes: 25 + 2 = 27 rows.
		assertEquals(27, rows.size());
		assertEquals(List.of("Anna: c2", "Anna: c1"), rows.subList(25, 27));
	}

	@Test
	public void emptyFailedAndOfflineListsShowTheirText() {
		// Recipe 7 has no comments, so the list hides and the empty text shows.
		Activity empty = open(7);
		assertEquals(View.GONE, list(empty).getVisibility());
		assertEquals(empty.getString(R.string.commentListActivity_commentListIsEmpty), text(empty, R.id.commentListIsEmpty));

		// With the server stopped the load fails, and the same text view shows the error text
		// instead.
		server.stop();
		Activity failed = open(5);
		assertEquals(View.GONE, list(failed).getVisibility());
		assertEquals(failed.getString(R.string.commentListActivity_loadCommentsError), text(failed, R.id.commentListIsEmpty));

		// With no active network the list shows the internet error text.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity offline = open(5);
		assertEquals(offline.getString(R.string.commentListActivity_commentInternetError), text(offline, R.id.commentListIsEmpty));
	}

	@Test
	public void signedOutOrNearlyExpiredAddAsksToLogIn() {
		Activity screen = open(5);
		screen.findViewById(R.id.buttonAddComment).performClick();
		// Signed out, the click opens no dialog and starts RequireAuthDialogActivity instead.
		assertEquals(null, ShadowDialog.getLatestDialog());
		RequireAuthDialogActivity prompt = Harness.next(screen, RequireAuthDialogActivity.class);
		assertEquals(prompt.getString(R.string.accountDialogRequireAth_DescriptionHeader), text(prompt, R.id.dialogTitle));

		// Expiry is in seconds since the epoch; a token that ends 20 minutes (1200 s) from now
		// still leads to the login prompt.
		Application.getInstance().getAccount().getSettings().setAuthInfo(server.signIn("Anna"), (int) (System.currentTimeMillis() / 1000) + 20 * 60);
		screen.findViewById(R.id.buttonAddComment).performClick();
		assertEquals(null, ShadowDialog.getLatestDialog());
		Harness.next(screen, RequireAuthDialogActivity.class);
	}

	@Test
	public void signedInPostsCommentsThatComeFirst() throws Exception {
		signIn("Anna");
		Activity screen = open(5);

		AddCommentModalDialog dialog = addDialog(screen);
		// The "&" and the Cyrillic text check that the comment is encoded on the way out and shown
		// back unchanged.
		send(dialog, "Вкусно & быстро");
		Harness.await(() -> !dialog.isShowing());
		// The list was hidden as empty; the first post makes it visible with the new comment.
		assertEquals(View.VISIBLE, list(screen).getVisibility());
		assertEquals(List.of("Anna: Вкусно & быстро"), rows(list(screen)));
		assertEquals(screen.getString(R.string.accountAddComment_CommentAdded), ShadowToast.getTextOfLatestToast());

		// The second click shows the same dialog object, so the one dialog is reused.
		assertTrue(addDialog(screen) == dialog);
		send(dialog, "Ещё раз");
		Harness.await(() -> !dialog.isShowing());
		// The newer comment goes first, and the server counts both.
		assertEquals(List.of("Anna: Ещё раз", "Anna: Вкусно & быстро"), rows(list(screen)));
		assertEquals(2, serverCount(5));
	}

	@Test
	public void rejectedOrFailedPostAddsNothing() {
		// A token the server does not know, with a day (86400 s) left, gets past the local expiry
		// check, since the dialog opens, but the server refuses it.
		Application.getInstance().getAccount().getSettings().setAuthInfo("unknown", (int) (System.currentTimeMillis() / 1000) + 86400);
		Activity screen = open(5);
		AddCommentModalDialog dialog = addDialog(screen);
		send(dialog, "Вкусно");
		Harness.await(() -> !dialog.isShowing());
		// A refused post closes the dialog yet adds no row and shows no toast.
		assertEquals(View.GONE, list(screen).getVisibility());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// A failed request instead shows the error toast, adds nothing, and leaves OK enabled for
		// another try.
		server.stop();
		// The result is ignored because the reused dialog is already held in dialog.
		addDialog(screen);
		send(dialog, "Вкусно");
		Harness.await(() -> !dialog.isShowing());
		assertEquals(screen.getString(R.string.accountAddComment_CommentError), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list(screen).getVisibility());
		assertTrue(dialog.findViewById(R.id.buttonOk).isEnabled());
	}

	@Test
	public void activityFormPostsTheCommentAndReturnsIt() throws Exception {
		signIn("Anna");
		AddCommentDialog form = start(AddCommentDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), AddCommentDialog.class).putExtra(AddCommentDialog.FIELD_NAME_CONTENT_ID, 5));
		((TextView) form.findViewById(R.id.commentEdit)).setText(" Вкусно ");
		// The surrounding spaces are trimmed before sending, as the stored "Вкусно" shows.
		form.findViewById(R.id.buttonOk).performClick();
		Harness.await(form::isFinishing);

		// The form finishes with RESULT_OK and returns the server's comment, author included, as a
		// JSON string extra.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		JSONObject comment = new JSONObject(shadowOf(form).getResultIntent().getStringExtra(AddCommentDialog.FIELD_NAME_COMMENT_OBJECT));
		assertEquals("Вкусно", comment.getString("comment"));
		assertEquals("Anna", comment.getJSONObject("account_info").getString("nickname"));
		assertEquals(1, serverCount(5));
	}

	@Test
	public void rulesOpenFromTheAddDialog() {
		signIn("Anna");
		Activity screen = open(5);
		// Rules opens as its own activity, started from the add dialog.
		addDialog(screen).findViewById(R.id.buttonRules).performClick();
		CommentRulesDialog rules = Harness.next(screen, CommentRulesDialog.class);

		assertEquals(rules.getString(R.string.commentDialogRules_DialogTitle), text(rules, R.id.dialogTitle));
		assertEquals(rules.getString(R.string.commentDialogRules_RulesText), text(rules, R.id.dialogDescription));
		// The rules screen keeps only OK, which closes it.
		assertEquals(View.GONE, rules.findViewById(R.id.buttonCancel).getVisibility());
		rules.findViewById(R.id.buttonOk).performClick();
		assertTrue(rules.isFinishing());
	}

	@Test
	public void latestCommentsAreTheNewestOfAllRecipes() throws Exception {
		// Three posts by two accounts on three recipes; each server.signIn call makes a new token.
		post(server.signIn("Anna"), 3, "первый");
		post(server.signIn("Boris Ivanov"), 5, "второй");
		post(server.signIn("Anna"), 7, "третий");
		Activity screen = start(LastCommentsListActivity.class, new Intent(RuntimeEnvironment.getApplication(), LastCommentsListActivity.class));

		// Newest first across all recipes.
		assertEquals(List.of("Anna: третий", "Boris Ivanov: второй", "Anna: первый"), rows(list(screen)));
	}

	@Test
	public void commentListScreenOpens() {
		// Started without extras, the screen must not finish at once.
		CommentListActivity screen = start(CommentListActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aFullPageKeepsTheNextRowUntilAShorterPageComes() throws Exception {
		String anna = server.signIn("Anna");
		// Exactly one full page: the list can't yet tell it is the last, so the next row shows.
		for (int i = 1; i <= 25; i++) {
			post(anna, 5, "c" + i);
		}
		Activity screen = open(5);
		assertEquals(26, rows(list(screen)).size());

		// The next page comes back empty; the next row goes, and the list stays visible with its
		// 25 comments.
		clickNext(screen);
		assertEquals(25, rows(list(screen)).size());
		assertEquals(View.VISIBLE, list(screen).getVisibility());
	}

	@Test
	public void emptyCommentMarksTheLabelAndSendsNothing() throws Exception {
		signIn("Anna");
		Activity screen = open(5);
		AddCommentModalDialog dialog = addDialog(screen);
		int error = screen.getColor(R.color.errorColor);
		// Whitespace only counts as empty: the label turns the error color and the dialog stays
		// open.
		send(dialog, "   ");
		assertEquals(error, ((TextView) dialog.findViewById(R.id.commentText)).getCurrentTextColor());
		assertTrue(dialog.isShowing());

		AddCommentDialog form = start(AddCommentDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), AddCommentDialog.class).putExtra(AddCommentDialog.FIELD_NAME_CONTENT_ID, 5));
		// The activity form acts alike on an empty field: only the label is marked, not the edit
		// box, and the form stays open.
		form.findViewById(R.id.buttonOk).performClick();
		assertEquals(error, ((TextView) form.findViewById(R.id.commentText)).getCurrentTextColor());
		assertNotEquals(error, ((TextView) form.findViewById(R.id.commentEdit)).getCurrentTextColor());
		assertFalse(form.isFinishing());

		send(dialog, "Вкусно");
		// A valid send turns the label back to the normal font color.
		assertEquals(screen.getColor(R.color.activityFontColor), ((TextView) dialog.findViewById(R.id.commentText)).getCurrentTextColor());
		Harness.await(() -> !dialog.isShowing());
		// Only the valid comment reached the server, so the count is 1.
		assertEquals(1, serverCount(5));
	}

	@Test
	public void adapterShowsNamesOrNicknamesAndTheNextRowOnlyAfterWholePages() throws Exception {
		// The adapter alone, in a bare ListView, with no screen or server.
		CommentListAdapter adapter = new CommentListAdapter(RuntimeEnvironment.getApplication());
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		list.setAdapter(adapter);
		assertEquals(0, adapter.getCount());

		JSONArray page = new JSONArray();
		for (int i = 0; i < 25; i++) {
			// Only the first author has a first and last name; the others have empty names and
			// must show their nickname.
			JSONObject author = new JSONObject().put("nickname", "nick" + i).put("firstname", i == 0 ? "Anna" : "").put("lastname", i == 0 ? "Petrova" : "");
			// created is in seconds: 1700000000 falls in 2023, which the date text shows.
			page.put(new JSONObject().put("comment", "c" + i).put("created", 1700000000L).put("account_info", author));
		}
		// An ad object, which rows() skips, so 25 comments plus the next row make 26.
		page.put(new JSONObject().put("adObj", new JSONObject()));
		adapter.addItems(page);
		List<String> rows = rows(list);
		assertEquals("Anna Petrova: c0", rows.get(0));
		assertEquals("nick1: c1", rows.get(1));
		assertEquals(26, rows.size());
		assertTrue(text(adapter.getView(0, null, list), R.id.commentDate).contains("2023"));

		// A prepended comment goes to the top and pushes the rest down one row, so c24 moves to
		// row 25.
		adapter.prependItem(new JSONObject().put("comment", "new").put("account_info", new JSONObject().put("nickname", "me")));
		assertEquals("me: new", rows(list).get(0));
		assertEquals("nick24: c24", rows(list).get(25));
		// setItems replaces the list, and marking the content fully loaded drops the next row,
		// leaving 25.
		adapter.setItems(page);
		adapter.setContentFullyLoaded(true);
		assertEquals(25, rows(list).size());
	}
}
