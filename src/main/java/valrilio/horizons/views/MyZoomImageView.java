package valrilio.horizons.views;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap and pans while zoomed. A second double tap
 * returns to the scale type it had.
 */
public class MyZoomImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private ScaleType fitType = null;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public MyZoomImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (fitType == null) {
					zoom(2f, e.getX(), e.getY());
				} else {
					setScaleType(fitType);
					fitType = null;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (fitType == null)
					return false;
				matrix.postTranslate(-dx, -dy);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * The first zoom starts from the matrix of the current scale type.
	 */
	private void zoom(float factor, float x, float y) {
		if (fitType == null) {
			fitType = getScaleType();
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		matrix.postScale(factor, factor, x, y);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed, a drag pans the image instead of turning the page of a ViewPager around it.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(fitType != null);
		return true;
	}
}
