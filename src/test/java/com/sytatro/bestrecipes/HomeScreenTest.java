package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void appStartsOnTheHomeScreenWithItsTexts() {
		Harness.server();
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		BestRecipesNativeActivity home = Robolectric.buildActivity(BestRecipesNativeActivity.class).setup().get();
		Harness.await(() -> "14".equals(text(home, R.id.updateAvailableForUpdateCount)));

		assertTrue(Harness.visibleTexts(home.getWindow().getDecorView())
				.contains(android.text.Html.fromHtml(home.getString(R.string.introDescription)).toString()));
		assertEquals("0", text(home, R.id.dbRecipesCount));
		assertEquals(View.VISIBLE, home.findViewById(R.id.dbIsEmpty).getVisibility());
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
