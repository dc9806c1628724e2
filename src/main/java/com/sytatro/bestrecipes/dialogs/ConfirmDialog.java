/*
 * Activity shown as a yes/no dialog whose message comes from the CONFIRM_TEXT extra. OK finishes
 * with RESULT_OK and Cancel finishes with RESULT_CANCELED.
 */
package com.sytatro.bestrecipes.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sytatro.bestrecipes.R;

public class ConfirmDialog extends Activity {
	
	public static final int CONFIRM_DIALOG_ID = 10;
	public static final String CONFIRM_TEXT = "confirmText";	
	protected TextView confirmText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
				
		confirmText = (TextView) findViewById(R.id.confirmText);
		Intent intent = getIntent();
		confirmText.setText(intent.getStringExtra(CONFIRM_TEXT));
		
		
	}
	
	/**
	 * Both outcomes attach the same intent with update=true. Callers must read the result code,
	 * not the extra, to tell OK from Cancel.
	 */
	protected void sendResult(Boolean isOk) {
		Intent intent = new Intent(null, Uri.parse("content://shopingcart/update"));
		intent.putExtra("update", true);
		if (isOk) {
			setResult(Activity.RESULT_OK, intent);	
		} else {
			setResult(Activity.RESULT_CANCELED, intent);		
		}		
	}

	public void onClick(View clikView) {
		switch (clikView.getId()) {
		case R.id.buttonOk:
			sendResult(true);
			finish();
			break;
		case R.id.buttonCancel:
			sendResult(false);
			finish();
			break;
		}
	}
}
