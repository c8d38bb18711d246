// Stand-in for the ActionsContentView side-menu layout (shared.ui.actionscontentview): a small
// ViewGroup written from its callers. Its first child is the actions (menu) pane, its second the
// content pane; both get the full size, and showActions() slides the content to the right so the
// menu shows beside a strip of content. Swiping is minimal: a horizontal swipe opens or closes the
// menu (from anywhere or only from the left edge, see setSwipingType), a tap on the content strip
// closes it. showActions()/showContent() may come from a worker thread (the app calls them there);
// the change is then posted to the UI thread.
package shared.ui.actionscontentview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ActionsContentView extends ViewGroup {
	private static final int SWIPING_ALL = 0;
	private static final int SWIPING_EDGE = 1;
	/** Width of the content strip left visible beside the menu, in dp. */
	private static final int CONTENT_STRIP_DP = 56;
	private static final int DEFAULT_EDGE_DP = 20;

	private final int touchSlop;
	private final int contentStripPx;
	private boolean actionsShown;
	private int swipingType = SWIPING_EDGE;
	private int swipingEdgeWidth;

	private boolean tracking;
	private boolean moved;
	private float downX;
	private float downY;

	public ActionsContentView(Context context) {
		this(context, null);
	}

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		contentStripPx = Math.round(CONTENT_STRIP_DP * density);
		swipingEdgeWidth = Math.round(DEFAULT_EDGE_DP * density);
	}

	public boolean isActionsShown() {
		return actionsShown;
	}

	public void showActions() {
		actionsShown = true;
		applyStateOnUiThread();
	}

	public void showContent() {
		actionsShown = false;
		applyStateOnUiThread();
	}

	private void applyStateOnUiThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			applyState();
		} else {
			post(this::applyState);
		}
	}

	/** 0: a swipe anywhere on the content opens the menu; 1: only one that starts at the left edge. */
	public void setSwipingType(int type) {
		swipingType = type == SWIPING_ALL ? SWIPING_ALL : SWIPING_EDGE;
	}

	/** Width in pixels of the left edge where an edge swipe may start. */
	public void setSwipingEdgeWidth(int width) {
		swipingEdgeWidth = Math.max(0, width);
	}

	private View actionsView() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private View contentView() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int contentOffset() {
		return Math.max(0, getWidth() - contentStripPx);
	}

	private void applyState() {
		View actions = actionsView();
		View content = contentView();
		if (actions != null) {
			actions.setVisibility(actionsShown ? VISIBLE : INVISIBLE);
		}
		if (content != null) {
			content.setTranslationX(actionsShown ? contentOffset() : 0);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		applyState();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
		applyState();
	}

	/** A touch that may open the menu (content shown) or close it (on the content strip). */
	private boolean canTrack(float x) {
		if (actionsShown) {
			return x >= contentOffset();
		}
		return swipingType == SWIPING_ALL || x < swipingEdgeWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			tracking = canTrack(downX);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					moved = true;
					return true;
				}
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (tracking && actionsShown && Math.abs(ev.getX() - downX) <= touchSlop) {
				tracking = false;
				showContent();
				return true;
			}
			tracking = false;
			return false;
		default:
			tracking = false;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			tracking = canTrack(downX);
			return tracking;
		case MotionEvent.ACTION_MOVE:
			if (tracking && Math.abs(ev.getX() - downX) > touchSlop) {
				moved = true;
			}
			return tracking;
		case MotionEvent.ACTION_UP:
			if (tracking) {
				float dx = ev.getX() - downX;
				if (moved && dx > 0 && !actionsShown) {
					showActions();
				} else if ((moved && dx < 0) || (!moved && actionsShown)) {
					showContent();
				}
			}
			tracking = false;
			return true;
		default:
			tracking = false;
			return false;
		}
	}
}
