/*
 * Shows the outputs and events the user may trigger, in a list whose contents depend on the intent
 * extras "cameras_list", "all_outputs" and "from_single_camera". onCreate sets up the screen and
 * calls loadOutputs(false). loadOutputs binds a fresh list and adapter, then fills the list on a
 * worker thread through OutputEventLoader and refreshes the adapter on the UI thread. An empty
 * result either ends the activity or shows a dialog whose Yes button reloads with allCameras set.
 * Tapping a row asks for confirmation, and on OK a worker thread sends the trigger command and
 * then shows a toast.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OutputsActivity extends BaseActivity
{
    private ListView outputsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE hides the window from screenshots and from non-secure displays; it is added
        // only when isDemoServerHidden() returns false.
        if (!getMainApplication().isDemoServerHidden()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_outputs);
        setSupportActionBar(findViewById(R.id.action_bar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_outputs);
        outputsListView = findViewById(R.id.outpust_list_view);

        loadOutputs(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The connectivity check runs on a new thread on each resume, so it stays off the UI
        // thread.
        new Thread(OutputsActivity.this::restartConnectivityReceiver).start();
    }

    private void restartConnectivityReceiver()
    {
        // Drops the current connection only when the device reports itself online but the server
        // is not reachable.
        if (getConnectionWatcher().isOnline() && !getMainApplication().isServerReachable()) {
            ConnectivityStateReceiver.disconnectIfConnected();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Home/Up item behaves like Back and is consumed by returning true; any other item
        // goes to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Leaving the screen here is a plain back press; the empty-outputs dialog uses it.
     */
    private void leave()
    {
        onBackPressed();
    }

    private void showNoOutputsDialog()
    {
        if (!isFinishing()) { // skip if the activity is finishing
            // No and cancel both leave the screen. Yes reloads with allCameras true, which fetches
            // outputs and events from every server.
            AlertDialog dialog = DialogHelper.createAlertBuilder(OutputsActivity.this, R.style.CustomAlertDialogStyle)
                    .setNegativeButton(R.string.dlgNoBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            leave();
                        }
                    })
                    .setPositiveButton(R.string.dlgYesBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadOutputs(true);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            leave();
                        }
                    })
                    .create();
            // The message depends on the "from_single_camera" extra, compared as the exact string
            // "true".
            if (getIntent().getStringExtra("from_single_camera").equals("true")) {
                dialog.setMessage(getResources().getString(R.string.oe_output_camera_no_outputs));
            }
            else {
                dialog.setMessage(getResources().getString(R.string.oe_output_view_no_outputs));
            }
            // A touch outside the dialog cancels it, and that runs the cancel listener, which
            // leaves the screen.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Does nothing when not connected. Each call makes a new list and adapter and replaces the old
     * ones, so a reload starts from an empty list. allCameras true forces the fetch across all
     * servers, including events.
     */
    public void loadOutputs(boolean allCameras)
    {
        // The extra may be absent; a null list is treated as size 0 further down.
        @SuppressWarnings("unchecked") ArrayList<Command.SubItem> cameras = (ArrayList<Command.SubItem>) getIntent().getSerializableExtra("cameras_list");
        boolean hasAllOutputs = getIntent().getBooleanExtra("all_outputs", false);
        if (ConnectionManager.isConnected()) {
            final List<OutputEventItem> outputs = new ArrayList<>();
            final ForegroundTracker adapter = new ForegroundTracker(this, R.id.title, outputs);
            outputsListView.setAdapter(adapter);

            outputsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    final View view1 = view;
                    final int position1 = position;

                    // Only rows whose layout contains clickable_list_row react to taps; any other
                    // row is ignored.
                    if (view1.findViewById(R.id.clickable_list_row) != null)
                    {
                        // Guards against a position past the end of the list.
                        if (outputs == null|| position1 >= outputs.size())
                            return;

                        final OutputEventItem outputItem = outputs.get(position1);

                        if (outputItem != null)
                        {
                            // The id names the target of the command, and the title is only used
                            // in the dialog and toast texts.
                            final String outputName = outputItem.getId();
                            Logger.logInfo(Constants.TAG, "Activate output: " + outputName);
                            AlertDialog.Builder alertDlg;

                            // One listener serves both buttons. Only BUTTON_POSITIVE sends a
                            // command; the negative button just closes the dialog.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        // The network call runs on a worker thread. The toast is
                                        // posted back to the UI thread only after executeCommand
                                        // returns.
                                        Thread t = new Thread("Send Activate Output command")
                                        {
                                            public void run()
                                            {
                                                int outputKind = outputItem.getRowType();
                                                // kind 2 is a hardware output, anything else an event
                                                String sCommand = (outputKind == 2)
                                                        ? "TriggerOutput" : "TriggerEvent";

                                                getMainApplication().executeCommand(sCommand, null, outputName, null, null);

                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        String outputCaption = outputItem.getTitle();
                                                        Toast actualToast = DialogHelper.makeToast(
                                                                OutputsActivity.this,
                                                                getString(R.string.oe_output_activated, outputCaption),
                                                                Toast.LENGTH_LONG);
                                                        actualToast.show();
                                                    }
                                                });
                                            }
                                        };
                                        t.start();
                                    }
                                }
                            };

                            // A selectable row gets an OK/Cancel confirmation, titled as an output
                            // for row type 2 and as an event otherwise. A non-selectable row gets
                            // a rights notice with only a negative button, so the listener never
                            // sends anything for it.
                            if (outputItem.isSelectable())
                            {
                                if (outputItem.getRowType() == 2)
                                {
                                    alertDlg = new AlertDialog.Builder(OutputsActivity.this)
                                            .setTitle(getString(R.string.dlgOutputActivateTitle))
                                            .setMessage(getString(R.string.dlgOutputActivateMessage, outputItem.getTitle()))
                                            .setPositiveButton(R.string.dlgOKBtn, listener)
                                            .setNegativeButton(R.string.dlgCancelBtn, listener);
                                }
                                else
                                {
                                    alertDlg = new AlertDialog.Builder(OutputsActivity.this)
                                            .setTitle(getString(R.string.dlgEventActivateTitle))
                                            .setMessage(getString(R.string.dlgEventActivateMessage, outputItem.getTitle()))
                                            .setPositiveButton(R.string.dlgOKBtn, listener)
                                            .setNegativeButton(R.string.dlgCancelBtn, listener);
                                }
                            }
                            else
                            {
                                alertDlg = new AlertDialog.Builder(OutputsActivity.this)
                                        .setTitle(getString(R.string.msg_insufficient_rights))
                                        .setMessage(getString(R.string.event_not_available))
                                        .setNegativeButton(R.string.dlgOKBtn, listener);
                            }
                            alertDlg.show();
                        }
                    }
                }
            });

            // The loading dialog opens before the worker starts. The finally block below dismisses
            // it even if loading throws.
            final Dialog progressDialog = DialogHelper.createLoadingDialog(this, null);
            progressDialog.show();

            Thread thread = new Thread("Thread for pulling outputs for all cameras in canvas.")
            {
                @Override
                public void run()
                {
                    OutputEventLoader manager = new OutputEventLoader(OutputsActivity.this);
                    try
                    {
                        // There are three cases. With allCameras, outputs and events of all
                        // servers are fetched. With only hasAllOutputs, only outputs of all
                        // servers are fetched. Otherwise outputs are fetched per camera. For
                        // example, allCameras false and hasAllOutputs true runs addOutputs but
                        // skips addEvents.
                        if (allCameras || hasAllOutputs){
                            // for getting all outputs of all servers
                            HashMap<String, List<List<Command.CommandItem>>> serverEvents = getMainApplication().getOutputsAndEvents(null);
                            manager.addOutputs(outputs, serverEvents);
                            if (allCameras) {
                                manager.addEvents(outputs, serverEvents);
                            }
                        }
                        else {
                            // for getting all outputs belonging to certain cameras in view
                            List<String> cameraIds = new ArrayList<>();
                            // If no camera list was passed, size is 0, the loop is skipped, and
                            // the empty list leads to showNoOutputsDialog.
                            int size = (cameras != null) ? cameras.size() : 0;
                            for (int pos = 0; pos < size; ++pos)
                            {
                                String sCameraId = cameras.get(pos).getName();
                                // Each camera id is fetched once: cameras A, B, A give two
                                // requests. Null names are skipped and never recorded.
                                if (!cameraIds.contains(sCameraId)) {
                                    if(sCameraId != null) {
                                        Logger.logDebug(Constants.TAG, "Fetching outputs for camera " + sCameraId + "...");
                                        HashMap<String, List<List<Command.CommandItem>>> outputEvents = getMainApplication().getOutputsAndEvents(sCameraId);
                                        manager.addOutputs(outputs, outputEvents);
                                        cameraIds.add(sCameraId);
                                    }
                                }
                            }
                        }

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // An empty result after a normal load shows the dialog that offers
                                // the full reload. An empty result after that reload (allCameras
                                // true) shows a toast and finishes, so the dialog cannot repeat.
                                // Trace: loadOutputs(false) finds nothing, the user taps Yes,
                                // loadOutputs(true) also finds nothing, and the activity finishes.
                                if (outputs.size() > 0)
                                {
                                    outputsListView.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                                else if (allCameras)
                                {
                                    DialogHelper.makeToastFromResource(getApplicationContext(),
                                            R.string.oe_output_no_outputs, Toast.LENGTH_LONG).show();
                                    finish(); // no outputs found finish activity
                                }
                                else
                                {
                                    showNoOutputsDialog();
                                }
                            }
                        });
                    }
                    finally
                    {
                        // This dismissal is posted after the result runnable, so on the UI queue
                        // it runs after the list update or the empty-state handling.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            };
            thread.start();
        }
    }
}
