/*
 * Prefills both times and loads the cameras into the spinner on a worker thread. On create it
 * parses the times, takes the selected camera's id and starts the export on another thread. Both
 * of the export's answers come back through runOnUiThread.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.R;
import com.velvoza.mobile.connection.InvestigationErrors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A new investigation: its name, one of the server's cameras and the span of its recordings to export
 * (start and end as 2024-05-31 14:30:00, local time; at first the five minutes from an hour ago).
 * Create asks the server to start its export (MainApplication.startExport) and closes, or shows why
 * the server would not (InvestigationErrors); back leaves it. Started from InvestigationListFragment's
 * menu; the connection banner leaves it out.
 */
public class CreateInvestigationActivity extends LocalizedActivity {
    /**
     * The view id passed to getCameraList to list the cameras.
     */
    private static final String ALL_CAMERAS_VIEW = "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5";
    /**
     * Milliseconds in one minute.
     */
    private static final long MINUTE = 60000;

    /**
     * Used only on the UI thread; it formats and parses in the device's default time zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // the server's cameras: getName() is a camera's id, getType() its name
    private Command.SubItem[] cameras = new Command.SubItem[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_investigation);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        getSupportActionBar().setTitle(R.string.create_investigation);
        // An hour ago, cut down to the whole minute: at 14:37:21 the start is 13:37:00 and the end
        // 13:42:00.
        long start = (System.currentTimeMillis() - 60 * MINUTE) / MINUTE * MINUTE;
        field(R.id.investigationStartEdit).setText(timeFormat.format(start));
        field(R.id.investigationEndEdit).setText(timeFormat.format(start + 5 * MINUTE));
        findViewById(R.id.createInvestigationButton).setOnClickListener(view -> create());
        new Thread(() -> {
            Command.SubItem[] found = getMainApplication().getCameraList(ALL_CAMERAS_VIEW);
            runOnUiThread(() -> showCameras(found));
        }, "Cameras of the new investigation").start();
    }

    private void showCameras(Command.SubItem[] found) {
        // With no answer the spinner keeps no items, and create then does nothing.
        if (found == null) {
            return;
        }
        // Kept so that a spinner position maps back to the camera's id in create.
        cameras = found;
        ArrayList<String> names = new ArrayList<>();
        for (Command.SubItem camera : cameras) {
            names.add(camera.getType());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_text_view, names);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        ((Spinner) findViewById(R.id.investigationCameraSpinner)).setAdapter(adapter);
    }

    private EditText field(int id) {
        return findViewById(id);
    }

    private void create() {
        // -1 while the spinner has no items.
        int position = ((Spinner) findViewById(R.id.investigationCameraSpinner)).getSelectedItemPosition();
        long start;
        long end;
        // A time that does not parse shows the format hint and keeps the screen open.
        try {
            start = timeFormat.parse(field(R.id.investigationStartEdit).getText().toString()).getTime();
            end = timeFormat.parse(field(R.id.investigationEndEdit).getText().toString()).getTime();
        } catch (ParseException e) {
            DialogHelper.makeToastFromResource(this, R.string.investigation_time_format, Toast.LENGTH_LONG).show();
            return;
        }
        // Checked after parsing, so with no cameras a bad time still shows the hint.
        if (position < 0) {
            return;
        }
        String name = field(R.id.investigationNameEdit).getText().toString();
        String cameraId = cameras[position].getName();
        // The first callback is success and the second failure, and both are posted to the UI
        // thread. A failure without a command shows the text for error code 0, and the screen
        // stays open for another try.
        new Thread(() -> getMainApplication().startExport(name, cameraId, start, end,
                command -> runOnUiThread(() -> {
                    DialogHelper.makeToastFromResource(this, R.string.investigation_started, Toast.LENGTH_LONG).show();
                    finish();
                }),
                command -> runOnUiThread(() -> DialogHelper.makeToastFromResource(this,
                        InvestigationErrors.getInvestigationErrorText(command == null ? 0 : command.getErrorCode()),
                        Toast.LENGTH_LONG).show())), "Start the export").start();
    }

}
