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
    private AccessControlEvent.CardholderData cardHolderData;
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
    public void a(Bundle savedInstance) {
        super.a(savedInstance);
        if (l() != null) {
            eventSource = l().getString("EVENT_ITEM_SOURCE") != null ? l().getString("EVENT_ITEM_SOURCE") : "";
            eventSourceId = l().getString("EVENT_ITEM_SOURCE_ID") != null ? l().getString("EVENT_ITEM_SOURCE_ID") : "";
            eventMessage = l().getString("EVENT_ITEM_MESSAGE") != null ? l().getString("EVENT_ITEM_MESSAGE") : "";
            eventReason = l().getString("EVENT_ITEM_REASON") != null ? l().getString("EVENT_ITEM_REASON") : "";
            cardHolderData = (AccessControlEvent.CardholderData) l().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
            eventTimestamp = l().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? l().getLong("EVENT_ITEM_TIMESTAMP") : 0L;
            accessControlSystemId2 = l().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null ? l().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
        }
        // Hands the event message, source id and system id to the parent door details fragment as
        // its title, item id and access control system id.
        title = eventMessage;
        itemId = eventSourceId;
        accessControlSystemId = accessControlSystemId2;
    }

    @Override
    public void d(Bundle savedInstance) {
        super.d(savedInstance);
        setupViews();
    }

    private void setupViews() {
        //Event place
        placeView = (TextView) q().findViewById(R.id.txtEventPlace);
        placeView.setText(eventSource);
        // Event message
        messageView = (TextView) q().findViewById(R.id.txtEventMessage);
        // The reason, when present, replaces the message text from the layout; otherwise the
        // layout's own text stays.
        if (!eventReason.isEmpty()) {
            messageView.setText(eventReason);
        }
        // Event time
        Date eventDate = new Date(eventTimestamp);
        timeView = (TextView) q().findViewById(R.id.txtEventTime);
        // The time uses the device's default time zone and locale. The date uses a fixed "MMM dd,
        // yyyy" pattern, for example "Mar 05, 2021", with the default zone.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        dateFormat.setTimeZone(TimeZone.getDefault());
        timeView.setText(dateFormat.format(eventDate));

        // Event date
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        dateView = (TextView) q().findViewById(R.id.txtEventDate);
        dateView.setText(sdf.format(eventDate));

        // Cardholder details
        if (cardHolderData != null) {
            q().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);
            if (cardHolderData.pictureData != null) {
                // The cardholder picture arrives as Base64 text and is decoded to image bytes
                // before building the bitmap.
                byte[] decodedString = Base64.decode(cardHolderData.pictureData.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                cardHolderImageView = (ImageView) q().findViewById(R.id.imgCardHolderImage);
                cardHolderImageView.setImageBitmap(decodedByte);
            }

            cardHolderNameView = (TextView) q().findViewById(R.id.txtCardHolderName);
            cardHolderNameView.setText(cardHolderData.name);
            cardHolderDescriptionView = (TextView) q().findViewById(R.id.txtCardHolderDescription);
            cardHolderDescriptionView.setText(cardHolderData.roles);

            if (cardHolderData.properties != null) {
                for (ItemNode node : cardHolderData.properties) {
                    if (node != null) {
                        // One row is inflated per non-null property, with name and value.
                        View v = LayoutInflater.from(q()).inflate(R.layout.access_ctrl_cardholder_details_list_item, null);
                        TextView description = (TextView) v.findViewById(R.id.cardHolderDetailsListItemDescription);
                        description.setText(node.getProperty("AccessControlCredentialHolderPropertyName"));
                        TextView value = (TextView) v.findViewById(R.id.cardHolderDetailsListItemValue);
                        value.setText(node.getProperty("AccessControlCredentialHolderPropertyValue"));
                        LinearLayout propertiesList = (LinearLayout) q().findViewById(R.id.cardHolderDetailsPropertiesList);
                        // If url exist on value then don't show
                        Matcher m = Patterns.WEB_URL.matcher(node.getProperty("AccessControlCredentialHolderPropertyValue"));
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
        return paramLayoutInflater.inflate(R.layout.access_request_fragment_holder, paramViewGroup, false);
    }

}
