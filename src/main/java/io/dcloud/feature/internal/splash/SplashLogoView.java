/*
 * initLogo and setBitmap store the drawing state and invalidate. onDraw fills the background,
 * draws the bitmap clipped to the same rounded rectangle, then strokes the border over it.
 */
package io.dcloud.feature.internal.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the logo bitmap at the given size on its background colour, with a border and, if asked, round corners.
 */
public class SplashLogoView extends View {
	boolean round;
	Bitmap bitmap;
	int width, height, border, borderColor, bgColor;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public SplashLogoView(Context context, boolean round) {
		super(context);
		this.round = round;
	}

	public float dpToPx(float dp) {
		// For example, 48 dp at density 2.0 gives 96 px.
		return dp * getResources().getDisplayMetrics().density;
	}

	public void initLogo(Bitmap bitmap, int w, int h, int border, int borderColor, int bgColor) {
		this.bitmap = bitmap;
		width = w;
		height = h;
		this.border = border;
		this.borderColor = borderColor;
		this.bgColor = bgColor;
		invalidate();
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Uses the size from initLogo, not the view's measured size; it is 0 by 0 until initLogo
		// runs.
		RectF rect = new RectF(0, 0, width, height);
		// A fifth of the width, so 20 px for a 100 px logo; 0 gives square corners.
		float radius = round ? width / 5f : 0;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bgColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		if (bitmap != null) {
			Path clip = new Path();
			clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(clip);
			canvas.drawBitmap(bitmap, null, rect, paint);
			canvas.restore();
		}
		if (border > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(border);
			paint.setColor(borderColor);
			// The stroke is centred on its path, so insetting by half the border keeps it inside:
			// a 4 px border insets 2 px.
			rect.inset(border / 2f, border / 2f);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}
}
