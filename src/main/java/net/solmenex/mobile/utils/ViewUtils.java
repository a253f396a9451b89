package net.solmenex.mobile.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.taldemex.R;

/**
 * The app's wait dialog: layout progress_bar, a ProgressWheel and a loading text.
 */
public class ViewUtils {

	/**
	 * Shows the dialog and returns it; its views can be looked up once it shows.
	 */
	public static ProgressDialog getTaskProgressDialog(Context ctx) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setContentView(R.layout.progress_bar);
		return dialog;
	}

	public static void dismissProgressDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
}
