/*
 * Keeps a crop rectangle in source-video pixels (viewRect) for pinch zoom and drag pan, and turns
 * it into a matrix on the CustomImageView plus a crop and output-size request sent to the
 * activity. Frames arrive with VideoSizes giving the source size, destination size, the rectangle
 * each frame covers and a resample tag; updateSourceSize refreshes cached source dimensions and
 * margins whenever these change. setViewport, updateLayout, zoomAround, scrollBy and setBitmap all
 * feed the same shared fields: fit size, crop, centres and pending offset. setZoom calls into the
 * activity, so setActivity has to come before any path that reaches it with a crop in place.
 */
package com.velvoza.mobile.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.ux.AbstractVideoActivity;

public class ZoomPanController {

	private CustomImageView imageView = null;
	/**
	 * computeOffset divides a focus-point shift by this value: a 100 px move becomes a 10 px
	 * pending offset.
	 */
	public int scrollDivisor = 10;
	/**
	 * Last focus point in view coordinates; setFocusPoint ignores a point equal to this one.
	 */
	public Point touchPoint;
	/**
	 * View size times the zoom set in setZoom; updateScaleCompensation reads it.
	 */
	private int scaledWidth;
	private int scaledHeight;
	private AbstractVideoActivity activity;

	/**
	 * Counts consecutive non-shrinking scale events; -1 means the zoom has already been reapplied
	 * for this run.
	 */
	private int gestureCount = 0;

	private int sourceWidth = 0;
	private int sourceHeight = 0;
	/**
	 * One twentieth of the source size; scaledRect never lets the crop fall below this.
	 */
	private int marginX = 0;
	private int marginY = 0;
	/**
	 * Current crop in source pixel coordinates; null until resetView or updateSourceSize creates
	 * it.
	 */
	private Rect viewRect;
	/**
	 * Rectangle of the last frame applied, compared against viewRect to decide on relayout.
	 */
	private Rect lastRect;
	/**
	 * Source size stretched to the view aspect: the width (or height) a crop spanning the full
	 * other side would need.
	 */
	private double limitWidth = 0;
	private double limitHeight = 0;
	/**
	 * On-screen size of the displayed image inside the view.
	 */
	private int fitWidth = 0;
	private int fitHeight = 0;
	/**
	 * Zoom focus in source coordinates; lastCenter is the crop centre after the last pan.
	 */
	private Point imageCenter;
	private Point lastCenter;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Reciprocal of the smallest of the view, source and fit sizes, or 0 when that is 0.
	 */
	private double inverseScale = 0;
	/**
	 * View width over height; displayAspect is the same ratio for the source.
	 */
	private double aspectRatio;
	private double displayAspect;
	/**
	 * Set once setViewport has applied the cropped transform; while set, zoomAround does nothing.
	 */
	private boolean layoutReady = false;
	private float zoomLevel;
	private float fitScale;
	/**
	 * Multiplier on the resample factor in getZoomFactor; reset to 1 whenever the tag is 0.
	 */
	private float zoomCompensation = 1f;
	private boolean ready = true;
	/**
	 * 1 means not zoomed; zoomAround stores its baseScale here.
	 */
	private float currentScale = 1;

	Matrix imageMatrix = null;
	/**
	 * Pending pan in source pixels, consumed by applyPendingOffset.
	 */
	private Offset offset = null;

	public ZoomPanController(CustomImageView view) {

		touchPoint = new Point(0, 0);
		imageCenter = new Point(0, 0);
		imageMatrix = new Matrix();
		offset = new Offset();

		imageView = view;

	}

	private void updateInverseScale() {
		// Example: view 1080x1920, source 1280x720, fit 1080x608 gives viewSide 720, size 608,
		// inverseScale 1/608.
		int viewSide = Math.min(Math.min(viewWidth, sourceWidth), Math.min(viewHeight, sourceHeight));
		int size = Math.min(Math.min(viewSide, fitWidth), Math.min(viewSide, fitHeight));
		inverseScale = (size != 0) ? 1.0f / size : 0;
	}

