/*
 * Shows a dialog with no title whose description is HTML from a string resource, with clickable
 * green links. OK opens the ad-disabling activity through MonetizeManager, and every click then
 * closes the dialog.
 */
package com.sytatro.bestrecipes.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.sytatro.bestrecipes.R;
import com.sytatro.monetize.MonetizeManager;

public class OurPlansDialog extends AbstractDialog { 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		dialogTitle.setVisibility(View.GONE);
		dialogDescription.setText(Html.fromHtml(getResources().getString(R.string.dialog_OurPlans_Description)));
		dialogDescription.setLinksClickable(true);
		dialogDescription.setLinkTextColor(getResources().getColor(R.color.green));
		// LinkMovementMethod makes the links in the HTML respond to taps; without it they are
		// drawn but do nothing.
		dialogDescription.setMovementMethod(LinkMovementMethod.getInstance()); 
		buttonOk.setText(R.string.dialog_OurPlans_buttonOk);
		buttonCancel.setText(R.string.dialog_OurPlans_buttonCancel);
		
	}	
	
	@Override
	protected void updateDialogWidth(){
		try{
			// Unlike the base class, leaves no margin, so the dialog uses the full capped width of
			// up to 700 px.
			getWindow().setLayout(getWindowWidth(), LayoutParams.WRAP_CONTENT);
		}
		catch(Exception e){
			System.out.print(e.getMessage());
		}
	}	
	
	@Override
	public void onClick(View clikView) {
		switch (clikView.getId()) {    
			case R.id.buttonOk:
				MonetizeManager.getInstance().openDisableAdActivity(this);
                                break;
	        
	        
		}
		
		// Runs for every clicked view, so Cancel only closes the dialog.
		OurPlansDialog.this.finish();
	}
}
