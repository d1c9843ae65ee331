package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelor.base.AppResources;

/**
 * This overlay moves its hint, progress and spinner children between the right and left edges,
 * depending on setRightToLeft.
 */
public class ReaderHud extends FrameLayout {

	// text instructions member variables
	private View hintView = null;
	private FrameLayout.LayoutParams hintParams;
	private int hintPaddingLeft;
	private int hintPaddingTop;
	private int hintPaddingRight;
	private int hintPaddingBottom;
	private int hintRightMargin;

	// progress member variables
	private View progressView;
	private FrameLayout.LayoutParams progressParams;
	private int progressPaddingLeft;
	private int progressPaddingTop;
	private int progressPaddingRight;
	private int progressPaddingBottom;
	private int progressLeftMargin;
	private int progressRightMargin;

	// spinner member variables
	private View spinnerView;
	private FrameLayout.LayoutParams spinnerParams;
	private int spinnerRightMargin;

	// current state
	private boolean rightToLeft;

	
	/**
	 * Constructors
	 */
	public ReaderHud(Context context) {
		super(context);
		initState();
	}
	public ReaderHud(Context context, AttributeSet attrs) {
		super(context, attrs);
		initState();
	}

	public ReaderHud(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initState();
	}
	
	/**
	 * Initialize default state for this view
	 */
	private void initState() {
		// The view starts left-to-right. No child is touched until setRightToLeft is called.
		rightToLeft = false;
	}
	
	/**
	 * Set the state of the reader HUD based on a flag
	 * indicating whether or not the story is rotated
	 */
	@SuppressLint("RtlHardcoded")
	public void setRightToLeft(boolean flagRightToLeft) {
		// initialize cached record of padding from the layout file if it hasn't yet been done
		if (null == hintView) {
			// tap here to page views
			hintView = findViewById(AppResources.Ids.hint);
			// The original padding and margins are read only on the first call. Both branches then
			// rebuild from these layout-file values, so repeated calls never swap an already
			// swapped value. The hint, progress and spinner children must exist by the first call.
			hintParams = (FrameLayout.LayoutParams)hintView.getLayoutParams();
			hintPaddingLeft = hintView.getPaddingLeft();
			hintPaddingTop = hintView.getPaddingTop();
			hintPaddingRight = hintView.getPaddingRight();
			hintPaddingBottom = hintView.getPaddingBottom();
			hintRightMargin = hintParams.rightMargin;
			
			// progress bar
			progressView = findViewById(AppResources.Ids.progress);
			progressParams = (FrameLayout.LayoutParams)progressView.getLayoutParams();
			progressPaddingLeft = progressView.getPaddingLeft();
			progressPaddingTop = progressView.getPaddingTop();
			progressPaddingRight = progressView.getPaddingRight();
			progressPaddingBottom = progressView.getPaddingBottom();
			progressLeftMargin = progressParams.leftMargin;
			progressRightMargin = progressParams.rightMargin;
			
			// spinner
			spinnerView = findViewById(AppResources.Ids.spinner);
			spinnerParams = (FrameLayout.LayoutParams)spinnerView.getLayoutParams();
			spinnerRightMargin = spinnerParams.rightMargin;
		}
		
		// apply the current state to the HUD
		if (flagRightToLeft) {
			// update tap here to page instructions
			hintView.setBackgroundResource(AppResources.DrawableIds.tap_here_background_rot180);
			hintParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			// This mirrors the layout: the layout's right margin moves to the left side, and left
			// and right padding trade places. For example, padding 10,4,30,4 becomes 30,4,10,4.
			hintParams.leftMargin = hintRightMargin;
			hintParams.rightMargin = 0;
			hintView.setPadding(hintPaddingRight, hintPaddingTop, hintPaddingLeft, hintPaddingBottom);
			
			// progress bar
			progressView.setRotation(180);
			progressParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			progressParams.rightMargin = progressLeftMargin;
			progressParams.leftMargin = progressRightMargin;
			progressView.setPadding(progressPaddingRight, progressPaddingTop, progressPaddingLeft, progressPaddingBottom);

			// spinner
			spinnerParams.gravity = Gravity.LEFT|Gravity.BOTTOM;
			spinnerParams.leftMargin = spinnerRightMargin;
		} else {
			// update tap here to page instructions
			hintView.setBackgroundResource(AppResources.DrawableIds.tap_here_background);
			hintParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			hintView.setPadding(hintPaddingLeft, hintPaddingTop, hintPaddingRight, hintPaddingBottom);
			hintParams.rightMargin = hintRightMargin;
			hintParams.leftMargin = 0;
			
			// progress bar
			progressView.setRotation(0);
			progressParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			progressParams.leftMargin = progressLeftMargin;
			progressParams.rightMargin = progressRightMargin;
			progressView.setPadding(progressPaddingLeft, progressPaddingTop, progressPaddingRight, progressPaddingBottom);

			// spinner
			spinnerParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
			spinnerParams.rightMargin = spinnerRightMargin;
		}
		
		// re-apply the layout parameters
		hintView.setLayoutParams(hintParams);
		progressView.setLayoutParams(progressParams);
		spinnerView.setLayoutParams(spinnerParams);
		
		// save the state
		rightToLeft = flagRightToLeft;
	}

}