	private class Offset {
		public double dx = 0;
		public double dy = 0;
		public Offset(double x, double y) {
			dx = x;
			dy = y;
		}
		public Offset() {
			dx = 0;
			dy = 0;
		}
		
	}

	private boolean isWide() {
		// True when the source is wider than the view, so width is the axis that fills it, e.g. a
		// 16:9 source on a portrait screen.
		return this.displayAspect > this.aspectRatio;
	}

	private void updateLimits() {
		if (0 == aspectRatio) {
			return;
		}
		// Example: source 1280x720 in a 0.5625 view gives limitWidth 405 and limitHeight about
		// 2276.
		limitWidth = sourceHeight * aspectRatio;
		limitHeight = sourceWidth / aspectRatio;
	}

	private void updateFitSize(double aspect) {
		// Fits the source into the view: 1080 wide at 16:9 gives height 607.5 + 0.5, truncated to
		// 608.
		if (isWide()) {
			fitWidth = viewWidth;
			fitHeight = (int) (fitWidth / displayAspect + 0.5);
		} else {
			fitHeight = viewHeight;
			fitWidth = (int) (fitHeight * displayAspect + 0.5);
		}
	}

	public void setViewport(int width, int height, int sourceWidth, int sourceHeight, VideoCommand.VideoSizes sizes) {
		
		// Sizes from the stream replace the passed source dimensions.
		if (sizes != null) {
			sourceWidth = sizes.getSrcWidth();
		}

		if (sizes != null) {
			sourceHeight = sizes.getSrcHeight();
		}

		float scaleY = (float) height / (float) sourceHeight;
		float scaleX = (float) width / (float) sourceWidth;
		
		// Keeps the larger ratio so the source covers the view: 1920/720 = 2.67 beats 1080/1280 =
		// 0.84.
		fitScale = ((scaleY >= scaleX) ? scaleY : scaleX);
		
		viewWidth = width;
		viewHeight = height;

		
		// With a zero height no aspect can be formed, so only the view size and fitScale are
		// stored.
		if (height == 0) {
			return;
		}

		aspectRatio = (double) viewWidth / (double) viewHeight;
		updateLimits();
		updateInverseScale();

		// Once a crop and frame sizes exist, the transform is rebuilt and the view reset to the
		// whole source.
		if (viewRect != null && sizes != null) {
			int sw = computeScaledWidth(sizes);
			int sh = computeScaledHeight(sizes);
			displayAspect = (double) sourceWidth / (double) sourceHeight;
			updateFitSize(displayAspect);
			applyCroppedTransform(sw, sh, lastRect, sizes);
			resetView();
			layoutReady = true;
		} else {
			displayAspect = (double) sourceWidth / (double) sourceHeight;
			updateFitSize(displayAspect);
		}
	}

	public void onScaleGesture(float prev, float current) {
		// A shrinking event restarts the count. Five non-shrinking events in a row (count 0..4)
		// reapply the current zoom once, then stay off until a shrinking event.
		if (prev > current) {
			this.gestureCount = 0;
		} else if (this.gestureCount >= 0) {
			if (this.gestureCount++ > 3) {
				this.gestureCount = -1;
				setZoom(zoomLevel);
			}
		}
	}

	public void resetView() {
		// Whole source as the crop; currentScale 1 makes isZoomed false.
		viewRect = new Rect(0, 0, sourceWidth, sourceHeight);
		lastRect = new Rect(viewRect);

		currentScale = 1;
		setZoom(1);
	}

	private PointF minimumSize() {
		double minX;
		double minY;

		// Gives the smallest crop at the view's aspect: marginX 64 with aspect 0.5625 yields 64 x
		// 113.8.
		if (isWide()) {
			minX = marginX;
			minY = minX / aspectRatio;
		} else {
			minY = marginY;
			minX = minY * aspectRatio;
		}

		return new PointF((float) minX, (float) minY);
	}

