/*
 * Loads analytics backend classes by name through reflection and keeps their constructors. It
 * creates backend instances on request and forwards every AppAnalytics call to each created
 * instance, in creation order. getInstance registers the backend names once. createAnalytics must
 * then run before any tracking call reaches a backend. Until a backend is created, every tracking
 * call does nothing.
 */
package hr.zalritro.arthur.common.analytics;

import android.app.Activity;
import android.content.Context;

import hr.zalritro.arthur.common.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppAnalyticsCreator
	implements AppAnalytics
{
	private static AppAnalyticsCreator instance = null;
	/**
	 * Holds a constructor only when the class loaded and has the expected constructor, so a
	 * missing backend library leaves no entry here.
	 */
	private Hashtable<String, Constructor<AppAnalytics>> constructors = new Hashtable<String, Constructor<AppAnalytics>>();
	/**
	 * Each successful createAnalytics call adds one entry, so creating the same name twice makes
	 * both instances receive every call.
	 */
	private List<AppAnalytics>analyticsList = new ArrayList<AppAnalytics>();

	/**
	 * Synchronized so that concurrent first calls build and register a single instance.
	 */
	public static synchronized AppAnalyticsCreator getInstance()
	{
		if(instance == null)
		{
			instance = new AppAnalyticsCreator();
			instance.registerAnalytics("facebook", "hr.zalritro.arthur.analytics.facebook.FacebookAnalytics");
			instance.registerAnalytics("google", "hr.zalritro.arthur.analytics.google.AppGoogleAnalytics");
		}		

		return instance;
	}

	@SuppressWarnings("unchecked")
	private void registerAnalytics(String analyticsName, String analyticsClassName)
	{
		try
		{
			Class<?> clazz = Class.forName(analyticsClassName);

			Logger.debug(analyticsClassName + " loaded....");

			// Boolean is the boxed type. A backend whose constructor takes a primitive boolean
			// does not match, logs "no constructor" and is not registered.
			Class[] argTypes = {Context.class, String.class, Boolean.class};

			Constructor<AppAnalytics> ctor = (Constructor<AppAnalytics>) clazz.getConstructor(argTypes);

			constructors.put(analyticsName, ctor);
		}
		catch (ClassNotFoundException e)
		{
			Logger.warn(analyticsClassName + " is not linked in....");
		}
		catch (NoSuchMethodException e)
		{
			Logger.warn(analyticsClassName + " no constructor....");
		}		
	}

	// AppAnalytics implementation ....
	@Override
	public final void trackCodedEvent(int eventCode, String eventData)
	{
		// There is no per-backend try/catch, so an exception thrown by one backend ends the loop
		// before later backends are called.
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.trackCodedEvent(eventCode, eventData);
		}
	}

	@Override
	public final void startSession(Activity activity)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.startSession(activity);
		}
	}

	@Override
	public final void trackScreen(String screenName)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.trackScreen(screenName);
		}
	}

	// creates the named analytics and adds it to the list, if its class was registered
	public final void createAnalytics(String analyticsName, Context context, String accountId, boolean trackActivities)
	{
		// Unregistered names are ignored without logging.
		if(this.constructors.containsKey(analyticsName))
		{
			try
			{
				Constructor<AppAnalytics> constructor = this.constructors.get(analyticsName);

				// trackActivities is autoboxed to match the Boolean parameter. Any exception
				// during construction, including a wrapped one from the backend's constructor, is
				// logged at debug level and nothing is added.
				AppAnalytics analytics = constructor.newInstance(context, accountId, trackActivities);

				this.analyticsList.add(analytics);
			}
			catch(Exception e)
			{
				Logger.debug(this, "Cannot create " + analyticsName + " analytics", e);
			}
		}
	}

	@Override
	public final void trackCampaign(String utm)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.trackCampaign(utm);
		}
	}

	@Override
	public final void trackEvent(String category, String action, String label)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.trackEvent(category, action, label);
		}
	}

	@Override
	public final void trackEventWithValue(String category, String action, String label, String actionLabel, double value, String eventInfo)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.trackEventWithValue(category, action, label, actionLabel, value, eventInfo);
		}
	}

	@Override
	public final void stopSession(Activity activity)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.stopSession(activity);
		}
	}

	@Override
	public final void trackError(String errorDescription)
	{
		for(AppAnalytics analytic : analyticsList)
		{
			analytic.trackError(errorDescription);
		}
	}

	/**
	 * Reports registration only: this returns true even if createAnalytics was never called or
	 * failed for that name.
	 */
	public final boolean hasAnalytics(String analyticsName)
	{
		return constructors.containsKey(analyticsName);
	}
}
