/*
 * Shows a message bar over the activity's content view: a text and an action button whose click
 * hides the bar and then calls the optional listener. getInstance keeps one static instance and
 * replaces it for a different activity. show inflates the bar once, attaches it to
 * android.R.id.content when detached and updates it on the UI thread.
 */
package com.fenrivio.Other;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenrivio.R;

public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private static MessageBar instance;

	private Activity activity;
	private boolean more;
	private View container;

	private MessageBar(Activity activity) {
		this.activity = activity;
	}

	public static MessageBar getInstance(Activity activity) {
		// Activities are compared by identity, so a new activity gets a fresh instance with no
		// inflated bar.
		if (instance == null || instance.activity != activity) {
			instance = new MessageBar(activity);
		}
		return instance;
	}

	/** more: the message may take several lines */
	public void init(Activity activity, boolean more) {
		this.activity = activity;
		this.more = more;
	}

	public void show(final String message, final String action, final int icon, final OnMessageClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
				if (container == null) {
					container = LayoutInflater.from(activity).inflate(R.layout.mb__messagebar, content, false);
				}
				// The bar is inflated without attaching, so it is added here; the parent check
				// keeps a repeated show from adding it twice.
				if (container.getParent() == null) {
					content.addView(container);
				}

				TextView messageView = (TextView) container.findViewById(R.id.mbMessage);
				messageView.setText(message);
				// With more false, a long message is cut to one line.
				messageView.setMaxLines(more ? Integer.MAX_VALUE : 1);

				Button button = (Button) container.findViewById(R.id.mbButton);
				button.setText(action);
				// -1 means no icon; resource 0 clears the button's left drawable.
				button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						container.setVisibility(View.GONE);
						if (listener != null) {
							listener.onMessageClick();
						}
					}
				});

				container.setVisibility(View.VISIBLE);
				container.bringToFront();
			}
		});
	}
}
