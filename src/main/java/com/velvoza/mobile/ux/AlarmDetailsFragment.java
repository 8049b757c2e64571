/*
 * Shows and edits one alarm. onActivityCreated reads the ALARM_ID argument and loads the alarm on
 * a worker thread, then posts message 101 to refreshHandler. On the main thread, the handler calls
 * showAlarmDetails, which fills the text views, the state, priority and assignee spinners, the
 * thumbnail and the camera button. Changes made in a spinner or returned by the assignee picker
 * are sent through MainApplication.updateSetting, copied into the cached Alarm, and for assignee
 * and state the alarms list is reloaded when one is present. onResume and onPause pair up the
 * banner attach and detach with adding and removing refreshHandler.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.ThumbnailLoader.ThumbnailListener;
import com.velvoza.mobile.alarm.AlarmInfo;
import com.velvoza.mobile.ux.Alarm;
import com.velvoza.mobile.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Inherits openCameras and setActionBarTitle from CameraNavigator, and is registered as a
 * ThumbnailListener so the thumbnail loader reports back through onThumbnail or onThumbnailFailed.
 */
public class AlarmDetailsFragment extends CameraNavigator implements ThumbnailListener {
    private Button playbackButton;
    private ProgressBar loadingProgress;
    private AlarmDetailsCallback callback;
    private String firstArgument;
    private String secondArgument;
    private String alarmId;
    private MainApplication mainApplication;
    private Alarm alarm;
    private ImageView thumbnail;
    private View loadingIndicator;
    /**
     * ThumbnailLoader created in onActivityCreated with this fragment as listener;
     * showAlarmDetails asks it for the alarm's thumbnail.
     */
    private ThumbnailLoader assignToHelper;
    /**
     * Filled from getAlarmStatesAndPriorities in showAlarmDetails; the spinner built from each
     * list keeps the list order, so a spinner position is also an index into the list.
     */
    private List<AlarmInfo> states = null;
    private List<AlarmInfo> priorities = null;
    private ArrayAdapter<String> assignToAdapter = null;
    private Spinner assignToSpinner = null;

    /**
     * Single-element array backing assignToAdapter. An ArrayAdapter built on an array reads
     * through to it, so writing assignees[0] and calling notifyDataSetChanged changes the shown
     * assignee without a new adapter.
     */
    String[] assignees = new String[1];

