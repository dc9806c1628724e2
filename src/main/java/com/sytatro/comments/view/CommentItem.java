package com.sytatro.comments.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytatro.bestrecipes.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/** One comment of the list: its author's avatar and name, its date and its text. */
public class CommentItem extends LinearLayout {
	protected ImageView commentAvatar;
	protected TextView commentAuthor, commentDate, commentText;

	public CommentItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.comment_item, this);
		commentAvatar = (ImageView) findViewById(R.id.commentAvatar);
		commentAuthor = (TextView) findViewById(R.id.commentAuthor);
		commentDate = (TextView) findViewById(R.id.commentDate);
		commentText = (TextView) findViewById(R.id.commentText);
	}

	/** The author is the account's first and last name, or its nickname when it has no name. */
	public void setCommentInfo(JSONObject comment) {
		JSONObject account = comment.optJSONObject("account_info");
		String name = (account.optString("firstname") + " " + account.optString("lastname")).trim();
		commentAuthor.setText(name.length() > 0 ? name : account.optString("nickname"));
		commentDate.setText(new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date(comment.optLong("created") * 1000)));
		commentText.setText(comment.optString("comment"));
		ImageLoader.getInstance().displayImage(account.optString("avatar_url"), commentAvatar);
	}
}
