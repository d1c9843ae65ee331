package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.cyrelor.base.command.AnimateCommand;
import com.cyrelor.base.elements.BaseView;
import com.cyrelor.base.elements.ContainerView;

import java.util.LinkedList;

/**
 * RootView contains child containers and dispatches Android touch events to zoom, pan and swipe.
 */
public final class RootView extends BaseView implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Set by onScroll and onScale, and reset to IDLE on ACTION_UP.
	 */
	public enum GestureState
	{
		IDLE,
		PAN_ACTIVE,
		ZOOM_ACTIVE,
		SWIPE_ACTIVE
	}

	/**
	 * EventsListener is an interface for listening to gesture and drawing callbacks.
	 */
	public interface EventsListener {

		/**
		 * Called for an event of the given type
		 */
		public void onEvent(String type);
		
		/**
		 * Called after the content has been drawn
		 */
		public void onContentDrawn();
		
	}
	
	public interface InteractionListener {
		void onTouch(View v, MotionEvent e, GestureState gestureState);
		boolean onUnhandledTap(View v, MotionEvent e);
		void onSwipeRight();
		void onSwipeLeft();
	}
	
	private static final class ZoomTween extends AnimateCommand.Property {
		
		protected ZoomTween(float startValue, float endValue) {
			super(startValue, endValue);
		}
		
		@Override
		public void apply(Object object, float interpolation) {
			RootView v = (RootView)object;
			v.setScaleFactor(start + (delta*interpolation));
		}
		
	}
	
	private static final class ZoomAnimator extends CountDownTimer {
		
		private final float targetScale;
		private final RootView view;
		private final ZoomTween tween;
		private final float pivotRatioX;
		private final float pivotRatioY;
		private final boolean adjustOffset;
		
		public ZoomAnimator(RootView view, float startScale, float stopScale, int pivotX, int pivotY, boolean adjustOffset) {
			super(300, 17);
			this.view = view;
			tween = new ZoomTween(startScale, stopScale);
			targetScale = stopScale;
			this.adjustOffset = adjustOffset;
			int w = view.getWidth();
			// The pivot is kept as a fraction of the size so each tick can re-derive it if the
			// size changes. A zero size falls back to the center.
			pivotRatioX = (0 == w) ? 0.5f : (float)pivotX / w;
			int h = view.getHeight();
			pivotRatioY = (0 == h) ? 0.5f : (float)pivotY / h;
		}

		@Override
		public void onTick(long tWait) {
			// tWait is the time left of 300 ms, so the fraction runs from 0 to 1. For example, 150
			// ms left gives 0.5 before easing. Ticks rarely land on exactly 1, so onFinish sets
			// the target scale directly.
			long tElapsed = 300 - tWait;
			final float interpolation = AnimateCommand.QuinticInOutEasing.INSTANCE.interpolate(tElapsed/300.0f);
			tween.apply(view, interpolation);
			int pivotX = (int)(pivotRatioX*view.getWidth());
			int pivotY = (int)(pivotRatioY*view.getHeight());
			view.centerOn(pivotX, pivotY);
			if (adjustOffset) {
				// The current scroll is subtracted so the pan handed to the relative setPan leads
				// toward the pivot rather than past it.
				view.panOffset.offsetX -= view.scrollX;
				view.panOffset.offsetY -= view.scrollY;
			}
			view.setPan(view.panOffset.offsetX, view.panOffset.offsetY);
		}

		@Override
		public void onFinish() {
			view.setScaleFactor(targetScale);
		}
		
	}
	
	/**
	 * ControllerSettings is an interface for saving view state in a controller.
	 */
	public interface ControllerSettings {
		
		/**
		 * Return true if the view is zoomed
		 */
		public boolean isZoomed();
		
		/**
		 * Set the current zoom state
		 */
		public void setZoomed(boolean zoomed);
		
	}

	/**
	 * The no-op defaults let callers skip null checks. The setters map null back to these
	 * defaults.
	 */
	private static final ControllerSettings NO_OP_SETTINGS = new ControllerSettings() {

		@Override
		public boolean isZoomed() {
			return false;
		}

		@Override
		public void setZoomed(boolean zoomed) {}
		
	};
	
	private static final InteractionListener NO_OP_LISTENER = new InteractionListener () {

		@Override
		public void onTouch(View v, MotionEvent e, GestureState gestureState) {
			
		}

		@Override
		public void onSwipeRight() {
			
		}

		@Override
		public void onSwipeLeft() {
			
		}

		@Override
		public boolean onUnhandledTap(View v, MotionEvent e) {
			return false;
		}
		
	};
	
	/**
	 * PanOffset is used to determine the current pan state.
	 *
	 */
	private class PanOffset {
		// current X offset
		public int offsetX;
		
		// current Y offset
		public int offsetY;
	}
	
	private static final String logTag = RootView.class.getSimpleName();
	private ControllerSettings controllerSettings = NO_OP_SETTINGS;
	private EventsListener eventsListener;
	private InteractionListener interactionListener = NO_OP_LISTENER;
	
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private Scroller scroller;

	// current scaling factor
	private float scaleFactor = 1.0f;

	// current X/Y scroll point
	private int scrollX = 0, scrollY = 0;
	
	// limits on scrolling in X/Y directions
	private int minX = 0, maxX = 0;
	private int minY = 0, maxY = 0;
	
	// width and height of the parent view
	private int viewWidth = 0, viewHeight = 0;
	
	// scale that fits the content into the parent view
	private float fitScale;
	private float contentWidth = 0;
	private float contentHeight = 0;

	private boolean fitToWidth = false;
	private boolean landscape = false;
	
	private PanOffset panOffset;
	private GestureState gestureState = GestureState.IDLE;
	private boolean suppressDown = false;
	
	public boolean scalable = false;
	private float baseScale = 1.0f;
	
	/**
	 * Constructor for root view, called by layout inflation.
	*/
	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// create the various gesture detectors to handle
		// finger based user interaction
		gestureDetector = new GestureDetectorCompat(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
		
		// scroll/fling helper
		scroller = new Scroller(context);

		// the pan offset is relative to the center of the view
		panOffset = new PanOffset();

		// onDraw reports each drawn frame to the events listener
		setWillNotDraw(false);
	}

	/**
	 * Set the events listener
	 */
	public void setEventsListener (EventsListener listener) {
		eventsListener = listener;
	}

	public void setInteractionListener(InteractionListener listener) {
		if (listener == null) {
			listener = NO_OP_LISTENER;
		}
		interactionListener = listener;
	}
	
	/**
	 * Set a settings crumb trail
	 */
	public void setControllerSettings(ControllerSettings settings) {
		if (null == settings) {
			settings = NO_OP_SETTINGS;
		}
		controllerSettings = settings;
	}
	
	/** 
	 * Scale content of the given size to fit the parent view and center
	 * it there once the parent has been laid out.
	 */
	public boolean fitContent(final int width, final int height, final boolean fitToWidth, final boolean stayZoomed) {
		
		this.fitToWidth = fitToWidth;
		landscape = width > height;
		
		// get the parent container in order to center the root view
		// in this body visible clip region
		final View parent = (View)getParent();
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
		    public void onGlobalLayout() 
		    {
		        // get effective scale ration based on content to view scaling
				viewWidth = parent.getWidth();
				viewHeight = parent.getHeight();
				
				// wait until the parent has a size
				if (0 != viewWidth && 0 != viewHeight) {				
					
					float xScale = (float)viewWidth/width;
					float yScale = (float)viewHeight/height;
					
					fitScale = Math.min(xScale, yScale);
					
					// re-scale the content so the screen is not so zoomed by default
					float maxScale = 2.0f;
					// The content scale is capped at 2. For example, a fitScale of 3 gives
					// children a scale of 2, and the remaining 1.5 is applied to this view itself
					// as baseScale, which setScaleFactor multiplies back in.
					float contentScale = maxScale;
					if (contentScale > fitScale) {
						contentScale = fitScale;
					}
					
					// calculate new effective content dimensions and position
					if (!stayZoomed) {
						float adjustScale = fitScale / contentScale;
						baseScale = adjustScale;
						
						// scale the root view to make up for the limited content scale
						if (contentScale != fitScale) {
							RootView.this.setScaleX(adjustScale);
							RootView.this.setScaleY(adjustScale);
						}
						else {
							baseScale = 1;
						}
						
						fitScale = contentScale;
					}
					
					int count = getChildCount();
					for (int i = 0; i < count; i++) {
						View c = getChildAt(i);
						
						if (c instanceof ContainerView) {
							((ContainerView)c).setScale(fitScale);
						}
					}
					
					// generate initial effective width and height for the scaled
					// view
					contentWidth = width*fitScale;
					contentHeight = height*fitScale;
					
					// generate centering margins
					int left = (int)((viewWidth - contentWidth)/2 + 0.5f);
					int top = (int)((viewHeight - contentHeight)/2 + 0.5f);
					
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
					lp.setMargins(left, top,
							(int)(viewWidth - contentWidth - left + 0.5), 
							(int)(viewHeight - contentHeight - top + 0.5));
					
					// update the view's layout parameters - margins will center the view
					// assuming this view is contained in a parent layout and body
					setLayoutParams(lp);
					
					// always reset the view to center when rebuilding the view
					toggleZoom(false);
					
					// The listener is removed only once the parent has a nonzero size. Until then
					// it stays registered and retries on the next layout pass.
					parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else {
					Log.w(logTag, "initView: parent empty width=" + viewWidth + ", height=" + viewHeight);
				}
		    }
		});
		
		return true;
	}

	public void setContainers(LinkedList<ContainerView> containers) {
		// remove any existing container views
		removeAllViews();

		// initialize the scale for each container and add
		// it as a child (widget)
		for (ContainerView c: containers) {
			// Containers take the current fitScale. fitContent's layout pass re-scales every
			// ContainerView child when it runs.
			c.setScale(fitScale);
			addView(c);
		}
		
		linkMaskViews();
	}
	
	/**
	 * Measure child draw views.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
		// traverse all child views and measure the children as a sub-surface
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View c = getChildAt(i);
			((ContainerView)c).setRootSize(width, height);
		}
		
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        
		measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Layout child views.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// super.onLayout is not called, so child placement is left entirely to each container.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View c = getChildAt(i);
			((ContainerView)c).layoutInParent();
		}
	}

	/**
	 * Notify the events listener after drawing.
	 */
	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (null != eventsListener) {
			eventsListener.onContentDrawn();
		}
	}

	/**
	 * Check if any of the draw views need to re-start their highlights.
	 */
	public boolean restartHighlights() {
		int count = getChildCount();
		boolean result = false;
		for (int i = 0; i < count; i++) {
			View c = getChildAt(i);
			// Using |= means every container's restartHighlights runs, with no short circuit.
			result |= ((ContainerView)c).restartHighlights();
		}
		return result;
	}

	/**
	 * Dispatch all Android touch events to this container and their children.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// let the gesture detector process the raw event
		gestureDetector.onTouchEvent(event);
		
		// let the scale detector process the raw event
		scaleDetector.onTouchEvent(event);
		
		interactionListener.onTouch(this, event, gestureState);
		
        // ACTION_UP or ACTION_CANCEL ends the gesture. Returning true keeps the rest of the touch
        // stream coming to this view.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	// reset the scroll state machines
            	endGesture();
                break;
        }
		
		// always consume the touch event
		return true;
	}

	/**
	 * GestureDetector callback (not in all cases)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		
		// a double tap suppresses the next down event, otherwise
		// stop any running fling
		if (suppressDown) {
			// GestureDetector calls onDown after onDoubleTap for the same down event. Skipping the
			// forceFinished here keeps the scroll that the double tap just started.
			suppressDown = false;
		}
		else {
			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(this);
		}
		return true;
	}

	/**
	 * Reset pan/zoom gesture/animation variables.
	 */
	private void endGesture() {
    	// let each container finish the gesture
    	int count = getChildCount();
    	for (int i = 0; i < count; i++) {
    		View c = getChildAt(i);
    		((ContainerView)c).finishGesture();
    	}
    	
    	gestureState = GestureState.IDLE;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		// this handler is not used
	}

	/**
	 * GestureDetector callback
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * GestureDetector callback
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		event.setAction(MotionEvent.ACTION_UP);
		boolean flag = false;

		float x = event.getX();
		float y = event.getY();
		
		// translate x and y to page coordinates
		float xy[] = new float[2];
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ContainerView c = (ContainerView)getChildAt(i);
			
			// The first container that is hit and consumes the tap ends the loop. The interaction
			// listener hears about the tap only if no container takes it.
			if (hitTestChild(x, y, c, xy)) {
				if (c.dispatchTap(xy[0], xy[1], eventsListener)) {
					flag = true;
					break;
				}
			}
		}

		if (!flag) {
			flag |= interactionListener.onUnhandledTap(this, event);
		}
		
		return flag;
	}
	
	/**
	 * GestureDetector callback - toggle fit to page
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		if (scalable) {
			// double tap toggles zoom mode
			suppressDown = true;
			
			// setScaleFactor stores true when the scale reaches 1 and false above it. So true
			// after the flip animates back to fit, and false zooms in at the tap.
			controllerSettings.setZoomed(!controllerSettings.isZoomed());
			if (controllerSettings.isZoomed()) {
				toggleZoom(true);
				setPan(0, 0);
			}
			else {
				int x = (int)e.getX();
				int y = (int)e.getY();
				zoomAt(x, y, true);
			}
		}
		
		return true;
	}

	/**
	 * GestureDetector callback (notify double tap starting)
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	/**
	 * Gesture detector callback for onScroll.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		float x = e1.getX();
		float y = e1.getY();
		
		// translate x and y to page coordinates
		float xy[] = new float[2];
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ContainerView c = (ContainerView)getChildAt(i);
			
			if (hitTestChild(x, y, c, xy)) {
				if (c.dispatchScroll(xy[0], xy[1], distanceX, distanceY)) {
					return true;
				}
			}
		}
		
		if (gestureState == GestureState.IDLE) {
			// Equal X limits mean there is no horizontal room, so the drag is treated as a page
			// swipe instead of a pan. The state is decided once per gesture, while IDLE.
			if (minX == maxX) {
				gestureState = GestureState.SWIPE_ACTIVE;
			}
			else {
				gestureState = GestureState.PAN_ACTIVE;
			}
		}
		
		scroller.forceFinished(true);
        // Adding 0.5 rounds positive distances. Negative ones truncate toward zero, so -2.7
        // becomes -2.
        setPan((int)(distanceX+0.5f), (int)(distanceY+0.5f));
        
        return true;
	}

	/**
	 * Gesture detector callback for onLongPress.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		// not implemented for now
	}

	/**
	 * Gesture detector callback for onFling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
		float x = e1.getX();
		float y = e1.getY();
		
		// translate x and y to page coordinates
		float xy[] = new float[2];
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ContainerView c = (ContainerView)getChildAt(i);
			
			if (hitTestChild(x, y, c, xy)) {
		    	if (c.dispatchFling(x, y, velocityX, velocityY)) {
		    		return true;
		    	}
			}
		}
		
        if (gestureState == GestureState.SWIPE_ACTIVE) {
        	// A swipe needs more than 120 px of horizontal travel and more than 200 px/s of
        	// horizontal speed.
        	if ((e2.getX() - e1.getX() > 120) && (Math.abs(velocityX) > 200)) {
        		interactionListener.onSwipeRight();
        	}
        	if ((e1.getX() - e2.getX() > 120) && (Math.abs(velocityX) > 200)) {
        		interactionListener.onSwipeLeft();
        	}
        }
        else {
        	// starts a fling animation with the specified velocities
        	scroller.forceFinished(true);
        	
        	// Velocities are negated because the scroll position moves opposite to the finger. The
        	// fling is bounded by the pan limits.
        	scroller.fling(scrollX, scrollY, 
            		(int)-velocityX, 
            		(int)-velocityY, 
            		minX, maxX, 
            		minY, maxY);
        	
            ViewCompat.postInvalidateOnAnimation(this);
        }

		return false;
	}

	/**
	 * Scale detector callback for onScale.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		
		float x = detector.getFocusX();
		float y = detector.getFocusY();
		
		// translate x and y to page coordinates
		float xy[] = new float[2];
		
		float scaleGesture = detector.getScaleFactor();

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ContainerView c = (ContainerView)getChildAt(i);
			
			if (hitTestChild(x, y, c, xy)) {
				if (c.dispatchScale(x, y, scaleGesture)) {
					return true;
				}
			}
		}
		
		gestureState = GestureState.ZOOM_ACTIVE;
		setScaleFactor(scaleFactor * scaleGesture);
		
        // we handled the scale gesture - keep receiving event notifications
        return true;
	}
	
	/**
	 * Set the scale factor but keep it within the range 1 to 2.
	 */
	public void setScaleFactor(float aScaleFactor) {
		
		// At an extent, a request past it is ignored entirely, and the limits are not recomputed.
		if (scaleFactor == 1.0f && aScaleFactor < 1) {
			// prevent scale extents
		}
		else if (scaleFactor == 4.0f && aScaleFactor > 4) {
			// prevent scale extents
		}
		else {
			
			if (aScaleFactor <= 1) {
				scaleFactor = 1;
				controllerSettings.setZoomed(true);
			}
			else {
				// update the zoom state
				controllerSettings.setZoomed(false);
				
				// scale the view
				scaleFactor = Math.min(4.0f, aScaleFactor);
				// Any value above 2 ends at 2, so toggleZoom's target of 4 and zoomAt's 2.5 both
				// settle at 2.
				scaleFactor = Math.min(scaleFactor, 2.0f);
			}
			
			// set scale on content child views
			setScaleX(scaleFactor*baseScale);
			setScaleY(scaleFactor*baseScale);
			
			// adjust min/max pan values
			minX = (int)(0.5f + ((int)contentWidth - (int)contentWidth*scaleFactor)
					/(2*scaleFactor));
			maxX = -minX;
			
			minY = (int)(0.5f + ((int)contentHeight - (int)contentHeight*scaleFactor)
					/(2*scaleFactor));
			maxY = -minY;

			// In portrait only the Y range is refit to the view, and in landscape only the X range
			// is. Content that fits inside the view gets no pan on that axis.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (viewHeight > (int)contentHeight*scaleFactor) {
					minY = maxY = 0;
				}
				else {
					minY = (int)(0.5f 
							+ (viewHeight - (int)contentHeight*scaleFactor)
							/(2*scaleFactor));
					// The sign is forced negative so minY is never above maxY.
					if (minY > 0) {
						minY *= -1;
					}
					maxY = -minY;
				}
			}
			else {
				if (viewWidth > (int)contentWidth*scaleFactor) {
					minX = maxX = 0;
				}
				else {
					minX = (int)(0.5f 
							+ (viewWidth - (int)contentWidth*scaleFactor)
							/(2*scaleFactor));
					if (minX > 0) {
						minX *= -1;
					}
					maxX = -minX;
				}
			}
			
			invalidate();
		}
	}

	public float getScaleFactor() {
		return scaleFactor;
	}
	
	/**
	 * Return the minimum X pan value
	 */
	public float getMinX() {
		return minX;
	}

	/**
	 * Scale detector callback for onBegin.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	/**
	 * Scale detector callback for onScaleEnd.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * Scroller.computeScroll handler.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            
            scrollTo(scrollX, scrollY);
        }	
	}
	
	/**
	 * Set this view as scalable.
	 */
	public void setScalable(boolean scalable) {
		this.scalable = scalable;
	}

	/**
	 * Handle double tap gesture action - either start a zoom
	 * or return the view to fit-to-page.
	 */
	public void onDoubleTapAction(boolean isFirstAction, boolean animate) {
		
		if (scalable) {
			int x = 0; 
			int y = 0;
	
			// fit to page
			if (isFirstAction) {
				toggleZoom(false);
			}
			else {
				// zoom with the top left corner as anchor
				zoomAt(x, y, animate);
			}
		}
	}

	/**
	 * Refit content to screen.
	 */
	public void toggleZoom(boolean animate) {

		float targetScale;

		Configuration config = getResources().getConfiguration();
		// The target is 1 except in landscape orientation with content that is taller than it is
		// wide and not fit-to-width.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT || fitToWidth || landscape) {
			targetScale = 1;
		}
		else {
			targetScale = 4;
		}

		if (animate) {
			int x = getWidth()/2;
			int y = getHeight()/2;
			ZoomAnimator timer = new ZoomAnimator(this, scaleFactor, targetScale, x, y, false);
			timer.start();
			
		}
		else {
			setScaleFactor(targetScale);
			// just place the image at the top of the view
			setPan(0, -(int)contentHeight);
		}
	}
	
	/**
	 * Zoom into the view by scaling the child view(s) and panning so that
	 * the zoom operation looks anchored at the passed in x and y values. 
	 */
	public void zoomAt(int x, int y, boolean animate) {
		
		if (animate) {
			ZoomAnimator timer = new ZoomAnimator(this, scaleFactor, 2.5f, x, y, true);
			timer.start();
		}
		else {
			setScaleFactor(2.5f);
			centerOn(x, y);
			setPan(panOffset.offsetX, panOffset.offsetY);
		}
	}
	
	/**
	 * Set the x,y pan amounts.
	 */
	public void setPan(int x, int y) {
		// clamp scrolling
		if (scrollX + x < minX) {
			x = minX - scrollX;
		}
		else if (scrollX + x > maxX) {
			x = maxX - scrollX;
		}
		
		if (scrollY + y < minY) {
			y = minY - scrollY;
		}
		else if (scrollY + y > maxY) {
			y = maxY - scrollY;
		}
		
        // A zero duration makes the move land on the next computeScroll. scrollX and scrollY
        // change only there, so the clamp above uses the last applied position.
        scroller.startScroll(scrollX, scrollY, x, y, 0);
        
        ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Set the pan offset to the distance of the point x,y (clamped to
	 * the view) from the center of the view.
	 */
	private void centerOn(int x, int y) {
		
		int w = getWidth();
		int h = getHeight();
		
		x = Math.max(0, Math.min(x, w));
		y = Math.max(0, Math.min(y, h));
		
		int w2 = w/2;
		int h2 = h/2;
		
		// This is the offset from the center. For example, a width of 1000 and x of 800 give
		// offsetX 300.
		panOffset.offsetX = x - w2;
		panOffset.offsetY = y - h2;
	}
	
	public void swipePageHorizontal(boolean isRightToLeft) {
		if (canScrollHorizontal(isRightToLeft)) {
			// let the view go to the end of the scroll bounds
			flingHorizontal(isRightToLeft);
		}
		else {
			if (isRightToLeft) {
				swipeLeft();
			}
			else {
				swipeRight();
			}
		}
	}

	public void swipePageVertical(boolean isReverseScrollDirection) {
		if (canScrollHorizontalReverse(isReverseScrollDirection)) {
			flingVertical(isReverseScrollDirection);
		}
		else {
			// swipe right/left based on the direction
			if (isReverseScrollDirection) {
				swipeRight();
			}
			else {
				swipeLeft();
			}
		}
	}

	public boolean canScrollHorizontal(boolean isRightToLeft) {
		boolean result = true;
		if (isRightToLeft) {
			// This is true once the current X has reached minX for right-to-left, or maxX
			// otherwise.
			if (scroller.getCurrX() > minX) {
				result = false; 
			}
		}
		else {
			if (scroller.getCurrX() < maxX) {
				result = false; 
			}
		}
		return result;
	}

	public boolean canScrollHorizontalReverse(boolean isRightToLeft) {
		boolean result = true;
		if (isRightToLeft) {
			if (scroller.getCurrX() < maxX) {
				result = false; 
			}
		}
		else {
			if (scroller.getCurrX() > minX) {
				result = false; 
			}
		}
		return result;
	}

	public boolean atBottomEdge(boolean isRightToLeft) {
		boolean result = true;

		boolean atBottom = scroller.getCurrY() >= maxY;
		boolean atRightEdge = scroller.getCurrX() >= maxX;
		boolean atLeftEdge = scroller.getCurrX() <= minX;
		
		if (isRightToLeft) {
			if (!atBottom || !atLeftEdge) {
				result = false; 
			}
		}
		else {
			if (!atBottom || !atRightEdge) {
				result = false; 
			}
		}
		return result;
	}

	public boolean atTopEdge(boolean isRightToLeft) {
		boolean result = true;

		boolean atTop = scroller.getCurrY() <= minY;
		boolean atRightEdge = scroller.getCurrX() >= maxX;
		boolean atLeftEdge = scroller.getCurrX() <= minX;
		
		if (isRightToLeft) {
			if (!atTop || !atRightEdge) {
				result = false;
			}
		}
		else {
			if (!atTop || !atLeftEdge) {
				result = false; 
			}
		}
		return result;
	}
	
	public void swipeRight() {
		animatePan(30, 0);
	}

	public void swipeLeft() {
		animatePan(-30, 0);
	}

	public void swipeUp() {
		animatePan(0, -20);
	}

	public void swipeDown() {
		animatePan(0, 20);
	}

	public void flingHorizontal(boolean isRightToLeft) {
		if (isRightToLeft) {
			animatePan(100, 20);
		}
		else {
	    	animatePan(-100, 20);
		}
	}

	public void flingVertical(boolean isReverseScrollDirection) {
		if (isReverseScrollDirection) {
	    	animatePan(-100, -20);
		}
		else {
	    	animatePan(100, -20);
		}
	}

	public void animatePan(int x, int y) {
		
		// With equal start and end scale, ZoomAnimator only pans. setPan is relative, so the
		// offset from center, (x, y) clamped to the view, is added again on every tick until the
		// pan limits stop it.
		int w = getWidth()/2;
		int h = getHeight()/2;

		int panX = w + x;
		int panY = h + y;
		
		ZoomAnimator timer = new ZoomAnimator(this, scaleFactor, scaleFactor, panX, panY, false);
		timer.start();
	}
	
	/** 
	 * Create a snapshot of this view hierarchy.
	 */
    public Bitmap snapshot() {
    	Bitmap b = null;
    	
    	int w = getWidth();
    	int h = getHeight();
    	// Returns null when the view has no size, or on any failure, including running out of
    	// memory.
    	if (w != 0 && h != 0) {
    		
    		// capture screen in off-screen drawing area
	    	try {
		        // ARGB_8888 takes 4 bytes per pixel, so 1080x1920 needs about 8.3 MB.
		        b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas c = new Canvas(b);
		        draw(c);
	    	}
	    	catch (Throwable t) {
	    		Log.e(logTag, "failed to create snapshot, ignoring", t);
	    	}
    	}
    	else {
			Log.w(logTag, "snapshot: no size, width=" + w + ", height=" + h);
		}
    	
    	return b;
    }
    
}
