/*
 * Shows a form for creating, editing or deleting a recipe-menu category. A non-empty categoryId
 * switches saving from add to update and shows the delete button. Saves and deletes go through the
 * RecipeMenuData from Factory. A loading layout replaces the form until the async callback calls
 * prepareView. Results reach an optional OnChangeListener. The context must be an Activity,
 * because it is cast to one for the keyboard and for UI-thread calls.
 */
package com.sytatro.bestrecipes2.view.RecipeMenu;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu;
import com.sytatro.bestrecipes2.data.Factory;
import com.sytatro.bestrecipes2.data.RecipeMenuData;
import com.sytatro.bestrecipes2.dialogs.ConfirmModalDialog;
import com.sytatro.bestrecipes2.utils.Utils;

public class AddMenuCategoryView extends LinearLayout implements View.OnClickListener {
    /**
     * Used here only to build the counter text; this class does not limit the description length.
     */
    public static int DESCRIPTION_MAX_CHARS = 500;

    protected OnChangeListener onChangeListener;

    protected View formLayout;
    protected View loadingLayout;
    protected TextView categoryTitleView;
    protected EditText categoryTitleEdit;
    protected TextView descriptionText;
    protected TextView descriptionChars;
    protected EditText descriptionEdit;
    protected Button buttonOk;
    protected Button buttonCancel;
    protected Button buttonDelete;
    /**
     * Null or empty means a new category. This choice controls both the save path and whether the
     * delete button is visible.
     */
    protected String categoryId;

    public AddMenuCategoryView(Activity context){
        this(context, null);
    }

