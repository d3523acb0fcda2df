/*
 * Exercises the boot and package-replaced receivers through real broadcasts. Each broadcast is
 * delivered by draining the main looper, and the service a receiver started, if any, is read back
 * from the shadow application. `SilencerSettings` sets up the stored state that decides whether
 * the service is restarted and whether the upgrade raises the threshold.
 */
package org.talvitia.silencerbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talvitia.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SilencerReceiversTest {

	private Application app;
	private SilencerSettings settings;

	@Before
	public void setUp() throws Exception {
		app = TestHost.device();
		settings = new SilencerSettings(app);
	}

	/**
	 * Returns the class name of the next service started since the last call, or null if none.
	 * Each call consumes one started-service entry.
	 */
	private String broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so it is drained before the started service is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	private int notifications() {
		// The number of notifications the shadow notification manager currently holds.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void bootRestartsTheServiceOnlyWhenItWasRunning() {
		// The service-running flag is not set here, so the first restart relies on the state
		// `TestHost.device` leaves. With the icon turned on, the restart is expected to post one
		// notification.
		settings.setShowNotificationIcon(true);
		assertEquals(SilencerService.class.getName(), broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertEquals(1, notifications());

		// Once the service is marked as stopped, the same boot broadcast starts nothing.
		settings.setServiceRunning(false);
		assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test
	public void upgradeToVersion20RaisesThreshold2To3AndRestartsTheService() {
		// Robolectric registers the manifest's receivers by their actions alone, so the intent carries
		// no "package:" data here.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED);
		// A threshold of exactly 2 is expected to become 3 on the upgrade.
		settings.setAccThresh(2);
		assertEquals(SilencerService.class.getName(), broadcast(replaced));
		assertEquals(3f, settings.getAccThresh(), 0f);
		// This test never turns the icon setting on, so no notification is expected.
		assertEquals(0, notifications());

		// 2.5 is set together with the service marked as stopped. The test expects no restart and
		// the value left at 2.5.
		settings.setAccThresh(2.5f);
		settings.setServiceRunning(false);
		assertNull(broadcast(replaced));
		assertEquals(2.5f, settings.getAccThresh(), 0f);
	}
}
