package hr.zalritro.arthur.common.gps;

import android.os.Handler;
import android.os.Message;

import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.carlink.CarLinkManager;

// handles start/stop messages for the location source and the compass sensor
final class GpsMessageHandler
implements Handler.Callback
{
	final GpsTracker owner;

	GpsMessageHandler(GpsTracker owner) { this.owner = owner; }
	
	/**
	 * Returns false for unknown codes, so the Handler's own handleMessage gets them.
	 */
	@Override
	public final boolean handleMessage(Message message)
	{
		switch(message.what)
		{
			case 46: // stop compass sensor
				owner.compass.stop();
				return true;
			case 45: // start compass sensor
				owner.compass.start();
				return true;
			case 43: // START_GPS
				// With a car link, device tracking and the compass are not started. The flag is
				// set and GPS is reported on even if already started.
				if(CarLinkManager.getInstance().isConnected())
				{
					Logger.debug(owner, "_start: using external source");
					owner.started = true;
					Natives.setGpsStatus(true);
				}
				else
				if(owner.started)
					Logger.warn(owner, "_start: GPS already started");
				else
				{
					owner.gpsSource.startTracking();
					owner.compass.start();
					owner.started = true;
				}
				return true;
			case 44: // STOP_GPS
				// With a car link connected, device tracking and the compass are stopped as well,
				// since they may have started before the link connected.
				if(CarLinkManager.getInstance().isConnected())
				{
					Logger.debug(owner, "_stop: external source was connected");
					owner.gpsSource.stopTracking();
					owner.compass.stop();
					owner.started = false;
				}
				else
				if(!owner.started)
					Logger.warn(owner, "_stop: GPS already stopped");
				else
				{
					owner.gpsSource.stopTracking();
					owner.compass.stop();
					owner.started = false;
				}
				return true;
		}
		
		return false;
	}
}
