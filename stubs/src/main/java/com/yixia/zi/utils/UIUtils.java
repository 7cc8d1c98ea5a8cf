/* A small working replacement for com.yixia.zi.utils.UIUtils, which no registry serves. */
package com.yixia.zi.utils;

import android.content.Context;

public class UIUtils {
	public static ImageFetcher getImageFetcher(Context context) {
		return new ImageFetcher();
	}
}
