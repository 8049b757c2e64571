/*
 * Swaps the parent's fragment in its constructor, before the parent's onCreate places it.
 */
package com.velvoza.mobile.ux;

/**
 * Reuses the door details screen with the access control event's details in its place.
 */
public class EventDetailsActivity extends DoorDetailsActivity {
    public EventDetailsActivity() {
        fragment = new EventDetailsFragment();
    }
}
