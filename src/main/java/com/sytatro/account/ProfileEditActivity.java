/*
 * Shows the server's profile-edit page in a WebView, opened in the saved web session by restoring
 * the stored cookies and passing the stored token in the URL. The nested WebView client checks
 * each page as it starts. A success URL hands its token and expiry to showAuthSuccess, which saves
 * them and reloads the account. A fail URL switches to the error block. The show methods each
 * choose which of the WebView, error block and success block is visible.
 */
package com.sytatro.account;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sytatro.bestrecipes.AbstractActivity;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.sytatro.bestrecipes2.utils.Tracker;

public class ProfileEditActivity extends AbstractActivity implements OnClickListener  {

    protected ProgressBar progressBar;
    protected WebView webView;
    protected LinearLayout blockError;
    protected LinearLayout blockSuccess;
    /**
     * Major release number, set in onCreate before any page loads and read by the WebView client
     * to decide whether a success URL may be loaded.
     */
    protected int osVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.account_activity_profileedit, "typeLinear");

        getSupportActionBar().setTitle(R.string.accountProfileEdit_activityTitle);
        Application.getInstance().getTracker().trackPageView(Tracker.TrackerName.APP_TRACKER, "/account/profileEditActivity");

        // Major Android version, e.g. "4.4" -> 4, "10" -> 10
        osVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
        pageView.disableSideMargins();

        // Cookies saved at sign-in are put back on the SSO host before the first page load, so the
        // edit page opens in the same web session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(UrlLoader.localUrl("http://sso.profile-host.example"), Application.getInstance().getAccount().getSettings().getCookies());

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AccountWebViewClient());

        // Syncs the cookie store after the cookie above is set and before showProfileEditPage
        // starts the first request.
        CookieSyncManager.createInstance(webView.getContext()).sync();


        blockError = (LinearLayout)findViewById(R.id.blockError);
        blockSuccess = (LinearLayout)findViewById(R.id.blockSuccess);

        showProfileEditPage();
    }

    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
            case R.id.buttonTryAgain:
                showProfileEditPage();
                break;
            case R.id.buttonProceed:
                finish();
                break;
        }
    }

    /**
     * The token and language go into the query string. The WebView is then shown and both result
     * blocks hidden, which also resets the screen when the try-again button calls this.
     */
    protected void showProfileEditPage() {
        webView.loadUrl(UrlLoader.localUrl(String.format("https://backend.recipes-app.example/auth/editprofile/?auth_token=%s&language=%s",
                Application.getInstance().getAccount().getSettings().getToken(),
                Application.getInstance().getLanguage())));
        blockError.setVisibility(View.GONE);
        blockSuccess.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    protected void showAuthError() {
        webView.setVisibility(View.GONE);
        blockSuccess.setVisibility(View.GONE);
        blockError.setVisibility(View.VISIBLE);
    }

    protected void showAuthSuccess(String token, int expireTime) {
        final Application app = Application.getInstance();

        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        blockError.setVisibility(View.GONE);

        blockSuccess.setVisibility(View.VISIBLE);

        // The two-argument setAuthInfo stores the token and expiry with an empty cookie string and
        // saves at once, so the cookies restored in onCreate are cleared in storage.
        app.getAccount().getSettings().setAuthInfo(token, expireTime);
        app.getAccount().setIsLoaded(false);
        // The progress bar shown above stays up until one of these callbacks hides it. On error,
        // the success block gives way to the error block.
        app.getAccount().loadAccountInfo(new Account.OnLoadAccountInfoListener() {
            @Override
            public void onError() {
                showAuthError();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    private class AccountWebViewClient extends WebViewClient {

        /**
         * Returning true keeps the WebView from loading the URL by itself, so the client loads it
         * with loadUrl. With osVersion 4, a URL containing /auth/success loads and reaches
         * onPageStarted. With osVersion 2, it is dropped and the screen stays as it is.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {

            // Old Android versions do not load the success page
            if (osVersion > 2 || newUrl.indexOf("/auth/success") == -1)
                view.loadUrl(newUrl);

            return true;
        }

        @Override
        public void onPageStarted(final WebView visitedView, String visitedUrl, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);

            // Success is detected when the page starts, and the token and expire_time query
            // parameters are read straight from the URL. The fail check below runs independently
            // on its own substring.
            if (visitedUrl.indexOf("/auth/success") > -1) {
                Uri uri = Uri.parse(visitedUrl);
                showAuthSuccess(uri.getQueryParameter("token"), Integer.valueOf(uri.getQueryParameter("expire_time")));
            }

            if (visitedUrl.indexOf("/auth/fail") > -1)
                showAuthError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

    }

}
