/*
 * Draws the view's image as a circle inside a ring border. onDraw turns the drawable into a bitmap
 * and scales it so its shorter side spans the circle's diameter. It centers the bitmap through a
 * shader matrix, fills the inner circle and strokes the ring. The border is 3dp wide and white
 * until setBorderColor changes it.
 */
package com.fenrivio.Other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private final float borderWidth;

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 3 density-independent pixels, so on a density 2.0 screen borderWidth is 6px.
		borderWidth = 3 * getResources().getDisplayMetrics().density;
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(borderWidth);
		paintBorder.setColor(Color.WHITE);
	}

	public void setBorderColor(int borderColor) {
		paintBorder.setColor(borderColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn without an image or when padding leaves no room.
		if (bitmap == null || width <= 0 || height <= 0) {
			return;
		}
		float radius = Math.min(width, height) / 2f;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;

		// the bitmap fills the circle, centered and cropped
		float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: a 200x100 bitmap in a 100x100 unpadded area gives radius 50 and scale 1. It is
		// shifted by (50-100, 50-50) = (-50, 0), so the middle 100 columns land in the circle.
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);

		// The stroke is centered at radius minus half the border, so it spans from radius -
		// borderWidth to radius and stays inside the view, just outside the fill.
		canvas.drawCircle(cx, cy, radius - borderWidth, paint);
		canvas.drawCircle(cx, cy, radius - borderWidth / 2f, paintBorder);
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables other than BitmapDrawable are rendered into a new bitmap at their intrinsic
		// size, or at the view's size when that size is not positive.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect bounds = new Rect(drawable.getBounds());
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		// Restores the drawable's own bounds so the temporary setBounds does not move it
		// elsewhere.
		drawable.setBounds(bounds);
		return bitmap;
	}
}
