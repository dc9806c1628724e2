/*
 * Tests sign-in, profile editing, logout, and the login and premium prompts under Robolectric
 * against a RecipeServer obtained from Harness before each test. The helpers play the browser's
 * part. submit reads the page a screen's WebView last loaded, posts its form over HTTP and returns
 * the redirect target. follow hands that target back to the screen's WebViewClient. State passes
 * through the shared Application account, whose token sits in its Settings.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytatro.account.Account;
import com.sytatro.account.ProfileEditActivity;
import com.sytatro.account.RequireAuthDialogActivity;
import com.sytatro.account.RequirePremiumDialogActivity;
import com.sytatro.account.SignInActivity;
import com.sytatro.bestrecipes.fragments.MainFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import recipeserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	RecipeServer server;
	/**
	 * Set only by openHome; it stays null in tests that never open the home screen, and closeHome
	 * then skips it.
	 */
	ActivityController<FragmentContentActivity> home;

	@Before
	public void startServer() {
		server = Harness.server();
	}

	@After
	public void closeHome() {
		if (home != null) {
			home.pause().stop().destroy();
		}
	}

	static Account account() {
		return Application.getInstance().getAccount();
	}

	static long now() {
		// Unix seconds, the unit used below for token expiry and premium end times.
		return System.currentTimeMillis() / 1000;
	}

	/** Signs in as a test of another screen does, and waits for the account info. */
	String signIn(String name, long premiumEnd) {
		String token = Harness.signIn(name);
		// The premium end is set on the server before the load, so the account info that loads
		// already carries it. A past end such as now minus 60 gives an ordinary account.
		server.setPremiumEnd(token, premiumEnd);
		account().loadAccountInfo(null);
		// loadAccountInfo does not finish at once, so the test waits until the account reports
		// that it has loaded.
		Harness.await(() -> account().isLoaded());
		return token;
	}

	/** The home screen that hosts the account panel, opened as FragmentUtils does. */
	FragmentContentActivity openHome() {
		// Launches as a normal start would: fragmentClass names MainFragment, and with no
		// fragmentSettings it gets an empty Bundle. setup() runs the lifecycle through resume.
		home = Robolectric.buildActivity(FragmentContentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FragmentContentActivity.class).putExtra("fragmentClass", MainFragment.class)).setup();
		return home.get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The browser's part: fetches the page the WebView was sent to, keeps its cookies as a WebView does,
	 * submits its form with the name, returns where it redirects. */
	static String submit(Activity screen, String name) throws Exception {
		// Robolectric's WebView records the URL it was told to load but fetches nothing, so the
		// page is fetched here.
		URL page = new URL(shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
		URLConnection get = page.openConnection();
		String html;
		try (InputStream in = get.getInputStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// Cookies from the page go into the CookieManager under the page URL; the profile-edit
		// test later checks them there.
		for (Map.Entry<String, List<String>> header : get.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					CookieManager.getInstance().setCookie(page.toString(), cookie);
				}
			}
		}
		// The first action attribute in the HTML is taken as the form target. When none is found,
		// the assertion prints the whole page.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		assertTrue(html, action.find());
		// HTML-escaped ampersands are turned back into & first. The action is then resolved
		// against the page URL, so a relative action works.
		HttpURLConnection post = (HttpURLConnection) new URL(page, action.group(1).replace("&amp;", "&")).openConnection();
		// Redirects are not followed, so the 303 and its Location can be read; that Location is
		// where a WebView would go next.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		// Example: "Anna Petrova" is sent as the body name=Anna+Petrova.
		post.getOutputStream().write(("name=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
		assertEquals(303, post.getResponseCode());
		return post.getHeaderField("Location");
	}

	/** Hands the URL the page went to over to the screen's WebViewClient, as a WebView would. */
	static void follow(Activity screen, String url) {
		WebView web = (WebView) screen.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client must claim the URL by returning true. The page-started and page-finished
		// calls then report the WebView's last loaded URL, which changes if the client loaded a
		// new page.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void signInFromThePanelStoresTheTokenAndShowsTheName() throws Exception {
		FragmentContentActivity screen = openHome();
		screen.findViewById(R.id.layoutAuthRequire).performClick();
		SignInActivity signIn = Harness.next(screen, SignInActivity.class);
		// The login page must carry the app id and language parameters at the start of its query.
		assertTrue(shadowOf((WebView) signIn.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(server.url() + "/auth/login/?appmulti_id=1&language=ru"));

		String success = submit(signIn, "Anna Petrova");
		follow(signIn, success);
		Harness.await(() -> shown(signIn, R.id.blockAuthSuccess));
		assertEquals("Вы вошли как Anna Petrova", text(signIn, R.id.textAuthSuccessHeader));
		// The token in the redirect's query, followed by a further parameter, must be the one
		// stored in the account's settings.
		assertTrue(success.contains("token=" + account().getSettings().getToken() + "&"));
		assertTrue(account().isAutorized());
		assertFalse(shown(signIn, R.id.webView));
		signIn.findViewById(R.id.buttonAuthProceed).performClick();
		assertTrue(signIn.isFinishing());

		// A fresh sign-in screen opened while signed in shows the success block with the stored
		// name straight away.
		SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertTrue(shown(again, R.id.blockAuthSuccess));
		assertEquals("Вы вошли как Anna Petrova", text(again, R.id.textAuthSuccessHeader));
	}

	@Test
	public void offlineThePanelButtonsToastInsteadOfOpeningAScreen() {
		FragmentContentActivity screen = openHome();
		ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the panel's click must start no activity and raise the
		// no-connection toast instead.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		screen.findViewById(R.id.layoutAuthRequire).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyNameEndsOnTheFailPageAndTryAgainReloadsTheLoginPage() throws Exception {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		String loginPage = shadowOf((WebView) signIn.findViewById(R.id.webView)).getLastLoadedUrl();
		// A blank name ends on the server's fail page. The screen then swaps the WebView for the
		// error block and stores no token.
		follow(signIn, submit(signIn, " "));
		assertTrue(shown(signIn, R.id.blockAuthError));
		assertFalse(shown(signIn, R.id.webView));
		assertEquals("", account().getSettings().getToken());

		// Try again must reload exactly the first login page URL and bring the WebView back.
		signIn.findViewById(R.id.buttonAuthTryAgain).performClick();
		assertEquals(loginPage, shadowOf((WebView) signIn.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(shown(signIn, R.id.webView));
		assertFalse(shown(signIn, R.id.blockAuthError));
	}

	@Test
	public void aTokenTheServerDoesNotKnowShowsTheErrorBlock() {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// The success URL is fed in directly, so its token is one the server never issued. The
		// expiry is a day ahead, so only the server's refusal can make it fail.
		follow(signIn, server.url() + "/auth/success?token=unknown&expire_time=" + (now() + 86400));
		Harness.await(() -> shown(signIn, R.id.blockAuthError));
		assertFalse(shown(signIn, R.id.blockAuthSuccess));
		assertFalse(account().isLoaded());
	}

	@Test
	public void panelShowsTheSignInBlockThenTheAccountOnceSignedIn() {
		FragmentContentActivity screen = openHome();
		assertTrue(shown(screen, R.id.layoutAuthRequire));
		assertFalse(shown(screen, R.id.layoutLoadedInfo));

		// The sign-in happens while the screen is open, and the panel must switch to the account
		// block by itself once the account loads.
		signIn("Anna", 0);
		Harness.await(() -> shown(screen, R.id.layoutLoadedInfo));
		assertFalse(shown(screen, R.id.layoutAuthRequire));
		assertEquals("Здравствуйте, Anna!", text(screen, R.id.fullName));
		assertEquals("Аккаунт: обычный", text(screen, R.id.accountType));
		assertTrue(account().getAvatarUrl().startsWith(server.url() + "/images/avatar"));
		// The avatar must reach the image loader's disc cache under its URL.
		Harness.await(() -> ImageLoader.getInstance().getDiscCache().get(account().getAvatarUrl()).exists());
	}

	@Test
	public void editProfileAfterASignInOnTheScreenSavesTheNewNameAndAnEmptyNameShowsTheError() throws Exception {
		FragmentContentActivity screen = openHome();
		screen.findViewById(R.id.layoutAuthRequire).performClick();
		SignInActivity signIn = Harness.next(screen, SignInActivity.class);
		follow(signIn, submit(signIn, "Anna"));
		Harness.await(() -> shown(signIn, R.id.blockAuthSuccess));
		signIn.findViewById(R.id.buttonAuthProceed).performClick();
		String token = account().getSettings().getToken();

		screen.findViewById(R.id.buttonEditAccountInfo).performClick();
		// The home screen is paused while the editor is on top and resumed after the editor
		// closes, before its greeting is read.
		home.pause();
		ProfileEditActivity edit = Harness.next(screen, ProfileEditActivity.class);
		assertTrue(shadowOf((WebView) edit.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(server.url() + "/auth/editprofile/?auth_token=" + token));
		// The editor's URL carries the current token, and the cookie from the sign-in form must
		// still be kept for the server.
		assertTrue(CookieManager.getInstance().getCookie(server.url()).startsWith("sso_session="));

		// A blank name shows the error block. Try again must bring the form back, so the second
		// submit can find its action.
		follow(edit, submit(edit, " "));
		assertTrue(shown(edit, R.id.blockError));
		edit.findViewById(R.id.buttonTryAgain).performClick();
		follow(edit, submit(edit, "Anna Petrova"));
		assertTrue(shown(edit, R.id.blockSuccess));
		Harness.await(() -> "Anna Petrova".equals(account().getFullname()));
		// Editing the profile must not change the token.
		assertEquals(token, account().getSettings().getToken());
		edit.findViewById(R.id.buttonProceed).performClick();
		assertTrue(edit.isFinishing());
		home.resume();
		assertEquals("Здравствуйте, Anna Petrova!", text(screen, R.id.fullName));
	}

	@Test
	public void logoutClearsThePremiumAccountAndTurnsAdsBackOn() {
		// Premium ten days ahead disables ads as soon as the account loads, before any screen is
		// open.
		signIn("Anna", now() + 10 * 86400);
		assertTrue(Application.getInstance().adDisabled());
		FragmentContentActivity screen = openHome();
		assertTrue(text(screen, R.id.accountType).startsWith("Аккаунт: премиум до "));

		screen.findViewById(R.id.buttonLogout).performClick();
		Harness.await(() -> shown(screen, R.id.layoutAuthRequire));
		assertFalse(shown(screen, R.id.layoutLoadedInfo));
		assertFalse(Application.getInstance().adDisabled());
		assertFalse(account().isAutorized());
		assertFalse(account().isPremium());
		// A separately made Settings must also see no token, not only the in-memory account.
		assertEquals("", new com.sytatro.account.Settings(screen).getToken());
	}

	@Test
	public void loginPromptGoesOnToSignInOrCloses() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The prompt is its own activity started from the host. OK finishes it and starts sign-in
		// from the prompt; Cancel only finishes it.
		account().showDialogLoginRequire(host);
		RequireAuthDialogActivity prompt = Harness.next(host, RequireAuthDialogActivity.class);
		prompt.findViewById(R.id.buttonOk).performClick();
		assertTrue(prompt.isFinishing());
		Harness.next(prompt, SignInActivity.class);

		account().showDialogLoginRequire(host);
		RequireAuthDialogActivity later = Harness.next(host, RequireAuthDialogActivity.class);
		later.findViewById(R.id.buttonCancel).performClick();
		assertTrue(later.isFinishing());
		assertNull(shadowOf(later).getNextStartedActivity());
	}

	@Test
	public void premiumPromptGoesOnToTheDisableAdsLinkOrCloses() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		account().showDialogPremiumRequire(host);
		RequirePremiumDialogActivity prompt = Harness.next(host, RequirePremiumDialogActivity.class);
		// OK opens the same disable-ads link that MonetizeManager opens. Cancel starts nothing and
		// must not turn ads off.
		prompt.findViewById(R.id.buttonOk).performClick();
		assertTrue(prompt.isFinishing());
		Intent open = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(prompt.getString(R.string.DISABLEAD_APPMARKET_LINK), open.getDataString());

		account().showDialogPremiumRequire(host);
		RequirePremiumDialogActivity later = Harness.next(host, RequirePremiumDialogActivity.class);
		later.findViewById(R.id.buttonCancel).performClick();
		assertTrue(later.isFinishing());
		assertNull(shadowOf(later).getNextStartedActivity());
		assertFalse(Application.getInstance().adDisabled());
	}

	@Test
	public void aTokenCountsOnlyWithMoreThanHalfAnHourLeft() {
		// Expiries sit 5 seconds either side of 30 minutes from now: now plus 1795 is refused and
		// now plus 1805 is accepted. An expiry of 0 is refused.
		account().getSettings().setAuthInfo("t", (int) (now() + 30 * 60 - 5));
		assertFalse(account().isAutorized());
		account().getSettings().setAuthInfo("t", (int) (now() + 30 * 60 + 5));
		assertTrue(account().isAutorized());
		account().getSettings().setAuthInfo("t", 0);
		assertFalse(account().isAutorized());
	}

	@Test
	public void premiumNeedsASignInAndAFutureEndDateThatOnlyRises() {
		String token = signIn("Anna", now() - 60);
		assertFalse(account().isPremium());
		assertFalse(Application.getInstance().adDisabled());

		long end = now() + 86400;
		server.setPremiumEnd(token, end);
		// Clearing the loaded flag makes the reload start anew rather than being taken as already
		// done.
		account().setIsLoaded(false);
		account().loadAccountInfo(null);
		Harness.await(() -> account().isPremium());
		assertTrue(Application.getInstance().adDisabled());

		server.setPremiumEnd(token, 0);
		account().setIsLoaded(false);
		account().loadAccountInfo(null);
		Harness.await(() -> account().isLoaded());
		// A later end of 0 from the server does not lower the stored end date, so premium stays
		// on.
		assertEquals(end, account().getPremiumEndDate());
		assertTrue(account().isPremium());

		// A token with only a minute left fails the half-hour rule, and premium then turns off
		// with the sign-in.
		account().getSettings().setAuthInfo(token, (int) (now() + 60));
		assertFalse(account().isPremium());
	}
}
