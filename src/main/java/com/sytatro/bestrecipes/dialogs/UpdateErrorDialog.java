/*
 * Reports a failed update with a title, a description and a single OK button; Cancel is hidden,
 * and any click closes the activity.
 */
package com.sytatro.bestrecipes.dialogs;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.R;

public class UpdateErrorDialog extends AbstractDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		dialogTitle.setText(R.string.dialog_UpdateError_Title);
		dialogDescription.setText(R.string.dialog_UpdateError_Description);
		buttonOk.setText(R.string.dialog_UpdateError_buttonOk);
		buttonCancel.setVisibility(View.GONE);
		
	}	
	
	@Override
	public void onClick(View clikView) {
		finish();
	}
	
}
