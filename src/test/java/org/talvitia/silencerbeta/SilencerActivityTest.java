/*
 * Tests of SilencerActivity together with SilencerService, which launch builds from the intent the
 * activity starts. A SilencerSettings object made on the same application presets values before
 * launch and reads back what the activity changed. Notification counts come from the shadow
 * NotificationManager. The tests cover the three pages, the service and icon switches with their
 * image, text and log row, the sensitiveness slider and checkbox, and how notification listener
 * access is shown and opened.
 */
package org.talvitia.silencerbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.talvitia.TestHost;
import org.talvitia.log.UuidGen;

@RunWith(RobolectricTestRunner.class)
public class SilencerActivityTest {

	private Application app;
	private SilencerSettings settings;
	private ActivityController<SilencerActivity> activity;
	private ServiceController<SilencerService> service;

	@Before
	public void setUp() throws Exception {
		app = TestHost.device();
		// The Enabled=0 row is read from the local log file, which relies on no upload moving it
		// away while Wi-Fi is off.
		TestHost.wifi(false);
		settings = new SilencerSettings(app);
	}

	@After
	public void tearDown() {
		// The service is destroyed before the activity, and each is skipped when launch was never
		// called.
		if (service != null) service.destroy();
		if (activity != null) activity.destroy();
	}

	/** Launches the activity and creates the service that it started, as the system would. */
	private SilencerActivity launch() {
		activity = Robolectric.buildActivity(SilencerActivity.class).setup();
		service = Robolectric.buildService(SilencerService.class, shadowOf(app).getNextStartedService()).create();
		return activity.get();
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private String text(SilencerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsThreePagesStartsTheServiceAndItsIcon() {
		settings.setShowNotificationIcon(true);
		SilencerActivity a = launch();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Silencer", pager.getAdapter().getPageTitle(0));
		assertEquals("Sensitiveness", pager.getAdapter().getPageTitle(1));
		assertEquals("Notifications", pager.getAdapter().getPageTitle(2));
		assertEquals(SilencerService.class.getName(), service.getIntent().getComponent().getClassName());
		assertTrue(settings.isServiceRunning());
		assertEquals(1, notifications());
		assertEquals(a.getString(R.string.usageOn), text(a, R.id.usage));
	}

	@Test
	public void serviceSwitchStopsAndStartsTheService() throws Exception {
		settings.setShowNotificationIcon(true);
		SilencerActivity a = launch();
		a.findViewById(R.id.toggleservicebutton).performClick();
		// The click stops the service through the activity, clears the running flag and removes
		// the icon.
		assertEquals(SilencerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(settings.isServiceRunning());
		assertEquals(0, notifications());
		assertEquals(R.drawable.silencer_disabled, shadowOf(((ImageView) a.findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
		assertEquals(a.getString(R.string.usageOff), text(a, R.id.usage));
		// Rows go to the local file named by the device id, under the app name.
		File log = new File(app.getFilesDir(), "log/" + Const.APP_NAME + "/" + UuidGen.getUniqueId(app));
		TestHost.await("Enabled=0 row", () -> TestHost.read(log).contains(",Enabled=0"));

		a.findViewById(R.id.toggleservicebutton).performClick();
		assertEquals(SilencerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(settings.isServiceRunning());
		assertEquals(1, notifications());
		assertEquals(R.drawable.silencer_enabled, shadowOf(((ImageView) a.findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
		assertEquals(a.getString(R.string.usageOn), text(a, R.id.usage));
	}

	@Test
	public void iconSwitchShowsTheIconOnlyWhileTheServiceRuns() {
		SilencerActivity a = launch();
		// The first click turns the icon on, and it shows at once because the service is running;
		// the second click removes it.
		a.findViewById(R.id.togglenotifbutton).performClick();
		assertTrue(settings.isShowNotificationIcon());
		assertEquals(1, notifications());
		a.findViewById(R.id.togglenotifbutton).performClick();
		assertFalse(settings.isShowNotificationIcon());
		assertEquals(0, notifications());

		// With the service marked as not running, turning the icon on shows no notification.
		settings.setServiceRunning(false);
		a.findViewById(R.id.togglenotifbutton).performClick();
		assertEquals(0, notifications());
	}

	@Test
	public void sensitivenessPageSetsTheThresholdAndAdapting() {
		SilencerActivity a = launch();
		assertEquals("3.0", text(a, R.id.acc_thresh_exp));
		SeekBar slider = (SeekBar) a.findViewById(R.id.accthreshseekbar);
		// Progress 7 moves the threshold from the default 3.0 to 4.0, both in the label and in the
		// settings.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 7, true);
		assertEquals("4.0", text(a, R.id.acc_thresh_exp));
		assertEquals(4.0f, settings.getAccThresh(), 0f);
		((CheckBox) a.findViewById(R.id.acc_adapt_cb)).performClick();
		assertFalse(settings.isAdaptEnabled());
	}

	@Test
	public void notificationsPageShowsAccessAndOpensItsSettings() {
		SilencerActivity a = launch();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		// Idling the main looper lets the page switch finish before its text is read.
		shadowOf(a.getMainLooper()).idle();
		assertEquals(a.getString(R.string.catch_notif_enabled_false), text(a, R.id.catch_notif_enabled));

		SilencerNotificationHandler handler = Robolectric.buildService(SilencerNotificationHandler.class).create().get();
		handler.onListenerConnected();
		// The access flag is static, so the connected listener changes what the activity shows;
		// pausing and resuming makes the activity read the flag again.
		activity.pause().resume();
		assertEquals(a.getString(R.string.catch_notif_enabled_true), text(a, R.id.catch_notif_enabled));
		// Sets the static access flag back to false.
		handler.onListenerDisconnected();

		a.findViewById(R.id.togglecatchnotifbutton).performClick();
		// The button opens the system's notification listener settings.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
	}
}
