/*
 * STAND-IN for the native navigation engine behind Natives (a renderer and engine that is not
 * rebuilt here). A Robolectric shadow, registered in src/test/resources/robolectric.properties:
 * it keeps only the state the calls imply and records what it is handed, in call order, so that a
 * test or the start run can read it back. It has no navigation logic.
 */
package hr.zalritro.arthur.common;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Natives.class)
public class ShadowNatives {
	/** One recorded call: its name and its arguments in call order. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	/** The colour paintFrame fills a Bitmap target with. */
	public static final int FRAME_COLOR = 0xFF2E7D32;

	public static final List<Call> calls = new ArrayList<>();
	public static final List<Long> windows = new ArrayList<>();
	public static boolean initialized, introFinished, softwareRendering = true, legacyGps, background;
	/** Set by exit: an engine that has been told to exit is no longer running. */
	private static boolean exited;
	/** What processInputs returns next (a test may set -2 or a negative value). */
	public static int inputsResult;
	public static int backgroundResult, lockedOrientation, framesPainted;
	public static boolean checkUrlResult = true;
	public static Object callback, httpWrapper;
	private static long nextWindow = 1000;

	/** Back to a fresh engine; tests call it between runs. */
	public static synchronized void reset() {
		calls.clear();
		windows.clear();
		initialized = introFinished = legacyGps = background = exited = false;
		// The host has no GPU (its EGL cannot load), so the engine asks for software rendering, as
		// it would on a device without GL. A test of the GL path sets this false.
		softwareRendering = true;
		inputsResult = backgroundResult = lockedOrientation = framesPainted = 0;
		checkUrlResult = true;
		callback = httpWrapper = null;
	}

	private static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	/** The recorded calls of one name, oldest first. */
	public static synchronized List<Call> calls(String name) {
		List<Call> result = new ArrayList<>();
		for (Call call : calls)
			if (call.name.equals(name))
				result.add(call);
		return result;
	}

	/** The last recorded call of one name, or null. */
	public static Call last(String name) {
		List<Call> named = calls(name);
		return named.isEmpty() ? null : named.get(named.size() - 1);
	}

	@Implementation
	protected static void __staticInitializer__() {
		// skips Natives' static block, which loads the real library
	}

	@Implementation
	protected static int init(String dataPath, String locale, String version) {
		record("init", dataPath, locale, version);
		initialized = true;
		introFinished = true;
		exited = false;
		return 0;
	}

	@Implementation
	protected static int paintFrame(long self, Object gl) {
		if (gl instanceof Bitmap)
			((Bitmap) gl).eraseColor(FRAME_COLOR);
		framesPainted++;
		return 0;
	}

	@Implementation
	protected static int processInputs() {
		return inputsResult;
	}

	@Implementation
	protected static int background(boolean b) {
		record("background", b);
		background = b;
		// -1 is the engine's answer once it no longer runs
		return exited ? -1 : backgroundResult;
	}

	@Implementation
	protected static int backgroundFrame() {
		return 0;
	}

	@Implementation
	protected static void exit() {
		record("exit");
		initialized = false;
		exited = true;
	}

	@Implementation
	protected static void clearResources(long self) {
		record("clearResources", self);
	}

	@Implementation
	protected static void touchEvent(long self, int phase, long[] ID, int[] X, int[] Y, int count) {
		record("touchEvent", self, phase, Arrays.copyOf(ID, count), Arrays.copyOf(X, count),
				Arrays.copyOf(Y, count), count);
	}

	@Implementation
	protected static boolean key(long self, int key, int metaState, boolean down) {
		record("key", self, key, metaState, down);
		return true;
	}

	@Implementation
	protected static int lockedOrientation() {
		return lockedOrientation;
	}

	@Implementation
	protected static void sizeChanged(long self, int w, int h, int dpi) {
		record("sizeChanged", self, w, h, dpi);
	}

	@Implementation
	protected static boolean initialized() {
		return initialized;
	}

	@Implementation
	protected static void dispatchState(long self, short state, byte[] buffer, int param) {
		record("dispatchState", self, state, buffer == null ? null : new String(buffer, 0, param), param);
	}

	@Implementation
	protected static void initWrapper(Object callback) {
		record("initWrapper", callback);
		ShadowNatives.callback = callback;
	}

	@Implementation
	protected static void initHttpWrapper(Object httpCallback) {
		record("initHttpWrapper", httpCallback);
		httpWrapper = httpCallback;
	}

	@Implementation
	protected static void clearWrapper() {
		record("clearWrapper");
		callback = null;
	}

	@Implementation
	protected static boolean webViewCheckUrl(String url, long ID) {
		record("webViewCheckUrl", url, ID);
		return checkUrlResult;
	}

	@Implementation
	protected static void setGpsStatus(boolean enable) {
		record("setGpsStatus", enable);
	}

	@Implementation
	protected static void setLocation(double lon, double lat, long time, float speed, float bearing,
			float accuracy, double alt, float direction) {
		record("setLocation", lon, lat, time, speed, bearing, accuracy, alt, direction);
	}

	@Implementation
	protected static boolean forceLegacyGPS() {
		return legacyGps;
	}

	@Implementation
	protected static boolean forceSoftwareRendering() {
		return softwareRendering;
	}

	@Implementation
	protected static long createWindow(int mode, int w, int h, int dpi, int flags) {
		record("createWindow", mode, w, h, dpi, flags);
		long handle = ++nextWindow;
		windows.add(handle);
		return handle;
	}

	@Implementation
	protected static void destroyWindow(long self) {
		record("destroyWindow", self);
		windows.remove(self);
	}

	@Implementation
	protected static void processRequest(String function, String json, long self) {
		record("processRequest", function, json, self);
	}

	@Implementation
	protected static void setMessagingDeviceToken(int type, String token) {
		record("setMessagingDeviceToken", type, token);
	}

	@Implementation
	protected static boolean introFinished() {
		return introFinished;
	}

	@Implementation
	protected static void createResources(long self, int dpi) {
		record("createResources", self, dpi);
	}

	@Implementation
	protected static boolean prepareFrame(long self) {
		return windows.contains(self);
	}
}
