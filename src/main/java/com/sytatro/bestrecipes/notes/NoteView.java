package com.sytatro.bestrecipes.notes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.utils.Tracker;

/**
 * Shows one recipe note, read from the database by noteId, and a button that opens an
 * AddNoteDialog filled with the current text. The dialog is created lazily and reused. Its
 * listener calls changeNoteText, which stores the note or, when the text is blank, deletes it and
 * shows the default placeholder string. The host must forward onSaveInstanceState and
 * onRestoreSavedInstanceState so that the dialog's state survives recreation.
 */
public class NoteView extends LinearLayout implements View.OnClickListener {
	
	public static final String INSTANCESTATE_ADDNOTEDIALOG = "addNoteDialog";
	
	protected LayoutInflater inflater;
	protected TextView noteText;
	protected Button buttonAddNote;
	protected int noteId;
	protected AddNoteDialog addNoteDialog;

	public NoteView(Context context, int noteId) {
		super(context);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recipe_note_view, this);
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		noteText = (TextView)findViewById(R.id.noteText);
		buttonAddNote = (Button)findViewById(R.id.buttonAddNote);
		buttonAddNote.setOnClickListener(this);
		
		this.noteId = noteId;
		
		// The text view is filled from the database before the constructor returns.
		loadNote();
		
	}
	
	protected void loadNote(){
		Cursor cr = Application.getInstance().getDB().getRecipeNoteById(noteId);
		// If the cursor is null or has no rows, the text view keeps whatever text the layout
		// inflated.
		if (cr!=null && cr.moveToFirst()){
			setNoteText(cr.getString(cr.getColumnIndex("NoteText")));
		}
		if (cr!=null){
			cr.close();
		}
		
	}
	
	protected void setNoteText(String noteText){
		this.noteText.setText(noteText);
	}

	public void changeNoteText(String noteText) {
		setNoteText(noteText);
		// Text made only of whitespace counts as empty: the note row is deleted and the
		// placeholder replaces the text that was just set. Any other text is stored untrimmed.
		if (noteText.trim().length()==0){
			Application.getInstance().getDB().deleteNote(this.noteId);
			setNoteText(getResources().getString(R.string.recipeNoteTextDefault));
		} else {
			Application.getInstance().getDB().addNote(this.noteId, noteText);
		}
	}

	protected AddNoteDialog getAddNoteModalDialog() {
		// Only one dialog is created per view, so repeated opens and state saving all work on the
		// same instance.
		if (addNoteDialog == null) {
			addNoteDialog = new AddNoteDialog(getContext());
			addNoteDialog
					.setOnChangeNoteListener(new AddNoteDialog.OnChangeNoteListener() {
						@Override
						public void onChange(String noteText) {
							changeNoteText(noteText);
						}
					});
		}
		return addNoteDialog;
	}

	protected void openAddNoteDialog() {
		Intent intent = new Intent(getContext(), AddNoteDialog.class);
		String noteText = this.noteText.getText().toString();
		// The placeholder is swapped for an empty string so that the user edits an empty field
		// instead of the placeholder. A saved note whose text equals the placeholder also opens
		// empty.
		if (noteText.equals(getResources().getString(R.string.recipeNoteTextDefault))){
			noteText = "";
		}
		getAddNoteModalDialog().setNoteText(noteText);
		getAddNoteModalDialog().show();
		Application
				.getInstance()
				.getTracker()
				.trackEvent(Tracker.TrackerName.APP_TRACKER, "noteDialogAdd", "open",
						"", 1L);
	}

	@Override
	public void onClick(View clikView) {
		switch (clikView.getId()) {
		case R.id.buttonAddNote:
			openAddNoteDialog();
		}
	}
	
	public void onRestoreSavedInstanceState(Bundle savedInstanceState){
		if (savedInstanceState!=null){
			Bundle dialogState = savedInstanceState.getBundle(INSTANCESTATE_ADDNOTEDIALOG);
			if (dialogState!=null){
				// Creates the dialog if needed, so a restored state can be applied before the user
				// has opened it.
				getAddNoteModalDialog().onRestoreInstanceState(dialogState);
			}
		}
	}
	
	// передаем данные для сохранения
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState();
		// The dialog's state is saved only if the dialog was ever created. The getter here
		// therefore never creates a new one.
		if (addNoteDialog!=null){
			outState.putBundle(INSTANCESTATE_ADDNOTEDIALOG, getAddNoteModalDialog().onSaveInstanceState());
		}
	}
	
}
