/*
 * Shows the details of one access-control event: where it happened, its message or reason, its
 * time and date, and, when cardholder data came with it, the cardholder's picture, name, roles and
 * property rows. onCreate copies the fragment arguments into fields and passes the message, source
 * id and system id to the inherited title, itemId and accessControlSystemId fields.
 * onActivityCreated then fills the views. Every view is found through the activity, so setupViews
 * needs this fragment's layout from onCreateView to be attached first.
 */
package com.velvoza.mobile.ux;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class EventDetailFragment extends DoorDetailsFragment {
    private String eventSource;
    private String eventMessage;
    private AccessControlFragment.CardholderData cardHolderData;
    private long eventTimestamp;
    private TextView placeView;
    private TextView messageView;
    private TextView timeView;
    private TextView dateView;
    private TextView cardHolderNameView;
    private TextView cardHolderDescriptionView;
    private String accessControlSystemId2;
    private String eventSourceId;
    private ImageView cardHolderImageView;
    private String eventReason;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Each string argument falls back to an empty string when absent, so later setText and
        // isEmpty calls get non-null text when arguments were supplied. The cardholder entry has
        // no fallback and may be null.
        if (getArguments() != null) {
            eventSource = getArguments().getString("EVENT_ITEM_SOURCE") != null ? getArguments().getString("EVENT_ITEM_SOURCE") : "";
            eventSourceId = getArguments().getString("EVENT_ITEM_SOURCE_ID") != null ? getArguments().getString("EVENT_ITEM_SOURCE_ID") : "";
            eventMessage = getArguments().getString("EVENT_ITEM_MESSAGE") != null ? getArguments().getString("EVENT_ITEM_MESSAGE") : "";
            eventReason = getArguments().getString("EVENT_ITEM_REASON") != null ? getArguments().getString("EVENT_ITEM_REASON") : "";
            cardHolderData = (AccessControlFragment.CardholderData) getArguments().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
            // A missing timestamp key reads as 0, and that 0 is kept, so the views then show the
            // time and date for timestamp zero.
            eventTimestamp = getArguments().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? getArguments().getLong("EVENT_ITEM_TIMESTAMP") : 0L;
            accessControlSystemId2 = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
        }
        // Without arguments the event fields are still null here, so the parent's title and itemId
        // become null.
        title = eventMessage;
        itemId = eventSourceId;
        accessControlSystemId = accessControlSystemId2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // This runs after onCreateView, so the inflated layout is already in the activity's view
        // hierarchy for the lookups in setupViews.
        setupViews();
    }

    private void setupViews() {
        //Event place
        placeView = (TextView) getActivity().findViewById(R.id.txtEventPlace);
        placeView.setText(eventSource);
        // Event message
        messageView = (TextView) getActivity().findViewById(R.id.txtEventMessage);
        // The reason, when present, is shown in the message view; otherwise the event message is
        // shown.
        if (!eventReason.isEmpty()) {
            messageView.setText(eventReason);
        } else {
            messageView.setText(eventMessage);
        }
        // Event time
        Date eventDate = new Date(eventTimestamp);
        timeView = (TextView) getActivity().findViewById(R.id.txtEventTime);
        // The time uses the locale's medium time style in the device's default zone. The date
        // below uses a fixed pattern of abbreviated month, two-digit day and four-digit year,
        // built from the same Date.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        dateFormat.setTimeZone(TimeZone.getDefault());
        timeView.setText(dateFormat.format(eventDate));

        // Event date
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        dateView = (TextView) getActivity().findViewById(R.id.txtEventDate);
        dateView.setText(sdf.format(eventDate));

        // Cardholder details
        if (cardHolderData != null) {
            // The cardholder section is made visible only when cardholder data was passed.
            getActivity().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);
            if (cardHolderData.pictureData != null) {
                // The picture arrives as a Base64 string, and its decoded bytes become the Bitmap
                // for the image view. Without picture data the image view is left as the layout
                // sets it.
                byte[] decodedString = Base64.decode(cardHolderData.pictureData.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                cardHolderImageView = (ImageView) getActivity().findViewById(R.id.imgCardHolderImage);
                cardHolderImageView.setImageBitmap(decodedByte);
            }

            cardHolderNameView = (TextView) getActivity().findViewById(R.id.txtCardHolderName);
            cardHolderNameView.setText(cardHolderData.name);
            cardHolderDescriptionView = (TextView) getActivity().findViewById(R.id.txtCardHolderDescription);
            cardHolderDescriptionView.setText(cardHolderData.roles);

            if (cardHolderData.properties != null) {
                // Each non-null property becomes an inflated row with its property name and value.
                // Null entries are skipped.
                for (ItemNode node : cardHolderData.properties) {
                    if (node != null) {
                        View v = LayoutInflater.from(getActivity()).inflate(R.layout.access_ctrl_cardholder_details_list_item, null);
                        TextView description = (TextView) v.findViewById(R.id.cardHolderDetailsListItemDescription);
                        description.setText(node.getProperty("AccessControlCredentialHolderPropertyName"));
                        TextView value = (TextView) v.findViewById(R.id.cardHolderDetailsListItemValue);
                        value.setText(node.getProperty("AccessControlCredentialHolderPropertyValue"));
                        LinearLayout propertiesList = (LinearLayout) getActivity().findViewById(R.id.cardHolderDetailsPropertiesList);
                        // If url exist on value then don't show
                        Matcher m = Patterns.WEB_URL.matcher(node.getProperty("AccessControlCredentialHolderPropertyValue"));
                        // matches() needs the whole value to be a web URL, so a value that only
                        // contains a link among other text still gets its row.
                        if (!m.matches()) {
                            propertiesList.addView(v);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned view to the container.
        return paramLayoutInflater.inflate(R.layout.access_request_fragment_holder, paramViewGroup, false);
    }

}
