/*
 * Shows a list of cameras as a grid, fills each cell with a thumbnail from ThumbnailLoader and
 * keeps an array of canvas sub-items that item clicks use to find a camera's type. onCreate
 * creates the loader, registers this fragment as its listener and installs a handler: message 1003
 * starts loadCanvasAsync and message 100 asks the grid adapter to load its visible cells.
 * onCanvasReady starts the canvas load. onCanvasLoaded rebuilds canvasItems to match the camera
 * list, stores it on app and then posts message 100. Thumbnail callbacks find their cell through
 * pendingPositions, and subclasses decide what a click does through onCameraSelected.
 */
package com.velvoza.mobile.ux;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CameraListFragmentBase extends GridFragment implements AdapterView.OnItemClickListener, ThumbnailLoader.ThumbnailListener {

    /**
     * Grid positions index this list directly, both for cells and in onItemClick.
     */
    protected ArrayList<ItemNode> cameras = new ArrayList<>();
    /**
     * Maps a thumbnail request id to its grid cell. An entry is removed on its first result or
     * failure, so later callbacks for the same id are ignored.
     */
    protected HashMap<Long, Integer> pendingPositions = new HashMap<>();
    protected ThumbnailLoader imageLoader;

    /**
     * Leaves cameras empty, so a fragment built this way has no cells to show or click.
     */
    public CameraListFragmentBase() {
    }

    public CameraListFragmentBase(String title, ArrayList<ItemNode> cameras) {
        // The camera count becomes the number of grid cells, so cameras must not be null here.
        super(cameras.size(), title, "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5");
        this.cameras = cameras;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = new ThumbnailLoader(getActivity());
        // Without this registration, onThumbnail and onThumbnailFailed would never be called.
        imageLoader.addListener(CameraListFragmentBase.this);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any other message code is ignored.
                switch (msg.what) {
                    case 1003:
                        loadCanvasAsync();
                        break;
                    case 100:
                        ((GridAdapter) gridView.getAdapter()).loadVisibleViews();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid must already exist at this point, since both its click listener and the first
        // load of visible cells depend on it.
        gridView.setOnItemClickListener(this);
        ((GridAdapter) gridView.getAdapter()).loadVisibleViews();
    }

    @Override
    public void onThumbnail(long requestId, Bitmap thumbnail) {
        //thumbnail
        if ((pendingPositions != null && cellViews != null) && pendingPositions.get(requestId) != null) {
            // The position indexes cellViews; if that cell is null, no view is touched, but the
            // entry is still removed.
            int position = pendingPositions.get(requestId);
            RelativeLayout gridRow = (RelativeLayout) cellViews[position];
            if (gridRow != null) {
                ProgressBar progressBar = (ProgressBar) gridRow.findViewById(R.id.grid_item_progressBar);
                VideoImageView imageView = (VideoImageView) gridRow.findViewById(R.id.grid_item_image);
                if (imageView != null) {
                    progressBar.setVisibility(View.GONE);
                    // A null bitmap counts as a result rather than a failure and shows a fallback
                    // drawable instead of the text shown on failure.
                    if (thumbnail != null) {
                        imageView.setImageBitmap(thumbnail);
                    } else {
                        imageView.setImageResource(R.drawable.alarm_with_cameras_icon);
                    }
                }
            }
            pendingPositions.remove(requestId);
        }
    }


    /**
     * A failed request replaces the spinner with a white "no thumbnail available" text.
     */
    @Override
    public void onThumbnailFailed(long requestId) {
        if ((pendingPositions != null && cellViews != null) && pendingPositions.get(requestId) != null) {
            int position = pendingPositions.get(requestId);
            RelativeLayout gridRow = (RelativeLayout) cellViews[position];

            if (gridRow != null) {
                ProgressBar progressBar = (ProgressBar) gridRow.findViewById(R.id.grid_item_progressBar);
                VideoImageView imageView = (VideoImageView) gridRow.findViewById(R.id.grid_item_image);

                if (imageView != null) {
                    progressBar.setVisibility(View.GONE);
                    TextView textView = ((TextView) gridRow.findViewById(R.id.grid_item_text));
                    textView.setVisibility(View.VISIBLE);
                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                    textView.setText(R.string.no_thumbnail_available);
                }
            }
            pendingPositions.remove(requestId);
        }
    }

    @Override
    public void onCanvasLoaded() {
        // populate canvasItems array with subitems
        if (canvasItems != null) {
            // When the canvas has at least as many items as there are cameras, it is filtered in
            // camera order. For example, cameras A and B with canvas items named b, x and a give
            // [a, b], matched by case-insensitive name against the camera id. Every match is kept,
            // so two items named a would both be added. A camera with no match gets a plain
            // "camera" item.
            if (canvasItems.length >= cameras.size()) {
                // keep every canvas item matching a camera of the list
                List<Command.SubItem> subItemList = new ArrayList<>();
                for (ItemNode cameraNode : cameras) {
                    String camId = cameraNode.getId().toString();
                    boolean found = false;
                    for (Command.SubItem item : canvasItems) {
                        if (camId.equalsIgnoreCase(item.getName())) {
                            subItemList.add(item);
                            found = true;
                        }
                    }
                    if (!found) {
                        // camera not found on the canvas, add it as a plain camera item
                        Command.SubItem subItem = new Command.SubItem(cameraNode.getId().toString(),
                                cameraNode.getName(), "camera", "");
                        subItemList.add(subItem);
                    }
                }
                canvasItems = subItemList.toArray(new Command.SubItem[subItemList.size()]);
            } else {
                // With fewer canvas items than cameras, the canvas is dropped and each camera gets
                // one plain "camera" item. For example, 3 cameras and 2 canvas items give 3 new
                // items.
                canvasItems = new Command.SubItem[cameras.size()];
                for (int i = 0; i < cameras.size(); i++) {
                    ItemNode camera = cameras.get(i);
                    Command.SubItem subItem = new Command.SubItem(camera.getId().toString(),
                            camera.getName(), "camera", "");
                    canvasItems[i] = subItem;
                }
            }
            // Stored on app so that onItemClick can look up an item's type.
            app.setPtzCameraArray(canvasItems);
        }
        // Posted even when canvasItems is null, so the visible cells still load.
        handler.sendEmptyMessage(100);
    }

    @Override
    protected void onCanvasReady() {
        loadCanvasAsync();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String itemId = cameras.get(position).getId().toString();
        String itemType = cameras.get(position).getName();
        // The camera's name serves as its type. Only when it is empty is the stored canvas array
        // searched by id, and the first match wins. If nothing matches, an empty type is passed
        // on.
        if (itemType.isEmpty() && app.getPtzCameraArray() != null) { // look up the item type among the canvas items
            for (Command.SubItem si : app.getPtzCameraArray()) {
                if (si.getName().equalsIgnoreCase(itemId)) {
                    itemType = si.getType();
                    break;
                }
            }
        }
        onCameraSelected(itemType, itemId, position);
    }

    protected abstract void onCameraSelected(String itemType, String itemId, int position);
}
