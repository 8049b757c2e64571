/*
 * Receives a query's parsed JSON reply and its error; either may be null.
 */
package com.velvoza.mobile.addressbook;

import com.velvoza.mipsdkmobile.ErrorCode;

import org.json.JSONObject;

public interface AddressBookCallback {
	public void onResult(JSONObject response, ErrorCode error);
}
