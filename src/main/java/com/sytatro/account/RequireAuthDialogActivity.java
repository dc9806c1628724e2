/*
 * Dialog asking the user to sign in, with its texts set on the title, description and button views
 * the base dialog provides. OK opens the sign-in screen through the account and Cancel does not;
 * each choice is logged to the app tracker.
 */
package com.sytatro.account;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.dialogs.AbstractDialog;
import com.sytatro.bestrecipes2.utils.Tracker;

public class RequireAuthDialogActivity extends AbstractDialog {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogTitle.setText(R.string.accountDialogRequireAth_DescriptionHeader);
        dialogDescription.setText(R.string.accountDialogRequireAth_Description);
        buttonOk.setText(R.string.accountDialogRequireAth_ButtonAuthorizeNow);
        buttonCancel.setText(R.string.accountDialogRequireAth_ButtonAuthorizeLater);
    }

    @Override
    public void onClick(View view) {

        switch ((view.getId())) {
            case R.id.buttonOk:
                Application.getInstance().getAccount().showSignInActivity(this);
                Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "accountDialogRequireAuth", "buttonAuthorizeNow","", 1L);
                break;
            case R.id.buttonCancel:
                Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "accountDialogRequireAuth", "buttonAuthorizeLater","", 1L);
                break;
        }

        // Runs after every click, including ids matched by neither case, so the dialog closes once
        // the sign-in screen has been started or the choice logged.
        finish();
    }

}
