/*
 * Shows video frames in an ImageView for the touch zoom base class, which edits the image through
 * the view's matrix. initialize must run first. The base initialize reads the view tag that
 * selects digital zoom. A ZoomPanController is built here only when digital zoom is off. With
 * digital zoom on, showFrame sets each frame on the view directly and lays it out again. Otherwise
 * each frame goes to the controller together with the current video rectangle. Content size comes
 * from the current drawable's intrinsic size.
 */
package com.velvoza.mobile.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvoza.mipsdkmobile.communication.VideoCommand;

public class ImageZoomView extends TouchZoomView {

	float zoomLevel = 1f;

	public ImageZoomView(ImageView view) {
		this.view = view;
	}

	/**
	 * The scale type must be MATRIX before super.initialize, which may apply the matrix in digital
	 * mode. The digitalZoom check must come after super, because super sets that flag from the
	 * view tag. The cast throws unless the view is a CustomImageView.
	 */
	@Override
	public void initialize(Context context) {
		((ImageView) view).setScaleType(ImageView.ScaleType.MATRIX);

		super.initialize(context);

		if (!digitalZoom) {

			zoomController = new ZoomPanController((CustomImageView) view);

		}

	}

	public void applyMatrix(Matrix imageMatrix) {
		((ImageView) view).setImageMatrix(imageMatrix);
	}

	/**
	 * Returns -1 until a drawable is set. Otherwise it caches the drawable's intrinsic width in
	 * contentWidth, which the base class uses for its scale math.
	 */
	public int getContentWidth() {
		Drawable drawable = ((ImageView) view).getDrawable();

		if (drawable == null)
			return -1; // Don't know yet

		contentWidth = drawable.getIntrinsicWidth();
		return contentWidth;
	}

	public int getContentHeight() {
		Drawable drawable = ((ImageView) view).getDrawable();

		if (drawable == null)
			return -1; // Don't know yet
		contentHeight = drawable.getIntrinsicHeight();
		return contentHeight;
	}

	public void showBitmap(Bitmap resizeBitmap) {

		((ImageView) view).setImageBitmap(resizeBitmap);
	}

	/**
	 * setVideoRect runs first so the controller receives the rectangle for this frame. A null
	 * frame changes nothing but the rectangle. A null or zero destination size keeps the previous
	 * content size.
	 */
	public void showFrame(Bitmap bitmap, VideoCommand.VideoSizes vSize) {
		ImageView imageView = (ImageView) view;
		setVideoRect(vSize);

		if (bitmap != null) {
			if (this.digitalZoom) {
				imageView.setImageBitmap(bitmap);
				if (vSize != null && vSize.getDestWidth() != 0
						&& vSize.getDestHeight() != 0) {
					contentHeight = vSize.getDestHeight();
					contentWidth = vSize.getDestWidth();
					layoutContent(contentWidth, contentHeight,
							viewWidth, viewHeight);
				}
			} else {
				if (zoomController != null) {
					if (videoRect != null) {
						zoomController.setBitmap(bitmap, videoRect);
					}

					if (vSize != null && vSize.getDestWidth() != 0
							&& vSize.getDestHeight() != 0) {
						contentHeight = vSize.getDestHeight();
						contentWidth = vSize.getDestWidth();
					}
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

	}

	/**
	 * Returns 0 in digital mode or before a controller exists.
	 */
	public int getScaledHeight() {
		if (!digitalZoom) {
			if (zoomController != null) {
				return zoomController.getScaledHeight();
			}
		}
		return 0;
	}

	public int getScaledWidth() {
		if (!digitalZoom) {
			if (zoomController != null) {
				return zoomController.getScaledWidth();
			}
		}
		return 0;
	}

	public void setZoomLevel(float zoomLevel) {
		this.zoomLevel = zoomLevel;

	}

	public float getZoomLevel() {
		return zoomLevel;
	}

}
