/*
 * One row model for both lists. Each constructor decides what the row holds and sets type: 0 for a
 * device, 1 for a container, 2 for an item; the name-only constructor leaves -1. Only device rows
 * compare by value, which lets adapter lookups find a device row again; every other row is equal
 * only to itself. getUrl, getDuration and getSize need an item row, the only kind whose playRes is
 * set.
 */
package me.cyvavan.media.explorer.upnp;

import java.net.URI;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * One row of the device list or of the content list. Types: 0 a device, 1 a container, 2 a
 * playable item; the back row has none of them.
 */
public class UPnPItem {
	public String name;
	public Res playRes;
	public boolean isContainer;
	private int type = -1;
	private Device device;
	private Service service;
	private Container container;
	/**
	 * No constructor sets this, so a new row starts with null until setParent is called.
	 */
	private UPnPItem parent;

	public UPnPItem(String name) {
		this.name = name;
	}

	public UPnPItem(Device device) {
		// Prefers the friendly name from the device details and uses the display string when the
		// details have none.
		this(device.getDetails().getFriendlyName() != null ? device.getDetails().getFriendlyName() : device.getDisplayString());
		this.device = device;
		type = 0;
	}

	public UPnPItem(Service service, Container container) {
		this(container.getTitle());
		this.service = service;
		this.container = container;
		isContainer = true;
		type = 1;
	}

	public UPnPItem(Service service, Item item) {
		this(item.getTitle());
		this.service = service;
		// An item without a resource gets an empty one, whose value is null.
		playRes = item.getFirstResource() != null ? item.getFirstResource() : new Res();
		type = 2;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Device getDevice() {
		return device;
	}

	public Service getService() {
		return service;
	}

	public Container getContainer() {
		return container;
	}

	public UPnPItem getParent() {
		return parent;
	}

	public void setParent(UPnPItem parent) {
		this.parent = parent;
	}

	/** The absolute URL of the device's first icon, or null when it has none. */
	public String getIconByDevice() {
		if (device == null || !device.hasIcons())
			return null;
		URI uri = device.getIcons()[0].getUri();
		// A remote device's icon URI may be relative to its description; normalizeURI resolves it
		// against the device's URL, while a local device's URI is used as it is.
		return (device instanceof RemoteDevice ? ((RemoteDevice) device).normalizeURI(uri) : uri).toString();
	}

	public String getUrl() {
		return playRes.getValue();
	}

	public String getDuration() {
		return playRes.getDuration() == null ? "" : playRes.getDuration();
	}

	public long getSize() {
		return playRes.getSize() == null ? 0 : playRes.getSize();
	}

	/** Two rows of the same device are equal, so that the device list finds a row again. */
	@Override
	public boolean equals(Object o) {
		// With a device, another row is equal when it holds an equal device, whatever its name or
		// type; without one, only the same object is equal.
		return o == this || (device != null && o instanceof UPnPItem && device.equals(((UPnPItem) o).device));
	}

	@Override
	public int hashCode() {
		// Matches equals: device rows hash by their device and all others by identity.
		return device != null ? device.hashCode() : super.hashCode();
	}
}
