/*
 * Shows video in a TextureView by combining two matrices. A content matrix set by the caller is
 * applied first, then the gesture matrix passed to applyMatrix. Content size comes only from the
 * setters and stays 0 until they are called.
 */
package com.velvoza.mobile.video;

import android.graphics.Matrix;
import android.view.TextureView;

public class TextureZoomView extends TouchZoomView {

	private Matrix contentMatrix = new Matrix();
	private Matrix viewTransform = new Matrix();

	private int contentWidth2;

	private int contentHeight2;

	public TextureZoomView(TextureView textureView) {
		view = textureView;
	}

	/**
	 * setConcat(view, content) maps points through contentMatrix first. A later setContentMatrix
	 * therefore takes effect only at the next applyMatrix call.
	 */
	public void applyMatrix(Matrix imageMatrix) {
		viewTransform.set(imageMatrix);
		Matrix transform = new Matrix();
		transform.setConcat(viewTransform, contentMatrix);
		((TextureView) view).setTransform(transform);
		view.invalidate();
	}

	public Matrix getViewTransform() {

		return viewTransform;
	}

	/**
	 * Returns the field itself, so any edits the caller makes are used by the next applyMatrix.
	 */
	public Matrix getContentMatrix() {
		return contentMatrix;
	}

	public int getContentWidth() {
		return contentWidth2;
	}

	public int getContentHeight() {
		return contentHeight2;
	}

	public void setContentWidth(int width) {
		contentWidth2 = width;
	}

	public void setContentHeight(int height) {
		contentHeight2 = height;
	}

	public void setContentMatrix(Matrix contentMatrix2) {
		contentMatrix.set(contentMatrix2);
	}
}
