/*
 * STAND-IN for the platform location service's GpsStatus listeners. A Robolectric shadow of
 * LocationManager, registered in src/test/resources/robolectric.properties: the platform keeps
 * these listeners for apps that target SDK 30 or lower (this app targets 28), while Robolectric
 * refuses them on every API level above 30. The listeners are kept in its own set, which
 * getGpsStatusListeners() lists.
 */
package hr.zalritro.arthur.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private Set<GpsStatus.Listener> listeners() {
		return ReflectionHelpers.getField(this, "gpsStatusListeners");
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (listeners()) {
			return listeners().add(listener) || true;
		}
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (listeners()) {
			listeners().remove(listener);
		}
	}
}
