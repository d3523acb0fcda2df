/*
 * Robolectric tests of the log library on a device set up by TestHost. LogDevice writes its
 * details row only on the first start, and LogTransmitter uploads it to a local log server.
 * LogTimer logs a map on its own thread until it is stopped, and a quick restart leaves only the
 * new thread. CsvFileReader loads CSV rows into a map keyed by the header row.
 */
package org.talvitia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talvitia.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LogLibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deviceDetailsAreLoggedAndUploadedOnTheFirstStartOnly() throws Exception {
		Application app = TestHost.device();
		File stored = tmp.newFolder();
		HttpServer server = TestHost.logServer(stored);
		LogTransmitter transmitter = new LogTransmitter(app, "TestApp");
		transmitter.host = TestHost.url(server, "/index.php");
		transmitter.onStart();
		// The server keeps uploads under the app name and then the recipient, here "installs".
		File installs = new File(stored, "TestApp/installs");
		try {
			LogDevice.logDeviceDetailsIfFirstStart(app, transmitter, "installs", Collections.singletonMap("extra", "1"));
			// The extra pair is matched with a comma on each side, so it sits among the row's
			// other pairs rather than at either end.
			TestHost.await("the details uploaded", () -> TestHost.read(installs).contains(",extra=1,"));
			assertFalse(LogDevice.isFirstRun(app));

			LogDevice.logDeviceDetailsIfFirstStart(app, transmitter, "installs");
			transmitter.log("installs", "marker");
			// no upload is due for a second row, so the test starts one once the row is written
			File local = new File(app.getFilesDir(), "log/TestApp/installs");
			// The marker may already be uploaded when this checks, so the local file and the
			// server's copy are searched together.
			TestHost.await("the marker written", () -> (TestHost.read(local) + TestHost.read(installs)).contains("marker"));
			transmitter.startUploadFiles(true);
			TestHost.await("the marker uploaded", () -> TestHost.read(installs).contains("marker"));
			assertEquals(2, TestHost.read(installs).split("\n").length);
		} finally {
			transmitter.onStop();
			server.stop(0);
		}
	}

	@Test
	public void aTimerLogsItsMapUntilStopped() throws Exception {
		Application app = TestHost.device();
		// Rows are counted in the local file, which relies on no upload moving them away while
		// Wi-Fi is off.
		TestHost.wifi(false);
		LogTransmitter transmitter = new LogTransmitter(app, "TestApp");
		transmitter.onStart();
		File file = new File(app.getFilesDir(), "log/TestApp/" + UuidGen.getUniqueId(app));
		LogTimer.sleepTime = 10;
		Map<String, String> map = Collections.synchronizedMap(new HashMap<>(Collections.singletonMap("tick", "1")));
		LogTimer timer = new LogTimer(transmitter, map);
		timer.onStart();
		TestHost.await("three rows", () -> lines(file) >= 3);
		// One row may still be in flight after onStop, so the count is taken after 200 ms and must
		// not change in the next 200 ms.
		timer.onStop();
		Thread.sleep(200);
		int rows = lines(file);
		Thread.sleep(200);
		assertEquals(rows, lines(file));

		// a quick restart while the old thread is logging leaves only the new thread
		timer.onStart();
		Field runner = LogTimer.class.getDeclaredField("runner");
		runner.setAccessible(true);
		Thread old = (Thread) runner.get(timer);
		synchronized (map) {
			// BLOCKED means the old thread is waiting on the map's lock inside a logging step, so
			// stopping and restarting now must still end it once the lock is released.
			TestHost.await("the timer logging", () -> old.getState() == Thread.State.BLOCKED);
			timer.onStop();
			timer.onStart();
		}
		old.join(2000);
		assertFalse(old.isAlive());
		timer.onStop();
		transmitter.onStop();
	}

	private static int lines(File file) {
		// Counts occurrences of "tick=1". The -1 limit keeps trailing empty pieces, so
		// "tick=1,a\ntick=1" splits into three pieces and gives 2.
		return TestHost.read(file).split("tick=1", -1).length - 1;
	}

	@Test
	public void csvRowsAreReadIntoTheMap() throws Exception {
		Map<String, String> map = new HashMap<>();
		CsvFileReader reader = new CsvFileReader(csv("a,b,c\n1,2,3\n4,5,6\n"), map);
		assertTrue(reader.updateMap());
		assertEquals(Map.of("a", "1", "b", "2", "c", "3"), map);
		assertTrue(reader.updateMap());
		assertEquals(Map.of("a", "4", "b", "5", "c", "6"), map);
		// Each updateMap loads the next row under the header's keys and returns true; after the
		// last row it returns false.
		assertFalse(reader.updateMap());
		reader.close();
	}

	@Test
	public void shortCsvRowsLeaveEmptyValuesAndLongOnesAreCut() throws Exception {
		Map<String, String> map = new HashMap<>();
		CsvFileReader reader = new CsvFileReader(csv("a,b,c\n1,2,3\n4\n5,6,7,8\n"), map);
		reader.updateMap();
		reader.updateMap();
		// The short row "4" leaves b and c empty.
		assertEquals(Map.of("a", "4", "b", "", "c", ""), map);
		reader.updateMap();
		// The fourth value of "5,6,7,8" is dropped.
		assertEquals(Map.of("a", "5", "b", "6", "c", "7"), map);
		reader.close();
	}

	private File csv(String text) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}
}
