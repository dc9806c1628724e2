/*
 * Builds a title-less modal dialog with a white background from a layout that must contain a
 * title, a description, a button row and OK and Cancel buttons. The constructor inflates the
 * layout, looks up these views by id and then sizes the window, so subclasses can reuse or
 * override updateDialogWidth. Each id-based text setter resolves the string resource and delegates
 * to its string overload.
 */
package com.sytatro.bestrecipes2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.R;

public class AbstractModalDialog extends Dialog
{
	static protected final int     MAX_WIDTH  =  700;

	protected TextView      	    dialogTitle;
	protected TextView      	    dialogDescription;
	protected LinearLayout        layoutButtons;
	protected Button        	    buttonOk;
	protected Button        	    buttonCancel;

	public AbstractModalDialog(Context ctx)
	{
		this(ctx, R.layout.theme2_dialog_abstract_layout);
	}

	public AbstractModalDialog(Context ctx, int layoutId)
	{
		super(ctx);

		// Must come before setContentView, because the framework rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		
		dialogTitle       = (TextView)this.findViewById(R.id.dialogTitle);
		dialogDescription = (TextView)this.findViewById(R.id.dialogDescription);
		layoutButtons     = (LinearLayout)this.findViewById(R.id.layoutButtons);
		buttonOk          = (Button)this.findViewById(R.id.buttonOk);
		buttonCancel      = (Button)this.findViewById(R.id.buttonCancel);

		// Called from the constructor, so a subclass override runs before that subclass's own
		// fields are assigned.
		updateDialogWidth();
	}

  	public void setTitle(String title)
  	{
		dialogTitle.setText(title);
	}  	

  	@Override
  	public void setTitle(int titleId)
  	{
		setTitle(getContext().getResources().getString(titleId));
	}

  	public void setDescription(String description)
  	{
		dialogDescription.setText(description);
	}
  	
  	public void setDescription(int descriptionId)
  	{
		setDescription(getContext().getResources().getString(descriptionId));
	}

  	public void setButtonOkText(String text)
  	{
		buttonOk.setText(text);
  	}
  	
  	public void setButtonOkText(int text)
  	{
		setButtonOkText(getContext().getResources().getString(text));
  	}

  	public void setButtonCancelText(String text)
  	{
		buttonCancel.setText(text);
  	}  

  	public void setButtonCancelText(int text)
  	{
		setButtonCancelText(getContext().getResources().getString(text));
  	}  	
  	
  	/**
  	 * One listener serves both buttons; it can tell them apart by the clicked view it receives.
  	 */
  	public void setOnClickListener(View.OnClickListener listener)
  	{
		buttonOk.setOnClickListener(listener);
		buttonCancel.setOnClickListener(listener);
	}  	
  	
  	protected Display getDisplay() 
  	{
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}
  	
  	protected int getWindowWidth()
  	{
		Display display    = getDisplay();
		DisplayMetrics metricsB = new DisplayMetrics();
		display.getMetrics(metricsB);
		
		// Caps the width at MAX_WIDTH pixels: a 1080-pixel-wide screen gives 700, and a 480-pixel
		// one gives 480.
		return (metricsB.widthPixels <= MAX_WIDTH) ? metricsB.widthPixels : MAX_WIDTH;
  	}

  	protected void updateDialogWidth()
  	{
		try
		{
			int w = getWindowWidth();
			// Leaves a 50-pixel margin, so the dialog is at most 650 pixels wide; any failure is
			// printed and the default size is kept.
			getWindow().setLayout(w-50, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		catch (Exception e)
		{
			System.out.print(e.getMessage());
		}

	}

}
