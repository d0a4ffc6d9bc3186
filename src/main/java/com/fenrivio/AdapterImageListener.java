/*
 * Handles the result of a Volley image request for one ImageView. A bitmap goes to the adapter's
 * setImageView along with the view's parent. A response without a bitmap gives the view a border
 * tinted with the feed background colour. If the parent's width is still 0, setImageView waits for
 * the next global layout.
 */
package com.fenrivio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

class AdapterImageListener implements ImageLoader.ImageListener {
	final AppsBuilderAdapter adapter;
	final ImageView imageView;
	final Activity activity;

	AdapterImageListener(AppsBuilderAdapter a, ImageView iv, Activity activity) {
		adapter = a;
		imageView = iv;
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		// Volley also calls this with a null bitmap while a request is pending, so the tinted
		// border acts as a placeholder.
		if (response.getBitmap() != null) {
			final Bitmap bitmap = response.getBitmap();
			final View parent = (View) this.imageView.getParent();
			if (parent.getWidth() == 0) {
				// Parent not measured yet: wait for layout before sizing the image
				ViewTreeObserver vto = parent.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first, so setImageView runs once rather
							// than on every later layout.
							parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							adapter.setImageView(activity, parent, imageView, bitmap);
						}
					});
				}
			} else {
				adapter.setImageView(activity, parent, imageView, bitmap);
			}
		} else {
			int color = Utilities.getTabletFeedBackground(activity);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.ab_border);
			drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			// setBackground exists only from API 16; older versions need setBackgroundDrawable.
			if(Utilities.hasJellyBean()) {
				imageView.setBackground(drawable);
			} else {
				imageView.setBackgroundDrawable(drawable);
			}
		}
	}
}
