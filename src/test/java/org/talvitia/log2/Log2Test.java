/*
 * Tests of the log2 Logger, run against a local log server. Each log call queues a message with a
 * rising id. saveState writes the queue, and a new Logger reads it back; the test gets that new
 * Logger by clearing the private static instance by reflection. Upload threads post the queue as
 * JSON records in batches of num_messages_per_post, and an unforced upload of too few messages
 * posts nothing. LogUploadAlarm schedules a repeating alarm whose firing uploads, and stop cancels
 * it. Private fields are read by reflection to check the queue size and to join the upload thread.
 */
package org.talvitia.log2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.talvitia.TestHost;

@RunWith(RobolectricTestRunner.class)
public class Log2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private HttpServer server;
	private File stored;
	private Logger logger;

	@Before
	public void setUp() throws Exception {
		app = TestHost.device();
		stored = tmp.newFolder();
		server = TestHost.logServer(stored);
		logger = newProcess();
		logger.setUrl(TestHost.url(server, "/jsonlog/json_post.php"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The Logger that a new process would get. */
	private Logger newProcess() throws Exception {
		// With the static instance cleared, getLogger builds a new Logger, which loads what an
		// earlier saveState wrote.
		field(Logger.class, "instance").set(null, null);
		return Logger.getLogger(app);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private int queued(Logger logger) throws Exception {
		return ((LogMessageQueue) field(Logger.class, "queue").get(logger)).size();
	}

	/** Waits for the upload thread that spawnUploadThread started. */
	private void finishUpload() throws Exception {
		Thread upload = (Thread) field(Logger.class, "uploadThread").get(logger);
		// The field is null when no upload thread was started; join waits at most 20 s.
		if (upload != null) upload.join(20000);
	}

	@Test
	public void messagesAreQueuedSavedAndReadBackByTheNextLogger() throws Exception {
		long first = logger.log("start", "a");
		// Each log call returns the next id: first, then first + 1.
		assertEquals(first + 1, logger.log("stop", "b"));
		logger.saveState();
		Logger next = newProcess();
		assertEquals(2, queued(next));
		next.clearMessageQueue();
		assertEquals(0, queued(next));
		// After clearMessageQueue, a Logger made later also finds an empty queue.
		assertEquals(0, queued(newProcess()));
	}

	@Test
	public void queuedMessagesArePostedAndLeaveTheQueue() throws Exception {
		logger.log("start", "a");
		long last = logger.log("stop", "b=1");
		logger.spawnUploadThread(true);
		finishUpload();
		assertEquals(0, queued(logger));
		// The server stores one JSON record per line, so record 1 is the second message.
		String[] records = TestHost.read(new File(stored, "jsonlog")).split("\n");
		assertEquals(2, records.length);
		JSONObject record = new JSONObject(records[1]);
		assertEquals(UuidGen.getPid(app), record.getString("uid"));
		assertEquals(20, record.getInt("v"));
		assertEquals(last, record.getLong("loc_id"));
		assertTrue(record.getString("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("stop", record.getString("event"));
		// The value travels as Base64 of its UTF-8 bytes.
		assertEquals("b=1", new String(Base64.decode(record.getString("val"), Base64.DEFAULT), "UTF-8"));
		// The id of the last posted message is kept in the default shared preferences under
		// "Logger_loc_id_posted".
		assertEquals(last, PreferenceManager.getDefaultSharedPreferences(app).getLong("Logger_loc_id_posted", 0));
	}

	@Test
	public void fewMessagesWaitAndARefusedPostKeepsThem() throws Exception {
		logger.log("start", "a");
		// An unforced upload of a single message posts nothing and keeps the message queued.
		logger.spawnUploadThread(false);
		finishUpload();
		assertEquals(1, queued(logger));
		assertEquals("", TestHost.read(new File(stored, "jsonlog")));

		// This path doesn't accept the JSON post, so the forced upload leaves the message queued.
		logger.setUrl(TestHost.url(server, "/index.php"));
		logger.spawnUploadThread(true);
		finishUpload();
		assertEquals(1, queued(logger));
	}

	@Test
	public void postsTakeNumMessagesPerPostEach() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<>();
		server.stop(0);
		server = TestHost.recorder("success", bodies);
		logger.setUrl(TestHost.url(server, "/"));
		logger.num_messages_per_post = 2;
		for (int i = 0; i < 5; i++) logger.log("e", "" + i);
		logger.spawnUploadThread(true);
		finishUpload();
		// 5 messages at 2 per post give 3 posts of 2, 2 and 1 records; counting "loc_id" in a body
		// counts its records.
		assertEquals(3, bodies.size());
		assertEquals(2, bodies.get(0).split("loc_id").length - 1);
		assertEquals(1, bodies.get(2).split("loc_id").length - 1);
	}

	@Test
	public void theAlarmUploadsUntilStopped() throws Exception {
		// Lowered so that the single message is enough for the alarm's upload.
		logger.min_queue_size = 1;
		logger.log("start", "a");
		LogUploadAlarm alarm = new LogUploadAlarm();
		alarm.start(app, 60000);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// One repeating alarm, with the 60000 ms interval passed to start.
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		TestHost.await("the upload", () -> TestHost.read(new File(stored, "jsonlog")).contains("\"event\":\"start\""));
		alarm.stop();
		// stop cancels the alarm, so none is left scheduled.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