    @Override
    public void onPause() {
        // Undoes what onResume() set up, so refreshHandler is no longer registered with
        // ConnectionManager once this runs.
        super.onPause();
        ConnectionBannerManager.getInstance(getActivity()).detach();
        ConnectionManager.removeHandler(refreshHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionBannerManager.getInstance(getActivity()).attach(getActivity());
        // The reachability check runs off the main thread. The handler is registered here on the
        // main thread, so onPause() always removes it.
        ConnectionManager.addHandler(refreshHandler);
        new Thread(this::disconnectIfServerUnreachable).start();
    }

    /**
     * The order matters here: the connection watcher is attached (in onResume) before isOnline()
     * is checked. The handler is added in onResume() before this runs.
     */
    private void disconnectIfServerUnreachable() {
        // Nothing happens when the banner already reports offline; a disconnect is forced only
        // when the device looks online but the server cannot be reached.
        if (ConnectionBannerManager.getInstance(getActivity()).isOnline() && !mainApplication.isServerReachable()) {
            ConnectivityStateReceiver.disconnectIfConnected();
        }
    }

    // Sets the text of the TextView that has the id specified in the view with the text specified
    private void setTextViewText(int view, String text) {
        if (getView() != null) {
            TextView textView = getView().findViewById(view);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }

    private void openAssigneePicker() {
        if (alarm != null) {
            // Runs the same reachability check as onResume on a worker thread, while the picker
            // opens at once.
            new Thread(this::refreshConnectivity).start();
            Intent intent = new Intent(getActivity(), AssignToActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("AlarmSourceId", alarm.sourceId);
            intent.putExtras(bundle);
            // Request code 1 is the value onActivityResult checks to recognise the picker's
            // answer.
            startActivityForResult(intent, 1);
        }
    }

    private void refreshConnectivity() {
        // Same condition as disconnectIfServerUnreachable.
        if (ConnectionBannerManager.getInstance(getActivity()).isOnline() && !mainApplication.isServerReachable()) {
            ConnectivityStateReceiver.disconnectIfConnected();
        }
    }

    public AlarmDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainApplication = (MainApplication) getActivity().getApplication();
        playbackButton = getActivity().findViewById(R.id.playbackButton);
        loadingProgress = getActivity().findViewById(R.id.alarmDetailsMainLoading);
        // Placeholder title; showAlarmDetails replaces it with the alarm's source name once the
        // alarm has loaded.
        setActionBarTitle("    ");
        if (readAlarmIdArgument()) {
            // The alarm is written from this thread and later read on the main thread by the
            // handler and the click listeners.
            new Thread() {
                @Override
                public void run() {
                    try {
                        alarm = mainApplication.getAlarmById(alarmId);
                    } finally {
                        // Posting from finally means message 101 is sent even when getAlarmById
                        // throws; alarm then keeps its earlier value, null on first load, and the
                        // handler ignores a null alarm.
                        Message message = new Message();
                        message.what = 101;
                        message.obj = alarm;
                        refreshHandler.sendMessage(message);
                    }
                }
            }.start();
        } else {
            getActivity().finish();
        }

        thumbnail = getActivity().findViewById(R.id.alarmThumbnail);
        if (thumbnail != null) {
            thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarm != null && !alarm.thumbnailId.equals("00000000-0000-0000-0000-000000000000")) {
                        openCameras(alarm.relatedCameras, alarm.title, alarm.timestamp, alarm.message);
                    }
                }
            });
        }
        loadingIndicator = getView().findViewById(R.id.alarmLoadingIndicator);
        assignToHelper = new ThumbnailLoader(getActivity());
        assignToHelper.addListener(this);
        assignToSpinner = getView().findViewById(R.id.assign_to_spinner);
        // The touch listener returns true for every event, so the spinner's own dropdown never
        // opens; lifting the finger opens AssignToActivity instead.
        assignToSpinner.setClickable(false);
        assignToSpinner.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openAssigneePicker();
                }
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The chosen name comes back in the "Username" extra and is removed from the Intent
            // once read.
            String selectedService = data.getStringExtra("Username");
            data.removeExtra("Username");
            // Picking the current assignee again sends nothing.
            if (selectedService != null && !selectedService.equals(alarm.assignedTo)) {
                HashMap<String, String> values = new HashMap<>();
                // The localized "no one" label is sent to the server as an empty AssignedTo. For
                // example, picking that label sends "" while alarm.assignedTo and assignees[0]
                // keep the label text.
                if (selectedService.equals(getResources().getString(R.string.assign_to_no_one))) {
                    values.put("AssignedTo", "");
                } else {
                    values.put("AssignedTo", selectedService);
                }

                // When the update fails, the cached alarm and the spinner keep their old value and
                // an error dialog is shown.
                if (!mainApplication.updateSetting(alarm.alarmId, values)) {
                    showUpdateError();
                } else {
                    alarm.assignedTo = selectedService;
                    assignees[0] = selectedService;
                    assignToAdapter.notifyDataSetChanged();
                    refreshListFragment();
                }
            }
        }
    }

    private void setupPrioritySpinner() {
        // A priority entry is matched on alarm.owner as its text and alarm.priority as its number;
        // -1 from indexOfItem switches setupSpinner to its skipping listener.
        setupSpinner(R.id.alarm_spinnerPriority, toNameArray(priorities), indexOfItem(priorities, alarm.owner, alarm.priority), new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int which, long id) {
                // which indexes priorities directly, because toNameArray keeps the list order.
                AlarmInfo selectedPriority = priorities.get(which);
                updateAlarmField(selectedPriority, alarm.owner, alarm.priority, "Priority");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // ignore
            }
        });
    }

    private void setupStateSpinner() {
        // A state entry is matched on alarm.stateText and alarm.state.
        setupSpinner(R.id.alarm_spinnerState, toNameArray(states), indexOfItem(states, alarm.stateText, alarm.state), new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int which, long id) {
                AlarmInfo selectedState = states.get(which);
                updateAlarmField(selectedState, alarm.stateText, alarm.state, "State");
                // Unlike a priority change, a state change also reloads the alarms list.
                refreshListFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // ignore
            }
        });
    }

    private String[] toNameArray(List<AlarmInfo> alarmInfos) {
        if (alarmInfos != null) {
            String[] items = new String[alarmInfos.size()];
            for (int i = 0; i < alarmInfos.size(); i++) {
                // Each entry's getState text is what the spinner shows; a null list gives an empty
                // array and so an empty spinner.
                items[i] = alarmInfos.get(i).getState();
            }
            return items;
        }
        return new String[0];
    }

    /**
     * Finds the entry whose number and text both match. With no match it returns -1.
     */
    private int indexOfItem(List<AlarmInfo> alarmInfos, String state, int priority) {
        // Example: with entries (1, "New") and (2, "Closed"), looking up text "Closed" with number
        // 2 returns 1, and "Closed" with number 1 returns -1.
        if (alarmInfos != null) {
            for (int i = 0; i < alarmInfos.size(); i++) {
                AlarmInfo alarmInfo = alarmInfos.get(i);
                if (alarmInfo.getPriority() == priority && alarmInfo.getState()
                                                                     .equals(state)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void updateAlarmField(AlarmInfo target, String field1, int field2, String key) {
        // setSelection fires onItemSelected for the preselected entry. That entry equals the
        // alarm's current pair, so this test turns that first callback into a no-op, and only a
        // real change reaches the server.
        if (field2 != target.getPriority() || !field1.equals(target.getState())) {
            HashMap<String, String> newValues = new HashMap<>();
            // The server receives the chosen entry's id under the given key, not its text or
            // number.
            newValues.put(key, target.getAlarmId()
                                     .toString());
            if (!mainApplication.updateSetting(alarm.alarmId, newValues)) {
                showUpdateError();
            }
            // Priority writes the alarm's priority and owner fields; State writes state and
            // stateText, so the next comparison uses the new pair.
            if (key.equals("Priority")) {
                alarm.priority = target.getPriority();
                alarm.owner = target.getState();
            } else if (key.equals("State")) {
                alarm.state = target.getPriority();
                alarm.stateText = target.getState();
            }
        }
    }

    private void setupSpinner(int spinnerId, String[] nameArray, int selected, AdapterView.OnItemSelectedListener listener) {
        Spinner targetSpinner = getView().findViewById(spinnerId);
        if (targetSpinner != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view_white, nameArray);
            dataAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view_white);
            targetSpinner.setAdapter(dataAdapter);
            // With no match, the spinner shows entry 0 and the wrapper below drops the first
            // onItemSelected, which would otherwise send entry 0 as a change. Example: a state
            // missing from the list shows entry 0, and only a later user pick is forwarded.
            final boolean matched = selected >= 0;
            targetSpinner.setSelection(matched ? selected : 0);
            targetSpinner.setOnItemSelectedListener(matched ? listener : new AdapterView.OnItemSelectedListener() {
                private boolean initial = true;

                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int which, long id) {
                    if (initial) {
                        initial = false;
                        return;
                    }
                    listener.onItemSelected(adapter, v, which, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    listener.onNothingSelected(arg0);
                }
            });
        }
    }

    private void showUpdateError() {
        // The dialog has only an OK button with no listener, so it just closes; the value already
        // shown stays as it is.
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alarms_updateErrorTitle))
                                    .setMessage(getString(R.string.alarms_updateErrorMsg))
                                    .setNegativeButton(R.string.dlgOKBtn,
                                            null).setCancelable(true).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        item.getItemId();
        return true;
    }

    @Override
    public void onThumbnail(long time, Bitmap image) {
        // Runs when the loader delivers a bitmap; the scale type depends on whether thumbnailId is
        // the all-zero id string.
        loadingIndicator.setVisibility(View.GONE);
        if (!alarm.thumbnailId.equals("00000000-0000-0000-0000-000000000000")) {
            thumbnail.setBackgroundColor(Color.TRANSPARENT);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        thumbnail.setImageBitmap(image);
    }

    @Override
    public void onThumbnailFailed(long time) {
        loadingIndicator.setVisibility(View.GONE);
        // A failed load shows the fixed alarm_with_cameras_icon drawable in place of the
        // thumbnail.
        thumbnail.setImageResource(R.drawable.alarm_with_cameras_icon);
    }

    private void setupAssignToAdapter() {
        // The adapter is built over assignees, which showAlarmDetails fills just before calling
        // this.
        assignToAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view_white, assignees);
        assignToAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view_white);
        assignToSpinner.setAdapter(assignToAdapter);
    }

    private void showAlarmDetails() {
        // Hides the full-screen progress bar that is shown while the alarm loads.
        if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE) {
            loadingProgress.setVisibility(View.GONE);
        }

        setTextViewText(R.id.alarm_name, alarm.sourceName);
        setTextViewText(R.id.alarm_msg, alarm.message);
        setTextViewText(R.id.alarm_date, alarm.formattedDate());
        setTextViewText(R.id.alarm_time, alarm.formattedTime());
        setTextViewText(R.id.alarm_description, alarm.description);
        setTextViewText(R.id.alarm_source, alarm.title);

        if (getView() != null) {
            setActionBarTitle(alarm.sourceName);
        }

        // An empty assignedTo is shown with the assign_to_no_one label.
        if (alarm.assignedTo.equals("")) {
            assignees[0] = getString(R.string.assign_to_no_one);
        } else {
            assignees[0] = alarm.assignedTo;
        }

        Map<String, List<AlarmInfo>> stateAndPriorities = mainApplication.getAlarmStatesAndPriorities();
        // When the map is null or empty, states and priorities keep whatever they held before, and
        // a spinner is built only for a list that is non-empty.
        if (stateAndPriorities != null && stateAndPriorities.size() > 0) {
            states = stateAndPriorities.get("States");
            priorities = stateAndPriorities.get("Priorities");
        }

        if (states != null && states.size() > 0) {
            setupStateSpinner();
        }

        if (priorities != null && priorities.size() > 0) {
            setupPrioritySpinner();
        }

        setupAssignToAdapter();

        // The answer arrives later through onThumbnail or onThumbnailFailed.
        assignToHelper.requestThumbnail(alarm.thumbnailId, alarm.timestamp);

        bindCameraButton();
    }

    private void bindCameraButton() {
        boolean found = false;
        // UUID.toString is lower case, so equalsIgnoreCase lets a thumbnailId in any letter case
        // match its camera.
        for (ItemNode itemNode : alarm.relatedCameras) {
            if (itemNode.getId().toString().equalsIgnoreCase(alarm.thumbnailId)) {
                found = true;
                break;
            }
        }

        // When the thumbnail camera is not among the related cameras, it is put first. A later
        // call finds that node, so it is added at most once. Example: 2 related cameras plus a new
        // thumbnail camera gives 3 entries, and the button text shows 3.
        if (!found && !alarm.thumbnailId.equals("00000000-0000-0000-0000-000000000000")) {
            // UUID.fromString throws on a thumbnailId that is not a valid UUID. The all-zero id is
            // never inserted.
            alarm.relatedCameras.add(0, new ItemNode("", alarm.title, "", UUID.fromString(alarm.thumbnailId)));
        }

        // Two or more cameras show a button text with the count, none hides the button, and
        // exactly one uses the single-camera label.
        if (alarm.relatedCameras != null && alarm.relatedCameras.size() > 1) {
            playbackButton.setVisibility(View.VISIBLE);
            playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, alarm.relatedCameras.size()));
        }
        else if (alarm.relatedCameras.isEmpty()) {
            playbackButton.setVisibility(View.GONE);
        }
        else if (alarm.relatedCameras.size() == 1) {
            playbackButton.setVisibility(View.VISIBLE);
            playbackButton.setText(getResources().getString(R.string.btn_see_camera));
        }
        else {
            playbackButton.setVisibility(View.GONE);
        }

        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(alarm.relatedCameras, alarm.title, alarm.timestamp, alarm.message);
            }
        });

        // Shows the name of the first related camera, which is the thumbnail camera once it has
        // been put first.
        TextView cameraName = getActivity().findViewById(R.id.alarm_camera_name);
        if (cameraName != null) {
            if (alarm.relatedCameras.isEmpty() || alarm.thumbnailId.equals("00000000-0000-0000-0000-000000000000")) {
                cameraName.setVisibility(View.GONE);
            } else {
                cameraName.setVisibility(View.VISIBLE);
                cameraName.setText(alarm.relatedCameras.get(0).getName());
            }
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean readAlarmIdArgument() {
        String result = "";
        Bundle arguments = getArguments();
        result = arguments.getString("ALARM_ID");
        this.alarmId = result;
        return true;
    }

    public interface AlarmDetailsCallback {
        // Intentionally empty
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
        // Needed for onOptionsItemSelected to be called. It consumes every menu item by returning
        // true.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alarm_details_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void refreshListFragment() {
        // Only a layout with drawer_layout hosted by MainSpinnerActivity is searched; otherwise
        // nothing is reloaded.
        View mainLayout = getActivity().findViewById(R.id.drawer_layout);
        if (mainLayout != null) {
            // Reloads the first alarms list fragment that is found
            Activity currentActivity = getActivity();
            if (currentActivity instanceof MainSpinnerActivity) {
                for (int i = 0; i < getFragmentManager()
                        .getFragments().size(); i++) {
                    // Only the first AlarmsFragment found is reloaded, with loadAlarms(0), and the
                    // loop stops there.
                    if (getFragmentManager().getFragments()
                                  .get(i) instanceof AlarmsFragment) {
                        ((AlarmsFragment) getFragmentManager().getFragments()
                                             .get(i)).loadAlarms(0);
                        return;
                    }
                }
            }
        }
    }
    

    // Message 101 is posted when the alarm has been loaded
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 is ignored. For 101, a null alarm leaves the loading view in place, and
            // isAdded keeps showAlarmDetails from touching views once the fragment is no longer
            // attached.
            switch (msg.what) {
            case 0:
                break;
            case 101:
                // This local only gates the null check; showAlarmDetails reads the field, which
                // the loader thread set before posting.
                Alarm alarm = (Alarm) msg.obj;
                if (alarm == null) {
                    break;
                }
                if (isAdded()) {
                    showAlarmDetails();
                }
                break;
            }
        }
    };
}
