/*
 * Shows a dialog that loads recipe menu categories and lets the user pick one with radio buttons.
 * prepareUI adds a spinner to the description's container, sets the texts, then asks the remote
 * menu data for categories; the callback hides the spinner and either fills a radio group or shows
 * an empty or error message. The OK button reaches the caller's listener only once a category is
 * checked, and getSelectedCategoryId then reads the chosen category's id from that button's tag.
 */
package com.sytatro.bestrecipes2.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu;
import com.sytatro.bestrecipes2.data.Factory;
import com.sytatro.bestrecipes2.data.RecipeMenuData;
import com.sytatro.bestrecipes2.utils.Utils;

import java.util.ArrayList;

public class RecipeMenuSelectCategoryModalDialog extends AbstractModalDialog 
{
	protected ProgressBar progress;
	protected RadioGroup      radioGroup;

	
	public RecipeMenuSelectCategoryModalDialog(Context ctx)
	{
		super( ctx );
		prepareUI();
	}

	protected void prepareUI()
	{
		progress = new ProgressBar( getContext() );
		LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		progressLp.gravity      = Gravity.CENTER;
		// Margins are given in dp and converted to pixels for this display.
		progressLp.topMargin    = Utils.convertDpToPixel(10, getContext());
		progressLp.bottomMargin = Utils.convertDpToPixel(10, getContext());		
		((ViewGroup)dialogDescription.getParent()).addView(progress, progressLp);
		
		((LinearLayout.LayoutParams)buttonCancel.getLayoutParams()).leftMargin = Utils.convertDpToPixel(10, getContext());
		layoutButtons.setOrientation(LinearLayout.HORIZONTAL);

		setTitle(R.string.dialog_RecipeMenuSelectCategory_Title);
		dialogDescription.setVisibility(View.GONE);
		setButtonOkText(R.string.dialog_RecipeMenuSelectCategory_ButtokSelect);
		setButtonCancelText(R.string.dialog_RecipeMenuSelectCategory_ButtonCancel);


		// The callback may arrive later; until then radioGroup stays null, which both the OK
		// handler and getSelectedCategoryId check for.
		RecipeMenuData menuData = (RecipeMenuData)Factory.getRemoteData(RecipeMenuData.class);
		menuData.getData(new RecipeMenuData.OnDataListener()
		{
			
			@Override
			public void onData(ArrayList<RecipeMenu.Category> data)
			{
				progress.setVisibility(View.GONE);
				if (data != null && data.size() > 0)
				{
					radioGroup = new RadioGroup(getContext());
					((ViewGroup)dialogDescription.getParent()).addView(radioGroup,    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
			                  RadioGroup.LayoutParams.WRAP_CONTENT);
					lp.topMargin = Utils.convertDpToPixel(5, getContext());

					for (int i = 0; i < data.size(); i++)
					{
						RadioButton rb = new RadioButton(getContext());
			            rb.setLayoutParams(lp);
			            rb.setText(data.get(i).title);
			            // Each button's id is its list index, so the checked id also indexes the
			            // group's children; the category id goes in the tag.
			            rb.setId(i);
			            rb.setTag(data.get(i).id);
			            rb.setPadding(Utils.convertDpToPixel(getContext().getResources().getDimension(R.dimen.theme_dialogSelectOrder_RadioPaddingLeft), getContext()), 0, 0, 0);
			            rb.setButtonDrawable(R.drawable.radiobutton_states);
			    		radioGroup.addView(rb);
					}

				}
				else
				{
					// A null or empty list leaves radioGroup null, so pressing OK only shows the
					// select-a-category toast.
					setDescription(R.string.dialog_RecipeMenuSelectCategory_Empty);
					dialogDescription.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onError()
			{
				setDescription(R.string.dialog_RecipeMenuSelectCategory_Error);
				dialogDescription.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		});
		
		
	}

	@Override
	public void setOnClickListener(final android.view.View.OnClickListener listener)
	{
		super.setOnClickListener(listener);
		
		// Replaces the OK listener set by super, so Cancel still calls the listener directly while
		// OK is gated on a selection.
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (radioGroup != null && radioGroup.getCheckedRadioButtonId() != -1)
					listener.onClick(v);
				else
					Utils.showToast(R.string.dialog_RecipeMenuSelectCategory_ErrorSelectCategory);
			}
		});
	}

	public String getSelectedCategoryId()
	{
		String catId = null;
		if (radioGroup != null)
		{
			// radio button ids are their indexes in the group
			int radioButtonID = radioGroup.getCheckedRadioButtonId();
			if (radioButtonID >= 0)
			{
				View radioButton = radioGroup.getChildAt(radioButtonID);
				// For example, a checked id of 2 picks the third child, and its tag holds that
				// category's id.
				catId            = (String)radioButton.getTag();
			}
		}
		return catId;
	}
	
	
}
