/*
 * Builds a modal dialog with no system title and a white background from a layout that is expected
 * to hold views with the ids dialogTitle, dialogDescription, layoutButtons, buttonOk and
 * buttonCancel. The constructor inflates the layout, looks those views up and sizes the window.
 * After that, the setters fill in texts. Each overload taking a resource id resolves the string
 * and then calls the String version. Both buttons share one click listener, so the listener has to
 * tell them apart by the view it receives.
 */
package com.sytatro.bestrecipes.dialogs;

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

public class AbstractModalDialog extends Dialog {

	/** Максимальная ширина окна */
	protected static final int MAX_WIDTH = 700;

	protected TextView dialogTitle, dialogDescription;
	protected Button buttonOk, buttonCancel;
	protected LinearLayout layoutButtons;

	/**
	 * 
	 * @param ctx
	 *            котекст окна
	 */
	public AbstractModalDialog(Context ctx) {
		// Falls back to the default dialog layout when no layout id is given.
		this(ctx, R.layout.theme2_dialog_abstract_layout);
	}

	/**
	 * 
	 * @param ctx
	 *            контекст окна
	 * @param layoutId
	 *            макет диалогового окна
	 */
	public AbstractModalDialog(Context ctx, int layoutId) {
		super(ctx);

		// The feature must be requested before setContentView, because Android rejects feature
		// requests once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(layoutId);

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		// All view lookups must run after setContentView. If the layout lacks one of these ids,
		// the field stays null and its setter fails later.
		dialogTitle = (TextView) this.findViewById(R.id.dialogTitle);
		dialogDescription = (TextView) this.findViewById(R.id.dialogDescription);
		layoutButtons = (LinearLayout) this.findViewById(R.id.layoutButtons);
		buttonOk = (Button) this.findViewById(R.id.buttonOk);
		buttonCancel = (Button) this.findViewById(R.id.buttonCancel);

		updateDialogWidth();
	}

	public void setTitle(String title) {
		dialogTitle.setText(title);
	}

	
	@Override
	public void setTitle(int titleId) {
		// Overridden so that Dialog's resource-id title goes to the custom title view instead of
		// the hidden system title.
		this.setTitle(this.getContext().getResources().getString(titleId));
	}

	public void setDescription(String description) {
		dialogDescription.setText(description);

	}

	public void setDescription(int descriptionId) {
		this.setDescription(this.getContext().getResources().getString(descriptionId));
	}

	public void setButtonOkText(String text) {
		buttonOk.setText(text);
	}

	public void setButtonOkText(int text) {
		this.setButtonOkText(this.getContext().getResources().getString(text));
	}

	public void setButtonCancelText(String text) {
		buttonCancel.setText(text);
	}

	public void setButtonCancelText(int text) {
		this.setButtonCancelText(this.getContext().getResources().getString(text));
	}

	public void setOnClickListener(View.OnClickListener l) {
		this.buttonOk.setOnClickListener(l);
		this.buttonCancel.setOnClickListener(l);
	}

	/**
	 * узнаем размеры окна
	 * 
	 * @return ширина окна, не больше MAX_WIDTH
	 */
	protected int getWindowWidth() {
		// device width, capped at MAX_WIDTH
		Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		DisplayMetrics metricsB = new DisplayMetrics();
		display.getMetrics(metricsB);
		// Caps the width at MAX_WIDTH. A 1080-pixel-wide display gives 700, and a 480-pixel one
		// stays 480.
		return metricsB.widthPixels > MAX_WIDTH ? MAX_WIDTH : metricsB.widthPixels;
	}

	protected void updateDialogWidth() {

		try {
			// The dialog is 50 pixels narrower than the capped width, so a 1080 display gives 650
			// and a 480 display gives 430. The height follows the content.
			this.getWindow().setLayout(getWindowWidth() - 50, WindowManager.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}

}
