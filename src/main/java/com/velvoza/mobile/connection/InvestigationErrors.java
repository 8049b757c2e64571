/*
 * Maps a negative error code to the id of its Android string resource through a fixed switch. Any
 * code that is not listed, including zero and positive values, falls to the undefined-error text.
 */
package com.velvoza.mobile.connection;

import com.velvoza.mobile.R;

/**
 * Maps investigation error codes to their string resources.
 */

public class InvestigationErrors {
	
	public static int getInvestigationErrorText(int errorCode) {
		switch (errorCode) {
		case -104:
			return R.string.investigation_error_text_104;

		case -105:
			return R.string.investigation_error_text_105;

		case -10:
			return R.string.investigation_error_text_10;

		case -1:
			return R.string.investigation_error_text_1;

		case -109:
			return R.string.investigation_error_text_109;

		case -11:
			return R.string.investigation_error_text_11;

		case -103:
			return R.string.investigation_error_text_103;

		default:
			return R.string.investigation_error_undefined;

		}

	}
}
