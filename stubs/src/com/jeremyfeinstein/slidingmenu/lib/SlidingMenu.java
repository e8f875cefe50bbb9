// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not served; written for this app from its calls only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left menu behind the window's content. Opening moves the content to the right so that
 * behindOffset pixels of it stay visible; the menu fills the rest. No animation: the state
 * changes at once.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public static final int LEFT = 0;

	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	private View menu;
	private View content;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private boolean menuShowing;
	private OnOpenListener onOpenListener;
	private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00000000, 0x40000000 });
	private final int edgeWidth;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean edgeDown;

	public SlidingMenu(Context context) {
		super(context);
		this.edgeWidth = (int) (24 * context.getResources().getDisplayMetrics().density);
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Only LEFT is supported. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	/** How much of the content, in pixels, stays visible while the menu is open. */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		requestLayout();
		applyState();
	}

	public void setOnOpenListener(OnOpenListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}

	/** Inflates the menu layout and puts it behind the content. */
	public void setMenu(int layoutResId) {
		if (this.menu != null) {
			removeView(this.menu);
		}
		this.menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		addView(this.menu, 0);
		applyState();
	}

	/**
	 * Wraps the window's content: the decor view's child moves into this view, above the menu, and
	 * this view takes its place in the decor view. Only SLIDING_WINDOW is supported.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);
		// The content must be opaque, or the menu shows through it.
		if (decorChild.getBackground() == null) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			int background = a.getResourceId(0, 0);
			a.recycle();
			if (background != 0) {
				decorChild.setBackgroundResource(background);
			}
		}
		decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.content = decorChild;
		addView(this.content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		applyState();
	}

	public void showMenu() {
		if (this.menuShowing) {
			return;
		}
		this.menuShowing = true;
		applyState();
		if (this.onOpenListener != null) {
			this.onOpenListener.onOpen();
		}
	}

	public void showContent() {
		this.menuShowing = false;
		applyState();
	}

	public void toggle() {
		if (this.menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return this.menuShowing;
	}

	/** Width of the menu: all of this view but the part of the content that stays visible. */
	private int menuWidth() {
		return Math.max(0, getWidth() - this.behindOffset);
	}

	private void applyState() {
		if (this.menu != null) {
			// A closed menu is invisible, so it takes no touches.
			this.menu.setVisibility(this.menuShowing ? View.VISIBLE : View.INVISIBLE);
		}
		if (this.content != null) {
			this.content.setTranslationX(this.menuShowing ? menuWidth() : 0);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.menu != null) {
			int width = Math.max(0, getMeasuredWidth() - this.behindOffset);
			this.menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (this.content != null) {
			this.content.setTranslationX(this.menuShowing ? menuWidth() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (this.content != null && this.shadowWidth > 0 && this.content.getTranslationX() > 0) {
			int x = (int) this.content.getTranslationX();
			this.shadow.setBounds(x - this.shadowWidth, 0, x, getHeight());
			this.shadow.draw(canvas);
		}
	}

	/** A touch on the visible strip of content while the menu is open. */
	private boolean onOpenContent(MotionEvent ev) {
		return this.menuShowing && ev.getX() >= menuWidth();
	}

	/** Opens the menu on a swipe to the right that started where the touch mode allows. */
	private boolean swipeOpens(MotionEvent ev) {
		float dx = ev.getX() - this.downX;
		return this.edgeDown && dx > this.touchSlop && Math.abs(dx) > Math.abs(ev.getY() - this.downY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.downX = ev.getX();
			this.downY = ev.getY();
			this.edgeDown = !this.menuShowing && (this.touchModeAbove == TOUCHMODE_FULLSCREEN || (this.touchModeAbove == TOUCHMODE_MARGIN && this.downX <= this.edgeWidth));
			return onOpenContent(ev);
		case MotionEvent.ACTION_MOVE:
			// Once a rightward swipe passes the touch slop, the menu opens fully at once and the
			// content does not follow the finger, unlike the SlidingMenu library, where it is
			// dragged.
			if (swipeOpens(ev)) {
				this.edgeDown = false;
				showMenu();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return this.edgeDown || onOpenContent(ev);
		case MotionEvent.ACTION_MOVE:
			if (swipeOpens(ev)) {
				this.edgeDown = false;
				showMenu();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// A tap on the visible content closes the menu.
			if (onOpenContent(ev) && Math.abs(ev.getX() - this.downX) <= this.touchSlop) {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}
}
