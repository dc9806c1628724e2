/*
 * Provides a modal dialog for editing a note's text. The OK button passes the typed text to the
 * registered OnChangeNoteListener, logs a tracker event and closes the dialog. Cancel only logs
 * and closes, so the caller never sees the edit.
 */
package com.sytatro.bestrecipes.notes;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.dialogs.AbstractModalDialog;
import com.sytatro.bestrecipes2.utils.Tracker;

public class AddNoteDialog extends AbstractModalDialog implements
		View.OnClickListener {
	
	public interface OnChangeNoteListener {
        public void onChange(String noteText);
    }
	
	protected EditText editText;
	protected OnChangeNoteListener listener;
	 
	public AddNoteDialog(Context ctx){
		super(ctx, R.layout.recipe_dialog_note_add);
		editText = (EditText)findViewById(R.id.editText);
		// Registers this dialog as its own click listener so that onClick below handles the
		// buttonOk and buttonCancel ids.
		setOnClickListener(this);
	}
	
	public void setNoteText(String note){
		editText.setText(note);
	}
	
	public void setOnChangeNoteListener(OnChangeNoteListener listener){
		this.listener = listener;
	}
	
	/**
	 * If no listener is set, the typed text is dropped without any error.
	 */
	protected void changeNote(){
		if (listener!=null){
			listener.onChange(editText.getText().toString());
		}
	}
	
	@Override
	public void onClick(View clikView) {
		switch (clikView.getId()) {
		case R.id.buttonOk: 
			// The listener gets the text before dismiss() closes the dialog.
			changeNote();
			Application
					.getInstance()
					.getTracker()
					.trackEvent(Tracker.TrackerName.APP_TRACKER, "noteDialogAdd",
							"clickedAddNote", "", 1L);
			dismiss();
			break;
		case R.id.buttonCancel: 
			Application
					.getInstance()
					.getTracker()
					.trackEvent(Tracker.TrackerName.APP_TRACKER, "noteDialogAdd",
							"clickedCancelNote", "", 1L);
			dismiss();
			break;
		}
	}

}
