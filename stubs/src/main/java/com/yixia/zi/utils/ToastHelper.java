/* A small working replacement for com.yixia.zi.utils.ToastHelper, which no registry serves. */
package com.yixia.zi.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
