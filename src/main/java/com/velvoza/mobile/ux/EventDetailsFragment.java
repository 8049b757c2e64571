/*
 * Shows the details of one access-control event: its place, message or reason, local time and
 * date, an optional cardholder panel, an optional door button and a camera thumbnail with playback
 * entry points. onCreate reads the event from the fragment arguments and looks up the door in
 * MainApplication. onActivityCreated then picks the first camera and calls bindEventDetails, which
 * finds the activity's views, fills them and requests the thumbnail. ThumbnailLoader calls back
 * into onThumbnail or onThumbnailFailed, and each failure moves cameraIndex to the next camera and
 * asks again. The door button checks the door on a worker thread, then opens DoorDetailsActivity
 * or shows an error dialog; loadingDialog is shared between that thread, showErrorDialog and
 * onPause.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ObjectNode;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class EventDetailsFragment extends CameraNavigator implements ThumbnailLoader.ThumbnailListener {


    /**
     * Progress dialog for the door check; created in the door button handler and closed by
     * showErrorDialog, by the disabled-door branch or by onPause.
     */
    private Dialog loadingDialog;
    /**
     * Cameras from the arguments, in the order given; null when the argument is absent, and every
     * use that indexes it checks for null and empty first.
     */
    private ArrayList<ItemNode> cameras;
    private String eventItemSource;
    private String eventItemSourceId;
    private String eventMessage;
    private String eventReason;
    /**
     * Event time in epoch milliseconds; Bundle.getLong gives 0 when the key is missing, which then
     * formats as the epoch instant in the local zone.
     */
    private long eventTimestamp;
    private String accessControlSystem;
    /**
     * Number of access-control systems; the system row is shown only when this exceeds one, and
     * the value is forwarded to the door screen.
     */
    private int accessControlSystemsCount;
    private AccessControlFragment.CardholderData cardHolderData;
    /**
     * Door for this event's source, or null when the application has none with that id; a non-null
     * door shows and wires the View door button.
     */
    private ObjectNode.ObjectGroup door;
    private Button playbackButton;
    private ThumbnailLoader thumbnailLoader;
    private ImageView eventThumbnail;
    private ImageView playImage;
    private TextView cameraNameText;
    private TextView eventPlaceText;
    private TextView eventMessageText;
    private TextView eventTimeText;
    private TextView eventDateText;
    private TextView cardHolderNameText;
    private TextView cardHolderDescriptionText;
    private TextView accessControlSystemText;
    private ImageView cardHolderImage;
    private ScrollView scrollEvents;
    private MainApplication app = null;
    private TextView noRelatedCamerasText;
    private static Button viewDoorButton;
    private ItemNode selectedCamera = null;
    /**
     * Position in cameras of the camera whose thumbnail is wanted; it only increases, one step per
     * failed thumbnail, and never passes the last index.
     */
    private int cameraIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accessControlSystemsCount = getArguments().getInt("AccessControlSystemsCount");

            accessControlSystem = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";

            eventItemSource = getArguments().getString("EVENT_ITEM_SOURCE") != null ? getArguments().getString("EVENT_ITEM_SOURCE") : "";
            eventItemSourceId = getArguments().getString("EVENT_ITEM_SOURCE_ID") != null ? getArguments().getString("EVENT_ITEM_SOURCE_ID") : "";
            eventMessage = getArguments().getString("EVENT_ITEM_MESSAGE") != null ? getArguments().getString("EVENT_ITEM_MESSAGE") : "";
            eventTimestamp = getArguments().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? getArguments().getLong("EVENT_ITEM_TIMESTAMP") : 0;
            eventReason = getArguments().getString("EVENT_ITEM_REASON") != null ? getArguments().getString("EVENT_ITEM_REASON") : "";

            // Bundle.getSerializable returns null for a missing key, so cameras or cardHolderData
            // then stay null and their parts of the screen stay hidden.
            cameras = (ArrayList<ItemNode>) getArguments().getSerializable("ITEM_CAMERAS");
            cardHolderData = (AccessControlFragment.CardholderData) getArguments().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
        }

        // app must be set before the door lookup below; the door worker thread also uses it.
        app = (MainApplication) getActivity().getApplication();

        // Getting door info if the selected door is found
        door = (ObjectNode.ObjectGroup) app.getAccessControlDoorById(eventItemSourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; bindEventDetails later looks views up through the activity
        // rather than through this view.
        View v = inflater.inflate(R.layout.event_details_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Picks the camera at cameraIndex before bindEventDetails requests its thumbnail; with no
        // cameras selectedCamera stays null and no request is made.
        updateSelectedCamera();
        // The title is always the raw event message, even when a reason replaces it in the body
        // text.
        setActionBarTitle(eventMessage);
        bindEventDetails();
    }

    @Override
    public void onThumbnail(long thumbnailExpectedToken, Bitmap thumbnailBitmap) {
        // Ignores thumbnails that arrive once it is detached, and ignores them when the event has no
        // cameras so the placeholder icon stays.
        if (!isDetached()) {
            if (this.cameras != null && this.cameras.size() > 0) {
                eventThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                eventThumbnail.setBackgroundColor(Color.BLACK);
                eventThumbnail.setImageBitmap(thumbnailBitmap);
            }
        }
    }

    @Override
    public void onThumbnailFailed(long thumbnailExpectedToken) {
        // The placeholder is set first so it stays when no camera is left to try; with three
        // cameras, failures at index 0 and 1 request index 1 and 2, and a failure at index 2 stops
        // with the icon.
        eventThumbnail.setImageResource(R.drawable.alarm_with_cameras_icon);
        if (this.cameras != null && this.cameras.size() > 0) {
            if (cameraIndex < this.cameras.size() - 1) {
                cameraIndex++;
                updateSelectedCamera();
                // selectedCamera was just refreshed by updateSelectedCamera, so this requests the camera
                // at the new index, not the one that failed.
                thumbnailLoader.requestThumbnail(selectedCamera.getId().toString(), eventTimestamp);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Views are bound only in bindEventDetails, so a configuration change before binding skips
        // the resize.
        if (eventThumbnail != null)
            updateThumbnailLayout(newConfig);

        if (viewDoorButton != null)
            viewDoorButton.invalidate();
    }

    /**
     * Syncs selectedCamera with cameraIndex; it must run after every change to cameraIndex.
     */
    private void updateSelectedCamera() {
        if (this.cameras != null && this.cameras.size() > 0) {
            selectedCamera = this.cameras.get(cameraIndex);
        }
    }

    private void bindEventDetails() {
        // Every view here is found through the activity, so this runs from onActivityCreated, once
        // the fragment's view is in place.
        scrollEvents = (ScrollView) getActivity().findViewById(R.id.scrollEvents);
        playbackButton = (Button) getActivity().findViewById(R.id.playbackButton);
        noRelatedCamerasText = (TextView) getActivity().findViewById(R.id.txtNoRelatedCameras);

        // The message is only made visible here; updateThumbnailLayout sizes and pads it to sit
        // under the placeholder icon.
        if (this.cameras == null || this.cameras.size() < 1)
            noRelatedCamerasText.setVisibility(View.VISIBLE);

        eventThumbnail = (ImageView) getActivity().findViewById(R.id.eventThumbnail);

        // Tapping the thumbnail opens the same camera view as the playback button, with the whole
        // camera list rather than only the selected camera.
        eventThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(cameras, eventItemSource, eventTimestamp, eventMessage);
            }
        });

        playImage = (ImageView) getActivity().findViewById(R.id.imagePlay);
        // Must follow the lookups of scrollEvents, noRelatedCamerasText and playImage, since
        // updateThumbnailLayout touches all of them.
        updateThumbnailLayout(getResources().getConfiguration());

        cameraNameText = (TextView) getActivity().findViewById(R.id.txtCameraName);
        // The listener is registered before the request below, and eventThumbnail is already bound
        // for the callbacks that write to it.
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);

        if (selectedCamera != null) {
            thumbnailLoader.requestThumbnail(selectedCamera.getId().toString(), eventTimestamp);
            cameraNameText.setText(selectedCamera.getName());
        }

        eventPlaceText = (TextView) getActivity().findViewById(R.id.txtEventPlace);
        eventPlaceText.setText(eventItemSource);

        eventMessageText = (TextView) getActivity().findViewById(R.id.txtEventMessage);

        // A non-empty reason replaces the message in the body; e.g. reason "Door forced" with
        // message "Alarm" shows "Door forced".
        if (!eventReason.isEmpty())
            eventMessageText.setText(eventReason);
        else
            eventMessageText.setText(eventMessage);

        // Both texts format the same instant in the device's default zone: the time in the
        // locale's medium style, and the date as month abbreviation, two-digit day and four-digit
        // year.
        Date date = new Date(eventTimestamp);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

        eventTimeText = (TextView) getActivity().findViewById(R.id.txtEventTime);
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        df.setTimeZone(TimeZone.getDefault());
        eventTimeText.setText(df.format(date));

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        eventDateText = (TextView) getActivity().findViewById(R.id.txtEventDate);
        eventDateText.setText(dateFormat.format(date));


        if (cardHolderData != null) {
            getActivity().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);
            cardHolderImage = (ImageView) getActivity().findViewById(R.id.imgCardHolderImage);
            if ((cardHolderData.pictureData != null) && (cardHolderData.pictureData.getBytes() != null)) {
                // The picture is Base64 text and flag 0 is Base64.DEFAULT; if the bytes are not an
                // image, decodeByteArray returns null and the view shows nothing.
                byte[] decodedBytes = Base64.decode(cardHolderData.pictureData.getBytes(), 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                cardHolderImage.setVisibility(View.VISIBLE);
                cardHolderImage.setImageBitmap(bitmap);
            } else {
                cardHolderImage.setVisibility(View.GONE);
            }

            cardHolderNameText = (TextView) getActivity().findViewById(R.id.txtCardHolderName);
            cardHolderNameText.setText(cardHolderData.name);
            cardHolderDescriptionText = (TextView) getActivity().findViewById(R.id.txtCardHolderDescription);
            cardHolderDescriptionText.setText(cardHolderData.roles);

            if (cardHolderData.properties != null) {
                // Each non-null property becomes one inflated row holding its name and value; null
                // entries are skipped.
                for (ItemNode cardHolderPropertyItem : cardHolderData.properties) {
                    if (cardHolderPropertyItem != null) {
                        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                        View cardHolderDetailsListItem = layoutInflater.inflate(R.layout.access_ctrl_cardholder_details_list_item, null);

                        TextView cardHolderDetailsListItemDescription = (TextView) cardHolderDetailsListItem.findViewById(R.id.cardHolderDetailsListItemDescription);
                        cardHolderDetailsListItemDescription.setText(cardHolderPropertyItem.getProperty("AccessControlCredentialHolderPropertyName"));
                        TextView cardHolderDetailsListItemValue = (TextView) cardHolderDetailsListItem.findViewById(R.id.cardHolderDetailsListItemValue);
                        cardHolderDetailsListItemValue.setText(cardHolderPropertyItem.getProperty("AccessControlCredentialHolderPropertyValue"));

                        LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.cardHolderDetailsPropertiesList);
                        // Rows whose value matches Android's WEB_URL pattern are built but not
                        // added to the list.
                        if (!Patterns.WEB_URL.matcher(cardHolderPropertyItem.getProperty("AccessControlCredentialHolderPropertyValue")).matches()) //Hide URLs
                            linearLayout.addView(cardHolderDetailsListItem);
                    }
                }
            }
        }


        // The button is shown and wired only when onCreate found a door; otherwise it keeps its
        // layout visibility.
        if (door != null) {
            viewDoorButton = (Button) getActivity().findViewById(R.id.btnViewDoor);
            viewDoorButton.setVisibility(View.VISIBLE);

            viewDoorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The door checks run off the UI thread, so the progress dialog covers the
                    // wait. Every exit path must dismiss it; when the door lacks an id, the
                    // thread ends and the dialog stays open until onPause.
                    loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.accessControlLoadingDetails), true);

                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // The door fields are copied into locals; the door counts as enabled
                            // only when the application returns details for its id, and a null
                            // result shows the error and returns.
                            if (door != null && door.id != null) {
                                ObjectNode.ObjectGroup doorObj = door;
                                String doorID = doorObj.id;
                                String doorName = doorObj.doorName;
                                String doorType = doorObj.doorType;
                                String system = doorObj.systemName;
                                String systemGuid = doorObj.systemId;
                                ArrayList<ItemNode> mCat = doorObj.categories;

                                boolean isEnabled = app.getAccessControlDoorDetails(doorID) != null;

                                if (!isEnabled) {
                                    // showErrorDialog switches to the UI thread and also closes
                                    // the progress dialog if it is still showing.
                                    showErrorDialog(getString(R.string.accessControlDoorDisabledMessage, new Object[]{system}));
                                    loadingDialog.dismiss();
                                    return;
                                }
                                Intent intent = new Intent();
                                Bundle args = new Bundle();
                                args.putSerializable("ITEM_ID", doorID);
                                args.putSerializable("ITEM_NAME", doorName);

                                // Only cameras with a name and an id reach the door screen, and
                                // the first of them becomes its CameraId; with none, CameraId is
                                // left out.
                                ArrayList<ItemNode> validCameras = filterValidCameras(doorObj.relatedCameras);
                                if (validCameras.size() > 0) {
                                    args.putString("CameraId", validCameras.get(0).getId().toString());
                                }
                                args.putSerializable("DOOR_TYPE", doorType);
                                args.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", system);
                                args.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", systemGuid);
                                args.putSerializable("DOOR_CATEGORY", mCat);
                                args.putSerializable("ITEM_COMMANDS", doorObj.commands);
                                args.putSerializable("ITEM_CAMERAS", validCameras);
                                args.putSerializable("AccessControlSystemsCount", accessControlSystemsCount);
                                // On this path the progress dialog is not dismissed here; onPause
                                // closes it once DoorDetailsActivity comes to the front.
                                intent.putExtras(args).setAction(Intent.ACTION_VIEW).setClass(getActivity(), DoorDetailsActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                    t.start();
                }
            });
        }

        // The system row appears only with more than one system; with one or zero it keeps its
        // layout visibility.
        if (accessControlSystemsCount > 1) {
            getActivity().findViewById(R.id.layoutSystem).setVisibility(View.VISIBLE);
            accessControlSystemText = (TextView) getActivity().findViewById(R.id.txtAccessControlSystem);
            accessControlSystemText.setText(accessControlSystem);
        }
        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameras(cameras, eventItemSource, eventTimestamp, eventMessage);
            }
        });


        // Null or empty hides the button; two or more shows it with the count, e.g. 3 cameras put
        // 3 into btn_see_cameras_alarm_details; exactly one hides it when its id string equals the
        // literal compared below and otherwise shows the single-camera label.
        if (cameras != null) {
            if (cameras.size() == 0) {
                playbackButton.setVisibility(View.GONE);
            } else if (cameras.size() > 1) {
                playbackButton.setVisibility(View.VISIBLE);
                playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, cameras.size()));
            } else if (cameras.get(0).getId().toString().equals("00000000-0000-0000-0000-000000000000") && cameras.size() <= 1) {
                playbackButton.setVisibility(View.GONE);
            } else if (!cameras.get(0).getId().toString().equals("00000000-0000-0000-0000-000000000000") && cameras.size() <= 1) {
                playbackButton.setVisibility(View.VISIBLE);
                playbackButton.setText(getResources().getString(R.string.btn_see_camera));
            }
        } else {
            playbackButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Keeps, in order, each camera with a non-null, non-empty name and a non-null id; null input
     * gives an empty list, e.g. [Lobby with id, unnamed with id] gives [Lobby].
     */
    private ArrayList<ItemNode> filterValidCameras(ArrayList<ItemNode> camArray) {
        ArrayList<ItemNode> resultArray = new ArrayList<ItemNode>();

        if (camArray != null)
            for (int i = 0; i < camArray.size(); i++) {
                ItemNode cameraObj = camArray.get(i);
                if (((cameraObj.getName() != null) && (!cameraObj.getName().isEmpty()) && (cameraObj.getId() != null)))
                    resultArray.add(cameraObj);
            }
        return resultArray;
    }

    /**
     * The thumbnail height is a third of the display height in portrait and half of it otherwise,
     * e.g. 1920px gives 640px in portrait and a 1080px landscape height gives 540px;
     * noRelatedCamerasText then gets the same height.
     */
    private void updateThumbnailLayout(Configuration newConfig) {
        FrameLayout.LayoutParams params;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 3);
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
        }
        eventThumbnail.setLayoutParams(params);

        // Read the placeholder icon size without decoding the bitmap
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.alarm_with_cameras_icon, op);

        noRelatedCamerasText.setHeight(params.height);
        // The top padding puts the text one icon height below the vertical middle, e.g. a 640px
        // height and a 96px icon give 320 + 96 = 416px.
        int padding = params.height / 2 + op.outHeight;
        noRelatedCamerasText.setPadding(0, padding, 0, 0);
        noRelatedCamerasText.invalidate();
        eventThumbnail.invalidate();
        playImage.invalidate();
        scrollEvents.invalidate();
        if (viewDoorButton != null)
            viewDoorButton.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the shared connection banner while this screen is visible; onPause detaches it.
        ConnectionBannerManager.getInstance(getActivity()).attach(getActivity());
    }

    @Override
    public void onPause() {

        // Closes a progress dialog still open from the door check, including the one left by the
        // path that starts DoorDetailsActivity.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        ConnectionBannerManager.getInstance(getActivity()).detach();
        super.onPause();

        onSaveInstanceState(new Bundle());
    }

    /**
     * Called from the door worker thread, so all dialog work is posted to the UI thread; it first
     * closes the progress dialog, then shows an alert whose one button just closes it.
     */
    public void showErrorDialog(final String errorString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                AlertDialog.Builder dialogBuilder = DialogHelper.createAlertBuilder(getActivity(), -1);
                dialogBuilder.setMessage(errorString);
                dialogBuilder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog tempdialog = dialogBuilder.create();
                final AlertDialog dialog = tempdialog;
                // The accent colour is set in onShow because an AlertDialog's buttons exist only
                // after the dialog is shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });


    }

}
