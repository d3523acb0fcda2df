package org.talvitia.silencerbeta;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

// ------------------------------------------------------------------------------------------------
// SilencerPhoneStateListener listens for incoming and outgoing calls and informs SilencerService.
// ------------------------------------------------------------------------------------------------
public class SilencerPhoneStateListener extends PhoneStateListener
{
	private static final String TAG = "SilencerPhoneStateListener";

	private SilencerService silencer;
	

	// --------------------------------------------------------------------------------------------
	public SilencerPhoneStateListener(SilencerService silencer)
	{
		this.silencer = silencer;
	}
	
	
	// --------------------------------------------------------------------------------------------
	/**
	 * Handle telephone state changes, according to Javadoc possible values:
	 * 
	 * 	TelephonyManager.CALL_STATE_IDLE       	    	no activity
	 * 	TelephonyManager.CALL_STATE_OFFHOOK     		phone picked up / off the hook. A dialing number is in off hook state
	 * 	TelephonyManager.CALL_STATE_RINGING     		phone ringing (incoming call) 
	 * 
     */
	@Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
		Log.i(TAG, "onCallStateChanged( " + state + ", " + incomingNumber + " )");

		
		// Every state other than RINGING and OFFHOOK, including IDLE, is treated as the end of a
		// call.
		if ( state == TelephonyManager.CALL_STATE_RINGING )
		{	// phone is ringing
			// Always passes true, so getCall matches any open call record even when the number
			// differs between callbacks.
			silencer.onCallStarted(incomingNumber, true);
		}
		else if ( state == TelephonyManager.CALL_STATE_OFFHOOK )
		{
			// user picked the phone up, stop shake detector
			silencer.onCallPickedUp(incomingNumber, true);
		}			
		else
		{
			// user either rejected the call or closed the call
			silencer.onCallEnded(incomingNumber, true);
		}
    }
}
