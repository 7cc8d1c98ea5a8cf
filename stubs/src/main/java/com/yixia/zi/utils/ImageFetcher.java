/* A small working replacement for com.yixia.zi.utils.ImageFetcher, which no registry serves. */
package com.yixia.zi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches and decodes images off the main thread, keeping decoded ones in memory. */
public class ImageFetcher {
	private final Map<String, Bitmap> mCache = new ConcurrentHashMap<String, Bitmap>();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public void loadThumbnailImage(final String url, final ImageView view) {
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		mExecutor.execute(() -> {
			try (InputStream in = new URL(url).openStream()) {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					mCache.put(url, bitmap);
					mMainHandler.post(() -> view.setImageBitmap(bitmap));
				}
			} catch (Exception e) {
				// An icon that can't be fetched leaves the row without one.
			}
		});
	}

	public void closeCache() {
		mCache.clear();
	}
}
