/*
 * Displays, at a fixed size, the offscreen bitmap that the game draws into.
 */
package zuma.zumagame.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the bitmap that GamePlayer draws each frame into.
 */
public class GameView extends View {
	private final Bitmap bitmap;

	public GameView(Context context, int width, int height, Bitmap bitmap, int unused) {
		super(context);
		this.bitmap = bitmap;
		// The view's size comes from width and height, not from the bitmap.
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn unscaled at the top left; GamePlayer's postInvalidate after each frame brings this
		// call about.
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
}
