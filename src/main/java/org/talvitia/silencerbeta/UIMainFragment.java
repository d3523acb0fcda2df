/*
 * Builds the main page: an image, usage text and two toggle buttons showing whether the service
 * runs and whether the notification icon is shown. Initial states come from SilencerSettings; the
 * service toggle calls the activity's startService or stopService, which write the running flag,
 * while the icon toggle only flips its preference and leaves the visible icon to the activity's
 * preference listener.
 */
package org.talvitia.silencerbeta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

// ------------------------------------------------------------------------------------------------
// UIMainFragment manages the Android UI responsible for switching Silencer on and off.
// ------------------------------------------------------------------------------------------------
public class UIMainFragment extends Fragment
{
	protected static final String TAG = UIMainFragment.class.getSimpleName();

	private SilencerSettings settings;
	
	private ImageView imageView;
	private ToggleButton toggleServiceButton;
	private ToggleButton toggleNotifButton;
	private TextView usageTextView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View frag = inflater.inflate(R.layout.silencer_main, container, false);
		
		// Taken from the adapter's static field, set when the adapter was constructed in the
		// activity's onCreate.
		final SilencerActivity activity = UIFragmentPagerAdapter.activity;

		
		settings = new SilencerSettings(activity);
		boolean serviceRunning = settings.isServiceRunning();
		boolean showNotificationIcon = settings.isShowNotificationIcon();
		
		// image
		imageView = (ImageView) frag.findViewById(R.id.imageview);
		// Image and usage text reflect the stored flag, not a live check of the service.
		imageView.setImageResource(serviceRunning ? R.drawable.silencer_enabled : R.drawable.silencer_disabled);
		
		usageTextView = (TextView)frag.findViewById(R.id.usage);
		usageTextView.setText((serviceRunning) ? R.string.usageOn : R.string.usageOff);
		
		// toggle button - start/stop service
		toggleServiceButton = (ToggleButton) frag.findViewById(R.id.toggleservicebutton);
		toggleServiceButton.setChecked(serviceRunning);
		toggleServiceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				Log.i(TAG, "onClick( " + v + " )");

				// The branch rests on the stored flag rather than the button's checked state, so a
				// click inverts whatever the preferences say; startService and stopService then
				// write the new flag.
				if (!settings.isServiceRunning())
				{
					imageView.setImageResource(R.drawable.silencer_enabled);
					usageTextView.setText(R.string.usageOn);
					activity.startService();
				}
				else
				{
					activity.stopService();
					imageView.setImageResource(R.drawable.silencer_disabled);
					usageTextView.setText(R.string.usageOff);
				}
            }
        });

		// toggle button - show/ hide notification icon
		toggleNotifButton = (ToggleButton) frag.findViewById(R.id.togglenotifbutton);
		toggleNotifButton.setChecked(showNotificationIcon);
		toggleNotifButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Inverting the stored value makes commit notify the activity's listener, which
            	// shows or hides the icon.
            	boolean showNotificationIcon = settings.isShowNotificationIcon();
        		settings.setShowNotificationIcon(!showNotificationIcon);
            }
        });
		
		return frag;
	}
}
