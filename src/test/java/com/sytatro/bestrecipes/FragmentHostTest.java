/*
 * Checks FragmentContentActivity, the screen that hosts one fragment named by class in its intent,
 * and ListAdapter, the base for JSON lists. Probe is a minimal hosted fragment whose back handling
 * the tests set, and open and close build and tear down the host around it. The tests cover
 * settings passed on as arguments, back presses offered to the fragment first, and empty arguments
 * on reopening. They also check that real fragment singletons are released on destroy, and how the
 * adapter orders items and types ad rows and its trailing row.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytatro.bestrecipes.fragments.AbstractFragment;
import com.sytatro.bestrecipes.fragments.MainFragment;
import com.sytatro.bestrecipes.fragments.RecipeMenuCategoryListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostTest {
	/** A screen as the newer fragments are: a singleton with a content view and its own back handling. */
	public static class Probe extends AbstractFragment {
		/**
		 * The one instance outlives each test, which is why the back test resets backPresses
		 * before counting.
		 */
		static final Probe instance = new Probe();
		/**
		 * What onBackPressed returns: true keeps the press in the fragment.
		 */
		boolean keepBack;
		int backPresses;

		public static Probe getInstance() {
			return instance;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			TextView content = new TextView(getActivity());
			content.setText("content");
			setContentView(content);
		}

		@Override
		public boolean onBackPressed() {
			backPresses++;
			return keepBack;
		}
	}

	/**
	 * The controller of the last screen open() built; close() tears it down after each test.
	 */
	ActivityController<FragmentContentActivity> host;

	FragmentContentActivity open(Bundle settings) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContentActivity.class).putExtra("fragmentClass", Probe.class);
		if (settings != null) {
			intent.putExtra("fragmentSettings", settings);
		}
		// setup() takes the activity through create, start and resume, so the fragment is attached
		// before open returns.
		host = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup();
		return host.get();
	}

	@After
	public void close() {
		if (host != null) {
			host.pause().stop().destroy();
		}
	}

	@Test
	public void hostGivesTheSettingsAsArgumentsAndHandsBackPressesToTheFragmentFirst() {
		Bundle settings = new Bundle();
		settings.putInt("recipeId", 7);
		FragmentContentActivity screen = open(settings);
		// The host places the very Probe singleton in R.id.fragmentContent, with the settings as
		// its arguments.
		assertSame(Probe.instance, screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContent));
		assertEquals(7, Probe.instance.getArguments().getInt("recipeId"));
		assertNotNull(screen.getSupportActionBar());

		Probe.instance.backPresses = 0;
		Probe.instance.keepBack = true;
		// With keepBack true the fragment takes the press and the activity stays; with false the
		// host finishes.
		screen.onBackPressed();
		assertEquals(1, Probe.instance.backPresses);
		assertFalse(screen.isFinishing());
		Probe.instance.keepBack = false;
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reopenedWithoutSettingsTheSameFragmentGetsEmptyArguments() {
		Bundle settings = new Bundle();
		settings.putInt("recipeId", 7);
		open(settings);
		// After a manual close and a reopen with no settings, the same singleton returns, and its
		// arguments must not keep recipeId 7.
		close();
		open(null);
		assertSame(Probe.instance, host.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContent));
		assertTrue(Probe.instance.getArguments().isEmpty());
	}

	@Test
	public void aDestroyedScreenLeavesItsFragmentToNoLaterScreen() throws Exception {
		// These screens load from the server, so one is started first.
		Harness.server();
		for (Class<?> screen : new Class<?>[] { MainFragment.class, RecipeMenuCategoryListFragment.class }) {
			Object shown = Harness.open(screen, null).getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
			Harness.closeScreens();
			// Once closeScreens destroys the screen, getInstance must hand out a different object
			// from the one shown.
			assertNotSame(shown, screen.getMethod("getInstance").invoke(null));
		}
	}

	/** Rows as the newer lists draw them: a content row shows the item's title, an ad row is empty. */
	static class Rows extends ListAdapter {
		Rows(Context ctx) {
			super(ctx);
		}

		/**
		 * Content rows are TextViews showing the title, while ad rows are plain Views, so the
		 * view's class tells the rows apart.
		 */
		protected View getContentView() {
			return new TextView(ctx);
		}

		protected View fillContentView(int position, View view, JSONObject json) {
			((TextView) view).setText(json.optString("title"));
			return view;
		}

		protected View getADView() {
			return new View(ctx);
		}

		protected View fillADView(int position, View view, JSONObject json) {
			return view;
		}
	}

	@Test
	public void jsonAdapterAddsATrailingRowAndTypesAdRows() throws Exception {
		Rows rows = new Rows(RuntimeEnvironment.getApplication());
		assertEquals(0, rows.getCount());

		rows.setItems(new JSONArray("[{\"title\":\"b\"},{\"adObj\":1}]"));
		rows.addItems(new JSONArray("[{\"title\":\"c\"}]"));
		rows.prependItem(new JSONObject("{\"title\":\"a\"}"));
		// The items end up as a, b, ad, c; with the trailing row the count is 5.
		assertEquals(5, rows.getCount());
		// Type 1 covers both the ad row (2) and the trailing row (4), and neither is built as a
		// TextView.
		int[] types = {0, 0, 1, 0, 1};
		for (int i = 0; i < types.length; i++) {
			assertEquals("row " + i, types[i], rows.getItemViewType(i));
			assertEquals("row " + i, types[i] == 0, rows.getView(i, null, null) instanceof TextView);
		}
		assertEquals("a", ((TextView) rows.getView(0, null, null)).getText().toString());
		assertEquals("c", ((TextView) rows.getView(3, null, null)).getText().toString());
		// The trailing row has no item.
		assertNull(rows.getItem(4));

		// Once cleared, the trailing row goes too, as in the empty adapter at the start.
		rows.clear();
		assertEquals(0, rows.getCount());
	}
}