	/**
	 * Resizes rect by the fraction wminus (negative shrinks, -0.5 turns 1280x720 into 640x360).
	 * The result sits at 0,0; panBy positions it later.
	 */
	private Rect scaledRect(Rect rect, double wminus, int sourceWidth, int sourceHeight) {

		int srcW = rect.width();
		int srcH = rect.height();
		double newW = srcW + srcW * wminus;
		double newH = srcH + srcH * wminus;
		if (limitWidth != 0 && limitHeight != 0) {
			// Reaching limitWidth snaps height to the full source. A crop that was wider than the
			// limit keeps the view aspect instead.
			if (isWide()) {
				if (newW >= limitWidth) {
					newH = sourceHeight;
				} else if (rect.width() > limitWidth) {
					newH = newW / aspectRatio;
				}
			} else {
				if (newH >= limitHeight) {
					newW = sourceWidth;
				} else if (rect.height() > limitHeight) {
					newW = newH * aspectRatio;
				}
			}
		}
		if (newW > sourceWidth) {
			newW = sourceWidth;
		}
		if (newH > sourceHeight) {
			newH = sourceHeight;
		}
		// Below the margin on either axis, both sides are replaced by minimumSize.
		if (newW < marginX || newH < marginY) {
			PointF newSize = minimumSize();
			newW = newSize.x;
			newH = newSize.y;
		}
		return new Rect(0, 0, (int) (newW + 0.5), (int) (newH + 0.5));
	}

	private void updateDisplayedSize() {
		// Fits the crop into the view along the filling axis: crop 640x360 in a 1080-wide view
		// gives height 608, capped at viewHeight.
		if (isWide()) {
			fitWidth = viewWidth;
			fitHeight = (int) ((double) fitWidth * viewRect.height() / viewRect.width() + 0.5);

			if (fitHeight > viewHeight) {
				fitHeight = viewHeight;
			}
		} else {
			fitHeight = viewHeight;
			fitWidth = (int) ((double) fitHeight * viewRect.width() / viewRect.height() + 0.5);
			if (fitWidth > viewWidth) {
				fitWidth = viewWidth;
			}
		}
	}

	private int computeScaledWidthFor(int width, VideoCommand.VideoSizes sizes) {
		float resampTag = getZoomFactor(sizes);
		// Without sizes or with a factor of 1 or less the destination size is used as is;
		// otherwise 540 at factor 2.5 gives 1350, capped at viewWidth 1080.
		if (sizes == null || resampTag <= 1) {
            return width;
        } int res = (int) ((double) width * resampTag + 0.5);
		if (viewWidth != 0 && res > viewWidth) {
            res = viewWidth;
        }
		return res;
	}

	private int computeScaledHeightFor(int height, VideoCommand.VideoSizes videoSizes) {
		float resampTag = getZoomFactor(videoSizes);
		if (videoSizes == null || resampTag <= 1) {
            return height;
        } int result = (int) ((double) height * resampTag + 0.5);
		if (viewHeight != 0 && result > viewHeight) {
            result = viewHeight;
        }
		return result;
	}

	private void updateSourceSize(VideoCommand.VideoSizes sizes) {
		final int srcWidth = sizes.getSrcWidth();
		final int srcHeight = sizes.getSrcHeight();
		// Margins, aspect, crop and centre are rebuilt only when the source size changes; a zoomed
		// crop is kept.
		if (this.sourceWidth != srcWidth || this.sourceHeight != srcHeight) {
			this.sourceWidth = srcWidth;
			this.sourceHeight = srcHeight;
			marginX = srcWidth / 20;
			marginY = srcHeight / 20;
			displayAspect = (double) srcWidth / (double) srcHeight;
			if (!isZoomed()) {
				this.viewRect = new Rect(0, 0, srcWidth, srcHeight);
				this.lastRect = new Rect(viewRect);
			}
			imageCenter = new Point(srcWidth >> 1, srcHeight >> 1);
			lastCenter = new Point(imageCenter);
			if (viewWidth != 0 && viewHeight != 0) {
				updateLimits();
			}
		}
		// Fit sizes come from the destination size only while they are still unset.
		if (fitWidth == 0 || fitHeight == 0) {
			this.fitWidth = computeScaledWidthFor(sizes.getDestWidth(), sizes);
			this.fitHeight = computeScaledHeightFor(sizes.getDestHeight(),
			        sizes);
		}
	}

