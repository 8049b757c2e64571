/*
 * Shows thumbnails for the cameras of one investigation and opens a preview for the camera the
 * user picks. onCreate reads the time window, the investigation id and the display options from
 * the host activity's intent. These values size each thumbnail request as cells appear and are
 * passed on in the preview's intent. Thumbnail loading stops on pause and restarts on resume, and
 * the record of pending requests is cleared in between.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.mipsdkmobile.communication.ItemNode;

import java.util.ArrayList;

public class InvestigationCameraFragment extends CameraListFragmentBase
{
    private String investigationId;

    private Long cameraStartTime;
    private Long cameraEndTime;
    private boolean showRecords;
    private boolean showLivePiP;

    public InvestigationCameraFragment()
    {

    }

    public InvestigationCameraFragment(String investigationId, ArrayList<ItemNode> cameraNodes)
    {
        super(investigationId, cameraNodes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.investigationId = getActivity().getIntent().getStringExtra("InvestigationId");
        cameraStartTime = getActivity().getIntent().getLongExtra("CameraStartTime",0);
        cameraEndTime = getActivity().getIntent().getLongExtra("CameraEndTime",0);
        showRecords = getActivity().getIntent().getBooleanExtra("CameraShowRecords", false);
        showLivePiP = getActivity().getIntent().getBooleanExtra("CameraShowLivePiP", false);
    }

    @Override
    protected void onCellShown(int i)
    {
        // A cell that is already waiting on a thumbnail request is skipped, so scrolling back and
        // forth never queues the same position twice.
        if (!pendingPositions.containsValue(i))
        {
            // The requested span is at least 4000: a start of 10000 and an end of 12000 give 2000,
            // which is raised to 4000. Missing extras read as 0 for both times and also give 4000.
            long length = Math.max(cameraEndTime - cameraStartTime, 4000);
            Long handleItem = imageLoader.requestThumbnailRange(cameras.get(i).getId().toString(), cameraStartTime, length, investigationId);
            pendingPositions.put(handleItem, i);
        }
    }

    @Override
    protected void onCameraSelected(String fqid, String investigationId, int cameraNumber)
    {
        Intent intent = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("InvestigationId", this.investigationId);
        intent.putExtra("CameraEndTime", cameraEndTime);
        intent.putExtra("CameraShowRecords", showRecords);
        intent.putExtra("CameraShowLivePiP", showLivePiP);
        intent.putExtra("CameraName", fqid);
        // The CameraName extra carries the fqid and CameraId carries the investigationId
        // parameter, while InvestigationId carries this fragment's own field.
        intent.putExtra("CameraId", investigationId);
        intent.putExtra("CameraCount", cameras.size());
        intent.putExtra("CameraCurrent", cameraNumber);
        intent.putExtra("CameraStartTime", cameraStartTime);
        intent.putExtra("DoNotKeepCurrentActivity", true);
        startActivity(intent);
    }

    @Override
    public void onCanvasReady()
    {
        super.onCanvasReady();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        imageLoader.shutdown();
    }

    @Override
    public void onResume()
    {
        // Handles issued before the pause are dropped so that onCellShown can request the visible
        // cells again once the loader restarts.
        pendingPositions.clear();
        imageLoader.restart();
        super.onResume();
    }

}
