/*
 * Stand-in for android.support.v4.widget.DrawerLayout (support library v4): a FrameLayout whose
 * children with a horizontal layout_gravity are drawers, hidden until opened. It opens and closes
 * them by call, by a swipe in from their edge and by a tap beside an open one, as far as the lock
 * mode lets the user, dims the content and draws the shadow beside an open drawer, and tells its
 * DrawerListener.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Drawers here open and close at once by toggling their visibility, with no slide animation and no
 * drag that follows the finger, unlike the support library. The listener hears opened and closed
 * synchronously from openDrawer and closeDrawer, where the library's DrawerListener also has
 * onDrawerSlide and onDrawerStateChanged and its DrawerLayout extends ViewGroup.
 */
public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	public static final int LOCK_MODE_UNLOCKED = 0;
	/**
	 * The library also has LOCK_MODE_LOCKED_OPEN, which this stub lacks.
	 */
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;

	private static final int SCRIM_COLOR = 0x99000000;
	private static final int EDGE_SIZE_DP = 20;

	private DrawerListener listener;
	private int lockMode = LOCK_MODE_UNLOCKED;
	private Drawable shadow;
	private int shadowGravity;
	private final int touchSlop;
	private final int edgeSize;
	private View edgeDrawer;
	private boolean scrimTouched;
	private float downX;

	public DrawerLayout(Context context) {
		this(context, null);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeSize = (int) (EDGE_SIZE_DP * getResources().getDisplayMetrics().density);
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	public void setDrawerShadow(int resId, int gravity) {
		shadow = getResources().getDrawable(resId);
		shadowGravity = gravity;
		invalidate();
	}

	/** Locked closed closes the open drawers; the app may still open or close them by call. */
	public void setDrawerLockMode(int lockMode) {
		this.lockMode = lockMode;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (lockMode == LOCK_MODE_LOCKED_CLOSED && isDrawer(child)) {
				closeDrawer(child);
			}
		}
	}

	/**
	 * Open means visible here, so a drawer shown by setVisibility from elsewhere counts as open,
	 * unlike the library, which keeps its own open state.
	 */
	public boolean isDrawerOpen(View drawer) {
		return drawer.getVisibility() == VISIBLE;
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && isDrawerOpen(drawer);
	}

	public void openDrawer(View drawer) {
		if (!isDrawerOpen(drawer)) {
			drawer.setVisibility(VISIBLE);
			invalidate();
			if (listener != null) {
				listener.onDrawerOpened(drawer);
			}
		}
	}

	public void closeDrawer(View drawer) {
		if (isDrawerOpen(drawer)) {
			drawer.setVisibility(INVISIBLE);
			invalidate();
			if (listener != null) {
				listener.onDrawerClosed(drawer);
			}
		}
	}

	/** Drawers start closed. */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawer(child)) {
			child.setVisibility(INVISIBLE);
		}
	}

	private int drawerGravity(View child) {
		int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
			return Gravity.NO_GRAVITY;
		}
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private boolean isDrawer(View child) {
		int gravity = drawerGravity(child);
		return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
	}

	private View findDrawer(int gravity) {
		int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i)) && drawerGravity(getChildAt(i)) == absolute) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private View findOpenDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i)) && isDrawerOpen(getChildAt(i))) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleTouch(ev);
		return true;
	}

	/** Takes a touch beside an open drawer, which closes it, and a swipe in from a closed drawer's edge, which opens it. */
	private boolean handleTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			edgeDrawer = null;
			View open = findOpenDrawer();
			scrimTouched = open != null
					&& (ev.getX() < open.getLeft() || ev.getX() >= open.getRight());
			for (int i = 0; open == null && lockMode == LOCK_MODE_UNLOCKED
					&& i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isDrawer(child)
						&& (drawerGravity(child) == Gravity.LEFT ? downX < edgeSize
								: downX > getWidth() - edgeSize)) {
					edgeDrawer = child;
				}
			}
			return scrimTouched;
		case MotionEvent.ACTION_MOVE:
			if (edgeDrawer != null) {
				float inward = drawerGravity(edgeDrawer) == Gravity.LEFT ? ev.getX() - downX
						: downX - ev.getX();
				if (inward > touchSlop) {
					openDrawer(edgeDrawer);
					edgeDrawer = null;
					return true;
				}
			}
			return scrimTouched;
		case MotionEvent.ACTION_UP:
			boolean closing = scrimTouched;
			scrimTouched = false;
			for (int i = 0; closing && i < getChildCount(); i++) {
				if (isDrawer(getChildAt(i))) {
					closeDrawer(getChildAt(i));
				}
			}
			return closing;
		default:
			edgeDrawer = null;
			scrimTouched = false;
			return false;
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (!isDrawer(child) && findOpenDrawer() != null) {
			canvas.drawColor(SCRIM_COLOR);
		} else if (isDrawer(child) && isDrawerOpen(child) && shadow != null
				&& drawerGravity(child) == (Gravity.getAbsoluteGravity(shadowGravity,
						getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK)) {
			int width = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth() : edgeSize / 2;
			if (drawerGravity(child) == Gravity.LEFT) {
				shadow.setBounds(child.getRight(), child.getTop(), child.getRight() + width,
						child.getBottom());
			} else {
				shadow.setBounds(child.getLeft() - width, child.getTop(), child.getLeft(),
						child.getBottom());
			}
			shadow.draw(canvas);
		}
		return result;
	}
}