	private Offset computeOffset(Point pp, Point np) {
		Offset offset = new Offset();
		// Example: centre moving from (640,360) to (740,360) gives dx 10 at divisor 10.
		offset.dx = ((double) np.x - (double) pp.x) / scrollDivisor;
		offset.dy = ((double) np.y - (double) pp.y) / scrollDivisor;
		return offset;
	}

	private void setFocusPoint(Point point) {
		// A null point clears the pending pan.
		if (point == null) {
			offset = new Offset();
			return;
		}

		if (touchPoint.equals(point)) {
			return;
		}
		
		this.touchPoint = new Point(point);
		if (viewRect == null) {
			resetView();
		}

		// Maps the view point into source pixels: touch x 540, crop 640 wide from left 320, fit
		// 1080 gives 540*0.593+320, about 640.
		double xfactor = (double) viewRect.width() / (double) getFitWidth();
		double yfactor = (double) viewRect.height() / (double) getFitHeight();

		int nx = (int) (((double) touchPoint.x * xfactor) + (double) viewRect.left + 0.5);
		int ny = (int) (((double) touchPoint.y * yfactor) + (double) viewRect.top + 0.5);

		Point oldCenter = new Point(imageCenter);
		imageCenter = new Point(nx, ny);
		offset = computeOffset(oldCenter, imageCenter);
	}

	private void panBy(Offset offset) {

		// Places the crop centre at lastCenter plus the offset, rounded with +0.5, then clamps it.
		// The centre is read back afterwards, so it reflects the clamp.
		int halfW = viewRect.width() >> 1;
		int halfH = viewRect.height() >> 1;
		if (lastCenter == null) {
			lastCenter = new Point(imageCenter);
		}
		int x = lastCenter.x + (int) (offset.dx + 0.5);
		int y = lastCenter.y + (int) (offset.dy + 0.5);

		Point nc = new Point(x - halfW, y - halfH);
		viewRect.offsetTo(nc.x, nc.y);

		clampToBounds();

		lastCenter.x = viewRect.left + halfW;
		lastCenter.y = viewRect.top + halfH;
	}

	private void clampToBounds() {

		if (viewRect == null)
			return;

		int left = viewRect.left;
		int top = viewRect.top;

		// Pushes the crop back inside the source. If it moved, the pending offset is re-aimed from
		// the clamped centre toward imageCenter.
		if (left < 0) {
			left = 0;
		} else {
			if (left + viewRect.width() > getSourceWidth()) {
				left = getSourceWidth() - viewRect.width();
			}
		}
		if (top < 0) {
			top = 0;
		} else {
			if (top + viewRect.height() > getSourceHeight()) {
				top = getSourceHeight() - viewRect.height();
			}
		}

		if (left != viewRect.left || top != viewRect.top) {
			viewRect.offsetTo(left, top);

			int cx = left + (viewRect.width() >> 1);
			int cy = top + (viewRect.height() >> 1);
			Point center = new Point(cx, cy);
			offset = computeOffset(center, imageCenter);
		}
	}

	private void syncCenterOffset() {
		// Sets the pending offset to the scaled distance from the crop centre to imageCenter, for
		// the next pan.
		int halfW = viewRect.width() >> 1;
		int halfH = viewRect.height() >> 1;
		int x = viewRect.left + halfW;
		int y = viewRect.top + halfH;
		Point center = new Point(x, y);
		if (center == imageCenter)
			return;

		offset = computeOffset(center, imageCenter);
	}

