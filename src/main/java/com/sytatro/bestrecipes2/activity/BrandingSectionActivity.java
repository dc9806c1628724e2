/*
 * Shows the ad Branding network's section as a full page. The action bar title comes from that
 * network's section title, and Utils builds the section view. If no view can be built, the
 * activity closes at once. Otherwise the view replaces the page content.
 */
package com.sytatro.bestrecipes2.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.sytatro.AD.ADManager;
import com.sytatro.AD.networks.Branding;
import com.sytatro.AD.networks.branding.Utils;
import com.sytatro.bestrecipes.AbstractActivity;
import com.sytatro.bestrecipes.R;

public class BrandingSectionActivity extends AbstractActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_content, "typeLinear");

        getSupportActionBar().setTitle(((Branding) ADManager.getInstance().getAdNetwork("Branding")).getSectionTitle());

        ViewGroup sectionLayout = Utils.createSectionLayout(BrandingSectionActivity.this);

        if (sectionLayout == null) {
            finish();
        } else {
            // Existing children of the page content are removed first, so the branding section is
            // the only view shown.
            getPageView().getPageContent().removeAllViews();
            getPageView().getPageContent().addView(sectionLayout);
        }
    }
}
