/*
 * Opens the camera screens for a list of cameras. A single camera opens CameraPreviewActivity
 * directly. Two or more open MultiCameraActivity with the whole list bundled in. Both paths pass
 * the start time and set the live picture-in-picture flag through intent extras.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.mipsdkmobile.communication.ItemNode;

import java.util.ArrayList;

/**
 * This class provides way to navigate to Camera view 
 */
public class CameraNavigator extends ScreenFragment {    
    /**
     * Builds a view intent for the preview screen. It carries the camera's id converted to a
     * string, the given name, the start time and the live picture-in-picture flag.
     */
    private void startSingleCamera(ItemNode camera, final String cameraName, long initialTime) {
        final Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);

        intent.putExtra("CameraName", cameraName);
        intent.putExtra("CameraId", camera.getId().toString());
        intent.putExtra("CameraStartTime", initialTime);
        intent.putExtra("CameraShowLivePiP", true);

        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * A null list returns at once, and an empty list matches neither size branch, so nothing is
     * started for either.
     */
    public void openCameras(final ArrayList<ItemNode> cameras, final String initialCameraId, long initialTime, final String title) {
        if (cameras == null) {
            return;
        }

        if (cameras.size() == 1) {
            final ItemNode singleCamera = cameras.get(0);
            if (!singleCamera.getId().toString().equals("00000000-0000-0000-0000-000000000000")) {
                // The initialCameraId argument is passed on as the camera name, so it lands under
                // the CameraName key.
                startSingleCamera(singleCamera, initialCameraId, initialTime);
            }
        }
        else if (cameras.size() > 1) {
            final Intent intent = new Intent(getActivity(), MultiCameraActivity.class);

            intent.putExtra("MultiCameraFragmentType", MultiCameraActivity.CameraFragmentType.MultiCameraFragment_Events_or_Alarms);
            intent.putExtra("MultiCameraTitle", title);
            // As in the single-camera path, initialCameraId is sent under the CameraName key.
            intent.putExtra("CameraName", initialCameraId);

            final Bundle multiMediaBundle = new Bundle();
            // The list goes into a nested Bundle as a Serializable, so its ItemNode entries must
            // also be serializable when the intent is written out.
            multiMediaBundle.putSerializable("RelatedCameras", cameras);
            intent.putExtra("RelatedCameras", multiMediaBundle);

            intent.putExtra("CameraStartTime", initialTime);
            intent.putExtra("CameraShowLivePiP", true);

            startActivity(intent);
        }
    }
}
