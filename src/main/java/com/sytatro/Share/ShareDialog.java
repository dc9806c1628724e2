/*
 * Shows the share targets in a narrow dialog-like activity with one button per provider and
 * forwards a tap to Share.shareByType. The provider list and the entity to share arrive as
 * serializable intent extras written by Share.showShareDialog. The window width is capped and set
 * before the views are looked up.
 */
package com.sytatro.Share;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.R;

import java.util.ArrayList;

public class ShareDialog extends Activity implements OnClickListener {
    public static final String FIELD_PROVIDERS = "shareProviders";
    public static final String FIELD_ENTITYINFO = "shareEntityInfo";
    protected static final int MAX_WIDTH = 500;
    protected TextView dialogTitle;
    protected LinearLayout layoutButtons;
    protected EntityInfo entityInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the default layout; subclasses can call the two-argument form with another layout
        // that still has dialogTitle and layoutButtons views.
        onCreate(savedInstanceState, R.layout.share_dialog_layout);
    }

    public void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because Android only accepts window features
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        updateDialogWidth();

        dialogTitle = (TextView) findViewById(R.id.dialogTitle);
        layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons);
        dialogTitle.setText(R.string.share_dialog_Title);

        // Button ids are the provider positions used by Share.shareByType
        @SuppressWarnings("unchecked")
        ArrayList<MenuItemInfo> providers = (ArrayList<MenuItemInfo>) getIntent().getSerializableExtra(FIELD_PROVIDERS);
        if (providers != null && providers.size() > 0) {
            for (int i = 0; i < providers.size(); i++) {
                // Each button is inflated from its own layout with no parent and gets its params
                // before it is added.
                final Button button = (Button) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_button, null);
                button.setId(i);
                button.setText(providers.get(i).title);
                button.setOnClickListener(this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The gap between buttons is 10 raw pixels, not scaled by density.
                lp.topMargin = 10;
                button.setLayoutParams(lp);
                layoutButtons.addView(button);
            }
        }

        // Read once here; onClick uses this stored value for every tap.
        entityInfo = (EntityInfo) getIntent().getSerializableExtra(FIELD_ENTITYINFO);
    }

    public int getWindowWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Caps the screen width at MAX_WIDTH, so a 720 px screen gives 500 and a 480 px screen
        // gives 480.
        return (metrics.widthPixels <= MAX_WIDTH) ? metrics.widthPixels : MAX_WIDTH;

    }

    protected void updateDialogWidth() {
        try {
            // Leaves a 50 px margin, so the window is 450 px wide on a 720 px screen and 430 px on
            // a 480 px one; a failure is only printed.
            getWindow().setLayout(getWindowWidth() - 50, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    @Override
    public void onClick(View clikView) {
        // The button id is the provider position, and getInstance returns a Share whose cached
        // list has the fixed order the buttons were built from.
        Share.getInstance().shareByType(this, clikView.getId(), entityInfo);
    }
}
