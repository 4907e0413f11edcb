/*
 * Declares the native entry points of the engine library, which is loaded when the class is first
 * used. Calls that take a long self pass a handle to a native object, as HttpCallback does for its
 * requests. The other calls act on engine-wide state such as background mode, input, GPS and
 * satellites, billing results, car state and messaging tokens. Each call goes straight into the
 * library, and this class holds no state of its own.
 */
package hr.zalritro.arthur.common;

public class Natives {

	// loads the library once, when the app first reaches the engine
	static {
		System.loadLibrary("arthur");
	}

	public static native int init(String dataPath, String locale, String version);

	public static native int paintFrame(long self, Object gl);

	public static native int processInputs();

	public static native int background(boolean b);

	public static native int backgroundFrame();

	public static native int activateState();

	public static native void exit();

	public static native void clearResources(long self);

	/**
	 * Touch points arrive as parallel arrays of ids and coordinates, with count giving how many
	 * entries are used.
	 */
	public static native void touchEvent(long self, int phase, long[] ID,
			int[] X, int[] Y, int count);

	public static native boolean key(long self, int key, int metaState,
			boolean down);

	public static native int lockedOrientation();

	public static native void setBatteryLevel(int percent);

	public static native void setNetworkState(int state);

	public static native void sizeChanged(long self, int w, int h, int dpi);

	public static native boolean initialized();

	public static native boolean isBackground();

	/**
	 * HttpCallback calls this with states 0 to 4. buffer is non-null only for LOADING, where param
	 * is the byte count; for DONE, param is the HTTP status or 0 on failure.
	 */
	public static native void dispatchState(long self, short state,
			byte[] buffer, int param);

	public static native void initWrapper(Object callback);

	public static native void initHttpWrapper(Object httpCallback);

	public static native void clearWrapper();

	public static native void initBilling(Object instance);

	public static native boolean webViewCheckUrl(String url, long ID);

	public static native void setGpsStatus(boolean enable);

	public static native void setLocation(double lon, double lat, long time,
			float speed, float bearing, float accuracy, double alt,
			float direction);

	public static native void startSatellites(int weight);

	public static native void endSatellites();

	public static native void satelliteData(boolean iCompassFixed,
			float fGpsAzimuth, float fGpsElevation, int iSVID, float fSnr);

	public static native void nmeaStringReceived(String nmeaData);

	public static native void setInfoResult(boolean success, String product_id,
			String title, String description, String price,
			double price_amount_micro, String price_currency_code);

	public static native void setPaymentResult(boolean success,
			String packageName, String orderId, String productId,
			String developerPayload);

	public static native boolean forceLegacyGPS();
	public static native boolean forceSoftwareRendering();

	public static native void carStateChanged(int arg0, int arg1);

	public static native long createWindow(int mode, int w, int h, int dpi, int flags);

	public static native void destroyWindow(long self);

	public static native void processRequest(String function, String json,
			long self);

	public static native void setMessagingDeviceToken(int type, String token);
	
	public static native boolean introFinished();
	public static native void finishRestore();

	public static native void createResources(long self, int dpi);
	public static native boolean prepareFrame(long self);
}
