/*
 * Stand-in for Cling 1.0's org.teleal.cling.android.AndroidUpnpService, which jupnp lacks. Written
 * against jupnp; the shade plugin moves it to org.teleal.cling.android.
 */
package org.jupnp.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/** What the binder of an AndroidUpnpServiceImpl offers to the activity that binds it. */
public interface AndroidUpnpService {
	/**
	 * This stub offers only the registry and the control point; Cling's interface also has get()
	 * and getConfiguration().
	 */
	Registry getRegistry();

	ControlPoint getControlPoint();
}
