/*
 * Passes touch interception to ViewPager and turns the IllegalArgumentException it can throw into
 * a logged error and a false result.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that holds PhotoView pages. A pinch on a PhotoView can leave the pager with a pointer
 * index that no longer exists, and ViewPager then throws IllegalArgumentException while
 * intercepting; that event is not intercepted instead.
 */
public class HackyViewPager extends ViewPager {
	private static final String tag = HackyViewPager.class.getSimpleName();

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Logger.logError(tag, "onInterceptTouchEvent, IllegalArgumentException e=" + e.toString());
			// False leaves the event to the page under the finger, so the gesture on that page
			// goes on.
			return false;
		}
	}
}
