/*
 * Static helpers for the UI layer. They build toasts, loading dialogs and alert builders, convert
 * dp to pixels from the system display density, open URLs, show or hide the soft keyboard and wrap
 * a value into a range. Both alert builders go through applyDialogWidth, which reads the width
 * from MainApplication.getDialogWidth.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.List;
import java.util.Set;

public class DialogHelper {
	private static final String TAG = "bb";
	
	/**
	 * Joins with commas and no spaces in the set's iteration order: {a, b} gives "a,b", and an
	 * empty set gives an empty string.
	 */
	public static String joinNames(final Set<String> nameList) {
		String names = "";
		for (String name: nameList) {
			names = names + (names.isEmpty() ? "" : ",") + name;
		}
		return names;
	}

	public static Toast makeToast(Context context, String text, int duration) {
		// Any duration other than LENGTH_SHORT, including a millisecond count, becomes
		// LENGTH_LONG.
		int realDuration = (duration == Toast.LENGTH_SHORT) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
		return Toast.makeText(context, text, realDuration); 
	}
	
	public static Toast makeToastFromResource(Context context, int textId, int duration) {
		return DialogHelper.makeToast(context, String.valueOf(context.getText(textId)), duration);
	}
	
	/**
	 * Uses the system display density rather than a context's and truncates: 3 dp at density 2.625
	 * is 7.875, returned as 7.
	 */
	public static int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    int px = (int) (dp * displayMetrics.density);       
	    return px;
	}
	
	public static Dialog createLoadingDialogWithTitle(Context context, String message,
			boolean isFullWindow, DialogInterface.OnDismissListener dismissListener) {
		Dialog dialog = createLoadingDialog(context, dismissListener);
	    TextView messageView = (TextView) dialog.findViewById(R.id.loading_title);
	    // The title is only replaced when the layout has loading_title and a message is given.
	    if (messageView != null && message != null)
	    	messageView.setText(message);
	    if(isFullWindow){
	    	// Full window stretches the dialog's window to its parent in both directions.
	    	dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    }
	    return dialog;
	}
	

	public static Dialog createLoadingDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
	    Dialog dialog = new Dialog(context);
	    dialog.setContentView(R.layout.loading_dialog);
	    // A transparent window background leaves only the loading layout visible.
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    if(dismissListener != null){
	    	dialog.setOnDismissListener(dismissListener);
	    }
	    return dialog;
	}
	
	public static AlertDialog.Builder createAlertBuilder(Context context, int theme) {
		AlertDialog.Builder builder;
		// -1 selects the builder's default theme; any other value is used as a theme resource id.
		if(theme != -1) {
			builder = new AlertDialog.Builder(context, theme);
		}
		else {
			builder = new AlertDialog.Builder(context);
		}
		return applyDialogWidth(context, builder);
	}

	/**
	 * Creates AlertDialog Builder object with a custom view
	 * 
	 * @param context The Context in which to run the dialog
	 * @param theme Theme resource id, or -1 for the default theme
	 * @param customView Custom layout to be added to the dialog
	 * 
	 * @return AlertDialog Builder
	 */
	public static AlertDialog.Builder createAlertBuilderWithView(Context context, int theme, View customView) {
		AlertDialog.Builder dialog;
		if (theme != -1) {
			dialog = new AlertDialog.Builder(context, theme);
		}else {
			dialog = new AlertDialog.Builder(context);
		}
		applyDialogWidth(context, dialog);

		// A null view leaves the builder without custom content.
		return customView != null ? dialog.setView(customView) :dialog;
	}
	
	/**
	 * Same calculation and truncation as dpToPx.
	 */
	public static int dpToPixels(int dp) 
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);       
        return px;
    }
	
	private static AlertDialog.Builder applyDialogWidth(Context context, AlertDialog.Builder dialog){
		// create() builds a dialog from the builder and sizes that dialog's window to the app
		// width with wrapped height; the builder itself is returned unchanged.
		AlertDialog alert = dialog.create();
		int width = MainApplication.getDialogWidth(context);
        alert.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
        return dialog;
	}
	
	public static void setVisibilityAll(List<View> views, int visibility) {
		if (views != null) {
			for (View view : views) {
				if (view != null) {
					view.setVisibility(visibility);
				}
			}
		}
	}
	
	public static boolean openUrl(Context context, String url) {
		if (context == null || url == null || url.isEmpty()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK allows starting from a non-activity context; the result is true only when
		// startActivity throws no ActivityNotFoundException.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean result = false;
		try {
			context.startActivity(intent);
			result = true;
		}
		catch (ActivityNotFoundException ex) {
			Logger.logDebug(TAG, "ActivityNotFoundException url: "+url);
		}
		return result;
	}

	public static void hideKeyboard(Activity activity) {
		if(activity == null) {
			return;
		}
		// Check if no view has focus:
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Activity activity, View view) {
		if(activity == null) {
			return;
		}
		// The keyboard is requested only if the view accepted focus; view must not be null.
		if (view.requestFocus()) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Shifts v by whole periods of hi - lo; the cast truncates toward zero, so values below lo
	 * take one extra period. With lo 0, hi 360: v = -30 gives n = 0, shifted by -1 period to 330;
	 * v = 370 gives n = 1 and 10.
	 */
	public static double wrapIntoRange(double lo, double hi, double v) {
		double a = hi - lo;
		long n = (long)((v - lo) / a);
		return v - (v < lo? n - 1: n) * a;
	}
}
