package com.sytatro.bestrecipes;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): starts the local recipe server, then the app and its launcher
 * screen as a user would, prints the screen's visible texts and writes target/home.png.
 * Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("recipe server: " + Harness.server().url());
		BestRecipesNativeActivity home = Robolectric.buildActivity(BestRecipesNativeActivity.class).setup().get();
		Harness.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog == null || !dialog.isShowing();
		});
		for (String text : Harness.visibleTexts(home.getWindow().getDecorView())) {
			System.out.println("| " + text);
		}
		System.out.println("screenshot: " + Harness.screenshot(home, "home").getAbsolutePath());
	}
}