	private void applyPendingOffset() {
		// Pans first so the recomputed offset starts from the moved crop.
		panBy(offset);
		syncCenterOffset();
	}
	
	
	public void setZoom(float zoom) {
		// Has no effect until a crop exists.
		if (viewRect == null) {
			return;
		}
		updateDisplayedSize();

		// Zoom is clamped to 1..15; view 1080x1920 at zoom 2 asks for 2160x3840 output.
		if (zoom < 1) {
			zoom = 1;
		} else if (zoom > 15) {
			zoom = 15;
		}

		zoomLevel = zoom;

		scaledWidth = (int) (viewWidth * zoom);
		scaledHeight = (int) (viewHeight * zoom);

		activity.changeImageParameters(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom,
				scaledWidth, scaledHeight);
	}

	public int getScaledWidth() {
		return scaledWidth;
	}

	public int getScaledHeight() {
		return scaledHeight;
	}

	public void updateLayout(VideoCommand.VideoSizes sizes) {

		if (sizes == null)
			return;

		updateSourceSize(sizes);
		
		Point center = new Point(viewWidth >> 1, viewHeight >> 1);
		// A zoomed view is reset to the whole source instead of refitted.
		if (isZoomed()) {
			resetView();
			return;
		}

		double scale = 1.0;

		// Fraction of the source to trim so the crop matches the view aspect: 1 - 405/1280 = 0.684
		// leaves a crop of about 405x719 for a 1280x720 source in a 0.5625 view.
		if (isWide()) {
			scale = 1.0 - sourceHeight * aspectRatio / sourceWidth;
		} else {
			scale = 1.0 - sourceWidth / aspectRatio / sourceHeight;
		}

		zoomAround(scale, sizes, center , fitScale);
		setZoom(fitScale);

	}

	public float getCurrentScale() {
		return currentScale;
	}

	/**
	 * Shrinks the crop by scale around a view-space centre, pans toward it and applies the matrix
	 * for lastRect. Any baseScale other than 1 marks the view as zoomed.
	 */
	public void zoomAround(double scale, VideoCommand.VideoSizes params, Point center, float baseScale) {
		
		
		if (params == null) 
			return;
		if (layoutReady)
			return;
		synchronized (this) {
			currentScale = baseScale;
			updateSourceSize(params);
			setFocusPoint(center);
			updateInverseScale();
			
			
			if (viewRect == null) return;
			viewRect = scaledRect(viewRect, scale * -1.0, sourceWidth, sourceHeight);
			updateDisplayedSize();
			applyPendingOffset();
			applyRectMatrix(lastRect, getZoomFactor(params));
		}
	}

	public void scrollBy(float distanceX, float distanceY, VideoCommand.VideoSizes params) {
		
		
		if (params == null) 
			return;
		
		
		updateSourceSize(params);
		if (viewRect == null) {
			resetView();
		}
		// Screen distance becomes source pixels via crop/fit: 100 px with crop 640 and fit 1080
		// pans about 59 source pixels.
		double offsetX = (distanceX * viewRect.width()) / fitWidth;
		double offsetY = (distanceY * viewRect.height()) / fitHeight;
		panBy(new Offset(offsetX, offsetY));

		applyRectMatrix(lastRect, getZoomFactor(params));

	}

	public void setBitmap(Bitmap bitmap, VideoCommand.VideoSizes params) {
		synchronized (this) {
			applyBitmap(bitmap, params);
		}
	}

	private boolean rectsNearlyEqual(Rect a, Rect b) {
		if (a.equals(b)) {
			return true;
		}

		// Equal when every edge differs by at most one pixel.
		if (Math.abs(a.left - b.left) > 1) {
			return false;
		}

		if (Math.abs(a.top - b.top) > 1) {
			return false;
		}

		if (Math.abs(a.right - b.right) > 1) {
			return false;
		}

		if (Math.abs(a.bottom - b.bottom) > 1) {
			return false;
		}

		return true;
	}
	
	private boolean isAspectMatching(VideoCommand.VideoSizes params) {
		final double srcAspect = (double) params.getSrcWidth()/ (double)params.getSrcHeight();
		final double viewAspect = displayAspect;
		// Aspects within 1 of each other count as matching, so 16:9 (1.78) against 4:3 (1.33)
		// matches.
		if (Math.abs(srcAspect - viewAspect) > 1) {
			return false;
		}
		return true;
	}

