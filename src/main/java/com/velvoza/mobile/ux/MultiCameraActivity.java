/*
 * Shows the cameras passed in the intent in one fragment under the toolbar, picking the fragment
 * from the type extra, and closes when the toolbar's home button is pressed.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.R;

import java.util.ArrayList;

/**
 * The cameras of an alarm or an event (extra "RelatedCameras"): a grid of their pictures at the
 * time of the alarm (MultiCameraFragment); a tap opens one of them in playback. With the extra
 * "MultiCameraFragmentType" Investigation_Cameras, the cameras of an investigation
 * (InvestigationCameraFragment, which reads the investigation's extras).
 */
public class MultiCameraActivity extends BaseActivity {
    public enum CameraFragmentType {
        MultiCameraFragment_Events_or_Alarms, Investigation_Cameras
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canvas_container);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("MultiCameraTitle");
        // The list arrives as a Serializable inside a bundle extra, and both use the key
        // "RelatedCameras", so the cast cannot be checked.
        @SuppressWarnings("unchecked") ArrayList<ItemNode> cameras = (ArrayList<ItemNode>) getIntent()
                .getBundleExtra("RelatedCameras").getSerializable("RelatedCameras");
        // Only on first creation; after a recreation the fragment manager restores the fragment it
        // already held.
        if (savedInstanceState == null) {
            // Enum constants deserialize to the same instance, so == matches; without the type
            // extra the grid fragment is used.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.grid_fragment, getIntent().getSerializableExtra("MultiCameraFragmentType") == CameraFragmentType.Investigation_Cameras
                            ? new InvestigationCameraFragment(title, cameras) : new MultiCameraFragment(title, cameras)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
