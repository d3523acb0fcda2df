/*
 * Boots the app on the Robolectric device from `TestHost`, as a launcher would, and prints each
 * page of the activity's pager as a flat list of its leaf views. It then destroys the activity and
 * the service and, when `-Dlog.host` is given, waits until the device's log directory lists no
 * files. The service can only be built after the activity's `setup()`, because it is made from the
 * intent that the activity started. The pages are printed in pager order. Each page is made
 * current and the main looper drained before its fragment is looked up.
 */
package org.talvitia.silencerbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.talvitia.TestHost;

/**
 * Starts the app under Robolectric, its host here (not a test: surefire's default run leaves it out):
 *   mvn -q test -Dtest=SilencerLaunch -Dlog.host=http://127.0.0.1:PORT/index.php
 * It does the host's part only: the device, the launch, the service that the activity started, and
 * the log host; it prints what the three pages show, closes the app and waits for the log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SilencerLaunch {

	@Test
	public void launch() throws Exception {
		Application app = TestHost.device();
		// The package's own launch intent, the same one the home screen would send.
		Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<SilencerActivity> activity = Robolectric.buildActivity(SilencerActivity.class, home).setup();
		// `getNextStartedService` hands back the intent the activity passed to `startService`
		// during setup, and `startCommand(0, 1)` delivers it with no flags as start id 1.
		ServiceController<SilencerService> service = Robolectric.buildService(SilencerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		String host = System.getProperty("log.host");
		// Without the property the logger keeps the host it already has, and the upload wait at
		// the end is skipped.
		if (host != null) Logger.logger.host = host;

		SilencerActivity a = activity.get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			// Switching without smooth scroll and then draining the main looper lets the pager
			// create and attach the page's fragment before it is looked up below.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + pager.getAdapter().getPageTitle(page) + " ==");
			// Looks the fragment up by the tag a `FragmentPagerAdapter` gives its pages,
			// "android:switcher:" plus the pager id and the position. Page 1 of a pager with id X
			// is "android:switcher:X:1".
			print(a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView());
		}

		// The activity goes through its whole teardown before the service is destroyed.
		activity.pause().stop().destroy();
		service.destroy();
		if (host == null) {
			System.out.println("No -Dlog.host: the log stays on the device.");
			return;
		}
		File logDir = new File(app.getFilesDir(), "log/" + Const.APP_NAME);
		// Polls until the log directory lists no files, which counts here as the upload being
		// finished.
		TestHost.await("the log files uploaded", () -> logDir.list().length == 0);
		System.out.println("The log is uploaded to " + host);
	}

	/**
	 * Prints the leaves depth-first: a group only recurses into its children in order and prints
	 * nothing of its own.
	 */
	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof CompoundButton) {
			// `CompoundButton` is a subclass of `TextView`, so this branch has to come first, or
			// buttons would print without their checked state.
			System.out.println("[" + ((TextView) view).getText() + "] " + (((CompoundButton) view).isChecked() ? "checked" : "unchecked"));
		} else if (view instanceof TextView) {
			// Text that can be clicked is bracketed like a button, and a disabled view gets "
			// (disabled)" appended.
			System.out.println((view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText())
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof ImageView) {
			// The shadow remembers which resource id the drawable was loaded from, and that id is
			// printed as its entry name.
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println("(image " + view.getResources().getResourceEntryName(image) + ")");
		} else {
			System.out.println("(" + view.getClass().getSimpleName() + ")");
		}
	}
}