	private void applyBitmap(Bitmap bitmap, VideoCommand.VideoSizes data) {
		
		final Rect newRect = new Rect(data.getLeft(), data.getTop(), data.getRight(), data.getBottom());
		final int sw = computeScaledWidth(data);
		final int sh = computeScaledHeight(data);
		// A frame covering a different area than the crop is positioned with applyRectMatrix, or
		// fully relaid out when needed. On an aspect mismatch the crop is first refreshed at zero
		// scale with the pan cleared.
		if ((viewRect != null) && (!(rectsNearlyEqual(viewRect, newRect)))) {
			imageView.setImageBitmap(bitmap);
			if (!isAspectMatching(data)) {
				zoomAround(0.0d, data, null, 1.0f);
			}

			if (layoutReady && needsFullRelayout(sw, sh, getZoomFactor(data))) {
				applyCroppedTransform(sw, sh, newRect, data);
				return;
			}

			applyRectMatrix(newRect, getZoomFactor(data));
			lastRect = new Rect(newRect);
			return;
		}

		// Frame matches the crop, or no crop exists yet: start from a plain matrix and refresh the
		// compensation from the last zoom.
		imageMatrix.reset();
		imageView.setImageBitmap(bitmap);
		updateScaleCompensation();

		if (viewRect == null) {
			updateSourceSize(data);
			if (needsFullRelayout(sw, sh, getZoomFactor(data))) {
				resetView();
			}
		}

		lastRect = new Rect(newRect);
		if (layoutReady && needsFullRelayout(sw, sh, getZoomFactor(data))) {
			applyCroppedTransform(sw, sh, viewRect, data);
			return;
		}

		// Plain path: scale by the zoom factor, centre, and clear layoutReady so zoomAround works
		// again.
		layoutReady = false;
		float scale = getZoomFactor(data);
		imageMatrix.setScale(scale, scale);
		centerMatrix();
		imageView.setImageMatrix(imageMatrix);
	}

	private void applyCroppedTransform(int sw, int sh, Rect newRect, VideoCommand.VideoSizes params) {
		if (sw == 0 || sh == 0 || viewRect == null) {
			return;
		}

		if (sourceWidth == 0) {
			return;
		}

		final int scaledW = computeScaledWidth(params);
		final int scaledH = computeScaledHeight(params);
		// When the fit already equals the scaled destination, a centred uniform scale is enough.
		if (fitWidth == scaledW && fitHeight == scaledH) {
			imageMatrix.reset();
			final float zoomFactor = getZoomFactor(params);
			imageMatrix.setScale(zoomFactor, zoomFactor);
			centerMatrix();
			imageView.setImageMatrix(imageMatrix);
			return;
		}

		// Scaled pixels per source pixel: sw 1080 over a 640 rect gives 1.6875; with fit 1080 and
		// source 1280, scale becomes 0.84375/1.6875 = 0.5.
		float factor = (float) sw / (float) newRect.width();
		float scale = (float) this.fitWidth / (float) sourceWidth / (float) factor;
		float x = (float) newRect.left * factor;
		float y = (float) newRect.top * factor;
		final float zoomFactor = getZoomFactor(params);
		if (zoomFactor > 1) {
			scale *= zoomFactor;
		}
		
		imageMatrix.setScale(scale, scale);
		imageMatrix.preTranslate(x, y);
		centerMatrix();
		imageView.setImageMatrix(imageMatrix);
	}

