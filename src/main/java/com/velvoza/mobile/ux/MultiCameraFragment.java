package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ItemNode;

import java.util.ArrayList;

/**
 * This class manages and shows preview of multiple cameras
 */
public class MultiCameraFragment extends CameraListFragmentBase {
    /**
     * Taken from the launching intent; 0 when the extra is absent.
     */
    private long startTime;

    /**
     * cameras is the list of cameras shown and indexed by onCellShown.
     */
    public MultiCameraFragment(String activity_fragment_id, ArrayList<ItemNode> cameras) {
        super(activity_fragment_id, cameras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initial view config
        startTime = getActivity().getIntent().getLongExtra("CameraStartTime", 0L);
    }

    /**
     * Registers a video for the camera at the given index, unless one is
     * already registered for it.
     * @param idx index of the camera
     */
    @Override
    protected void onCellShown(int idx) {
        // pendingPositions maps thumbnail requests to camera indexes, so a value lookup stops a second
        // registration for the same index.
        if (pendingPositions.containsValue(idx)) {
            return;
        }

        Logger.logDebug("MultiCameraFragment", "loadVideo: " + idx);

        final String relatedCameraId = cameras.get(idx).getId().toString();
        // The key comes from the camera id and the shared start time, so all cameras start at the
        // same moment.
        final Long vKey = imageLoader.requestThumbnail(relatedCameraId, startTime);
        pendingPositions.put(vKey, idx);
    }

    /**
     * Opens the preview screen for the given camera.
     * @param cameraName name of the camera
     * @param id id of the camera
     * @param visibleCameraIdx index of the camera among the shown cameras
     */
    @Override
    protected void onCameraSelected(String cameraName, String id, int visibleCameraIdx) {
        // launch a special preview camera UI
        final Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("CameraName", cameraName);
        intent.putExtra("CameraId", id);

        // Launch the special camera UI with a number of parameters
        intent.putExtra("CameraCount", cameras.size());
        intent.putExtra("CameraCurrent", visibleCameraIdx);
        intent.putExtra("CameraStartTime", startTime);

        // Asks the preview not to keep this activity in the back stack.
        intent.putExtra("DoNotKeepCurrentActivity", true);

        startActivity(intent);
    }
}
