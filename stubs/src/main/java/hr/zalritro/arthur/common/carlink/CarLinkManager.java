/*
 * STAND-IN for the car head-unit link (a device that is not rebuilt here). It holds the link's
 * state with the members the app calls; no head unit is connected unless a caller sets that state.
 */
package hr.zalritro.arthur.common.carlink;

import android.location.Location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CarLinkManager {
	private static CarLinkManager instance = new CarLinkManager();
	private static boolean backKeyIntercepted;

	public boolean connected, active, ready, muted, prepared, started, splashFinished;
	public int carMode, screenDpi, framesPainted, refreshes;
	public Location externalLocation;
	public final Set<Integer> features = new HashSet<>();
	/** Key codes the head unit remaps; a value of -1 swallows the key. */
	public final Map<Integer, Integer> keyMap = new HashMap<>();

	public static CarLinkManager getInstance() {
		return instance;
	}

	/** A fresh, unconnected link. */
	public static void reset() {
		instance = new CarLinkManager();
		backKeyIntercepted = false;
	}

	public static boolean isBackKeyIntercepted() {
		return backKeyIntercepted;
	}

	public static void setBackKeyIntercepted(boolean intercepted) {
		backKeyIntercepted = intercepted;
	}

	public void prepare() {
		prepared = true;
	}

	public void start() {
		started = prepared;
	}

	public void onSplashFinished() {
		splashFinished = true;
	}

	public void onFramePainted() {
		framesPainted++;
	}

	public void refresh() {
		refreshes++;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isFeatureSupported(int feature) {
		return features.contains(feature);
	}

	public int getCarMode() {
		return carMode;
	}

	public int getScreenDpi() {
		return screenDpi;
	}

	public Location getExternalLocation() {
		return externalLocation;
	}

	public int mapKeyCode(int keyCode) {
		Integer mapped = keyMap.get(keyCode);
		return mapped == null ? keyCode : mapped;
	}
}
