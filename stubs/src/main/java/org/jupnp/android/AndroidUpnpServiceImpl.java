/*
 * Stand-in for Cling 1.0's org.teleal.cling.android.AndroidUpnpServiceImpl, which jupnp lacks. Written
 * against jupnp; the shade plugin moves it to org.teleal.cling.android.
 */
package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.annotation.Annotation;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/** An Android service that runs a UPnP stack while it exists and hands it out through its binder. */
public class AndroidUpnpServiceImpl extends Service {
	protected UpnpServiceImpl upnpService;

	@Override
	public void onCreate() {
		super.onCreate();
		// The (0, 0, false) form skips jupnp's runtime check, which refuses Android.
		upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {});
		// Like Cling's, it starts without a search of its own: the activity searches once its listener is added.
		upnpService.activate(new UpnpServiceImpl.Config() {
			public boolean initialSearchEnabled() {
				return false;
			}

			public Class<? extends Annotation> annotationType() {
				return UpnpServiceImpl.Config.class;
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		upnpService.deactivate();
		super.onDestroy();
	}

	protected class LocalBinder extends Binder implements AndroidUpnpService {
		public Registry getRegistry() {
			return upnpService.getRegistry();
		}

		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}
}
