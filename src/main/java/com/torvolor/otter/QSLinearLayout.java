/*
 * Lets the children handle each touch first, then, for a down event, compares its event time with
 * the interceptor's last recorded down event and reports true on a match and false otherwise.
 */
package com.torvolor.otter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that, after dispatching a down event, tells its TouchInterceptor whether that event
 * is the interceptor's last recorded down event.
 */
public class QSLinearLayout extends LinearLayout {
	
	public interface TouchInterceptor {
		void markLastDownEvent(boolean condition);		
		MotionEvent getLastDownEvent();
	}
 
	public QSLinearLayout(Context context) {
		super(context);
	}

	public QSLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private TouchInterceptor mTouchInterceptor;
	
	public void setTouchInterceptor(TouchInterceptor touchInterceptor) {
		mTouchInterceptor = touchInterceptor;		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mTouchInterceptor!= null) {
			MotionEvent lastDown = mTouchInterceptor.getLastDownEvent();
			
			// getLastDownEvent must return a recorded event whenever a down event arrives with an
			// interceptor set.
			if (lastDown.getEventTime() == ev.getEventTime())	mTouchInterceptor.markLastDownEvent(true);
			else mTouchInterceptor.markLastDownEvent(false);
		}
		
		// The children's result is returned unchanged; the interceptor only observes.
		return result;
	}

}
