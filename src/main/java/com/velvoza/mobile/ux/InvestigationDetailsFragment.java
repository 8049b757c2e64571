/*
 * Built once from its argument: onCreate reads the session, and onCreateView fills in the texts
 * and wires four buttons. Whether a button is enabled follows the session: cameras for the camera
 * and preview buttons, export items for download. The preview is started for a result, and
 * onActivityResult turns a result of 1 into the same download the button starts. A download starts
 * one LoginTask per export file, and each reports by toast. Delete runs on a worker thread, then
 * comes back to the UI thread to report and leave the screen.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.communication.RecordingSession;
import com.velvoza.mobile.LoginTask;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ResultCallback;
import com.velvoza.mobile.connection.InvestigationErrors;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One investigation (argument "investigation", a RecordingSession): its name, its state with the
 * progress of its export, who made it and its span; its cameras (MultiCameraActivity with
 * InvestigationCameraFragment), the preview of its export (ExportPreviewVideoActivity, whose result 1
 * asks for the download), the download of its export files (LoginTask, into the app's downloads
 * folder) and its deletion. The session's times are read as MainApplication fills them: getEndTime()
 * and getDuration() hold the span's start and end.
 */
public class InvestigationDetailsFragment extends Fragment {
    /**
     * Only a result for this request code that equals RESULT_DOWNLOAD starts a download.
     */
    private static final int REQUEST_PREVIEW = 1;
    private static final int RESULT_DOWNLOAD = 1;