    /**
     * The layout is inflated into this view before any findViewById call, so the views it looks up
     * exist.
     */
    public AddMenuCategoryView(Activity context, String categoryId) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_recipemenu_addcategory, this);

        loadingLayout = findViewById(R.id.loadingLayout);
        formLayout = findViewById(R.id.formLayout);

        categoryTitleView = (TextView)findViewById(R.id.categoryTitleView);
        categoryTitleEdit = (EditText)findViewById(R.id.categoryTitleEdit);

        descriptionText = (TextView)findViewById(R.id.descriptionText);
        descriptionChars = (TextView)findViewById(R.id.descriptionChars);
        descriptionEdit = (EditText)findViewById(R.id.descriptionEdit);
        // Refreshes the "n/500" counter after every edit to the description.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        updateChars();
                    }
                });
            }
        });
        descriptionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }
                // Returning false leaves the editor action to its default handling after the
                // keyboard is hidden.
                return false;
            }
        });

        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buttonDelete = (Button) findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(this);

        // Assigned before prepareView, because prepareView reads it to decide whether the delete
        // button is visible.
        this.categoryId = categoryId;
        prepareView();
    }

    public void hideSoftKeyboard(){
        if(((Activity)getContext()).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) ((Activity)getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity)getContext()).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Puts the view back into its editable state: title label black, form visible, loading hidden.
     * Callbacks call this after each network result to undo the loading state set before the
     * request.
     */
    public void prepareView(){
        updateChars();
        categoryTitleView.setTextColor(getResources().getColor(R.color.black));
        loadingLayout.setVisibility(GONE);
        formLayout.setVisibility(VISIBLE);
        if(categoryId != null && categoryId.length() > 0){
            buttonDelete.setVisibility(VISIBLE);
        } else {
            buttonDelete.setVisibility(GONE);
        }
    }

    public void newCategory(){
        clear();
        prepareView();
    }

    /**
     * Calls clear first, so the fields and id are reset before the category's values are written
     * in. Delete becomes visible if the category's id is non-empty.
     */
    public void setCategory(RecipeMenu.Category category){
        clear();
        categoryId = category.id;
        categoryTitleEdit.setText(category.title);
        descriptionEdit.setText(category.description);
        prepareView();
    }

    /**
     * Resetting categoryId here means the next save adds a new category instead of updating the
     * previous one.
     */
    protected void clear(){
        categoryId = null;
        categoryTitleEdit.setText("");
        descriptionEdit.setText("");
    }

    /**
     * For a 12-character description the counter reads "12/500".
     */
    protected void updateChars(){
        descriptionChars.setText(descriptionEdit.getText().length()+ "/" + DESCRIPTION_MAX_CHARS);
    }

    public void setOnChangeListener(OnChangeListener listener){
        this.onChangeListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for every button before the action runs.
        hideSoftKeyboard();
        switch(view.getId()){
            case R.id.buttonOk:
                saveCategory();
                break;
            case R.id.buttonCancel:
                if(onChangeListener != null)
                    onChangeListener.onCancel();
                break;
            case R.id.buttonDelete:
                showConfirmDeleteDialog();
                break;
        }
    }

    /**
     * Trims the title in place, so "  Soup " becomes "Soup" in the field. A title made only of
     * spaces ends up empty, turns the label red and fails.
     */
    public Boolean isFormFilled(){
        categoryTitleView.setTextColor(getResources().getColor(R.color.black));

        String title = String.valueOf(categoryTitleEdit.getText());
        categoryTitleEdit.setText(title.trim());

        Boolean result = true;
        if(categoryTitleEdit.length() <= 0){
            categoryTitleView.setTextColor(getResources().getColor(R.color.red));
            result = false;
        }
        return result;
    }

    /**
     * Checks run in a fixed order: form first, then login. Nothing is sent unless both pass.
     */
    public void saveCategory(){
        if(!isFormFilled()){
            Utils.showToast(R.string.fragment_RecipeMenuCategory_ViewAddCategory_FillError);
        } else if(!Application.getInstance().getAccount().isAutorized()){
            Application.getInstance().getAccount().showDialogLoginRequire(getContext());
        } else {
            // The form stays hidden until one of the callback methods calls prepareView.
            loadingLayout.setVisibility(VISIBLE);
            formLayout.setVisibility(GONE);

            RecipeMenuData menuData = (RecipeMenuData) Factory.getRemoteData(RecipeMenuData.class);
            if(categoryId != null && categoryId.length() > 0){
                menuData.updateCategory(categoryId, categoryTitleEdit.getText().toString(), descriptionEdit.getText().toString(), 0, null, getOnChangeListener());
            } else {
                menuData.addCategory(categoryTitleEdit.getText().toString(), descriptionEdit.getText().toString(), getOnChangeListener());
            }
        }
    }

    /**
     * One listener serves both add and update, so an update also shows the added-successfully
     * toast. On success the form is cleared, which returns the view to new-category mode before
     * onAdd is called.
     */
    protected RecipeMenuData.OnChangeCategoryDataListener getOnChangeListener(){
        return new RecipeMenuData.OnChangeCategoryDataListener(){
            @Override
            public void onChange(RecipeMenu.Category category) {
                Utils.showToast(R.string.fragment_RecipeMenuCategory_ViewAddCategory_AddedSuccesfully);
                clear();
                prepareView();
                if(onChangeListener != null)
                    onChangeListener.onAdd(category);
            }

            // On error the entered text and categoryId are kept, so the user can retry the same
            // save.
            @Override
            public void onError() {
                prepareView();
                Utils.showToast(R.string.fragment_RecipeMenuCategory_ViewAddCategory_Error);
            }
        };
    }

    /**
     * Only the dialog's OK button triggers deletion. The dialog is dismissed after any click it
     * reports.
     */
    protected void showConfirmDeleteDialog(){
        final ConfirmModalDialog confirmDialog = new ConfirmModalDialog(getContext());
        confirmDialog.setTitle(R.string.fragment_RecipeMenuCategory_ViewAddCategory_ConfirmDialog_Title);
        confirmDialog.setDescription(R.string.fragment_RecipeMenuCategory_ViewAddCategory_ConfirmDialog_Description);
        confirmDialog.setButtonOkText(R.string.fragment_RecipeMenuCategory_ViewAddCategory_ConfirmDialog_ButtonOkText);
        confirmDialog.setButtonCancelText(R.string.fragment_RecipeMenuCategory_ViewAddCategory_ConfirmDialog_ButtonCancelText);
        confirmDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getId() == R.id.buttonOk){
                    removeCategory();
                }
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Uses the current categoryId. This path is reachable only through the delete button, which
     * prepareView shows only when that id is non-empty.
     */
    protected void removeCategory(){
        loadingLayout.setVisibility(VISIBLE);
        formLayout.setVisibility(GONE);

        RecipeMenuData menuData = (RecipeMenuData) Factory.getRemoteData(RecipeMenuData.class);
        menuData.deleteCategory(categoryId, 0, new RecipeMenuData.OnDeleteCategoryDataListener(){
            @Override
            public void onDelete(String id) {
                Utils.showToast(R.string.fragment_RecipeMenuCategory_ViewAddCategory_DeletedSuccesfully);
                clear();
                prepareView();
                if(onChangeListener != null)
                    onChangeListener.onDelete(id);
            }

            @Override
            public void onError() {
                prepareView();
                Utils.showToast(R.string.fragment_RecipeMenuCategory_ViewAddCategory_Error);
            }
        });
    }

    /**
     * onAdd is called after both adding and updating, onDelete after a deletion, and onCancel when
     * the cancel button is pressed.
     */
    public interface OnChangeListener {
        void onAdd(RecipeMenu.Category category);
        void onDelete(String id);
        void onCancel();
    }
}
