/*
 * Shows a modal dialog where the user writes a comment on one piece of content and posts it. A
 * text watcher keeps a live character counter up to date. Pressing OK runs isFormFilled, disables
 * OK and calls addComment, whose loader callbacks hide the progress dialog, enable OK again and
 * dismiss the dialog. On a successful post, addComment builds a local JSON record of the comment
 * and passes it to the OnAddCommentListener, which must be set through setOnAddListener before OK
 * is pressed. Cancel dismisses the dialog, and Rules opens the rules screen through
 * CommentManager.
 */
package com.sytatro.comments;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.sytatro.bestrecipes2.dialogs.AbstractModalDialog;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AddCommentModalDialog extends AbstractModalDialog implements View.OnClickListener {

    public static final String FIELD_NAME_CONTENT_ID = "contentId";
    public static final String FIELD_NAME_COMMENT_OBJECT = "commentObject";
    public static final String FIELD_NAME_COMMENT_ID = "commentId";

    /**
     * Sent as the content_id parameter of the add request; it is fixed for the life of the dialog.
     */
    protected int contentId = 0;
    protected EditText commentEdit;
    protected TextView commentText;
    protected TextView commentChars;
    protected Button buttonRules;
    protected OnAddCommentListener listener;
    
    public AddCommentModalDialog(Context ctx, int contentId) {
        super(ctx, R.layout.comment_dialog_add);

        this.contentId = contentId;
        
        commentEdit = (EditText)this.findViewById(R.id.commentEdit);
        commentText = (TextView)this.findViewById(R.id.commentText);
        commentChars = (TextView)this.findViewById(R.id.commentChars);
        // The counter starts at "0/500" and afterTextChanged rewrites it with the current length,
        // so typing 12 characters shows "12/500". The 500 is only displayed; nothing in this class
        // limits the length.
        commentChars.setText("0/500");
        commentEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                commentChars.setText(s.length()+"/500");
            }
        });
        buttonRules = (Button)this.findViewById(R.id.buttonRules);
        
        // OK starts enabled; onClick disables it while a request is in flight, and both loader
        // callbacks enable it again.
        buttonOk.setEnabled(true);
        
        // The dialog is the single click listener for itself and its three buttons, and onClick
        // dispatches on the view id.
        this.setOnClickListener(this);
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonRules.setOnClickListener(this);
    }
    
    public void setOnAddListener(OnAddCommentListener listener){
        this.listener = listener;
    }

    /**
     * Posts the comment with the account token. Both callbacks hide the progress dialog, enable
     * the OK button disabled in onClick again for the next comment and dismiss this dialog.
     */
    protected void addComment(){
        // The text is URL-encoded as UTF-8 so that spaces, '&' or '=' in the comment cannot break
        // the query string. If encoding throws, the catch keeps the unencoded text and the request
        // still goes out.
        String encodedComment = commentEdit.getText().toString();
        try{
            encodedComment = URLEncoder.encode(encodedComment, "UTF-8");
        }catch (Exception e) {}
        final Application app = Application.getInstance();
        app.showProgressDialog(this.getContext());
        
        // The query carries contentId, the app language, the encoded comment and the account's
        // auth token, so an account with settings must exist here.
        app.getUpdater().getUrlLoader().getJSONUrl(String.format("https://api.cookbook.example/comment/add/?content_id=%s&content_type=recipe&language=%s&comment=%s&auth_token=%s", contentId, app.getLanguage(), encodedComment, app.getAccount().getSettings().getToken()), new UrlLoader.OnUrlLoadJsonListener() {
            
            @Override
            public void onError(String description) {
                // On failure the dialog cleans up the same way as on success but shows the error
                // toast instead.
                System.out.print(description);
                app.hideProgressDialog();
                buttonOk.setEnabled(true);
                Utils.showToast(getContext().getResources().getString(R.string.accountAddComment_CommentError));
                dismiss();
            }
            
            @Override
            public void onComplete(JSONObject content) {
                try {
                    // optString gives an empty string for a missing status, so any reply without
                    // status "ok" skips the listener and both toasts and goes straight to cleanup.
                    if(content.optString("status").equals("ok")){   
                        // With status "ok" but no "data", the success toast still shows, but no
                        // record reaches the listener.
                        if(content.has("data")){
                            String commentId =  content.getJSONObject("data").getString("comment_id");
                            
                            JSONObject commentObj = new JSONObject();
                            // The record is built from the edit field, which isFormFilled has
                            // already trimmed, not from the encoded string.
                            commentObj.put("comment", commentEdit.getText().toString());
                            // Seconds, using integer division: for example 5250 ms / 1000 gives 5.
                            commentObj.put("created",System.currentTimeMillis() / 1000L);
                            commentObj.put("id",commentId);

                            // Author details are copied from the local account into a nested
                            // account_info object, with account_id beside it, so the caller gets a
                            // complete record without fetching it from the server.
                            JSONObject accountInfo = new JSONObject();
                            accountInfo.put("nickname", app.getAccount().getNickname());
                            accountInfo.put("avatar_url", app.getAccount().getAvatarUrl());
                            accountInfo.put("firstname", app.getAccount().getFirstname());
                            accountInfo.put("lastname", app.getAccount().getLastname());
                            commentObj.put("account_info", accountInfo);
                            commentObj.put("account_id", app.getAccount().getAccountId());
                            if(listener != null){
                                listener.onAddComment(commentObj);
                            }
                        }
                        Utils.showToast(getContext().getResources().getString(R.string.accountAddComment_CommentAdded));
                    }
                } catch (Exception e) {}
                app.hideProgressDialog();
                buttonOk.setEnabled(true);
                dismiss();
            }
        });
    }
    
    /**
     * Resets the label colour, trims the text and writes it back, then reports false and colours
     * the label as an error if nothing is left. For example "   " becomes "" and returns false.
     * Writing the text back also fires the text watcher, so the counter shows the trimmed length.
     */
    public Boolean isFormFilled(){
        commentText.setTextColor(getContext().getResources().getColor(R.color.activityFontColor));
        String comment = String.valueOf(commentEdit.getText());
        comment = comment.trim();
        commentEdit.setText(comment);
        Boolean fillStatus = true;
        if (commentEdit.length() <= 0){
            commentText.setTextColor(getContext().getResources().getColor(R.color.errorColor));
            fillStatus = false;
        }
        return fillStatus;
    }
    
    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
        case R.id.buttonOk:
            if(this.isFormFilled()){
                // Disabling OK before the request starts stops a second tap from posting the
                // comment twice; the tracker event is sent only for input that passed the check.
                buttonOk.setEnabled(false);
                addComment();
                Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "commentDialog", "addComment", "", 1L);
            }
            break;
        case R.id.buttonCancel:
            this.dismiss();
            break;
        case R.id.buttonRules:
            // The rules open as a separate activity, and this dialog stays as it is.
            new CommentManager().showDialogRules(this.getContext());
            break;
        default:
            break;
        }
    }
    
    /**
     * Receives the record built locally in addComment, after the server has accepted the comment.
     */
    public interface OnAddCommentListener {
        public void onAddComment(JSONObject commentInfo);
    }
}
