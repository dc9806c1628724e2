/*
 * Tests the category list, recipe lists with their sort order, and the 40-row paging of recipe
 * lists. titles keeps only rows of view type 0, footer binds the last row as the grid would when
 * scrolled there, and askOrder clicks the order control and returns the SelectOrderDialog request.
 * That request lets the test feed a result back with receiveResult. Lists open inside
 * FragmentContentActivity with categoryId and subCategoryId arguments.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RadioButton;

import com.sytatro.bestrecipes.dialogs.SelectOrderDialog;
import com.sytatro.bestrecipes.fragments.CategoryListFragment;
import com.sytatro.bestrecipes.fragments.RecipeListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NewerListsTest {

	@After
	public void closeScreens() {
		Harness.closeScreens();
	}

	/** Titles of the recipe rows, in order. */
	static List<String> titles(Activity list) {
		GridView grid = (GridView) list.findViewById(R.id.recipeGridView);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Only view type 0 is taken as a recipe row.
			if (grid.getAdapter().getItemViewType(i) == 0) {
				titles.add(((RecipeListAdapter) grid.getAdapter()).getItem(i).optString("title"));
			}
		}
		return titles;
	}

	/** Binds the list's last row, the next-page footer, as the grid does when it scrolls there. */
	static View footer(Activity list) {
		GridView grid = (GridView) list.findViewById(R.id.recipeGridView);
		// Binding the footer is what loads the next page, so calling this changes the list.
		return grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
	}

	static ShadowActivity.IntentForResult askOrder(Activity list) {
		list.findViewById(R.id.orderTypeLayout).performClick();
		return shadowOf(list).getNextStartedActivityForResult();
	}

	@Test
	public void categoriesOpenRecipeListsThatOpenARecipe() {
		Harness.server();
		Harness.updateDatabase(false);
		FragmentContentActivity categories = Harness.open(CategoryListFragment.class, null);
		ExpandableListView groups = (ExpandableListView) categories.findViewById(R.id.categoryListView);
		Harness.await(() -> groups.getExpandableListAdapter() != null);
		assertEquals(List.of("Все рецепты", "Первые блюда", "Вторые блюда", "Выпечка и десерты", "Интересное"),
				Harness.visibleTexts(groups).subList(0, 5));

		// A click on group 4 opens its list directly, with categoryId 12 and subCategoryId 0.
		groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4)), 0);
		Intent childless = shadowOf(categories).getNextStartedActivity();
		assertEquals("12|0", childless.getBundleExtra("fragmentSettings").getString("categoryId") + "|"
				+ childless.getBundleExtra("fragmentSettings").getString("subCategoryId"));
		groups.expandGroup(1);
		// With group 1 expanded, flat positions 0 and 1 are the first two groups and 2, 3 and 4
		// are group 1's children. Position 4 is therefore its third child, whose subtitle shows
		// the count of 3.
		groups.performItemClick(null, 4, 0);
		FragmentContentActivity list = Harness.start(FragmentContentActivity.class, shadowOf(categories).getNextStartedActivity());
		assertEquals("Первые блюда", list.getSupportActionBar().getTitle());
		assertEquals("Борщи и щи (3)", list.getSupportActionBar().getSubtitle());
		assertEquals(List.of("Щи из свежей капусты", "Борщ зелёный", "Борщ украинский"), titles(list));

		GridView grid = (GridView) list.findViewById(R.id.recipeGridView);
		// Position 2 is the third title, which opens recipe 1.
		grid.performItemClick(null, 2, 2);
		assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("recipeId", 0));
	}

	@Test
	public void sortOrderReloadsTheListWithItsLabelAndArrow() {
		Harness.server();
		Harness.updateDatabase(false);
		Bundle args = new Bundle();
		args.putString("categoryId", "1");
		args.putString("subCategoryId", "5");
		FragmentContentActivity list = Harness.open(RecipeListFragment.class, args);
		ShadowActivity.IntentForResult request = askOrder(list);
		SelectOrderDialog dialog = Harness.start(SelectOrderDialog.class, request.intent);
		((RadioButton) dialog.findViewById(R.id.orderByTitleAscendingRadioButton)).setChecked(true);
		dialog.findViewById(R.id.buttonOk).performClick();
		// Hands the dialog's result back to the list by hand, since nothing in the test delivers
		// it.
		shadowOf(list).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		assertEquals(List.of("Борщ зелёный", "Борщ украинский", "Щи из свежей капусты"), titles(list));
		assertEquals(list.getString(R.string.orderTypeByTitleText), NewerHomeTest.text(list, R.id.orderTypeTextView));
		// Ascending order shows the up arrow and hides the down one.
		assertEquals(View.VISIBLE, list.findViewById(R.id.orderTypeAscending).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.orderTypeDescending).getVisibility());
	}

	@Test
	public void listPagesBy40UntilAShortPageAlsoAfterANewOrder() {
		List<String> rows = new ArrayList<String>();
		for (int id = 100; id < 145; id++) {
			// 45 recipes in category 30 make one full page of 40 and a short page of 5.
			rows.add("INSERT OR REPLACE INTO CookBook (CookBook_ID, Title, MediaVK, CookBookCategory_ID, CookBookSubCategory_ID,"
					+ " PublishDate, isStepPhoto, Rating, IsNew) VALUES (" + id + ", 'R" + id + "', '', 30, 0, '2024-01-01', 0, 0, 0)");
		}
		Application.getInstance().getDB().execServerSQL(String.join(";", rows));
		Bundle args = new Bundle();
		args.putString("categoryId", "30");
		args.putString("subCategoryId", "0");
		FragmentContentActivity list = Harness.open(RecipeListFragment.class, args);
		assertEquals(40, titles(list).size());
		// The first footer bind loads the remaining 5. After that short page the footer is GONE,
		// and binding it again adds nothing.
		assertEquals(View.VISIBLE, footer(list).getVisibility());
		assertEquals(45, titles(list).size());
		assertEquals(View.GONE, footer(list).getVisibility());
		assertEquals(45, titles(list).size());

		// A new order restarts paging. R144 comes first in descending title order, and only 40
		// rows load until the footer is bound again.
		shadowOf(list).receiveResult(askOrder(list).intent, Activity.RESULT_OK,
				new Intent().putExtra("orderByField", "Title").putExtra("orderByType", "DESC"));
		assertEquals("R144", titles(list).get(0));
		assertEquals(40, titles(list).size());
		footer(list);
		assertEquals(45, titles(list).size());
	}
}
