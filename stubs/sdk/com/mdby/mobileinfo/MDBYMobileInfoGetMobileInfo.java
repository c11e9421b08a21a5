package com.mdby.mobileinfo;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Stand-in for the third-party mobile-info SDK, which no registry serves. It reads the phone's
 * model, Android release and screen size from the activity and logs them; it sends nothing.
 */
public class MDBYMobileInfoGetMobileInfo {
	private final Activity activity;

	public MDBYMobileInfoGetMobileInfo(Activity activity) {
		this.activity = activity;
	}

	public void sendMobileInfo() {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Log.d("MobileInfo", Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", "
				+ metrics.widthPixels + "x" + metrics.heightPixels);
	}
}
