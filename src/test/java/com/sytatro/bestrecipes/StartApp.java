package com.sytatro.bestrecipes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): starts the local recipe server, then the app and its launcher
 * screen as a user would, prints the screen's visible texts and writes target/home.png; then walks
 * on like a user (update with photos, categories, a subcategory's recipes, a recipe put into the
 * cart, the cart) and writes a PNG of each screen. With -Dstart.screen=<class> (an Activity, or a
 * fragment that FragmentContentActivity hosts) and optional -Dstart.args=key=value,... (its extras or
 * fragment arguments) it fills the database and opens that screen instead, as the app's code starts it.
 * Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	static void show(Activity screen, String name) throws Exception {
		Harness.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog == null || !dialog.isShowing();
		});
		System.out.println("== " + name + ": " + Harness.screenshot(screen, name).getAbsolutePath());
		for (String text : Harness.visibleTexts(screen.getWindow().getDecorView())) {
			System.out.println("| " + text);
		}
	}

	@Test
	public void start() throws Exception {
		System.out.println("recipe server: " + Harness.server().url());
		if (System.getProperty("start.screen") != null) {
			startScreen(Class.forName(System.getProperty("start.screen")));
			return;
		}
		BestRecipesNativeActivity home = Robolectric.buildActivity(BestRecipesNativeActivity.class).setup().get();
		show(home, "home");

		home.findViewById(R.id.goToUpdateActivity).performClick();
		UpdateActivity update = Harness.next(home, UpdateActivity.class);
		update.findViewById(R.id.downloadPhotoEnabled).performClick();
		update.findViewById(R.id.startUpdate).performClick();
		Robolectric.buildService(UpdateService.class, shadowOf(update).getNextStartedService()).create().startCommand(0, 1);
		Harness.await(() -> !Application.getInstance().getUpdater().getUpdateStarted());
		show(update, "update");

		update.findViewById(R.id.showRecipes).performClick();
		CategoryListActivity categories = Harness.next(update, CategoryListActivity.class);
		ExpandableListView groups = (ExpandableListView) categories.findViewById(R.id.categoryListView);
		Harness.await(() -> groups.getExpandableListAdapter() != null);
		groups.expandGroup(1);
		show(categories, "categories");

		groups.performItemClick(null, 4, 0);
		RecipeListActivity recipes = Harness.next(categories, RecipeListActivity.class);
		show(recipes, "recipes");

		ListView list = (ListView) recipes.findViewById(R.id.recipeListView);
		list.performItemClick(null, 2, 2);
		RecipeInfoActivity recipe = Harness.next(recipes, RecipeInfoActivity.class);
		Thread.sleep(1000);
		show(recipe, "recipe");

		LinearLayout ingredients = (LinearLayout) ((LinearLayout) recipe.findViewById(R.id.recipeInfoIngredients)).getChildAt(0);
		((CheckBox) ingredients.getChildAt(0).findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) ingredients.getChildAt(3).findViewById(R.id.checkBox1)).setChecked(true);
		ingredients.findViewById(R.id.addToShopingCartButton).performClick();
		recipe.findViewById(R.id.menuButton).performClick();
		recipe.findViewById(R.id.buttonToShopingCart).performClick();
		show(Harness.next(recipe, ShopingCartActivity.class), "cart");
	}

	@SuppressWarnings("unchecked")
	static void startScreen(Class<?> cls) throws Exception {
		Harness.updateDatabase(true);
		Bundle args = new Bundle();
		for (String pair : System.getProperty("start.args", "").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) {
				continue;
			} else if (kv[1].matches("-?\\d+")) {
				args.putInt(kv[0], Integer.parseInt(kv[1]));
			} else {
				args.putString(kv[0], kv[1]);
			}
		}
		Intent intent = Activity.class.isAssignableFrom(cls)
				? new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(args)
				: new Intent(RuntimeEnvironment.getApplication(), FragmentContentActivity.class)
						.putExtra("fragmentClass", cls).putExtra("fragmentSettings", args);
		Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		long end = System.currentTimeMillis() + 2000;
		Harness.await(() -> System.currentTimeMillis() > end);
		show(screen, cls.getSimpleName());
	}
}
