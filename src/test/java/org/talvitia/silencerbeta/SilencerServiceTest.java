/*
 * Runs `SilencerService` under Robolectric, feeding it call states through the shadow
 * `TelephonyManager`, accelerometer events, locations, notifications and system broadcasts. It
 * checks the ringer, the listeners and the rows written to the device's log file. `setUp` resets
 * the static `Logger` fields, turns wifi off and creates the service without starting it. Row
 * checks poll the log file until the expected text appears. A test that destroys the service
 * itself nulls the field so that `tearDown` does not destroy it a second time.
 */
package org.talvitia.silencerbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.talvitia.TestHost;
import org.talvitia.log.UuidGen;

@RunWith(RobolectricTestRunner.class)
public class SilencerServiceTest {

	/**
	 * The caller's number. The tests check that only its hash reaches the log.
	 */
	private static final String NUMBER = "+358401234567";

	private Application app;
	private AudioManager audio;
	private SensorManager sensors;
	private ServiceController<SilencerService> service;
	private File log;

	@Before
	public void setUp() throws Exception {
		app = TestHost.device();
		TestHost.wifi(false);
		// as a new process has them
		Logger.ringerMode = -1;
		Logger.ignoreNextRingerModeChange = false;
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The log file is named by the device's unique id, inside the app's log directory.
		log = new File(app.getFilesDir(), "log/" + Const.APP_NAME + "/" + UuidGen.getUniqueId(app));
		// Only `create()` is run, so every test relies on `onCreate` doing the service's start-up
		// work.
		service = Robolectric.buildService(SilencerService.class).create();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	private void awaitRow(String part) throws InterruptedException {
		// The whole file is searched, so each expected fragment carries enough neighbouring fields
		// to pick out the row it is meant to match.
		TestHost.await("a row with " + part, () -> TestHost.read(log).contains(part));
	}

	private void callState(int state, String number) {
		// The shadow notifies the registered phone-state listener, and draining the looper runs
		// its callback before the test goes on.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Accelerometer samples, each with gravity on z and the given value on x. */
	private void accelerate(float... xs) {
		// Each value becomes one accelerometer event, so calling this with no values sends
		// nothing.
		for (float x : xs) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 9.81f}).build());
		}
	}

	/** The phone lies still, then is moved a little while the threshold calibrates. */
	private void calibrate() throws InterruptedException {
		// Sends twenty still samples with x equal to 0, then one small movement.
		accelerate(new float[20]);
		accelerate(1);
		// Waits 2.5 s, so the two samples after it arrive after the calibration started by the
		// ring.
		Thread.sleep(2500);
		accelerate(0, 1);
	}

	@Test
	public void startWritesStartUpRowsAndStopUndoesIt() throws Exception {
		// Start-up writes one row per state. The expected values come from the device state the
		// host sets up.
		awaitRow(",Screen=1");
		awaitRow(",Ringer=normal");
		awaitRow(",Charge=1");
		awaitRow(",Battery=80");
		// The installs file lies beside the log file and is expected to receive the device
		// details.
		File installs = new File(log.getParentFile(), "silencer-installs");
		TestHost.await("device details", () -> TestHost.read(installs).contains("model="));
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		assertNotNull(shadowOf(telephony).getListener());

		// Counts the receivers before destroying the service. Destroying is expected to unregister
		// exactly three of them and to clear the static `Logger.logger`.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		service.destroy();
		service = null;
		assertNull(Logger.logger);
		assertEquals(receivers - 3, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void stoppingDuringARingEndsShakeDetectionAndRestoresTheRinger() {
		// With adapting off, a single reading of 3.1 silences the phone at once, with no
		// calibration wait.
		new SilencerSettings(app).setAdaptEnabled(false);
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		service.get().onAccelerationThresholdExceeded(3.1f);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Destroying the service in the middle of a ring must put the ringer back to normal and
		// drop both the sensor and the location listeners.
		service.destroy();
		service = null;
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void stateBroadcastsLogRows() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		// Level 40 of scale 50, with nothing plugged in. Only the charge row is checked from this
		// broadcast and the disconnect below.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// One drain of the main looper delivers all four queued broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		awaitRow(",Screen=0");
		awaitRow(",Ringer=vibrate");
		awaitRow(",Charge=0");
	}

	@Test
	public void shakingARingingPhoneSilencesItAndTheCallIsLogged() throws Exception {
		// Ringing shows the wait toast before any shaking.
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		assertEquals(app.getString(R.string.service_wait2sec), ShadowToast.getTextOfLatestToast());
		calibrate();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// An x of 20 is far above the calibrated threshold, so the phone switches to vibrate and
		// shows the silenced toast.
		accelerate(20);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(app.getString(R.string.silenced_phone_5), ShadowToast.getTextOfLatestToast());

		// Picking up restores the normal ringer and stops listening to the accelerometer.
		callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		awaitRow(",Ringer=normal,Charge=1,Battery=80.0,");
		String row = TestHost.read(log);
		// The number appears only hashed, and the check below confirms that the plain number is
		// nowhere in the file.
		assertTrue(row, row.contains(",IsCall=1,IsOutgoing=0,PCNo=" + Util.hash(NUMBER) + ",PCTime="));
		// The small calibration movement leaves both the minimum and the used threshold at 3.0.
		assertTrue(row, row.contains(",PCMinAccThresh=3.0,PCAccThresh=3.0,PCMaxAcc="));
		// `(?s)` lets `.*` run across the file's newlines. All three times start with 2 because
		// they follow the 2.5 s sleep in `calibrate` that comes after the ring.
		assertTrue(row, row.matches("(?s).*,PCSilenced=2\\.\\d+,PCPicked=2\\.\\d+,PCEnded=2\\.\\d+.*"));
		assertFalse(row, row.contains(NUMBER));
	}

	@Test
	public void anOutgoingCallLogsItsRow() throws Exception {
		// Going off-hook without a ring first is logged as an outgoing call. No number is known,
		// so the row has no `PCNo` field.
		callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		awaitRow(",IsCall=1,IsOutgoing=1,PCTime=");
		assertFalse(TestHost.read(log).contains("PCNo="));
	}

	@Test
	public void locationsDuringACallFillItsRow() throws Exception {
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(location(60.1699, 24.9384));
		// Advances the clock so that the second fix is stamped two seconds after the first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		shadowOf(locations).simulateLocation(location(60.1799, 24.9384));
		shadowOf(Looper.getMainLooper()).idle();
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// The first fix gives the start location and the last gives the end location, each written
		// as longitude/latitude rounded to three decimals. 24.9384 becomes 24.938, 60.1699 becomes
		// 60.17 and 60.1799 becomes 60.18.
		awaitRow(",PCSLoc=24.938/60.17,PCELoc=24.938/60.18");
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The time stamp comes from the shadow clock, so the advance above shows up in the second
		// fix.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void notificationsAreLoggedAndAShakeSilencesAPostedOne() throws Exception {
		SilencerNotificationHandler handler = Robolectric.buildService(SilencerNotificationHandler.class).create().get();
		Notification notification = new Notification();
		notification.icon = R.drawable.notification_icon;
		shadowOf(handler).addActiveNotification("com.example.chat", 7, notification);
		handler.onNotificationPosted(handler.getActiveNotifications()[0]);
		// The logged notification id is the icon resource id, and "Posted" carries the package
		// name.
		awaitRow(",Ringer=normal,Notif ID=" + R.drawable.notification_icon + ",Notif Posted=com.example.chat,Notif Clearable=1,Pending Notif Count=1");
		calibrate();
		// No call is ringing here, so the pending notification is what lets the shake silence the
		// phone.
		accelerate(20);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		handler.onNotificationRemoved(handler.getActiveNotifications()[0]);
		// After removal, the row is still expected to report one pending notification.
		awaitRow(",Notif ID=" + R.drawable.notification_icon + ",Notif Removed=com.example.chat,Pending Notif Count=1");
	}

	@Test
	public void thresholdIsTheCalibratedMaximumTimesTheFactorAndSilencesOncePerCall() throws Exception {
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		SilencerService silencer = service.get();
		// This reading, taken before the 2.5 s sleep, calibrates the threshold to 2.4 × 1.5 = 3.6.
		// So after the sleep 1 and 3.5 leave the ringer alone, and 3.7 silences.
		silencer.onAccelerationThresholdExceeded(2.4f);
		Thread.sleep(2500);
		silencer.onAccelerationThresholdExceeded(1f);
		silencer.onAccelerationThresholdExceeded(3.5f);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		silencer.onAccelerationThresholdExceeded(3.7f);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// the app's own change of the ringer is not logged
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		// The screen row marks that the queued broadcasts have been handled. Only then is the
		// missing ringer row checked, along with the skip flag being cleared again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		awaitRow(",Screen=0");
		assertFalse(TestHost.read(log).contains("Ringer=vibrate"));
		assertFalse(Logger.ignoreNextRingerModeChange);

		// The phone was already silenced once during this call, so a later 5 does not silence it
		// again after the ringer is reset.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		silencer.onAccelerationThresholdExceeded(5f);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// The threshold from the calibration, 3.6, is logged when the call ends.
		awaitRow(",PCAccThresh=3.6");
	}

	@Test
	public void calibrationIsSkippedWhenAdaptingIsOffOrTheScreenIsOnForLong() {
		new SilencerSettings(app).setAdaptEnabled(false);
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		service.get().onAccelerationThresholdExceeded(3.1f);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// Ending the call puts the ringer back to normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		new SilencerSettings(app).setAdaptEnabled(true);
		// Marks the screen as changed three seconds ago. This skips calibration, so 2.9 stays
		// below the threshold of 3 and 3.1 silences at once.
		Logger.lastScreenChanged = System.currentTimeMillis() - 3000;
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		service.get().onAccelerationThresholdExceeded(2.9f);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		service.get().onAccelerationThresholdExceeded(3.1f);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void callsAreMatchedByNumberOrAsTheCall() {
		callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		// A ringing call is found by its number, and another number finds nothing. A null number
		// with true returns that same call object.
		PhoneCall call = service.get().getCall(NUMBER, false);
		assertNotNull(call);
		assertNull(service.get().getCall("+358409999999", false));
		assertSame(call, service.get().getCall(null, true));
	}

	@Test
	public void numbersAreHashedToFixedLength() throws Exception {
		assertEquals("", Util.hash(""));
		// "PRIVATE NUMBER" is returned unchanged rather than hashed.
		assertEquals("PRIVATE NUMBER", Util.hash("PRIVATE NUMBER"));
		String hash = Util.hash(NUMBER);
		// MD5's 16 bytes written as 32 hex digits.
		assertEquals(32, hash.length());
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The expected hash is MD5 over this fixed prefix followed by the number's bytes.
		md5.update("SALT_PLACEHOLDER".getBytes());
		// two hex digits a byte, also for the bytes below 16 of this number's digest
		assertEquals(String.format("%032x", new BigInteger(1, md5.digest("+358409999999".getBytes()))), Util.hash("+358409999999"));
		assertEquals(hash, Util.hash(NUMBER));
		// Hashing an existing hash is expected to return it unchanged.
		assertEquals(hash, Util.hash(hash));
	}
}
