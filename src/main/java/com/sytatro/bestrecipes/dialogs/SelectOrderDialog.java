/*
 * Activity shown as a dialog for choosing how a recipe list is sorted. It turns the incoming
 * ORDERBY_FIELD and ORDERBY_TYPE extras into one preselected radio button. On OK or Cancel it
 * turns the checked button back into a field name and ASC or DESC. The field names match CookBook
 * column names: Title, PublishDate, Rating and VotesCount. Both buttons return the same kind of
 * intent, and only the result code differs.
 */
package com.sytatro.bestrecipes.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import com.sytatro.bestrecipes.R;

public class SelectOrderDialog extends Activity {
	
	/**
	 * These extra keys are used both to read the current order and to return the chosen one, so
	 * the caller and the dialog share one pair of names.
	 */
	public static final String ORDERBY_FIELD = "orderByField";
	public static final String ORDERBY_TYPE = "orderByType";
	public static final int SELECT_ORDER_DIALOG_ID = 13;
	
	/**
	 * One button for each field and direction; sendResult maps each button back to its pair of
	 * strings.
	 */
	protected RadioButton orderByTitleAscendingRadioButton;
	protected RadioButton orderByTitleDescendingRadioButton;
	protected RadioButton orderByPublicationDateAscendingRadioButton;
	protected RadioButton orderByPublicationDateDescendingRadioButton;
	protected RadioButton orderByRatingAscendingRadioButton;
	protected RadioButton orderByRatingDescendingRadioButton;
	protected RadioButton orderByVotesCountAscendingRadioButton;
	protected RadioButton orderByVotesCountDescendingRadioButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_selectorder);
				
		orderByTitleAscendingRadioButton = (RadioButton) findViewById(R.id.orderByTitleAscendingRadioButton);
		orderByTitleDescendingRadioButton = (RadioButton) findViewById(R.id.orderByTitleDescendingRadioButton);
		orderByPublicationDateAscendingRadioButton  = (RadioButton) findViewById(R.id.orderByPublicationDateAscendingRadioButton);
		orderByPublicationDateDescendingRadioButton =  (RadioButton) findViewById(R.id.orderByPublicationDateDescendingRadioButton);
		orderByRatingAscendingRadioButton  = (RadioButton) findViewById(R.id.orderByRatingAscendingRadioButton);
		orderByRatingDescendingRadioButton  = (RadioButton) findViewById(R.id.orderByRatingDescendingRadioButton);
		orderByVotesCountAscendingRadioButton = (RadioButton) findViewById(R.id.orderByVotesCountAscendingRadioButton);
		orderByVotesCountDescendingRadioButton  = (RadioButton) findViewById(R.id.orderByVotesCountDescendingRadioButton);
		
		
		Intent intent = getIntent();
		// A field value outside the four known names, or no value at all, leaves every button
		// unchecked. For example, Rating with DESC checks orderByRatingDescendingRadioButton.
		if ("Title".equals(intent.getStringExtra(ORDERBY_FIELD))) {
			// Any type other than exactly "ASC", including a missing one, preselects descending.
			if ("ASC".equals(intent.getStringExtra(ORDERBY_TYPE))) {
				orderByTitleAscendingRadioButton.setChecked(true);
			} else {
				orderByTitleDescendingRadioButton.setChecked(true);
			}
		} else if ("PublishDate".equals(intent.getStringExtra(ORDERBY_FIELD))) {
			if ("ASC".equals(intent.getStringExtra(ORDERBY_TYPE))) {
				orderByPublicationDateAscendingRadioButton.setChecked(true);
			} else {
				orderByPublicationDateDescendingRadioButton.setChecked(true);
			}
		} else if ("Rating".equals(intent.getStringExtra(ORDERBY_FIELD))) {
			if ("ASC".equals(intent.getStringExtra(ORDERBY_TYPE))) {
				orderByRatingAscendingRadioButton.setChecked(true);
			} else {
				orderByRatingDescendingRadioButton.setChecked(true);
			}
		} else if ("VotesCount".equals(intent.getStringExtra(ORDERBY_FIELD))) {
			if ("ASC".equals(intent.getStringExtra(ORDERBY_TYPE))) {
				orderByVotesCountAscendingRadioButton.setChecked(true);
			} else {
				orderByVotesCountDescendingRadioButton.setChecked(true);
			}
		}
		
	}
	
	protected void sendResult(Boolean isOk) {
		// These stay empty when no button is checked, so the caller can then receive empty field
		// and type strings.
		String orderByField = "";
		String orderByType = "";
		
		// Buttons are tested in a fixed order and the first checked one wins. For example,
		// PublishDate ascending yields PublishDate and ASC.
		if (orderByTitleAscendingRadioButton.isChecked()) {
			orderByField = "Title";
			orderByType = "ASC";
		} else if (orderByTitleDescendingRadioButton .isChecked()) {
			orderByField = "Title";
			orderByType = "DESC";
		} else if (orderByPublicationDateAscendingRadioButton.isChecked()) {
			orderByField = "PublishDate";
			orderByType = "ASC";
		} else if (orderByPublicationDateDescendingRadioButton.isChecked()) {
			orderByField = "PublishDate";
			orderByType = "DESC";
		} else if (orderByRatingAscendingRadioButton.isChecked()) {
			orderByField = "Rating";
			orderByType = "ASC";
		} else if (orderByRatingDescendingRadioButton.isChecked()) {
			orderByField = "Rating";
			orderByType = "DESC";
		} else if (orderByVotesCountAscendingRadioButton.isChecked()) {
			orderByField = "VotesCount";
			orderByType = "ASC";
		} else if (orderByVotesCountDescendingRadioButton.isChecked()) {
			orderByField = "VotesCount";
			orderByType = "DESC";
		}		
		
		// The URI only labels the result; the order itself travels in the two extras.
		Intent intent = new Intent(null,
				Uri.parse("content://orderby/change"));
		intent.putExtra(ORDERBY_FIELD, orderByField);
		intent.putExtra(ORDERBY_TYPE, orderByType);	
				
		if (isOk) {
			setResult(Activity.RESULT_OK, intent);	
		} else {
			// Cancel still returns the currently checked order, marked RESULT_CANCELED. The caller
			// must check the code to tell it from OK.
			setResult(Activity.RESULT_CANCELED, intent);		
		}		
	}

	/**
	 * Clicks from any view other than the OK and Cancel buttons are ignored.
	 */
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
