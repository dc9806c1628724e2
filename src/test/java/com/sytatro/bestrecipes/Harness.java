package com.sytatro.bestrecipes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import recipeserver.RecipeServer;

/** Shared by the tests and the start command: the local server, waiting, reading the screen. */
public class Harness {
	static RecipeServer server;
	static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** Starts a fresh local recipe server (data file state) and points the app's requests at it. */
	public static RecipeServer server() {
		if (server != null) {
			server.stop();
		}
		server = new RecipeServer(new File("stubs/recipeserver/data.json"));
		server.start();
		System.setProperty("bestrecipes.server", server.url());
		return server;
	}

	/** A GET to the local server, as another client would send it. */
	public static String get(String query) throws Exception {
		try (java.io.InputStream in = new java.net.URL(server.url() + "/?" + query).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Fills the database from the server as the update screen does, and waits for the end. */
	public static void updateDatabase(boolean photos) {
		Updater updater = Application.getInstance().getUpdater();
		updater.loadServerInfo();
		await(() -> updater.getUpdatePageLimit() > 0);
		updater.getSettings().downloadPhoto = photos;
		updater.getSettings().saveSettings();
		updater.startUpdate();
		await(() -> !updater.getUpdateStarted());
	}

	/** Starts the activity that the last startActivity call asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts a screen (the intent must be for it) that closeScreens() closes, freeing the fragment singletons for the next test. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		if (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Opens a fragment screen as FragmentUtils.showFragmentActivity does. */
	public static FragmentContentActivity open(Class<?> fragment, Bundle args) {
		return start(FragmentContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), FragmentContentActivity.class)
				.putExtra("fragmentClass", fragment).putExtra("fragmentSettings", args));
	}

	public static void closeScreens() {
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		started.clear();
	}

	/** Signs the app in with a new token of the local server's account of that name, and returns it. */
	public static String signIn(String name) {
		String token = server.signIn(name);
		Application.getInstance().getAccount().getSettings().setAuthInfo(token, (int) server.expireTime(token));
		return token;
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Lays the window out at phone size and writes a PNG of it under target/. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