    /**
     * Set only in onCreate, so the texts and buttons show the session as it was passed in.
     */
    private RecordingSession investigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs arguments holding the session; without them getArguments() is null
        // and this fails.
        investigation = (RecordingSession) getArguments().getSerializable("investigation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.investigation_details_fragment, container, false);
        ((TextView) view.findViewById(R.id.investigationDetailsName)).setText(investigation.getName());
        // The state's name is its string's name, as in the list
        int stateId = getResources().getIdentifier(investigation.getHost(), "string", requireContext().getPackageName());
        ((TextView) view.findViewById(R.id.investigationDetailsState)).setText(getString(R.string.investigation_state_progress,
                stateId != 0 ? getString(stateId) : investigation.getHost(), investigation.getLevel()));
        ((TextView) view.findViewById(R.id.investigationDetailsCreatedBy))
                .setText(getString(R.string.investigation_created_by, investigation.getUser()));
        // Date and time in the device locale: short date, medium time.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        ((TextView) view.findViewById(R.id.investigationDetailsSpan)).setText(getString(R.string.investigation_span,
                format.format(new Date(investigation.getEndTime())), format.format(new Date(investigation.getDuration()))));

        // Both the camera grid and the preview need at least one camera, and preview() reads index
        // 0.
        boolean hasCameras = !investigation.getCameraItems().isEmpty();
        setUpButton(view, R.id.investigationCamerasButton, hasCameras, v -> openCameras());
        setUpButton(view, R.id.investigationPreviewButton, hasCameras, v -> preview());
        // With no export items the download button stays shown but disabled.
        setUpButton(view, R.id.investigationDownloadButton, investigation.getExportItems() != null, v -> download());
        // Delete is always enabled; confirmDelete asks first.
        setUpButton(view, R.id.investigationDeleteButton, true, v -> confirmDelete());
        return view;
    }

    /**
     * A disabled view does not deliver clicks, so giving every button its listener is harmless.
     */
    private static void setUpButton(View view, int id, boolean enabled, View.OnClickListener listener) {
        View button = view.findViewById(id);
        button.setEnabled(enabled);
        button.setOnClickListener(listener);
    }

    /** The investigation's cameras as a grid of their pictures in its span; a tap plays one of them in it. */
    private void openCameras() {
        // The camera list goes into a nested bundle under the same key, as an ArrayList so that it
        // can be serialized.
        Bundle cameras = new Bundle();
        cameras.putSerializable("RelatedCameras", new ArrayList<>(investigation.getCameraItems()));
        startActivity(new Intent(getActivity(), MultiCameraActivity.class)
                .putExtra("MultiCameraFragmentType", MultiCameraActivity.CameraFragmentType.Investigation_Cameras)
                .putExtra("MultiCameraTitle", investigation.getName())
                .putExtra("RelatedCameras", cameras)
                .putExtra("InvestigationId", investigation.getId().toString())
                .putExtra("CameraStartTime", investigation.getEndTime())
                .putExtra("CameraEndTime", investigation.getDuration()));
    }

    /** The export's span of its first camera, from its start. */
    private void preview() {
        // The preview button is enabled only with at least one camera, so index 0 exists when this
        // runs.
        ItemNode camera = investigation.getCameraItems().get(0);
        // Opens at the span's start, which is also the lower bound; the span's end is the upper
        // bound.
        startActivityForResult(new Intent(getActivity(), ExportPreviewVideoActivity.class)
                .putExtra("CameraId", camera.getId().toString())
                .putExtra("CameraName", camera.getName())
                .putExtra("CameraUpdateTime", investigation.getEndTime())
                .putExtra("StartTime", investigation.getEndTime())
                .putExtra("EndTime", investigation.getDuration()), REQUEST_PREVIEW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Export items are checked again, because download() iterates over them.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_DOWNLOAD && investigation.getExportItems() != null) {
            download();
        }
    }

    /** Each export file, from the link the server gives it, into the app's downloads folder under its name. */
    private void download() {
        // The tasks and toasts hold the application context, not this fragment's, so their
        // callbacks do not keep the screen alive.
        final Context context = requireContext().getApplicationContext();
        MainApplication app = (MainApplication) context;
        // The app's own external downloads folder. Each file is named after its export item, so
        // two items with one name get the same path.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        for (ItemNode export : investigation.getExportItems()) {
            // Each item's Link property is turned into a download URL by the connection session.
            String url = app.getConnectionSession().getDownloadLink(export.getProperty("Link"));
            // One task per file, all started at once; each reports on its own.
            new LoginTask(context, url, new File(folder, export.getName()).getPath(), false, new ResultCallback<String>() {
                @Override
                public void onResult(String path) {
                    // The success toast shows the path the task reports.
                    DialogHelper.makeToast(context, context.getString(R.string.export_downloaded, path), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onEmpty() {
                    // onEmpty is this callback's failure path.
                    DialogHelper.makeToastFromResource(context, R.string.export_download_failed, Toast.LENGTH_LONG).show();
                }

                // A cancelled download shows nothing.
                @Override
                public void onCancel() {
                }
            }).execute();
        }
    }

    /**
     * Deletes only after the user confirms; Cancel just closes the dialog.
     */
    private void confirmDelete() {
        DialogHelper.createAlertBuilder(getActivity(), -1)
                .setMessage(R.string.investigation_delete_question)
                .setPositiveButton(R.string.investigation_delete, (dialog, which) -> delete())
                .setNegativeButton(R.string.dlgCancelBtn, null)
                .show();
    }

    /** Deletes it on the server; then back to the list, or the server's reason. */
    private void delete() {
        // The activity and the application are taken on the UI thread before the worker starts,
        // because requireActivity throws once the fragment is detached.
        final Activity activity = requireActivity();
        final MainApplication app = (MainApplication) activity.getApplication();
        new Thread(() -> {
            // The server call runs on a new thread; a null error means it succeeded.
            ErrorCode error = app.deleteInvestigation(investigation.getId().toString());
            activity.runOnUiThread(() -> {
                // InvestigationErrors maps the server's code to a string resource; the screen
                // stays open.
                if (error != null) {
                    DialogHelper.makeToastFromResource(activity, InvestigationErrors.getInvestigationErrorText(error.getCode()),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                DialogHelper.makeToastFromResource(activity, R.string.investigation_deleted, Toast.LENGTH_LONG).show();
                // Under the hub, popping its back stack returns to the list; on its own screen,
                // the activity closes.
                if (activity instanceof MainSpinnerActivity) {
                    ((MainSpinnerActivity) activity).getSupportFragmentManager().popBackStack();
                } else {
                    activity.finish();
                }
            });
        }, "Delete the investigation").start();
    }
}
