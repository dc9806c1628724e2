/*
 * Dialog offering premium, with its texts set on the views the base dialog provides. OK opens the
 * screen MonetizeManager starts with openDisableAdActivity, Cancel only records the choice, and
 * both events go to the app tracker.
 */
package com.sytatro.account;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.dialogs.AbstractDialog;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.monetize.MonetizeManager;

public class RequirePremiumDialogActivity extends AbstractDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogTitle.setText(R.string.accountDialogRequirePremium_DescriptionHeader);
        dialogDescription.setText(R.string.accountDialogRequirePremium_Description);
        buttonOk.setText(R.string.accountDialogRequirePremium_ButtonOk);
        buttonCancel.setText(R.string.accountDialogRequirePremium_ButtonLater);

    }

    @Override
    public void onClick(View view) {

        switch ((view.getId())) {
            case R.id.buttonOk:
                MonetizeManager.getInstance().openDisableAdActivity(this);
                Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "accountDialogRequirePremium", "buttonOk","", 1L);
                break;
            case R.id.buttonCancel:
                Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "accountDialogRequirePremium", "buttonLater","", 1L);
                break;

        }

        // Reached for every click, whatever its id, so the dialog always closes after the premium
        // screen is started or the choice is tracked.
        finish();
    }
}
