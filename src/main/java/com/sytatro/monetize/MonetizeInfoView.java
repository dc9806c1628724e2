/*
 * A horizontal layout holding one full-width button. Clicking the button goes to MonetizeManager,
 * which opens the market link.
 */
package com.sytatro.monetize;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sytatro.bestrecipes.R;

/** The home screen's disable-ads offer: a button that opens the disable-ads link. */
public class MonetizeInfoView extends LinearLayout implements View.OnClickListener {
	protected Activity activity;

	public MonetizeInfoView(Activity activity) {
		super(activity);
		this.activity = activity;
		Button button = new Button(activity);
		// The fixed id lets the button be found with findViewById(R.id.buttonDisableAD).
		button.setId(R.id.buttonDisableAD);
		button.setText(R.string.disableAd);
		button.setOnClickListener(this);
		addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View view) {
		MonetizeManager.getInstance().openDisableAdActivity(activity);
	}
}
