/*
 * Tests of LogTransmitter, which writes rows to log/TestApp/<recipient> in the app's files
 * directory and uploads them. Each test starts with Wi-Fi off against a local log server. recordAt
 * swaps that server for a recorder that keeps each decoded request body and gives every post the
 * same answer. The tests check the row format, chunked upload bodies, how a refused upload is
 * handled, when Wi-Fi is required, and how maps are joined into rows.
 */
package org.talvitia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talvitia.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LogTransmitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private HttpServer server;
	private File stored;
	private LogTransmitter transmitter;
	/**
	 * A copy-on-write list, since the recorder's server thread adds bodies while the test thread
	 * reads them.
	 */
	private final List<String> bodies = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = TestHost.device();
		// With Wi-Fi off, only startUploadFiles(true) uploads, as
		// withoutWifiOnlyTheOverrideUploads shows, so rows stay local until a test forces an
		// upload.
		TestHost.wifi(false);
		stored = tmp.newFolder();
		server = TestHost.logServer(stored);
		transmitter = new LogTransmitter(app, "TestApp");
		transmitter.host = TestHost.url(server, "/index.php");
	}

	@After
	public void tearDown() {
		transmitter.onStop();
		server.stop(0);
	}

	private File logFile() {
		return new File(app.getFilesDir(), "log/TestApp/rcpt");
	}

	/** A log file of the given lines, as the writer leaves it. */
	private void writeLines(int count) throws Exception {
		StringBuilder lines = new StringBuilder();
		// CRLF line ends, as in the files the transmitter writes.
		for (int i = 0; i < count; i++) lines.append("n=").append(i).append(Const.CRLF);
		Files.write(logFile().toPath(), lines.toString().getBytes());
	}

	private void recordAt(String answer) throws Exception {
		// The recorder listens on a new port, so the transmitter's host has to be pointed at it.
		server.stop(0);
		server = TestHost.recorder(answer, bodies);
		transmitter.host = TestHost.url(server, "/index.php");
	}

	@Test
	public void loggedMapsAreWrittenWithTimeStampsAndUploaded() throws Exception {
		transmitter.onStart();
		Map<String, String> map = new LinkedHashMap<>();
		map.put("event", "start");
		transmitter.log("rcpt", map);
		TestHost.await("the row", () -> logFile().length() > 0);
		String row = TestHost.read(logFile());
		// A row is the map's pairs followed by uid, t, up, vc and date, and it ends in CRLF; the
		// date is matched as holding no comma.
		assertTrue(row, row.matches("event=start,uid=" + UuidGen.getUniqueId(app) + ",t=\\d+,up=\\d+,vc=20,date=[^,]+\r\n"));

		transmitter.startUploadFiles(true);
		// A successful upload deletes the local file.
		TestHost.await("the upload", () -> !logFile().exists());
		assertEquals(row.trim(), TestHost.read(new File(stored, "TestApp/rcpt")).trim());
	}

	@Test
	public void rowsWithFormCharactersArriveUnchanged() throws Exception {
		// '+', '&' and '%' carry meaning in a form body, so the row only arrives unchanged if it
		// is sent encoded.
		Files.write(logFile().toPath(), ("q=1+1&r=50%" + Const.CRLF).getBytes());
		transmitter.startUploadFiles(true);
		TestHost.await("the upload", () -> !logFile().exists());
		assertEquals("q=1+1&r=50%", TestHost.read(new File(stored, "TestApp/rcpt")).trim());
	}

	@Test
	public void filesAreUploadedInChunksOf100Lines() throws Exception {
		recordAt("success");
		writeLines(150);
		transmitter.startUploadFiles(true);
		TestHost.await("the upload", () -> !logFile().exists());
		assertEquals(2, bodies.size());
		assertTrue(bodies.get(0).startsWith("aid=TestApp&uid=rcpt&data=n=0\r\n"));
		assertTrue(bodies.get(0).contains("\r\nn=99\n&cs="));
		assertTrue(bodies.get(1).startsWith("aid=TestApp&uid=rcpt&data=n=100\r\n"));
		assertTrue(bodies.get(1).contains("\r\nn=149\n&cs="));
	}

	@Test
	public void aRefusedChunkStaysOrIsDeletedWhenBroken() throws Exception {
		recordAt("refused");
		writeLines(3);
		String lines = TestHost.read(logFile());
		transmitter.startUploadFiles(true);
		TestHost.await("the upload", () -> bodies.size() == 1);
		Thread.sleep(200);
		// After the refused post, the file is checked 200 ms later and must still hold the same
		// bytes.
		assertEquals(lines, TestHost.read(logFile()));

		// With deleteWhenBroken set, the same refused answer deletes the file instead.
		transmitter.deleteWhenBroken = true;
		transmitter.startUploadFiles(true);
		TestHost.await("the broken file deleted", () -> !logFile().exists());
	}

	@Test
	public void withoutWifiOnlyTheOverrideUploads() throws Exception {
		recordAt("success");
		writeLines(1);
		transmitter.startUploadFiles(false);
		// An unforced upload without Wi-Fi posts nothing within 200 ms; once Wi-Fi is on, it
		// uploads.
		Thread.sleep(200);
		assertTrue(bodies.isEmpty());
		TestHost.wifi(true);
		transmitter.startUploadFiles(false);
		TestHost.await("the upload", () -> !logFile().exists());
	}

	@Test
	public void mapsAreJoinedWithOrWithoutEmptyValues() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("a", "1");
		map.put("b", "");
		map.put("c", "3");
		// true keeps pairs with empty values and false drops them; an empty map gives "".
		assertEquals("a=1,b=,c=3", LogTransmitter.toString(map, true));
		assertEquals("a=1,c=3", LogTransmitter.toString(map, false));
		assertEquals("", LogTransmitter.toString(Collections.emptyMap(), true));
	}
}
