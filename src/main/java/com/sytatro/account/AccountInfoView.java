/*
 * Shows the current account as a view: a greeting, avatar and account type when authorized, or a
 * sign-in prompt otherwise. It reads all of its state from the application's Account on each
 * updateUI call. Buttons start sign-in, profile editing or logout. The owner registers the inner
 * receiver so account-loaded broadcasts redraw the view, and later unregisters it with the
 * matching call.
 */
package com.sytatro.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountInfoView extends LinearLayout implements OnClickListener {

    /**
     * Field initializers run after super(context), so getContext is already available here.
     */
    protected LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    protected ImageView avatar;
    protected TextView fullName;
    protected TextView created;
    protected TextView accountType;
    protected Button buttonEditAccountInfo;
    protected Button buttonLogout;
    protected LinearLayout layoutLoadedInfo;
    protected LinearLayout layoutAuthRequire;
    protected Button buttonAuthorizeNow;
    protected AccountLoadedBroadcastReceiver accountLoadedBR;
    
    public AccountInfoView(Context context) {
        super(context);
        // Inflates into this layout itself, so the ids below are found among its children.
        inflater.inflate(R.layout.account_info_view, this);
        setOrientation(VERTICAL);

        avatar = (ImageView) findViewById(R.id.avatar);

        fullName = (TextView) findViewById(R.id.fullName);
        created = (TextView) findViewById(R.id.created);
        accountType = (TextView) findViewById(R.id.accountType);

        buttonEditAccountInfo = (Button) findViewById(R.id.buttonEditAccountInfo);
        buttonEditAccountInfo.setOnClickListener(this);

        buttonLogout = (Button) findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(this);

        layoutLoadedInfo = (LinearLayout) findViewById(R.id.layoutLoadedInfo);
        layoutAuthRequire = (LinearLayout) findViewById(R.id.layoutAuthRequire);
        // The whole prompt area is clickable and is handled as a sign-in tap.
        layoutAuthRequire.setOnClickListener(this);

        updateUI();
    }

    public void updateUI() {
        Account acc = Application.getInstance().getAccount();
        // When unauthorized, only the prompt is shown, and the earlier name and avatar stay in the
        // hidden views.
        if (!acc.isAutorized()) {
            layoutLoadedInfo.setVisibility(View.GONE);
            layoutAuthRequire.setVisibility(View.VISIBLE);
            return;
        }

        ImageLoader.getInstance().displayImage(acc.getAvatarUrl(), avatar);

        // The resource string holds a format placeholder for the full name and is parsed as HTML.
        fullName.setText(Html.fromHtml(String.format(getResources().getString(R.string.accountInfoView_HelloUser), acc.getFullname())));

        if (acc.isPremium()) {
            // The end date is in seconds, and casting to long before multiplying by 1000 keeps it
            // from overflowing int: 3,000,000 s gives 3,000,000,000 ms, above the int maximum of
            // 2,147,483,647. The date is formatted as dd MMM yyyy in the default locale.
            accountType.setText(Html.fromHtml(String.format(getResources().getString(R.string.accountInfoView_AccountTypePremium), new SimpleDateFormat("dd MMM yyyy").format(new Date(1000 * (long) acc.getPremiumEndDate())))));
        } else {
            accountType.setText(Html.fromHtml(getResources().getString(R.string.accountInfoView_AccountTypeBase)));
        }

        layoutAuthRequire.setVisibility(View.GONE);
        layoutLoadedInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
            case R.id.layoutAuthRequire: {

                // Sign-in needs the network, so without it a toast is shown and nothing opens.
                if (!Application.getInstance().getUpdater().isNetworkAvailable()) {
                    Utils.showToast(getResources().getString(R.string.updateInternetDisabled));
                    return;
                }

                // getContext must be an Activity, or this cast throws ClassCastException.
                Application.getInstance().getAccount().showSignInActivity((Activity) getContext());
                break;
            }
            case R.id.buttonEditAccountInfo: {

                if (!Application.getInstance().getUpdater().isNetworkAvailable()) {
                    Utils.showToast(getResources().getString(R.string.updateInternetDisabled));
                    return;
                }

                Application.getInstance().getAccount().showProfileEditActivity((Activity) getContext());
                break;
            }
            case R.id.buttonLogout: {
                // Logout needs no network; it broadcasts, and if the receiver is registered the
                // view redraws as unauthorized.
                Application.getInstance().getAccount().logout();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Registers on the view's Context for the account-loaded action; a second call creates and
     * registers another receiver and replaces the stored reference.
     */
    public void registerReciver() {
        IntentFilter filter = new IntentFilter(Account.BROADCASTNAME_ACCOUNT_LOADED);
        accountLoadedBR = new AccountLoadedBroadcastReceiver();
        this.getContext().registerReceiver(accountLoadedBR, filter);
    }
    
    public void unRegisterReciver() {
    	// Must follow registerReciver, since it unregisters the receiver stored there.
    	this.getContext().unregisterReceiver(accountLoadedBR);
    }    

    public class AccountLoadedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Boolean status = intent.getBooleanExtra(Account.BROADCASTFIELD_IS_LOADED, false);
            // Redraws from the Account's current state on each account-loaded broadcast.
            updateUI();
        }
    }

}
