/*
 * Shows codec, frame rate, resolution and streaming type for a video stream in four text views of
 * an overlay, each as a label followed by a value or a dash. Frames arrive through onFrameInfo,
 * which sets the codec and resolution and, while enabled, recomputes fps from a sliding window of
 * timestamps kept in frameTimes. An H.264 or H.265 batch adds one timestamp per frame, spread over
 * the batch's duration; any other type counts as one JPEG frame stamped with the current time.
 * Streaming type updates are posted to the main thread, while the other setters write to the views
 * directly.
 */
package com.velvoza.mobile.ux;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DiagnosticOverlay {

    /**
     * Time window in milliseconds used for the fps calculation
     */
    final private double frameWindowMs = 5000.0;
    /**
     * Timestamps in milliseconds, oldest first; computeFps trims stale entries from the front.
     */
    final private ArrayList<Long> frameTimes = new ArrayList<>();
    private final DecimalFormat fpsFormat = new DecimalFormat("0.00");

    private String currentCodec;
    private TextView fpsView;
    private TextView codecView;
    private TextView resolutionView;
    private TextView streamingView;
    /**
     * Maps streaming type keys to localized text; an unknown key yields null, which formatLabel
     * shows as a dash.
     */
    private Map<String, String> streamingTypeLabels = new HashMap<String, String>();
    private String fpsLabel;
    private String codecLabel;
    private String resolutionLabel;
    private String streamingLabel;

    /**
     * While false, frames still update codec and resolution but add no timestamps and leave the
     * fps text alone.
     */
    private boolean enabled = true;

    /**
     * A null overlay leaves every view null, so each setter then skips its update; otherwise all
     * four fields start as their label plus a dash.
     */
    public DiagnosticOverlay(View overlay) {
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            fpsView = overlay.findViewById(R.id.videoOverlay_fps);
            codecView = overlay.findViewById(R.id.videoOverlay_codec);
            resolutionView = overlay.findViewById(R.id.videoOverlay_resolution);
            streamingView = overlay.findViewById(R.id.videoOverlay_streaming);

            fpsLabel = overlay.getContext().getString(R.string.diagnostic_overlay_fps);
            codecLabel = overlay.getContext().getString(R.string.diagnostic_overlay_codec);
            resolutionLabel = overlay.getContext().getString(R.string.diagnostic_overlay_resolution);
            streamingLabel = overlay.getContext().getString(R.string.diagnostic_overlay_streaming_type);

            streamingTypeLabels.put("Direct", overlay.getContext().getString(R.string.streaming_type_direct));
            streamingTypeLabels.put("Transcoded", overlay.getContext().getString(R.string.streaming_type_transcoded));

            fpsView.setText(formatLabel(fpsLabel, null));
            codecView.setText(formatLabel(codecLabel, null));
            resolutionView.setText(formatLabel(resolutionLabel, null));
            streamingView.setText(formatLabel(streamingLabel, null));
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            // Disabling shows 0 as the fps value; frameTimes is not cleared, so earlier timestamps
            // still count after re-enabling until they fall out of the window.
            final String fps = String.format(Locale.getDefault(), "%d", 0);
            setFpsText(fps);
        }
    }

    public void setFpsText(final String fps) {
        if (fpsView != null) {
            fpsView.setText(formatLabel(fpsLabel, fps));
        }
    }

    public void setCodec(final String codec) {
        // Null is ignored and an unchanged codec skips the rewrite, so the view changes only when
        // the codec does.
        if (codec != null && !codec.equals(currentCodec) && codecView != null) {
            currentCodec = codec;
            codecView.setText(formatLabel(codecLabel, currentCodec));
        }
    }

    public void setResolution(final int width, final int height) {
        // Only a size with both sides zero is skipped, leaving the previous text; 0x480 would
        // still be shown.
        if (height == 0 && width == 0) {
            return;
        }
        String resolution = String.format(Locale.getDefault(), "%dx%d", width, height);
        if (resolutionView != null) {
            resolutionView.setText(formatLabel(resolutionLabel, resolution));
        }
    }

    private void updateStreamingType(String streamingType) {
        if (streamingView != null) {
            streamingView.setText(formatLabel(streamingLabel, streamingTypeLabels.get(streamingType)));
        }
    }

    public void postStreamingType(String streamingType) {
        // Posting to the main looper lets this be called from a non-UI thread.
        new Handler(Looper.getMainLooper()).post(() -> updateStreamingType(streamingType));
    }

    /**
     * Displays frame information and updates the fps overlay
     * @param videoCmd to extract the frame information
     */
    public void onFrameInfo(VideoCommand videoCmd) {
        // Frames with no payload are ignored, so every field keeps its previous value.
        if (videoCmd == null || videoCmd.getFrameSize() < 1) {
            return;
        }

        String codec = videoCmd.getType();
        // The comparison is exact and case-sensitive; null or any other type, including lower-case
        // names, is labelled JPEG.
        if (codec != null && (codec.equals("H265") || codec.equals("H264"))) {
            setCodec(codec);
            if (enabled) {
                setFpsText(formatBatchFps(videoCmd));
            }
        }
        else {
            //This is JPEG frame.
            setCodec("JPEG");
            if (enabled) {
                setFpsText(formatSingleFps());
            }
        }

        //update resolution
        if (videoCmd.sizes != null) {
            setResolution(videoCmd.sizes.getWidth(), videoCmd.sizes.getHeight());
        }
    }

    public void resetOverlay() {
        if (resolutionView != null) {
            resolutionView.setText(formatLabel(resolutionLabel, null));
        }

        if (fpsView != null) {
            fpsView.setText(formatLabel(fpsLabel, null));
        }
    }

    /**
     * Calculates the fps from the number of frames within the time window
     * Calculated fps is normalized to a second
     */
    private Double computeFps(long currentFrameTime) {
        //remove frames outside the time window
        while (frameTimes.size() > 0 && (currentFrameTime - frameTimes.get(0) > frameWindowMs
                || currentFrameTime - frameTimes.get(0) < 0L)) {
            // Drops the oldest entry while it is more than 5000 ms before currentFrameTime or
            // later than it; only the front is checked, so a newer entry behind an in-range one
            // stays.
            frameTimes.remove(0);
        }

        // Frames in the window are scaled to one second: 40 timestamps give 40 / 5000 * 1000 =
        // 8.00 fps.
        return frameTimes.size() / frameWindowMs * 1000;
    }

    private String formatBatchFps(final VideoCommand videoCmd) {
        if (videoCmd == null || videoCmd.codecInfo == null) {
            // Missing codec info shows a dash and leaves frameTimes untouched.
            return " -";
        }

        final long currentTime = System.currentTimeMillis();

        long totalDuration = 0;
        int noOfFrames = videoCmd.codecInfo.getCount();
        if (noOfFrames > 0) {
            // Long division spreads the duration evenly and drops the remainder: duration 100 over
            // 3 frames gives 33 ms steps and a total of 99.
            Long frameDuration = videoCmd.codecInfo.getDuration() / noOfFrames;
            for (int ii = 0; ii < noOfFrames; ++ii) {
                final long currentFrameTime = currentTime + (ii * frameDuration);
                frameTimes.add(currentFrameTime);
            }
            totalDuration = frameDuration * noOfFrames;
        }

        // The window ends at the batch's last step, so stamps earlier than currentTime +
        // totalDuration - 5000 are trimmed.
        double fps = computeFps(currentTime + totalDuration);
        return fpsFormat.format(fps);
    }

    private String formatSingleFps() {
        final long currentFrameTime = System.currentTimeMillis();
        frameTimes.add(currentFrameTime);
        double fps = computeFps(currentFrameTime);
        return fpsFormat.format(fps);
    }

    private String formatLabel(String label, String value) {
        if (value == null) {
            // A null value is rendered as the label followed by a dash.
            return label + " -";
        }
        else {
            return label + " " + value;
        }
    }
}
