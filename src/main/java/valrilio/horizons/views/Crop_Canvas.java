package valrilio.horizons.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a square crop frame the user drags over it.
 * getSubsetBitmap returns the part inside the frame, at the bitmap's own resolution.
 */
public class Crop_Canvas extends View {

	/**
	 * Set by the caller when the next setBitmap brings a rotated bitmap: the frame then goes back
	 * to the centre, since its old place no longer covers the same part.
	 */
	public static boolean isRotate = false;
	private Bitmap bitmap = null;
	// Centre of the frame in bitmap pixels
	private float frameX, frameY;
	private float lastX, lastY;
	private Paint paint = new Paint();

	public Crop_Canvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.WHITE);
	}

	/**
	 * The frame keeps its place over a new bitmap, except for the first one and after a rotation.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (this.bitmap == null || isRotate) {
			frameX = bitmap.getWidth() / 2f;
			frameY = bitmap.getHeight() / 2f;
		}
		isRotate = false;
		this.bitmap = bitmap;
		invalidate();
	}

	public Bitmap getSubsetBitmap() {
		Rect frame = frame();
		return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
	}

	/**
	 * The frame in bitmap pixels: a square of 80% of the shorter side, kept inside the bitmap.
	 */
	private Rect frame() {
		int side = Math.max(1, (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.8f));
		frameX = Math.max(side / 2f, Math.min(bitmap.getWidth() - side / 2f, frameX));
		frameY = Math.max(side / 2f, Math.min(bitmap.getHeight() - side / 2f, frameY));
		int left = (int) (frameX - side / 2f), top = (int) (frameY - side / 2f);
		return new Rect(left, top, left + side, top + side);
	}

	private float scale() {
		return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null)
			return;
		float scale = scale();
		float left = (getWidth() - bitmap.getWidth() * scale) / 2;
		float top = (getHeight() - bitmap.getHeight() * scale) / 2;
		canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * scale,
				top + bitmap.getHeight() * scale), null);
		Rect frame = frame();
		canvas.drawRect(left + frame.left * scale, top + frame.top * scale,
				left + frame.right * scale, top + frame.bottom * scale, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			frameX += (event.getX() - lastX) / scale();
			frameY += (event.getY() - lastY) / scale();
			invalidate();
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
