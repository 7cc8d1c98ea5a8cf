/*
 * Filters registry device events down to servers with a ContentDirectory service and mirrors them
 * in the adapter. Rows are matched through UPnPItem.equals, which compares devices, so a fresh
 * UPnPItem finds the listed row. A device already listed is replaced at its old index, so a
 * re-announced server refreshes its name without moving or showing twice; a new one is appended at
 * the end.
 */
package me.cyvavan.media.explorer.upnp;

import me.cyvavan.media.explorer.UPnPActivity;
import me.cyvavan.media.explorer.UPnPBrowsingAdapter;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * Keeps the device list in step with the registry: each media server (a device with a
 * ContentDirectory service) is one row. The registry calls from its own threads, so the list
 * changes on the UI thread.
 */
public class DeviceListRegistryListener extends DefaultRegistryListener {
	private final UPnPActivity mActivity;
	private final UPnPBrowsingAdapter mAdapter;

	public DeviceListRegistryListener(UPnPActivity activity, UPnPBrowsingAdapter adapter) {
		mActivity = activity;
		mAdapter = adapter;
	}

	@Override
	public void deviceAdded(Registry registry, Device device) {
		if (device.findService(new UDAServiceType("ContentDirectory")) == null)
			return;
		final UPnPItem item = new UPnPItem(device);
		mActivity.runOnUiThread(() -> {
			int position = mAdapter.getPosition(item);
			if (position >= 0) {
				// Removing first keeps one row per device, and inserting at the saved index keeps
				// the row in its place.
				mAdapter.remove(item);
				mAdapter.insert(item, position);
			} else {
				mAdapter.add(item);
			}
			mAdapter.notifyDataSetChanged();
		});
	}

	@Override
	public void deviceRemoved(Registry registry, Device device) {
		// No ContentDirectory check here: the removal matches by device only, so a device that was
		// never listed has no equal row.
		final UPnPItem item = new UPnPItem(device);
		mActivity.runOnUiThread(() -> {
			mAdapter.remove(item);
			mAdapter.notifyDataSetChanged();
		});
	}
}
