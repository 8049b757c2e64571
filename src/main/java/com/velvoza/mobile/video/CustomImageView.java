/*
 * An image view that hands frame display, layout and zoom to an ImageZoomView created in its
 * constructor. setFrame records the frame for getThumbnail and passes it with its sizes to the
 * helper. The sizes returned by getImageHeader also come from the helper.
 */
package com.velvoza.mobile.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velvoza.mipsdkmobile.communication.VideoCommand;

/**
 * The image of a video screen: shows the decoded frames where its zoom helper (an ImageZoomView)
 * puts them, which pinches and pans through its ZoomPanController, or through the image matrix
 * alone when the view's tag is "digitalZoom". Keeps the last frame for the next screen.
 */
public class CustomImageView extends AppCompatImageView {
    private final ImageZoomView zoomHelper;
    private Bitmap lastFrame;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomHelper = new ImageZoomView(this);
        // The helper is built and initialised before any frame can arrive, so the other methods
        // use it without a null check. Only its zoomController can be missing.
        zoomHelper.initialize(context);
    }

    public boolean getDigitalZoom() {
        return zoomHelper.isDigitalZoom();
    }

    public ImageZoomView getZoomHelper() {
        return zoomHelper;
    }

    /** The sizes and the source region of the last frame. */
    public VideoCommand.VideoSizes getImageHeader() {
        return zoomHelper.getVideoRect();
    }

    /** The statistics of the stream (the frame's description and the received fps), for accessibility. */
    public void setStatistics(String statistics) {
        setContentDescription(statistics);
    }

    public void setFrame(Bitmap frame, VideoCommand.VideoSizes sizes) {
        lastFrame = frame;
        zoomHelper.showFrame(frame, sizes);
    }

    /** Lays the camera's picture (its size) out in the display (its size). */
    public void setLayoutSize(int cameraWidth, int cameraHeight, int displayWidth, int displayHeight) {
        zoomHelper.layoutContent(cameraWidth, cameraHeight, displayWidth, displayHeight);
    }

    public Bitmap getThumbnail() {
        // Null until the first setFrame. It is the bitmap that was passed in, not a copy.
        return lastFrame;
    }

    /** Shows the whole picture again. */
    public void reset() {
        // Without a zoom controller there is nothing to reset, and the call does nothing.
        if (zoomHelper.zoomController != null) {
            zoomHelper.zoomController.resetView();
        }
    }
}
