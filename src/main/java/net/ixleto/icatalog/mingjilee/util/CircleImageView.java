/*
 * Draws the image through a circular clip: each onDraw builds the largest circle centred in the
 * padded content box, clips a saved canvas to it, lets ImageView draw, then restores the canvas.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its picture cut to the largest circle that fits inside its padding.
 */
public class CircleImageView extends ImageView {
	private final Path clipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// A 140x100 view with 10 px padding on every side gives a 120x80 box, radius 40, centred
		// at (70, 50).
		float radius = Math.min(contentWidth, contentHeight) / 2f;
		// Without the reset, every draw would add one more circle to the reused path.
		clipPath.reset();
		clipPath.addCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f,
				radius, Path.Direction.CW);

		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
