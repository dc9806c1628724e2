/*
 * Warns the user before a full database update. Cancel opens the ad-disabling activity through
 * MonetizeManager, OK only closes the dialog, and both close it afterwards.
 */
package com.sytatro.bestrecipes.dialogs;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.R;
import com.sytatro.monetize.MonetizeManager;

public class WarningAllDbUpdateDialog extends AbstractDialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		dialogTitle.setText(R.string.dialog_WarningUpdateAllDB_Title);
		dialogDescription.setText(R.string.dialog_WarningUpdateAllDB_Description);
		buttonOk.setText(R.string.dialog_WarningUpdateAllDB_buttonOk);
		buttonCancel.setText(R.string.dialog_WarningUpdateAllDB_buttonCancel);
		
	}	
	
	@Override
	public void onClick(View clikView) {
		// Only buttonCancel has a case here; OK goes straight to finish.
		switch (clikView.getId()) {        
	        case R.id.buttonCancel:
				MonetizeManager.getInstance().openDisableAdActivity(this);
			break;
		}
		
		WarningAllDbUpdateDialog.this.finish();
	}		
	
}
