/*
 * Stand-in for the Facebook Android SDK 3.x widget com.facebook.widget.WebDialog and its
 * FeedDialogBuilder. Instead of Facebook's web page it shows the post (name, caption,
 * description) with Share and Cancel. Its listener hears the outcome once: Share with an open
 * session gives a post_id; Cancel or Back a FacebookOperationCanceledException; no open session a
 * FacebookException, without showing the dialog. Nothing is posted anywhere.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Shows whichever of name, caption and description are set; show(), Share and the cancel listener
 * all report through complete(), whose completed flag passes only the first outcome on.
 */
public class WebDialog extends Dialog {

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean completed;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
		setTitle("Facebook");

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String key : new String[] { "name", "caption", "description" }) {
			if (parameters.getString(key) != null) {
				TextView text = new TextView(context);
				text.setText(parameters.getString(key));
				layout.addView(text);
			}
		}
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle();
				// Unlike the real dialog, whose post_id comes from Facebook, this one joins "to"
				// (default "me"), "_" and the current milliseconds, e.g. "me_1234".
				values.putString("post_id", WebDialog.this.parameters.getString("to", "me") + "_" + System.currentTimeMillis());
				complete(values, null);
				dismiss();
			}
		});
		layout.addView(share);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the feed dialog"));
			}
		});
	}

	@Override
	public void show() {
		if (session == null || !session.isOpened()) {
			complete(null, new FacebookException("Attempted to use a Session that was not open."));
			return;
		}
		super.show();
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed) {
			completed = true;
			if (listener != null) {
				listener.onComplete(values, error);
			}
		}
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters == null ? new Bundle() : parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}
}
