/*
 * Activity shown as a dialog that lets the user rate a recipe. It fills the rating bar from the
 * user's stored vote. On OK, if the network is up, it sends the vote to the server as URL
 * parameters. The JSON reply drives the rest: on success it saves the vote and the server's new
 * average and count locally and returns them to the caller; on error it shows a message and
 * cancels.
 */
package com.sytatro.bestrecipes.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.Updater;
import com.sytatro.bestrecipes.UrlLoader;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.json.JSONObject;

public class RecipeVoteDialog extends Activity {

	/**
	 * Base request URL; vote appends recipeId and rating as further query parameters.
	 */
	public static String PATH_VOTERECIPE = Updater.APPDOMAIN
			+ "&controller=cookbook&action=recipevote";

	protected RatingBar ratingBar;
	protected int recipeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_recipe_vote);

		Intent intent = getIntent();
		// Recipe id from the CookBook_ID extra; it is 0 when the extra is absent.
		recipeId = intent.getIntExtra("CookBook_ID", 0);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		loadVote();
	}

	protected void loadVote() {
		Application app = Application.getInstance();
		Cursor cr = app.getDB().getUserVote(recipeId);
		// With no stored vote the cursor is empty, so the bar keeps its layout default.
		if (cr.moveToFirst()) {
			ratingBar.setRating(cr.getFloat(cr.getColumnIndex("Rating")));
		}
		cr.close();
	}

	protected void vote(int recipeId, int rating) {
		GoogleAnalyticsTracker.getInstance().trackEvent("rateDialog",
				"vote_recipeId:" + String.valueOf(recipeId) + ", rating:"
						+ String.valueOf(rating), "", 1);
		final Application app = Application.getInstance();
		String url = PATH_VOTERECIPE + "&recipeId=" + String.valueOf(recipeId)
				+ "&rating=" + String.valueOf(rating);
		Application.getInstance().getUpdater().getUrlLoader()
				.getJSONUrl(url, new UrlLoader.OnUrlLoadJsonListener() {

					@Override
					public void onError(String description) {
						System.out.print(description);
						Application app = Application.getInstance();
						app.showToast(getResources().getString(
								R.string.recipeVoteRatedError));
						setResult(Activity.RESULT_CANCELED, null);
						finish();
					}

					@Override
					public void onComplete(JSONObject content) {
						try {
							// When success is false, nothing is stored, no result is set and no
							// toast shows. The dialog still finishes below.
							if (content.getBoolean("success")) {
								app.getDB().addUserVote(recipeId, rating);

								// Only when recipeVote is present does the caller get RESULT_OK. A
								// success without it stores the vote and shows the toast but
								// leaves the result unset.
								if (content.has("recipeVote")) {
									JSONObject votesRating = content
											.getJSONObject("recipeVote");
									app.getDB()
											.updateRecipeRating(
													recipeId,
													votesRating
															.getDouble("avgrating"),
													votesRating.getInt("c"));

									Intent intent = new Intent(
											null,
											Uri.parse("content://recipe/"
													+ String.valueOf(recipeId)));
									// avgrating is read twice: as a double for the database, and
									// as a float parsed from its string form for the caller.
									intent.putExtra("rating", Float
											.parseFloat(votesRating
													.getString("avgrating")));
									intent.putExtra("votesCount", votesRating
											.getInt("c"));
									setResult(Activity.RESULT_OK, intent);
								}

								app.showToast(getResources().getString(
										R.string.recipeVoteRatedSuccesfully));
							}
						} catch (Exception e) {

						}
						// Reached after success, after failure, or after any exception while
						// reading the reply, so the dialog closes once the server answers.
						finish();
					}
				});
	}

	public void onClick(View clikView) {
		switch (clikView.getId()) {
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.buttonOk:
			final Application app = Application.getInstance();
			if (app.getUpdater().isNetworkAvailable()) {
				// The cast drops the fraction, so a bar showing 3.5 stars sends 3.
				vote(recipeId, (int) ratingBar.getRating());
			} else {
				// Without a network the dialog stays open, so the user can retry or cancel.
				app.showToast(getResources().getString(
						R.string.recipeVoteInternetRequired));
			}

			break;
		}
	}
}
