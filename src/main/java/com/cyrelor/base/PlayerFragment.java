/*
 * Runs a paged reader: loader 0 loads the work's metadata, onWorkLoaded picks a start page, and
 * loader 1 loads each page's ReaderState into whichever of the two RootViews is currently hidden.
 * swapPages then animates that view in and swaps the primary and secondary references, so
 * primaryRoot always names the page on screen. Touches, swipes and keys are routed through goNext
 * and goPrevious, which first give the page's ViewController a chance to step through its own
 * content. Pages reached by links are kept in a history list that is saved to ReaderPrefs.
 * setupViews must run before the lifecycle callbacks, and assetProvider must be set before either
 * loader is created.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.bundle.BundleInfo;
import com.cyrelor.base.bundle.ReaderState;
import com.cyrelor.base.command.ViewController;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.DisplayController;
import com.cyrelor.base.element.Page;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.base.views.ProgressIndicator;
import com.cyrelor.base.views.ReaderHud;
import com.cyrelor.base.views.RootView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@SuppressLint("RtlHardcoded")
public abstract class PlayerFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private static final String TAG = "PlayerFragment";

	private static final String STATE_WORK_ID = "workId";
	private static final String STATE_PAGE_ID = "pageId";
	private static final String STATE_RIGHT_TO_LEFT = "rightToLeft";
	private static final String STATE_MOTION_BOOK = "arg_motion_book";

	/**
	 * Holds -1 until the first setupViews reads both values from resources. Because it is static,
	 * every instance then shares the loaded values.
	 */
	private static long animationDuration = -1L;
	private static float hintAlpha = -1f;

	private enum TouchZone {
		NONE,
		LEFT,
		MIDDLE,
		RIGHT
	}

	protected enum Transition {
		CROSSFADE,
		FROM_RIGHT,
		FROM_LEFT
	}

	private FrameLayout primaryWrap;
	private RootView primaryRoot;
	private FrameLayout secondaryWrap;
	private RootView secondaryRoot;
	private View clickMask;
	private ProgressIndicator progress;
	private View spinner;

	/**
	 * Id of the page shown before the current one. swapPages saves it with the last-read record.
	 */
	private String previousPageId = null;
	/**
	 * Neighbour in the loaded page-name list, as opposed to previousPageId, which is the page
	 * actually left.
	 */
	private String previousPage = null;
	/**
	 * Pages the reader left by following a link, oldest first. handleLink appends to it, and
	 * doLoadPage trims it when one of its entries is revisited.
	 */
	protected LinkedList<String> history = new LinkedList<>();
	private String nextPage = null;
	protected BundleInfo work = null;
	protected ReaderState pageData = null;
	/**
	 * Target of a loadPage that is waiting for its assets. Clearing it, as loadPage and
	 * hideControls do, makes the waiting observer ignore its notification.
	 */
	private String pendingPage = null;

	protected String workId;
	protected String pageId;
	protected boolean rightToLeft;
	private Transition transition = Transition.CROSSFADE;
	/**
	 * Count of pages successfully shown. When it is 3, the next page shown is the fourth, and that
	 * page triggers the share flag.
	 */
	private int pageLoadCount = 0;
	/**
	 * Zoom state handed to each page's RootView through ControllerSettings, so it carries over
	 * from one page to the next.
	 */
	private boolean pageZoomed = true;
	protected DisplayController displayController;
	protected AssetProvider assetProvider;
	private LinkedList<SoundPlayer> sounds;
	/**
	 * True while a page swap animation runs. handleKey ignores navigation keys during that time.
	 */
	private boolean transitioning = false;
	/**
	 * Key-driven zoom state, flipped only by toggleZoom.
	 */
	private boolean zoomed = false;
	protected boolean motionBook;
	private View zoomIndicator;
	private View shareFlag;
	private View hintView;

	private Handler hideHandler;
	private Runnable hideRunnable;

	private Handler hintHandler;

	private ViewController controller;

	/**
	 * Raw callback for loader 1, the page loader; its data is always a ReaderState.
	 */
	@Override
	public void onLoadFinished(final Loader loader, Object data) {
		onPageLoaded(loader, (ReaderState) data);
	}

	public void setupViews(View root, View hudView) {
		hintHandler = new Handler();

		shareFlag = root.findViewById(R.id.share_flag);
		shareFlag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		// -1 is the not-yet-loaded marker, so the resource lookups happen once per process rather
		// than once per fragment.
		if (animationDuration == -1L) {
			Resources resources = getResources();
			animationDuration = resources.getInteger(android.R.integer.config_mediumAnimTime);
			TypedValue typedValue = new TypedValue();
			resources.getValue(R.dimen.reading_hint_alpha, typedValue, true);
			hintAlpha = typedValue.getFloat();
		}
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A placeholder so the lifecycle and navigation calls have a controller to call before any
		// page has loaded.
		controller = ViewController.EMPTY;

		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		primaryWrap = ((FrameLayout) root.findViewById(R.id.root_view_wrap_1));
		primaryRoot = ((RootView) root.findViewById(R.id.root_view_1));
		secondaryWrap = ((FrameLayout) root.findViewById(R.id.root_view_wrap_2));
		secondaryRoot = ((RootView) root.findViewById(R.id.root_view_2));
		clickMask = root.findViewById(R.id.click_mask);
		progress = (ProgressIndicator) root.findViewById(R.id.progress);
		spinner = root.findViewById(R.id.spinner);
		hintView = root.findViewById(R.id.hint);
		zoomIndicator = root.findViewById(R.id.zoomIndicator);

		// Both wraps and the HUD are handed over, and controls start hidden.
		displayController = DisplayController.create(activity, new View[]{
				primaryWrap,
				secondaryWrap
		}, hudView);
		displayController.hide();

		hideHandler = new Handler();
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				hideControls();
			}
		};

		// Both roots share one listener because they trade primary and secondary roles on every
		// page swap. Swipe direction follows the reading direction: swiping left goes to the next
		// page left-to-right and to the previous page right-to-left.
		RootView.InteractionListener listener = new RootView.InteractionListener() {
			@Override
			public void onTouch(View view, MotionEvent event, RootView.GestureState state) {
				onRootInteraction(view, event, state);
			}

			@Override
			public void onSwipeLeft() {
				if (rightToLeft) {
					goPrevious();
				} else {
					goNext();
				}
			}

			@Override
			public void onSwipeRight() {
				if (rightToLeft) {
					goNext();
				} else {
					goPrevious();
				}
			}

			@Override
			public boolean onUnhandledTap(View view, MotionEvent event) {
				return handleTouch(view, event);
			}
		};
		primaryRoot.setInteractionListener(listener);
		secondaryRoot.setInteractionListener(listener);

		// The mask covers the page while controls are shown. Taps on it go through handleTouch,
		// which hides the controls again.
		clickMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent event) {
				return handleTouch(view, event);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		final Bundle args = getArguments();
		// Saved state takes priority over fragment arguments. Both use the same keys.
		if (savedInstanceState != null) {
			workId = savedInstanceState.getString(STATE_WORK_ID);
			pageId = savedInstanceState.getString(STATE_PAGE_ID);
			rightToLeft = savedInstanceState.getBoolean(STATE_RIGHT_TO_LEFT);
			motionBook = savedInstanceState.getBoolean(STATE_MOTION_BOOK);
		} else if (args != null) {
			workId = args.getString(STATE_WORK_ID);
			pageId = args.getString(STATE_PAGE_ID);
			rightToLeft = args.getBoolean(STATE_RIGHT_TO_LEFT);
			motionBook = args.getBoolean(STATE_MOTION_BOOK);
		}

		ReaderHud hud = (ReaderHud) getView().findViewById(R.id.hud);
		hud.setRightToLeft(rightToLeft);

		final Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "onActivityCreated: no activity, aborting");
			return;
		}

		// Loader 0 produces the BundleInfo. initLoader reuses an existing loader, for example
		// after a configuration change, rather than loading again.
		getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<BundleInfo>() {
			@Override
			public void onLoadFinished(Loader<BundleInfo> loader, BundleInfo data) {
				deliverWork(loader, data);
			}

			@Override
			public Loader<BundleInfo> onCreateLoader(int id, Bundle args) {
				return new ScriptLoader(activity, workId, assetProvider);
			}

			@Override
			public void onLoaderReset(Loader<BundleInfo> loader) {
			}

			public void deliverWork(Loader<BundleInfo> loader, BundleInfo bundleInfo) {
				onWorkLoaded(bundleInfo);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved before a work id is known, so a restore then falls back to the
		// arguments.
		if (workId != null) {
			outState.putString(STATE_WORK_ID, workId);
			outState.putString(STATE_PAGE_ID, pageId);
			outState.putBoolean(STATE_RIGHT_TO_LEFT, rightToLeft);
			outState.putBoolean(STATE_MOTION_BOOK, motionBook);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume order mirrors onPause. Notifications tagged with this work are suppressed while
		// the reader is in the foreground.
		controller.resume();
		displayController.resume();
		primaryRoot.resumeChildren();
		secondaryRoot.resumeChildren();
		NotificationScheduler.getInstance().suppressTag(getActivity(), workId);
		resumeSounds();
	}

	@Override
	public void onPause() {
		// Snapshots the page on screen before anything is paused.
		if (primaryRoot != null) {
			Activity activity = getActivity();
			ReaderPrefs.getInstance(activity).saveSnapshot(activity, workId, primaryRoot.snapshot());
		}
		pauseSounds();
		displayController.pause();
		controller.pause();
		secondaryRoot.pauseChildren();
		primaryRoot.pauseChildren();
		NotificationScheduler.getInstance().clearSuppression();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases sounds and drops the page views, controller and loaded data so none outlive the
		// fragment.
		if (sounds != null) {
			for (SoundPlayer sound : sounds) {
				sound.release();
			}
		}
		secondaryRoot.removeAllViews();
		primaryRoot.removeAllViews();
		controller.setView(null);
		controller.setTargets(null);
		controller = ViewController.EMPTY;
		work = null;
		pageData = null;
		super.onDestroy();
	}


	/**
	 * Loader 1 reads pageId and work at creation time, which is why doLoadPage assigns pageId
	 * before restarting it.
	 */
	@Override
	public Loader<ReaderState> onCreateLoader(int id, Bundle args) {
		if (spinner.getVisibility() != View.VISIBLE) {
			showSpinner();
		}
		return new PageLoader(getActivity(), pageId, work, assetProvider, motionBook);
	}

	public void onPageLoaded(Loader<ReaderState> loader, ReaderState data) {
		onPageDataLoaded(data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		pageData = null;
	}

	private void resumeSounds() {
		if (sounds != null) {
			for (SoundPlayer audio : sounds) {
				audio.fadeIn();
			}
		}
	}

	private void pauseSounds() {
		if (sounds != null) {
			for (SoundPlayer audio : sounds) {
				audio.fadeOut();
			}
		}
	}

	/**
	 * Splits the view into thirds. Example with width 900: x=250 gives LEFT, x=450 gives MIDDLE,
	 * x=700 gives RIGHT, and x=950 gives NONE. A null view also gives NONE.
	 */
	private TouchZone zoneOf(View view, MotionEvent event) {
		if (view == null) {
			return TouchZone.NONE;
		}
		float x = event.getX();
		float width = view.getWidth();

		if (x < width / 3f) {
			return TouchZone.LEFT;
		} else if (x < 2 * width / 3f) {
			return TouchZone.MIDDLE;
		} else if (x <= width) {
			return TouchZone.RIGHT;
		}
		return TouchZone.NONE;
	}

	/**
	 * Only a press in the right third while the gesture is idle or a swipe is active animates the
	 * progress indicator. Lifting, any other zone or any other state resets it.
	 */
	protected void onRootInteraction(View view, MotionEvent event, RootView.GestureState state) {
		TouchZone zone = zoneOf(view, event);

		if (zone != TouchZone.RIGHT) {
			progress.resetTransition();
			return;
		}

		if (state == RootView.GestureState.IDLE || state == RootView.GestureState.SWIPE_ACTIVE) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				progress.animateTransition();
			} else if (action == MotionEvent.ACTION_UP) {
				progress.resetTransition();
			}
		} else {
			progress.resetTransition();
		}
	}

	/**
	 * Acts only on ACTION_UP, yet returns true for every event, so the touch stream is always
	 * consumed. Left and right thirds turn pages according to reading direction, and the middle or
	 * out-of-bounds taps show controls.
	 */
	public boolean handleTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (displayController.isLocked()) {
				hideControls();
			} else {
				hideHint();

				TouchZone zone = zoneOf(view, event);
				switch (zone) {
					case LEFT:
						if (rightToLeft) {
							goNext();
						} else {
							goPrevious();
						}
						break;
					case MIDDLE:
					case NONE:
						showControls();
						break;
					case RIGHT:
						if (rightToLeft) {
							goPrevious();
						} else {
							goNext();
						}
						break;
				}
			}
		}
		return true;
	}

	/**
	 * The controller gets the first chance. Next comes the list neighbour, then the newest history
	 * entry. That entry is not removed here: doLoadPage finds it in history and cuts it off, so
	 * [A, B] becomes [A].
	 */
	private void goPrevious() {
		if (!controller.playBackward()) {
			if (previousPage != null) {
				// Going back slides in from the left when reading left-to-right and from the right
				// when reading right-to-left.
				loadPage(previousPage, rightToLeft ? Transition.FROM_RIGHT : Transition.FROM_LEFT);
			} else if (history.size() > 0) {
				loadPage(history.get(history.size() - 1), rightToLeft ? Transition.FROM_RIGHT : Transition.FROM_LEFT);
			} else {
				showControls();
			}
		}
	}

	/**
	 * If no next page exists, restartHighlights is tried only when the work is present and not
	 * loaded, or isBlocked holds. Either way the reader stays put; otherwise controls appear.
	 */
	private void goNext() {
		if (controller.playForward()) {
			return;
		}

		if (nextPage != null) {
			loadPage(nextPage, rightToLeft ? Transition.FROM_LEFT : Transition.FROM_RIGHT);
		} else if (work != null && !work.isLoaded() && primaryRoot.restartHighlights() || isBlocked()) {
			// Stay on the current page.
		} else {
			showControls();
		}
	}

	/**
	 * Subclass hook that keeps goNext on the current page when there is no next page. By default
	 * nothing blocks.
	 */
	protected boolean isBlocked() {
		return false;
	}

	/**
	 * While the display controller is locked, keys only hide controls; BACK does so on TV alone.
	 * Otherwise, and not mid-transition, non-scalable pages map keys straight to navigation.
	 * Scalable pages use zoom-aware mapping: while zoomed, directional keys pan within the page
	 * and toggle zoom off at an edge. Unlisted keys return false.
	 */
	public boolean handleKey(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (displayController.isLocked()) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (Application.deviceType == Application.DeviceType.TV) {
						hideControls();
						handled = true;
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_BUTTON_B:
				case KeyEvent.KEYCODE_BUTTON_X:
					hideControls();
					handled = true;
					break;
			}
		} else if (!transitioning) {
			if (!primaryRoot.scalable) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
						if (!zoomed) {
							showControls();
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (rightToLeft) {
							goNext();
						} else {
							goPrevious();
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (rightToLeft) {
							goPrevious();
						} else {
							goNext();
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_BUTTON_A:
						goNext();
						handled = true;
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_BUTTON_X:
						showControls();
						handled = true;
						break;
				}
			} else {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
						if (zoomed) {
							primaryRoot.swipeUp();
						} else {
							showControls();
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if (zoomed) {
							if (primaryRoot.atBottomEdge(rightToLeft)) {
								toggleZoom();
							} else {
								primaryRoot.swipeDown();
							}
						} else {
							toggleZoom();
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (zoomed) {
							if (rightToLeft) {
								if (primaryRoot.atBottomEdge(true)) {
									toggleZoom();
								} else {
									primaryRoot.swipePageHorizontal(true);
								}
							} else {
								if (primaryRoot.atTopEdge(false)) {
									toggleZoom();
								} else {
									primaryRoot.swipePageVertical(false);
								}
							}
						} else {
							if (rightToLeft) {
								goNext();
							} else {
								goPrevious();
							}
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (zoomed) {
							if (rightToLeft) {
								if (primaryRoot.atTopEdge(true)) {
									toggleZoom();
								} else {
									primaryRoot.swipePageVertical(true);
								}
							} else {
								if (primaryRoot.atBottomEdge(false)) {
									toggleZoom();
								} else {
									primaryRoot.swipePageHorizontal(false);
								}
							}
						} else {
							if (rightToLeft) {
								goPrevious();
							} else {
								goNext();
							}
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_BUTTON_A:
						if (!zoomed) {
							goNext();
						} else {
							if (primaryRoot.atBottomEdge(rightToLeft)) {
								toggleZoom();
							} else {
								primaryRoot.swipePageHorizontal(rightToLeft);
							}
						}
						handled = true;
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_BUTTON_X:
						showControls();
						handled = true;
						break;
					case KeyEvent.KEYCODE_BUTTON_Y:
						toggleZoom();
						handled = true;
						break;
				}
			}
		}
		return handled;
	}

	/**
	 * Each volume key restarts a 4 s auto-hide of the controls while the display controller is
	 * unlocked. Returns false for every key.
	 */
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (!displayController.isLocked()) {
				hideHandler.removeCallbacks(hideRunnable);
				hideHandler.postDelayed(hideRunnable, 4000);
			}
		}
		return handled;
	}

	protected void showHint() {
		// Runs only when the hint is not already visible, so repeated calls do not restart its
		// animation.
		if (hintView.getVisibility() != View.VISIBLE) {
			// The hint fades in to the shared hintAlpha after 4 s while sliding 500 px in, and
			// hides itself 7 s after arriving.
			hintView.setVisibility(View.VISIBLE);
			hintView.setAlpha(0f);
			hintView.setTranslationX(500);
			hintView.animate().alpha(hintAlpha).translationX(0).setStartDelay(4000).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// A fresh Handler schedules hideHint 7 s after the hint has fully appeared.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideHint();
						}
					}, 7000);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
	}

	protected void hideHint() {
		if (hintView.getVisibility() == View.VISIBLE) {
			hintView.clearAnimation();

			// The start delay is reset to 0 because showHint's 4000 ms delay stays on the view's
			// animator. A cancel also ends with the hint gone.
			hintView.animate().alpha(0f).setStartDelay(0).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					hintView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					hintView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
	}

	protected void loadPage(final String target, final Transition transition) {
		// Any earlier wait is dropped first, so only the latest request can complete.
		pendingPage = null;

		final Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "loadPage: no activity, aborting");
			return;
		}

		// Does nothing while loader 1 is missing or busy. It is first created by onWorkLoaded, so
		// loads requested before then are ignored.
		PageLoader loader = (PageLoader) getLoaderManager().getLoader(1);
		if (loader == null || loader.isLoading()) {
			return;
		}

		AssetProvider.LoadStatus status = assetProvider.getStatus(workId);
		if (status == null) {
			Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
			Analytics.getInstance().logError("no-download-status", null);
		} else if (status.isLoaded(target)) {
			doLoadPage(target, transition);
		} else {
			// Wait until the page's assets are loaded.
			pendingPage = target;

			showControls();

			// The observer may be notified off the UI thread, hence runOnUiThread. It removes
			// itself only once the asset is ready and this target is still pending; otherwise it
			// stays registered.
			status.observeEntry(target, new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					AssetProvider.AssetFlag flag = (AssetProvider.AssetFlag) observable;
					if (flag.getValue() && target.equals(pendingPage)) {
						pendingPage = null;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideControls();
								doLoadPage(target, transition);
							}
						});
						observable.deleteObserver(this);
					}
				}
			});
		}
	}

	private void doLoadPage(String pageId, Transition transition) {
		Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "doLoadPage: no activity, aborting");
			return;
		}

		// Going to a page already in history cuts history back to the entries before it. For
		// example, [A, B, C] going to B becomes [A]. Going to the work's first page clears it.
		// Either change is persisted at once.
		int pos = history.indexOf(pageId);
		if (pos != -1) {
			// Back in history; drop the entries from there on.
			history = new LinkedList<>(history.subList(0, pos));
			ReaderPrefs.getInstance(activity).saveLinkedPages(workId, history);
		} else {
			if (pageId.equals(work.getFirstPage())) {
				history.clear();
				ReaderPrefs.getInstance(activity).saveLinkedPages(workId, history);
			}
		}
		// Marks only the target page's relay as active.
		for (BundleInfo.StateRelay relay : work.getPageInfos().values()) {
			relay.setActive(pageId.equals(relay.key));
		}
		// The transition and previous id are stored now because onPageDataLoaded and swapPages use
		// them after the asynchronous load.
		this.transition = transition;
		previousPageId = this.pageId;
		this.pageId = pageId;
		getLoaderManager().restartLoader(1, null, this);
	}

	/**
	 * Always hides the share flag without animation. Only when the display controller reports that
	 * it showed does this cover the page with the mask, cancel any pending auto-hide and pause the
	 * controller and sounds.
	 */
	protected boolean showControls() {
		setShareFlagHidden(false);
		if (displayController.show()) {
			clickMask.setVisibility(View.VISIBLE);
			hideHandler.removeCallbacks(hideRunnable);
			controller.pause();
			pauseSounds();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Also clears pendingPage, so hiding the controls cancels a page that is waiting for its
	 * assets.
	 */
	protected boolean hideControls() {
		if (displayController.hide()) {
			clickMask.setVisibility(View.GONE);
			pendingPage = null;
			controller.resume();
			resumeSounds();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The start page is chosen in this order: a restored or argument pageId, then the last-read
	 * page, then its alternate, then the newest available history entry, then the first page. A
	 * page with no next link in a loaded work also falls back to the first page.
	 */
	protected void onWorkLoaded(final BundleInfo work) {
		// The work is stored even when it failed to load.
		this.work = work;

		final Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "onScriptLoadFinished: no activity, aborting");
			return;
		}

		Throwable failure = work.getFailure();
		if (failure != null) {
			Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
			Analytics.getInstance().logError("script-load", failure);
		} else {
			ReaderPrefs prefs = ReaderPrefs.getInstance(activity);
			// Saved history replaces whatever is in memory, or is reset to empty when none is
			// stored.
			ReaderPrefs.SavedHistory savedHistory = prefs.getLinkedPages(workId);
			if (savedHistory != null) {
				history = savedHistory.pages;
			} else {
				history = new LinkedList<>();
			}
			if (pageId == null) {
				Set<String> available = this.work.getPages().keySet();
				ReaderPrefs.DownloadRecord saved = prefs.loadLastRead(workId, true);
				if (saved != null) {
					if (available.contains(saved.pageId)) {
						pageId = saved.pageId;
					} else if (available.contains(saved.chapterId)) {
						pageId = saved.chapterId;
					}
				}
				if (pageId == null && history.size() > 0) {
					// Newest entries are tried first.
					Iterator<String> iterator = history.descendingIterator();
					while (pageId == null && iterator.hasNext()) {
						String step = iterator.next();
						if (available.contains(step)) {
							pageId = step;
						}
					}
				}
				// Reads as pageId == null or (work loaded and no next link for pageId).
				if (pageId == null || this.work.isLoaded() && this.work.getNextPages().get(pageId) == null) {
					pageId = this.work.getFirstPage();
				}
			}
			// The only place loader 1 is first started, which lets loadPage work from then on.
			getLoaderManager().restartLoader(1, null, this);
			Analytics.getInstance().trackWorkOpened(workId, work.getName());
		}
	}

	protected void onPageDataLoaded(ReaderState pageData) {
		// The data is stored even when the activity is gone.
		this.pageData = pageData;

		Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "onPageLoadFinished: no activity, aborting");
		} else {
			Throwable failure = this.pageData.getError();
			if (failure != null) {
				Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
				Analytics.getInstance().logError("page-load", failure);
			} else {
				LinkedList<String> pages = this.pageData.getPageNames();
				String page = this.pageData.getPageId();
				int pos = pages.indexOf(page);
				// Neighbours come from the loaded page-name list. With pages [a, b, c] and page
				// b, previous is a and next is c; with page a, previous is null. If the page is
				// not in the list, pos is -1, so previous is null and next is a.
				previousPage = pos > 0 ? pages.get(pos - 1) : null;
				nextPage = pos + 1 < pages.size() ? pages.get(pos + 1) : null;

				// The new page is built in secondaryRoot, the hidden view, and only becomes
				// primary after swapPages.
				work.getPageInfos().get(page).setActive(true);

				// The settings object reads and writes the fragment's pageZoomed, so the new page
				// starts at the zoom the reader last used.
				secondaryRoot.setControllerSettings(new RootView.ControllerSettings() {
					@Override
					public boolean isZoomed() {
						return pageZoomed;
					}

					@Override
					public void setZoomed(boolean zoomed) {
						pageZoomed = zoomed;
					}
				});
				secondaryRoot.setScalable(pageData.isScalable());
				Page.Viewport viewport = pageData.getViewport();
				// If the viewport cannot be fitted, an error is shown and no swap happens, so the
				// old page stays.
				if (!secondaryRoot.fitContent(viewport.width, viewport.height, this.pageData.isFailed(), this.pageData.isFinished())) {
					Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
					Analytics.getInstance().logError("view-size", null);
				} else {
					secondaryRoot.setContainers(pageData.getContainers());
					secondaryRoot.prepareChildren();
					setSounds(pageData.getSounds());
					// The outgoing controller is started with null listeners before it is
					// replaced. The new one advances to the next page when its navigation
					// completes and reports progress to the indicator.
					controller.start(null, null);
					controller = pageData.getController();
					controller.setView(secondaryRoot);
					controller.start(new ViewController.NavigationListener() {
						@Override
						public void onNavigationComplete() {
							goNext();
						}
					}, new ViewController.ProgressListener() {
						@Override
						public void onProgress(float ratio, boolean animated) {
							progress.setProgress(ratio, animated);
						}
					});

					switch (transition) {
						case FROM_RIGHT:
							slideFromRight();
							break;
						case FROM_LEFT:
							slideFromLeft();
							break;
						case CROSSFADE:
						default:
							crossFade();
							break;
					}
					progress.resetTransition();

					// On the fourth page shown, the share flag appears after 1 s and slides away
					// at 7 s.
					if (pageLoadCount == 3) {
						hintHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showShareFlag();
							}
						}, 1000);
						hintHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setShareFlagHidden(true);
							}
						}, 7000);
					}
					pageLoadCount++;

					// Loaded works log the page's position in the work order, and others log the
					// page id.
					if (work.isLoaded()) {
						int index = work.getOrder().indexOf(pageId);
						Analytics.getInstance().logPageIndex(workId, index);
					} else {
						Analytics.getInstance().logPageView(workId, pageId);
					}
				}
			}
		}
	}

	protected boolean isCurrentPage() {
		// False when either the page id or the work is missing.
		return pageId != null && work != null ? pageId.equals(work.getLastPage()) : false;
	}

	/**
	 * Releases the previous page's sounds before taking ownership of the new list, which onDestroy
	 * releases in turn.
	 */
	private void setSounds(LinkedList<SoundPlayer> sounds) {
		if (this.sounds != null) {
			for (SoundPlayer sound : this.sounds) {
				sound.release();
			}
		}
		this.sounds = sounds;
	}

	private void showSpinner() {
		spinner.setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(animationDuration);
		spinner.startAnimation(anim);

		// The progress indicator is put into its loading state together with the spinner, and
		// hideSpinner resets it to 0.
		progress.startLoading();
	}

	private void hideSpinner() {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(animationDuration);
		spinner.startAnimation(anim);
		spinner.setVisibility(View.GONE);

		progress.setProgress(0, false);
	}

	/**
	 * The new page animates on the hidden secondary wrap and the old one on the primary wrap, with
	 * equal durations. Only the new page's animation has a listener, so all state changes follow
	 * it.
	 */
	private void swapPages(final Animation newPage, Animation oldPage) {
		hideSpinner();

		oldPage.setDuration(animationDuration);
		newPage.setDuration(animationDuration);
		newPage.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Navigation keys are blocked and the old page stops receiving events while it
				// animates out.
				transitioning = true;
				secondaryWrap.setVisibility(View.VISIBLE);
				primaryRoot.setEventsListener(null);
				primaryRoot.pauseChildren();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				primaryWrap.setVisibility(View.GONE);
				primaryRoot.removeAllViews();

				secondaryRoot.resumeChildren();

				// The controller redraws whenever content is drawn, and link events from the new
				// page go to handleLink.
				controller.restart();
				secondaryRoot.setEventsListener(new RootView.EventsListener() {
					@Override
					public void onContentDrawn() {
						controller.update();
					}

					@Override
					public void onEvent(String url) {
						handleLink(url);
					}
				});

				// After this swap, primaryRoot and primaryWrap refer to the page now on screen,
				// and the secondary ones are free for the next load.
				RootView swapRoot = primaryRoot;
				primaryRoot = secondaryRoot;
				secondaryRoot = swapRoot;

				FrameLayout swapWrap = primaryWrap;
				primaryWrap = secondaryWrap;
				secondaryWrap = swapWrap;

				clickMask.setVisibility(View.GONE);
				transitioning = false;

				// Last-read is saved only after the swap, together with the page that was left.
				// The final flag is true when the new page equals the work's last page.
				String lastPage = work.getLastPage();
				ReaderPrefs.getInstance(getActivity()).saveLastRead(
						workId,
						pageId,
						previousPageId,
						lastPage != null && lastPage.equals(pageId));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		secondaryWrap.startAnimation(newPage);
		primaryWrap.startAnimation(oldPage);
	}

	/**
	 * Links starting with "//" get the app's scheme prepended. Paths containing workId load their
	 * last segment as a page, e.g. "/w/ID/p7" loads "p7". Other paths with "/", and links with no
	 * path such as "mailto:" ones, open outside the app. A bare path is taken as a page id.
	 */
	private void handleLink(String url) {
		if (url == null || url.isEmpty()) {
			return;
		}

		Uri link;
		// Example: "//a/b" becomes the app scheme, a colon, then "//a/b".
		if (url.startsWith("//")) {
			link = Uri.parse(String.format("%s:%s", getString(R.string.url_scheme), url));
		} else {
			link = Uri.parse(url);
		}

		final Activity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "onLink: no activity, aborting");
			return;
		}

		String path = link.getPath();
		// Only the last path segment is kept as the page id.
		if (path != null && path.contains(workId)) {
			if (path.endsWith(workId) || path.endsWith(workId + "/")) {
				// Link to the work itself; nothing to do.
				return;
			}
			String[] split = path.split("/");
			if (split.length == 0) {
				return;
			}

			path = split[split.length - 1];
		} else if (path == null || path.contains("/")) {
			// External links open in the first matching app. If nothing handles an "mf" link, the
			// app's store listing opens instead, falling back to the web listing when no store app
			// exists.
			Intent intent = new Intent(Intent.ACTION_VIEW, link);
			List<ResolveInfo> handlers = activity.getPackageManager()
					.queryIntentActivities(intent, 0);
			if (handlers != null && handlers.size() > 0) {
				startActivity(intent);
			} else if ("mf".equals(link.getScheme())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.cyrelor.reader")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/details?id=com.cyrelor.reader")));
				}
			}
			return;
		}

		// Links to the current page or to unknown ids are ignored. Otherwise the current page is
		// pushed to history and saved before loading, so goPrevious can return to it.
		if (!path.equals(pageId) && work.getPages().containsKey(path)) {
			history.add(pageId);
			ReaderPrefs.getInstance(activity).saveLinkedPages(workId, history);

			loadPage(path, Transition.CROSSFADE);
		}
	}

	private void slideFromRight() {
		// Uses the parent's width. With width 1080, the new page moves from x=1080 to 0 while the
		// old one moves from 0 to -1080.
		int width = ((View) primaryWrap.getParent()).getWidth();
		swapPages(
				new TranslateAnimation(width, 0, 0, 0),
				new TranslateAnimation(0, -width, 0, 0));
	}

	private void slideFromLeft() {
		// The mirror of slideFromRight: the new page enters from -width, and the old page leaves
		// toward +width.
		int width = ((View) primaryWrap.getParent()).getWidth();
		swapPages(
				new TranslateAnimation(-width, 0, 0, 0),
				new TranslateAnimation(0, width, 0, 0));
	}

	private void crossFade() {
		swapPages(new AlphaAnimation(0, 1), new AlphaAnimation(1, 0));
	}

	private void showShareFlag() {
		// Skipped on TV devices and when there is nothing to share.
		if (Application.deviceType == Application.DeviceType.TV) {
			return;
		}

		if (createShareIntent() != null) {
			shareFlag.setVisibility(View.VISIBLE);
			// measure(0, 0) measures with unspecified specs, so a height exists before layout.
			// With a measured height of 90, the flag slides in from 60 px up and to the left.
			shareFlag.measure(0, 0);
			final float height = shareFlag.getMeasuredHeight() / 1.5f;
			Animation anim = new TranslateAnimation(-height, 0, -height, 0);
			anim.setDuration(750);
			shareFlag.startAnimation(anim);
		}
	}

	private void setShareFlagHidden(boolean animated) {
		final int visibility = shareFlag.getVisibility();
		final Animation currentAnimation = shareFlag.getAnimation();
		// Does nothing if the flag is hidden or still animating.
		if (visibility != View.VISIBLE || currentAnimation != null) {
			return;
		}

		if (animated) {
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(new AlphaAnimation(1, 0));
			final float height = shareFlag.getMeasuredHeight() / 1.5f;
			set.addAnimation(new TranslateAnimation(0, -height, 0, -height));
			set.setDuration(750);
			shareFlag.startAnimation(set);
		}
		// Visibility becomes GONE right away, even when the animated exit is still playing.
		shareFlag.setVisibility(View.GONE);
	}

	protected void share() {
		Intent intent = createShareIntent();
		if (intent != null) {
			startActivity(intent);
		}
		setShareFlagHidden(false);
	}

	private void toggleZoom() {
		// The state before flipping is passed, then the progress bar and zoom indicator trade
		// places.
		primaryRoot.onDoubleTapAction(zoomed, true);
		zoomed = !zoomed;
		switchIndicator(zoomed);
	}

	private void switchIndicator(boolean value) {
		final Activity activity = getActivity();
		if (activity != null) {
			// Nothing changes without an activity or when the layout has no zoom indicator.
			if (zoomIndicator != null) {
				if (value) {
					progress.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
					progress.setVisibility(View.GONE);

					zoomIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
					zoomIndicator.setVisibility(View.VISIBLE);
				} else {
					zoomIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
					zoomIndicator.setVisibility(View.GONE);

					progress.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
					progress.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Returns null when there is nothing to share, which keeps the share flag hidden and makes
	 * share() do nothing but hide it.
	 */
	protected abstract Intent createShareIntent();

}
