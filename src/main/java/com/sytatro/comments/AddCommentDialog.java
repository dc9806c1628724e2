package com.sytatro.comments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 *
 *         Диалог "Добавление комментария"
 *
 */
public class AddCommentDialog extends Activity {

    /**
     * Result extra key holding the comment id string assigned by the server.
     */
    public static final String FIELD_NAME_COMMENT_ID = "commentId";

    /**
     * Ключ для объекта комментария с полями
     */
    public static final String FIELD_NAME_COMMENT_OBJECT = "commentObject";


    /**
     * Intent extra read in onCreate; if it is absent, contentId stays 0.
     */
    public static final String FIELD_NAME_CONTENT_ID = "contentId";
    /**
     * Поле ввода комментария
     */
    protected EditText commentEdit;

    /**
     * Заголовок формы
     */
    protected TextView commentText;

    /**
     * Счётчик символов комментария
     */
    protected TextView commentChars;

    /**
     * Максимальная длина комментария
     */
    protected int MAX_COMMENT_LENGTH = 500;

    /**
     * Recipe id used both in the request URL and in the result Uri.
     */
    protected int contentId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.comment_dialog_add);

        contentId = getIntent().getIntExtra(FIELD_NAME_CONTENT_ID, 0);

        commentEdit = (EditText) findViewById(R.id.commentEdit);
        commentText = (TextView) findViewById(R.id.commentText);
        commentChars = (TextView) findViewById(R.id.commentChars);
        // Starts the counter at "0/500"; after that, each edit rewrites it, so 12 typed characters
        // show "12/500".
        commentChars.setText("0/" + MAX_COMMENT_LENGTH);
        commentEdit.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public void onTextChanged(final CharSequence s, int start,
                                                                         int before, int count) {
                                               }


                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start,
                                                                             int count, int after) {
                                               }


                                               @Override
                                               public void afterTextChanged(final Editable s) {

                                                   // The Editable is captured as final so the posted
                                                   // Runnable reads its length when it runs.
                                                   runOnUiThread(new Runnable() {
                                                       public void run() {
                                                           commentChars.setText(s.length() + "/" + MAX_COMMENT_LENGTH);
                                                       }
                                                   });
                                               }
                                           }

        );

        ((Button) findViewById(R.id.buttonOk)).setEnabled(true);
    }

    /**
     * Sends the comment; the response arrives later in one of the two listener callbacks, and both
     * of them close the activity.
     */
    protected void addComment() {
        String commentEncoded = commentEdit.getText().toString();
        try {
            // URLEncoder encodes a space as '+' and '&' as %26, so "a b&c" becomes "a+b%26c". If
            // encoding throws, the raw text is sent unchanged.
            commentEncoded = URLEncoder.encode(commentEncoded, "UTF-8");

        } catch (Exception ignored) {

        }
        final Application app = Application.getInstance();
        // %s formats the int contentId as plain decimal, for example content_id=42.
        app.getUpdater().getUrlLoader().getJSONUrl(String.format
                ("https://api.recipes.example/comment/add/?content_id=%s&content_type=recipe&language=%s&comment=%s&auth_token=%s",
                        contentId, app.getLanguage(), commentEncoded, app.getAccount().getSettings().getToken()),
                new UrlLoader.OnUrlLoadJsonListener() {
                    @Override
                    public void onComplete(JSONObject result) {
                        try {
                            // optString returns an empty string when "status" is missing, so a
                            // missing status is treated as failure and does not throw.
                            if (result.optString("status").equals("ok")) {
                                // When the status is ok but "data" is missing, the toast still
                                // shows but no result is set, so the caller gets Android's default
                                // RESULT_CANCELED.
                                if (result.has("data")) {
                                    JSONObject data = result.getJSONObject("data");
                                    String newCommentId = data.getString("comment_id");

                                    // Формируем объект комментария
                                    JSONObject comment = new JSONObject();

                                    // Uses the text currently in the field, which isFormFilled has
                                    // already trimmed.
                                    comment.put("comment", commentEdit.getText().toString());
                                    // Unix time in seconds, taken on the device rather than from
                                    // the server.
                                    comment.put("created", System.currentTimeMillis() / 1000);
                                    comment.put("id", newCommentId);

                                    JSONObject accountInfo = new JSONObject();
                                    accountInfo.put("nickname", app.getAccount().getNickname());
                                    accountInfo.put("avatar_url", app.getAccount().getAvatarUrl());
                                    accountInfo.put("firstname", app.getAccount().getFirstname());
                                    accountInfo.put("lastname", app.getAccount().getLastname());

                                    comment.put("account_info", accountInfo);
                                    comment.put("account_id", app.getAccount().getAccountId());

                                    // Используем Uri чтобы возвращать целевой объект, для которого добавлен комменатарий.
                                    Uri targetRecipe = Uri.parse("content://recipe/" + contentId);
                                    // Формируем результат
                                    Intent resultData = new Intent(null, targetRecipe);
                                    // The caller receives the new id and the whole comment
                                    // serialized as a JSON string.
                                    resultData.putExtra(FIELD_NAME_COMMENT_ID, newCommentId);
                                    resultData.putExtra(FIELD_NAME_COMMENT_OBJECT, comment.toString());
                                    setResult(Activity.RESULT_OK, resultData);
                                }
                                app.showToast(getResources().getString(R.string.accountAddComment_CommentAdded));
                            }

                        } catch (Exception ignored) {
                        }

                        // Runs after any parse exception as well, so the dialog always closes once
                        // a response arrives.
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        // Logs the error text, shows the failure toast and closes the dialog as
                        // cancelled.
                        System.out.print(error);
                        app.showToast(getResources().getString(R.string.accountAddComment_CommentError));
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                    }
                }
        );
    }

    /**
     * Validate input data and return "true" if all fields is valid
     */
    public Boolean isFormFilled() {
        // Resets the label colour first, so a previous error highlight disappears once the input
        // becomes valid.
        Boolean filled = true;

        // Set default color of field label
        commentText.setTextColor(getResources().getColor(R.color.activityFontColor));

        String strCommentEdit = String.valueOf(commentEdit.getText());
        // Writes the trimmed text back into the field, so "  hi " becomes "hi" and whitespace-only
        // input becomes empty and fails the check below.
        commentEdit.setText(strCommentEdit.trim()); // Clean Whitespace

        // Validate comment
        if (commentEdit.length() <= 0) {
            // Marks the label with the error colour; the field keeps its text.
            commentText.setTextColor(getResources().getColor(R.color.errorColor));
            filled = false;
        }

        return filled;
    }

    /**
     * Handler button Clicks
     *
     * @param view Current selected view
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonOk:// BUTTON OK CLICKED
                // The button is disabled so a second tap cannot send a duplicate request while the
                // first is pending. The analytics event is recorded as soon as the request starts,
                // whatever its outcome.
                if (isFormFilled()) {
                    ((Button) findViewById(R.id.buttonOk)).setEnabled(false);
                    addComment();
                    GoogleAnalyticsTracker.getInstance().trackEvent("commentDialog", "addComment", "", 1);
                }
                break;

            case R.id.buttonCancel:// BUTTON CANCEL CLICKED
                // Closes without setting a result.
                finish();
                break;

            case R.id.buttonRules:
                // Only shows the rules; the form stays open.
                new CommentManager().showDialogRules(this);
                break;

        }
    }
}
