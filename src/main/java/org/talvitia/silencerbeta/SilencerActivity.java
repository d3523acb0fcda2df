/*
 * Hosts the three-page pager UI and drives the background silencing service from stored
 * preferences. On creation it builds a shared SilencerSettings, registers itself as a preference
 * listener, restarts SilencerService when the stored flag says it was running, and shows the
 * notification icon when both flags are set. startService and stopService, called from
 * UIMainFragment's toggle, start or stop the service, show or remove the icon, and write the
 * running flag back. Changes to the icon preference arrive through onSharedPreferenceChanged,
 * which shows the icon only while the service is marked running; the listener is removed again in
 * onDestroy.
 */
package org.talvitia.silencerbeta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public class SilencerActivity extends FragmentActivity implements OnSharedPreferenceChangeListener
{
	private static final String TAG = "SilencerActivity";
	
	private ViewPager mViewPager;
    private FragmentPagerAdapter fragmentPagerAdapter;

    /**
     * Static and reassigned in each onCreate; onDestroy unregisters through the preferences of
     * whichever instance is current at that point.
     */
    private static SilencerSettings settings;
    
    // --------------------------------------------------------------------------------------------
    //	Activity methods
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.silencer);
        
        Log.i(TAG, "onCreate()");

        // load settings and register SilencerSettings to listen to changes
        settings = new SilencerSettings(this);
        // Without this registration, flipping the icon preference from UIMainFragment would
        // neither show nor hide the icon; onDestroy must unregister this same listener.
        settings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        boolean serviceRunning = settings.isServiceRunning();
        boolean showNotificationIcon = settings.isShowNotificationIcon();

        // isServiceRunning defaults to true, so on a first launch with no stored flag the service
        // is started and the toggle appears on.
        if (serviceRunning) { startService(); }

        // create fragment pager
        fragmentPagerAdapter = new UIFragmentPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter built just above has stored this activity in its static field, which
        // UIMainFragment reads when its view is created, so it must exist before the pager creates
        // any page.
        mViewPager.setAdapter(fragmentPagerAdapter);
        
        // show the notification icon if the service is running and the icon is enabled
    	if (serviceRunning && showNotificationIcon) { Util.showNotification(this); }

    	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    	wifiManager.getConnectionInfo();

    	Logger.triggerFlush();
	}
    
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
       	Log.i(TAG, "onDestroy()");
    	
    	Logger.triggerFlush();
    	
		// de-register SilencerSettings to listen to changes
		settings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    
    /**
     * Logs configuration changes, e.g. after an orientation change.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
    	Log.i(TAG, "onConfigurationChanged()");
    	super.onConfigurationChanged(newConfig);
    }
    
    
    public void onWindowFocusChanged0(boolean hasFocus)
    {
    	if (!hasFocus) {
	    	try { 
	        	final Object service = getSystemService("statusbar");
	        	final Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	            final Method collapse = statusbarManager.getMethod("collapse");
	            collapse.setAccessible(true);
	            collapse.invoke(service);
	        } 
	        catch (final Exception ex) {
	        	if (!hasFocus) {
		        	try { 
		            	final Object service = getSystemService("statusbar");
		            	final Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
		                final Method collapse = statusbarManager.getMethod("collapse");
		                collapse.setAccessible(true);
		                collapse.invoke(service);
		            } 
		            catch (final Exception e) {
		                e.printStackTrace();
		            }
		            ex.printStackTrace();
	        	}
	        }
    	}
    }
    
    // --------------------------------------------------------------------------------------------
    //	Methods from OnSharedPreferenceChangeListener
    // --------------------------------------------------------------------------------------------
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the icon key is handled; writes to the running flag made by startService and
		// stopService also arrive here but are ignored, since those methods update the icon
		// themselves.
		if (key.equals(SilencerSettings.PREF_KEY_SHOW_NOTIFICATION_ICON)) {
			boolean showNotificationIcon = settings.isShowNotificationIcon();
			Log.i(TAG, (showNotificationIcon ? "SHOW" : "HIDE") + " notification icon");
			
			// Example: switching the icon on while the running flag is false removes the icon
			// instead of showing it.
			if (showNotificationIcon && settings.isServiceRunning())
				Util.showNotification(this);
			else
				Util.removeNotificationIcon(this);
		}
	}
    
    // --------------------------------------------------------------------------------------------
    //	Service control
    // --------------------------------------------------------------------------------------------
    protected void startService()
    {
    	Log.i(TAG, "startService()");
        
        Intent intent = new Intent(this, SilencerService.class);
        // This is Context.startService with the intent, not this no-argument method, so there is
        // no recursion.
        startService(intent);
        
        // The icon is shown before the running flag is written; that later flag write does not
        // reach the icon logic because onSharedPreferenceChanged ignores its key.
        if(settings.isShowNotificationIcon())
        	Util.showNotification(this);

        // update the status indicator
        settings.setServiceRunning(true);
    }
    
    protected void stopService()
    {
    	Log.i(TAG, "stopService()");
    	
        Intent intent = new Intent(this, SilencerService.class);
        stopService(intent);
        
        // The icon is removed whatever the icon preference says, so the preference itself is kept
        // for the next start.
        Util.removeNotificationIcon(this);
        
        // update the status indicator
        settings.setServiceRunning(false);
        
        // put the logging into the "off" state
        Logger.onEnabled(false);
    }
    
    // --------------------------------------------------------------------------------------------
    //	Event handling for view input
    // --------------------------------------------------------------------------------------------
    public void onOpenNotificationSettings(View view)
	{
    	Log.i(TAG, "onOpenNotificationSettings()");
    	
		// Opens the system screen for notification listener access by its action string, with
		// request code 0.
		Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		startActivityForResult(intent, 0);
	}
}
