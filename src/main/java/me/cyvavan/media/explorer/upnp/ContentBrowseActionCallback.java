/*
 * Runs a ContentDirectory Browse of one container's direct children and turns the returned DIDL
 * content into rows appended to the adapter. received runs on a UPnP stack thread, so the rows are
 * built there and then added on the UI thread in one posted block with a single change
 * notification. Containers come before items, and each group keeps the order the server sent.
 * Failures are only logged, so the list keeps whatever it already had.
 */
package me.cyvavan.media.explorer.upnp;

import android.util.Log;

import me.cyvavan.media.explorer.UPnPActivity;
import me.cyvavan.media.explorer.UPnPBrowsingAdapter;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/** Browses the children of one container; they go into the content list after its back row. */
public class ContentBrowseActionCallback extends Browse {
	private final UPnPActivity mActivity;
	private final Service mService;
	private final UPnPBrowsingAdapter mAdapter;

	public ContentBrowseActionCallback(UPnPActivity activity, Service service, Container container, UPnPBrowsingAdapter adapter) {
		super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN);
		mActivity = activity;
		mService = service;
		mAdapter = adapter;
	}

	@Override
	public void received(ActionInvocation actionInvocation, DIDLContent didl) {
		// The list is filled before posting, so the lambda captures a finished list that no other
		// thread changes.
		final List<UPnPItem> items = new ArrayList<UPnPItem>();
		for (Container container : didl.getContainers())
			items.add(new UPnPItem(mService, container));
		for (Item item : didl.getItems())
			items.add(new UPnPItem(mService, item));
		mActivity.runOnUiThread(() -> {
			for (UPnPItem item : items)
				mAdapter.add(item);
			mAdapter.notifyDataSetChanged();
		});
	}

	@Override
	public void updateStatus(Status status) {
		// The activity's progress indicator hides by itself.
	}

	@Override
	public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		Log.w("UPnP", "Browse failed: " + defaultMsg);
	}
}
