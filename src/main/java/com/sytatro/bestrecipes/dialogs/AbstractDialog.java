/*
 * Base activity for dialog-style screens. onCreate removes the title bar and inflates either the
 * default layout or one a subclass passes in. It then looks up the title, description, button row
 * and OK/Cancel buttons by id and sizes the window. Subclasses call super.onCreate before filling
 * in these views, because the fields stay null until then, and they handle both buttons in
 * onClick.
 */
package com.sytatro.bestrecipes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.R;

abstract public class AbstractDialog extends Activity  implements View.OnClickListener {

    protected final static int MAX_WIDTH = 700;
    
	protected TextView dialogTitle;
	protected TextView dialogDescription;
	protected LinearLayout layoutButtons;
	protected Button buttonOk;	
	protected Button buttonCancel;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.theme2_dialog_abstract_layout);
	}
	
	public void onCreate(Bundle savedInstanceState, int layoutId) {
		
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView and throws if
		// it comes after.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);

		dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		
		dialogDescription = (TextView) findViewById(R.id.dialogDescription);
		layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons);
		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);		
		updateDialogWidth();
	}
	
	public int getWindowWidth(){
		   Display display = getWindowManager().getDefaultDisplay();
		   DisplayMetrics metricsB = new DisplayMetrics();
		   display.getMetrics(metricsB);
		   // Caps the display width at MAX_WIDTH: a 1080 px wide display gives 700, and a 480 px
		   // wide one gives 480.
		   return metricsB.widthPixels <= MAX_WIDTH ? metricsB.widthPixels : MAX_WIDTH;
	}
	
	protected void updateDialogWidth(){
		try{
			// Subtracts a 50 px margin, so the dialog is never wider than 650 px; if this throws,
			// the message is printed and the window keeps its default size.
			getWindow().setLayout(getWindowWidth() - 50, LayoutParams.WRAP_CONTENT);
		}
		catch(Exception e){
			System.out.print(e.getMessage());
		}
	}
	
	abstract public void onClick(View clickView);
	
	
}
