/*
 * Turns touches on a wrapped view into taps, double taps, long presses, swipes, drags and pinches.
 * In digital zoom mode it edits imageMatrix itself, keeps it within the viewport and pushes it
 * through the subclass's applyMatrix. After a pinch or double tap it asks the activity for a new
 * image size, and layoutContent later rescales to match. Without digital zoom, drags and pinches
 * go to a ZoomPanController. initialize must be called before touches arrive, because it creates
 * the gesture handler and registers the listener.
 */
package com.velvoza.mobile.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.ux.AbstractVideoActivity;
import com.velvoza.mobile.ux.CameraPreviewActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity;
import com.velvoza.mobile.ux.PlaybackActivity;

public abstract class TouchZoomView implements View.OnTouchListener {

	protected static final String LOG_TAG = "com.velvoza.mobile.video.a";

	protected Matrix imageMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	public static final int LONG_PRESS_TIMEOUT = ViewConfiguration
			.getLongPressTimeout();
	public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration
			.getDoubleTapTimeout();
	/**
	 * Default swipe thresholds in pixels. They are static, so initialize on any instance replaces
	 * them for all instances.
	 */
	private static int swipeDistanceX = 100;
	private static int swipeDistanceY = 200;
	private static final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();
	/**
	 * Set by a pinch move and consumed when a finger lifts, where it triggers the resize step.
	 */
	private boolean scaledDuringGesture;

	// 0 = none, 1 = drag, 2 = zoom
	private int touchMode = 0;
	private PointF touchStart = new PointF();
	private PointF lastTouch = new PointF();
	private PointF pinchCenter = new PointF();
	/**
	 * In digital mode this stays at the pinch-start spacing, so each move scales savedMatrix by
	 * the total ratio. In controller mode it is updated on every move, so each ratio is
	 * incremental.
	 */
	private float pinchSpacing = 1f;
	private float maxScale = 15f;
	/**
	 * Replaced by fitScale on each digital layout, so a pinch cannot shrink the content below the
	 * fit size.
	 */
	float minScale = 0.1f;

	private boolean resizePending;
	private boolean stretchToFill;
	/**
	 * Outer size from the previous layout. It is the numerator of scaleRatio.
	 */
	private int lastWidth;
	private int lastHeight;
	private DisplayMetrics displayMetrics;
	private Context context;
	private int lastOrientation;

	protected AbstractVideoActivity videoActivity;
	private float zoomDelta = 1f;
	float currentScale;
	float stretchScale;
	float fitScale;
	protected View view;
	protected int viewHeight;
	protected int viewWidth;
	protected int contentHeight;
	protected int contentWidth;

	private boolean initialized = false;
	private boolean fullScreen = true;
	private Point pinchFocus = null;

	protected VideoCommand.VideoSizes videoRect = null;

	private GestureHandler gestureHandler = null;

	private float[] matrixValues = new float[9];

	protected ZoomPanController zoomController = null;

	/**
	 * Cumulative controller-mode zoom, kept within [1, maxScale].
	 */
	private float currentZoom = 1f;

	private float scaleRatio = 0;

	private boolean firstLayout = true;

	protected boolean digitalZoom = false;

	/**
	 * Swipe thresholds scale with the screen. Example, a 1080x1920 portrait screen gives X 216 and
	 * Y 384. In landscape the horizontal divisor is 10 instead of 5. Any other orientation value
	 * keeps the previous thresholds. A view tagged "digitalZoom" switches to matrix mode and
	 * starts with an identity-translation matrix.
	 */
	public void initialize(Context context) {

		displayMetrics = context.getResources().getDisplayMetrics();
		this.context = context;
		if (displayMetrics != null) {
			switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				lastOrientation = Configuration.ORIENTATION_PORTRAIT;
				swipeDistanceX = displayMetrics.widthPixels / 5;
				swipeDistanceY = displayMetrics.heightPixels / 5;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
				swipeDistanceX = displayMetrics.widthPixels / 10;
				swipeDistanceY = displayMetrics.heightPixels / 5;
				break;
			}
		}
		Logger.logVerbose(LOG_TAG, "Initialize custom image view...");

