/*
 * Signs the user in through the server's login page in a WebView and then loads the account. When
 * the account is already authorized, onCreate skips the page and shows the success block with the
 * full name. Otherwise the nested WebView client checks each page start: a success URL passes its
 * token and expiry to showAuthSuccess, and a fail URL shows the error block. showAuthSuccess saves
 * the token and expiry together with the SSO host's cookies, then reloads the account. The
 * try-again button reloads the login page and the proceed button closes the screen.
 */
package com.sytatro.account;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytatro.bestrecipes.AbstractActivity;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.sytatro.bestrecipes2.utils.Tracker;

public class SignInActivity extends AbstractActivity implements OnClickListener  {

    protected ProgressBar progressBar;
    protected WebView webView;
    protected LinearLayout blockAuthError;
    protected LinearLayout blockAuthSuccess;
    /**
     * Major release number, set in onCreate before the WebView client can run.
     */
    protected int osVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.account_activity_signin, "typeLinear");

        getSupportActionBar().setTitle(R.string.accountSignIn_activityTitle);
        Application.getInstance().getTracker().trackPageView(Tracker.TrackerName.APP_TRACKER, "/account/signInActivity");

        pageView.disableSideMargins();
        // Major Android version, e.g. "4.4" -> 4, "10" -> 10
        osVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);

        // Cookies must be accepted so the login page's session cookies exist to be read in
        // showAuthSuccess.
        CookieManager.getInstance().setAcceptCookie(true);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AccountWebViewClient());

        CookieSyncManager.createInstance(webView.getContext()).sync();


        blockAuthError = (LinearLayout)findViewById(R.id.blockAuthError);
        blockAuthSuccess = (LinearLayout)findViewById(R.id.blockAuthSuccess);

        if (Application.getInstance().getAccount().isAutorized())
            showAuthSuccess();
        else
            showLoginPage();
    }

    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
            case R.id.buttonAuthTryAgain:
                showLoginPage();
                break;
            case R.id.buttonAuthProceed:
                finish();
                break;
        }
    }

    protected void showLoginPage() {
        // Only the language varies here. The screen is reset to the WebView with both result
        // blocks hidden, as needed after a retry.
        webView.loadUrl(UrlLoader.localUrl(String.format("https://backend.recipes-app.example/auth/login/?appmulti_id=1&language=%s", Application.getInstance().getLanguage())));
        blockAuthError.setVisibility(View.GONE);
        blockAuthSuccess.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    protected void showAuthError() {
        webView.setVisibility(View.GONE);
        blockAuthSuccess.setVisibility(View.GONE);
        blockAuthError.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the account is already signed in: it fills the header from the known full name
     * without any request, so the progress bar is shown and hidden again at once.
     */
    protected void showAuthSuccess() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        blockAuthError.setVisibility(View.GONE);

        blockAuthSuccess.setVisibility(View.VISIBLE);
        TextView successHeader = (TextView)findViewById(R.id.textAuthSuccessHeader);
        successHeader.setText(String.format(getResources().getString(R.string.accountSignIn_textAuthSuccessHeader), Application.getInstance().getAccount().getFullname()));
        progressBar.setVisibility(View.GONE);
    }

    protected void showAuthSuccess(String token, int expireTime) {
        final Application app = Application.getInstance();

        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // ProfileEditActivity later sets these cookies back on the same host. They are stored with
        // the token and expiry in a single save.
        String cookies = CookieManager.getInstance().getCookie(UrlLoader.localUrl("http://sso.profile-host.example"));
        app.getAccount().getSettings().setAuthInfo(token, expireTime, cookies);
        // The success block appears only in onComplete, once the full name is loaded. Until then
        // only the progress bar shows, and on error the error block takes its place.
        app.getAccount().loadAccountInfo(new Account.OnLoadAccountInfoListener() {
            @Override
            public void onError() {
                showAuthError();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                TextView successHeader = (TextView)findViewById(R.id.textAuthSuccessHeader);
                successHeader.setText(String.format(getResources().getString(R.string.accountSignIn_textAuthSuccessHeader), app.getAccount().getFullname()));
                blockAuthError.setVisibility(View.GONE);
                blockAuthSuccess.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    private class AccountWebViewClient extends WebViewClient {

        /**
         * Returning true means the client does all loading itself through loadUrl. With osVersion
         * 4, a URL containing /auth/success loads and is caught by onPageStarted; with osVersion
         * 2, it is dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
            // Query is left out of the log, it may carry the auth token
            Log.d("Auth", "shouldOverrideUrlLoading: " + String.valueOf(newUrl).split("\\?")[0]);
            // Old Android versions do not load the success page
            if (osVersion > 2 || newUrl.indexOf("/auth/success") == -1)
                view.loadUrl(newUrl);

            return true;
        }

        @Override
        public void onPageStarted(final WebView visitedView, String visitedUrl, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            Log.d("Auth", "onPageStarted: " + String.valueOf(visitedUrl).split("\\?")[0]);
            // Success and failure are detected when a page starts, taking the token and
            // expire_time query parameters straight from the URL. Both checks run, each on its own
            // substring.
            if (visitedUrl.indexOf("/auth/success") > -1) {
                Uri uri = Uri.parse(visitedUrl);
                showAuthSuccess(uri.getQueryParameter("token"), Integer.valueOf(uri.getQueryParameter("expire_time")));
            }

            if (visitedUrl.indexOf("/auth/fail") > -1)
                showAuthError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pairs with onPageStarted, which shows the bar for each page.
            progressBar.setVisibility(View.GONE);
        }

    }

}
