package me.cyvavan.media.explorer.upnp;

import org.teleal.cling.android.AndroidUpnpServiceImpl;

/** The UPnP service that UPnPActivity binds. */
public class UPnPService extends AndroidUpnpServiceImpl {
}