		initialized = true;
		view.setClickable(true);
		Object tag = view.getTag();
		if (tag != null) {
			if ("digitalZoom".equals(tag)) {
				digitalZoom = true;
			}

		}

		if (digitalZoom) {
			imageMatrix.setTranslate(0, 0);
			applyMatrix(imageMatrix);

		}

		gestureHandler = new GestureHandler();

		view.setOnTouchListener(this);
	}

	/**
	 * Drops the controller, so from now on every gesture path edits imageMatrix.
	 */
	public void enableDigitalZoom() {
		digitalZoom = true;
		imageMatrix.setTranslate(0, 0);
		applyMatrix(imageMatrix);
		zoomController = null;
	}

	public View getView() {
		return view;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// ACTION_MASK strips the pointer index bits, so a second finger going down or up matches
		// whichever finger it is.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Drag moves rebuild from this snapshot plus the total offset from touchStart, so
			// errors do not build up over many moves.
			savedMatrix.set(imageMatrix);
			touchStart.set(event.getX(), event.getY());
			lastTouch.set(touchStart);
			touchMode = 1; // drag
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Two fingers closer than 6 px keep drag mode, which avoids dividing by a near-zero
			// spacing later.
			pinchSpacing = calculateSpacing(event);
			if (pinchSpacing > 6f) {
				savedMatrix.set(imageMatrix);
				calculateMidpoint(pinchCenter, event);
				touchMode = 2; // zoom
				lastTouch.set(event.getX(), event.getY());
				pinchFocus = new Point((int) pinchCenter.x,
						(int) pinchCenter.y);

			}
			break;

		case MotionEvent.ACTION_UP:
			int xDistance = (int) Math.abs(event.getX() - touchStart.x);
			int yDistance = (int) Math.abs(event.getY() - touchStart.y);

			// A single-finger gesture with movement under the system touch slop on both axes counts
			// as a tap, never a swipe or pan, and returns before the pan and zoom finishing steps.
			if (touchMode == 1 && xDistance < TOUCH_SLOP && yDistance < TOUCH_SLOP) {
				// it is a single touch
				int timeout = (int) (event.getEventTime() - event
						.getDownTime());

				if (timeout >= LONG_PRESS_TIMEOUT) {
					gestureHandler.sendEmptyMessage(GestureHandler.MSG_LP);
				} else {
					// The first tap posts MSG_CLICK_POSSIBLE with a delay of DOUBLE_TAP_TIMEOUT. A
					// second tap before it fires cancels it and sends a double tap instead. A
					// single tap therefore toggles the controls only after the timeout.
					if (gestureHandler
							.hasMessages(GestureHandler.MSG_CLICK_POSSIBLE)) {
						gestureHandler
								.removeMessages(GestureHandler.MSG_CLICK_POSSIBLE);
						gestureHandler
								.sendEmptyMessage(GestureHandler.MSG_DOUBLE_TAP);
					} else {
						gestureHandler.sendEmptyMessageDelayed(
								GestureHandler.MSG_CLICK_POSSIBLE,
								DOUBLE_TAP_TIMEOUT);
					}
				}
				return true;
			}

			if (!digitalZoom) {
				// we might have panned, so update view
				if (2 == touchMode || 1 == touchMode) {
					if (zoomController != null) {
						zoomController.setZoom(currentZoom);
					}

				}

			}

			if (digitalZoom) {

				// Swipes count only at fit scale. A negative horizontal move, finger going left,
				// means forward.
				if (currentScale == fitScale) {
					// look for a swipe
					if (touchMode == 1
							&& (xDistance > swipeDistanceX && yDistance < swipeDistanceY)) {
						if (event.getX() - touchStart.x < 0.0f) {
							swipeVideo(true);
							return true;
						} else if (event.getX() - touchStart.x > 0.0f) {
							swipeVideo(false);
							return true;
						}
					}
				}

			} else {
				// Controller mode allows a swipe only when not zoomed. It needs more horizontal
				// travel than swipeDistanceX and less vertical travel than swipeDistanceY.
				if ((zoomController == null || !zoomController.isZoomed())
						&& touchMode == 1
						&& (xDistance > swipeDistanceX && yDistance < swipeDistanceY)) {
					if (event.getX() - touchStart.x < 0.0f) {
						swipeVideo(true);
						return true;
					} else if (event.getX() - touchStart.x > 0.0f) {
						swipeVideo(false);
						return true;
					}
				}
			}
			// fall through to finish the gesture

		case MotionEvent.ACTION_POINTER_UP:
			// matrixValues holds the last scale captured in digital mode. It is clamped to at
			// least 1 so the requested image is never smaller than the viewport. Example, a scale
			// of 2.5 on an 800x600 view requests 2000x1500.
			float horizontal = matrixValues[0];

			if (scaledDuringGesture) {
				scaledDuringGesture = false;
				resizePending = true;

				if (horizontal <= 1.0) {
					horizontal = 1.0f;
				}
				if (!digitalZoom) {
					if (2 == touchMode) {
						if (zoomController != null) {
							zoomController.setZoom(currentZoom);
						}
					}
				}
				if (digitalZoom) {
					videoActivity.changeImageSize(
							(int) (viewWidth * horizontal),
							(int) (viewHeight * horizontal));
				}
			}
			// Lifting either finger ends the gesture. A remaining finger is ignored until a new
			// ACTION_DOWN.
			touchMode = 0; // none

			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) { // DRAG
				if (digitalZoom) {
					imageMatrix.set(savedMatrix);
					translateWithinBounds(event.getX() - touchStart.x,
							event.getY() - touchStart.y);
				} else {
					// Incremental delta from the previous move, taken as previous minus current.
					float moveX = lastTouch.x - event.getX();
					float moveY = lastTouch.y - event.getY();
					zoomController.scrollBy(moveX, moveY, videoRect);

					float distance = (float) Math.sqrt((moveX * moveX)
							+ (moveY * moveY));
					zoomController.onScaleGesture(distance, 1);

					lastTouch.set(event.getX(), event.getY());
				}

			} else if (touchMode == 2) { // ZOOM
				// Uses pointers 0 and 1. Mode 2 is entered only after a second pointer goes down.
				float newSpacing = calculateSpacing(event);

				if (newSpacing > 10f) {
					if (digitalZoom) {

						imageMatrix.set(savedMatrix);
						// The clamp keeps the resulting scale within range. Example, scaleX 2 with
						// ratio 10 gives beta 20, so changeScale becomes 7.5 and the scale lands
						// exactly on 15. Below minScale the scale lands on minScale and fullScreen
						// is set.
						float changeScale = newSpacing / pinchSpacing;
						float beta;
						fullScreen = false;
						stretchToFill = false;
						imageMatrix.getValues(matrixValues);

						float scaleX = matrixValues[0];

						beta = scaleX * changeScale;

						if (beta > maxScale) {
							changeScale = maxScale / scaleX;
						} else {
							if (beta < minScale) {
								changeScale = minScale / scaleX;
								fullScreen = true;
							}

						}

						imageMatrix.postScale(changeScale, changeScale,
								pinchCenter.x, pinchCenter.y);

						// Pans by the first finger's offset since ACTION_DOWN, then clamps to the
						// new scaled bounds.
						translateWithinBounds(event.getX() - touchStart.x,
								event.getY() - touchStart.y);
						scaledDuringGesture = true;
					} else {
						// Example, spacing going from 200 to 220 gives a zoomLevel of 0.1 and
						// multiplies currentZoom by 1.1.
						float zoomLevel = (newSpacing / pinchSpacing) - 1;
						currentZoom *= (newSpacing / pinchSpacing);
						if (currentZoom < 1.0f) {
							currentZoom = 1.0f;
						} else {
							if (currentZoom > maxScale) {
								currentZoom = maxScale;
							}
						}

						zoomController.zoomAround(zoomLevel, videoRect,
								pinchFocus, currentZoom);
						pinchSpacing = newSpacing;
						zoomDelta = zoomLevel;
						fullScreen = !zoomController.isZoomed();

						scaledDuringGesture = true;
					}

				}
			}

			break;
		}

		// Pushes the matrix after every event, including those that left it unchanged.
		if (digitalZoom) {
			applyMatrix(imageMatrix);
		}

		return true;
	}

	/**
	 * Outer size is the delivered frame size and viewport is the view size. Content size comes
	 * from the subclass. Controller mode hands the sizes to the controller and returns before any
	 * scale math, so lastWidth and lastHeight are not updated there.
	 */
	public void layoutContent(int outerWidth, int outerHeight,
			int viewportWidth, int viewportHeight) {

		// An unchanged drawable size means a requested resize has not arrived, so the pending flag
		// is cleared and no rescale happens.
		if (contentWidth == getContentWidth()
				&& contentHeight == getContentHeight()) {
			resizePending = false;
		}
		viewHeight = viewportHeight;
		viewWidth = viewportWidth;
		contentWidth = getContentWidth();
		contentHeight = getContentHeight();

		if (firstLayout) {

			lastWidth = outerWidth;
			lastHeight = outerHeight;
		}
		if (!digitalZoom) {
			if (zoomController != null) {
				zoomController.setViewport(viewWidth, viewHeight, outerWidth,
						outerHeight, videoRect);
				return;
			}
		}

		// Fit is the smaller ratio and stretch the larger. Example, a 1000x500 view with 400x400
		// content gives ratios of 1.25 vertically and 2.5 horizontally. Fit is 1.25, which shows
		// everything, and stretch is 2.5, which fills the width and crops the height.
		if ((viewHeight / (float) contentHeight) >= (viewWidth / (float) contentWidth)) {
			fitScale = viewWidth / (float) contentWidth;
			stretchScale = viewHeight / (float) contentHeight;
		} else {
			fitScale = viewHeight / (float) contentHeight;
			stretchScale = viewWidth / (float) contentWidth;
		}

		if (stretchToFill) {
			currentScale = stretchScale;
		} else {
			currentScale = fitScale;
		}
		minScale = fitScale;

		// After a requested resize the matrix scale is multiplied by old over new outer size.
		// Portrait uses the width and landscape the height. Example, 1000 growing to 2000 gives
		// 0.5, which keeps the on-screen size. lastOrientation is not updated on this path.
		if (resizePending) {
			if (displayMetrics != null) {
				switch (context.getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					if (lastOrientation != Configuration.ORIENTATION_PORTRAIT) {
						currentScale = fitScale;
					}
					scaleRatio = (float) lastWidth / outerWidth;
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					if (lastOrientation != Configuration.ORIENTATION_LANDSCAPE) {
						currentScale = fitScale;
					}
					scaleRatio = (float) lastHeight / outerHeight;
					break;
				}

			}

			resizePending = false;
			restoreScaleAfterResize();
		} else {
			if (firstLayout) {
				firstLayout = false;
				fullScreen = true;
				centerContent();
			} else {
				// Other layouts return to fit scale, centre the content and record the
				// orientation.
				if (displayMetrics != null) {
					switch (context.getResources().getConfiguration().orientation) {
					case Configuration.ORIENTATION_PORTRAIT: {
						if (lastOrientation != Configuration.ORIENTATION_PORTRAIT) {
							currentScale = fitScale;
							centerContent();
						} else {
							if (resizePending) {
								scaleRatio = (float) lastWidth / outerWidth;
								restoreScaleAfterResize();
							} else {
								currentScale = fitScale;
								centerContent();
							}
						}

						lastOrientation = Configuration.ORIENTATION_PORTRAIT;
					}
						break;

					case Configuration.ORIENTATION_LANDSCAPE: {
						if (lastOrientation != Configuration.ORIENTATION_LANDSCAPE) {
							currentScale = fitScale;
							centerContent();
						} else {
							if (resizePending) {
								scaleRatio = (float) lastHeight / outerHeight;
								restoreScaleAfterResize();
							} else {
								currentScale = fitScale;
								centerContent();
							}
						}

						lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}
						break;

					}
				}
			}
		}

		// Stored for the next scaleRatio.
		lastWidth = outerWidth;
		lastHeight = outerHeight;

	}

	/**
	 * Copies the values first because setScale discards the translation. The rebuilt matrix keeps
	 * only scale and translation. With stretchToFill set, centerContent then overrides it at
	 * currentScale.
	 */
	private void restoreScaleAfterResize() {
		float[] values = new float[9];
		imageMatrix.getValues(values);

		imageMatrix.setScale(values[Matrix.MSCALE_X] * scaleRatio,
				values[Matrix.MSCALE_Y] * scaleRatio);
		imageMatrix.postTranslate(values[Matrix.MTRANS_X],
				values[Matrix.MTRANS_Y]);

		applyMatrix(imageMatrix);
		if (stretchToFill) {
			// stretch image to fill
			centerContent();
		}
	}

	public abstract void applyMatrix(Matrix imageMatrix);

	public void setStretchToFill(boolean bStretchToFill) {
		stretchToFill = bStretchToFill;
	}

	/**
	 * A null size keeps the previous rectangle. When the rectangle covers the whole source, the
	 * controller is resynced on the UI thread, which needs setVideoActivity to have been called.
	 * The Runnable reads videoRect and pinchFocus when it runs, not when it is posted.
	 */
	public void setVideoRect(VideoCommand.VideoSizes vSize) {

		if (vSize != null) {
			videoRect = vSize;

			if (zoomController != null) {
				if (videoRect.getTop() == 0 && videoRect.getLeft() == 0
						&& videoRect.getSrcWidth() == videoRect.getRight()
						&& videoRect.getSrcHeight() == videoRect.getBottom()) {
					Logger.logInfo(LOG_TAG,
							"***** Synchronize image as initial no zoom! *****");

					videoActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							zoomController.zoomAround(0.0, videoRect, pinchFocus,
									currentZoom);
						}
					});

				}
			}
		}

	}

	public VideoCommand.VideoSizes getVideoRect() {
		return videoRect;
	}

	/**
	 * Scales from the origin and then shifts by half the slack on each axis. Example, a 1000x500
	 * view with 400x400 content at scale 1.25 becomes 500x500, shifted by 250 and 0.
	 */
	private void centerContent() {
		contentWidth = getContentWidth();
		contentHeight = getContentHeight();

		imageMatrix.setTranslate(0, 0);
		imageMatrix.postScale(currentScale, currentScale, 0, 0);
		float heightDelta = viewHeight - (contentHeight * currentScale);
		float widthDelta = viewWidth - (contentWidth * currentScale);

		imageMatrix.postTranslate(widthDelta / 2f, heightDelta / 2f);

		applyMatrix(imageMatrix);

	}

	/**
	 * An axis smaller than the view is centred and its dx or dy is ignored. A larger axis is
	 * pushed back so no gap opens on either side. Example, view height 500 and content height 1000
	 * at newY 50 gives a bottomDiff of -50, so the top edge ends at 0. Nothing happens until the
	 * content size is known and positive.
	 */
	private void translateWithinBounds(float dx, float dy) {
		RectF bounds = new RectF(0, 0, viewWidth, viewHeight);
		contentWidth = getContentWidth();
		contentHeight = getContentHeight();

		if (contentWidth > 0 && contentHeight > 0) {

			imageMatrix.getValues(matrixValues);
			float targetY = matrixValues[Matrix.MTRANS_Y];
			float targetX = matrixValues[Matrix.MTRANS_X];

			currentScale = matrixValues[Matrix.MSCALE_X];

			float scaledHeight = contentHeight * currentScale;
			float scaledWidth = contentWidth * currentScale;

			float newY = targetY + dy;
			float newX = targetX + dx;

			if (scaledHeight < viewHeight) {
				newY = (viewHeight - scaledHeight) / 2f;
				dy = newY - targetY;
			}
			if (scaledWidth < viewWidth) {
				newX = (viewWidth - scaledWidth) / 2f;
				dx = newX - targetX;
			}
			RectF newContentRect = new RectF(newX, newY, newX + scaledWidth,
					newY + scaledHeight);
			float topDiff = Math.min(bounds.bottom - newContentRect.bottom,
					bounds.top - newContentRect.top);
			float bottomDiff = Math.max(bounds.bottom - newContentRect.bottom,
					bounds.top - newContentRect.top);
			float leftDiff = Math.min(bounds.left - newContentRect.left,
					bounds.right - newContentRect.right);
			float rightDiff = Math.max(bounds.left - newContentRect.left,
					bounds.right - newContentRect.right);
			if (topDiff > 0) {
				dy += topDiff;
			}

			if (bottomDiff < 0) {
				dy += bottomDiff;
			}
			if (leftDiff > 0) {
				dx += leftDiff;
			}
			if (rightDiff < 0) {
				dx += rightDiff;
			}

			imageMatrix.postTranslate(dx, dy);
			applyMatrix(imageMatrix);

		}

	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float calculateSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void calculateMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public boolean isDigitalZoom() {
		return digitalZoom;
	}

	/**
	 * A controller created later by initialize does not receive this activity, so call initialize
	 * first.
	 */
	public void setVideoActivity(AbstractVideoActivity videoActivity) {
		this.videoActivity = videoActivity;
		if (zoomController != null) {
			zoomController.setActivity(videoActivity);
		}
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	/**
	 * Created in initialize, so its messages run on that thread's looper.
	 */
	private class GestureHandler extends Handler {

		protected static final int MSG_CLICK_POSSIBLE = 2;
		private static final int MSG_DOUBLE_TAP = 3;
		protected static final int MSG_LP = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLICK_POSSIBLE:
				// toggle control visibility
				if (videoActivity != null) {
					videoActivity.toggleControls();
				}
				break;
			case MSG_DOUBLE_TAP:
				// toggle between fit and stretched scale
				Logger.logDebug(LOG_TAG, "Double tap ! DigitalZoom="
						+ digitalZoom + " fullScreen = " + fullScreen
						+ " defaultScale=" + fitScale + " strechedScale="
						+ stretchScale);
				// Double tap toggles between fit and stretch. The requested image is the viewport
				// scaled by currentScale, or by 1 when fitting below 1x. Example, fitScale 0.5
				// requests the viewport size. resizePending lets the next layout rescale to the
				// new size.
				if (digitalZoom) {
					if (currentScale != fitScale) {
						stretchToFill = false;
						currentScale = fitScale;
					} else {
						stretchToFill = true;
						currentScale = stretchScale;
					}
					centerContent();
					float scale = currentScale;
					if (stretchToFill || fitScale >= 1) {
						resizePending = true;
					} else {
						scale = 1;
						resizePending = true;
					}

					videoActivity.changeImageSize((int) (viewWidth * scale),
							(int) (viewHeight * scale));
				} else {
					// update image
					if (!digitalZoom) {
						if (zoomController != null) {
							zoomController.updateLayout(videoRect);

							// Reads the controller's scale back so later pinches continue from it.
							currentZoom = zoomController.getCurrentScale();
						}

					}
				}

				break;
			case MSG_LP:
				view.performLongClick();
				break;

			default:
				throw new RuntimeException("Unknown message " + msg);
			}
		}

	}

	public boolean isInitialized() {
		return initialized;
	}

	public abstract int getContentWidth();

	public abstract int getContentHeight();

	/**
	 * Dispatches to whichever activity type is attached. Forward means the finger moved left. Any
	 * other activity type ignores swipes.
	 */
	private void swipeVideo(boolean forward) {
		Logger.logDebug(LOG_TAG, "swipeVideo left=" + forward);

		if (videoActivity instanceof FullScreenActivity) {
			((FullScreenActivity) videoActivity).restartFullScreen(forward);
		} else if (videoActivity instanceof CameraPreviewActivity) {
			((CameraPreviewActivity) videoActivity).relaunch(forward);
		} else if (videoActivity instanceof InvestigationCameraPreviewActivity) {
			((InvestigationCameraPreviewActivity) videoActivity)
					.relaunch(forward);
		} else if (videoActivity instanceof PlaybackActivity) {
			((PlaybackActivity) videoActivity).relaunch(forward);
		}
	}
}
