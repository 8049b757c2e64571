/*
 * Reuses the door details screen but sets its fragment field to an event detail fragment.
 */
package com.velvoza.mobile.ux;

public class AccessRequestDetailsActivity extends DoorDetailsActivity{
    public AccessRequestDetailsActivity(){
        fragment = new EventDetailFragment();
    }
}