	private void applyRectMatrix(Rect rect, final float scale) {
		if (rect == null) {
			return;
		}

		// Ratio of the frame rectangle to the crop along the filling axis.
		float factor = isWide() ? (float) rect.width() / (float) viewRect.width()
				: (float) rect.height() / (float) viewRect.height();

		int offsetX = rect.left - viewRect.left;
		int offsetY = rect.top - viewRect.top;

		float uncropW = (float) viewWidth;
		float uncropH = (float) viewHeight;
		float aspect = (float) rect.width() / (float) rect.height();

		if (isWide()) {
			uncropH = Math.min(uncropW / aspect, viewHeight);
		} else {
			uncropW = Math.min(uncropH * aspect, viewWidth);
		}

		// The frame's offset from the crop, in source pixels, is converted to screen pixels
		// through the size the frame would take when fitted to the view.
		float tx = uncropW * offsetX / rect.width();
		float ty = uncropH * offsetY / rect.height();

		float totalScale = factor * scale;
		imageMatrix.setScale(totalScale, totalScale);
		// Divided by scale because the translation comes before the total scale is applied.
		imageMatrix.preTranslate(tx / scale, ty / scale);
		centerMatrix();
		imageView.setImageMatrix(imageMatrix);
	}

	private void centerMatrix() {
		// Letterboxes the fitted image: view 1920 with fit 608 shifts it down by 656.
		if (fitWidth < viewWidth) {
			float cx = (viewWidth - fitWidth) / 2;
			imageMatrix.postTranslate(cx, 0);
		}
		if (fitHeight < viewHeight) {
			float cy = (viewHeight - fitHeight) / 2;
			imageMatrix.postTranslate(0, cy);
		}
	}

	public boolean isZoomed() {
		return currentScale != 1;
	}

	private boolean isNearPosition(int nx, int ny, float px) {
		// A tolerance below 2 never matches; otherwise both fit sides must lie within px of the
		// given size.
		if (px < 2)
			return false;
		if (Math.abs(fitWidth - nx) < px && Math.abs(fitHeight - ny) < px) {
			return true;
		}
		return false;
	}

	private float getZoomFactor(VideoCommand.VideoSizes params) {
		if (params == null) {
			return 1f;
		}

		float factor = params.getResampTag();
		// A zero tag derives the factor from view over destination along the filling axis, e.g.
		// 1080/540 = 2.
		if (factor == 0.0f) {
			if (isWide()) {
				factor = (float) viewWidth / (float) params.getDestWidth();
			} else {
				factor = (float) viewHeight / (float) params.getDestHeight();
			}
			zoomCompensation = 1f;
		}
		return zoomCompensation * factor;
	}

	private void updateScaleCompensation() {

		// Example: scaledWidth 2160 with viewWidth 1080 gives 0.5.
		if (scaledWidth > 0 && isWide()) {
			zoomCompensation = (float) viewWidth / (float) scaledWidth;
		} else if (scaledHeight > 0 && !isWide()) {
			zoomCompensation = (float) viewHeight / (float) scaledHeight;
		} else {
			zoomCompensation = 1f;
		}
	}

	private boolean needsFullRelayout(int sw, int sh, float scale) {
		// No relayout without fit sizes or a crop, while zoomed, or when the last frame differs
		// from the crop.
		if (this.fitWidth == 0 || this.fitHeight == 0) {
			return false;
		}

		if (viewRect == null) {
			return false;
		}

		if (isZoomed()) {
			return false;
		}

		if (!lastRect.equals(viewRect)) {
			return false;
		}

		// Only when both sides differ from the scaled size, and not within the scale tolerance.
		if (this.fitWidth != sw && this.fitHeight != sh) {
			if (isNearPosition(sw, sh, scale)) {
				return false;
			}
			
			return true;
		}
		return false;
	}

	public int getFitWidth() {
		return fitWidth;
	}

	public int getFitHeight() {
		return fitHeight;
	}

	public int getSourceWidth() {
		return sourceWidth;
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

	private int computeScaledWidth(VideoCommand.VideoSizes params) {
		return computeScaledWidthFor(params.getDestWidth(), params);
	}

	private int computeScaledHeight(VideoCommand.VideoSizes params) {
		return computeScaledHeightFor(params.getDestHeight(), params);
	}

	public void setActivity(AbstractVideoActivity activity) {
		this.activity = activity;
	}

}
