package com.evlarix.kdsmart.kdxs;

import com.evlarix.util.Either;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Kds2xServerMain as its own process, the way a user starts it, with a stand-in for the
 * exchange program in this JVM, and calls the server over loopback.
 */
public class Kds2xServerTest {

	/**
	 * Passed to the server with --serial, and it must match the serial in each request's query.
	 */
	private static final String SERIAL = "DEV-T1";
	/** Every request carries the serial; dates are plain days, in requests and replies. */
	private static final String Q = "?serial=" + SERIAL + "&gsonDateFormat=yyyy-MM-dd";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer exchange;
	/**
	 * Every launched process is recorded, including those started inside single tests, so that
	 * stopAll() can end them all.
	 */
	private static final List<Process> processes = new ArrayList<>();
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		exchange = startExchange("127.0.0.1");
		port = startMain("a.db", exchange);
	}

	/** The stand-in for the exchange program: /connect and /start get 200. */
	private static HttpServer startExchange(String host) throws IOException {
		// Port 0 makes the system pick a free port. The server passes its real address to
		// startMain(), which hands it to the launched process.
		HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders("/connect".equals(path) || "/start".equals(path) ? 200 : 404, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	@AfterClass
	public static void stopAll() throws InterruptedException {
		// A plain stop runs the program's shutdown hook: server stopped, database closed.
		for (Process p : processes) {
			// All processes are asked to stop before any waiting starts, so their shutdowns
			// overlap. One still running after 10 seconds is killed.
			p.destroy();
		}
		for (Process p : processes) {
			if (! p.waitFor(10, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
		}
		exchange.stop(0);
	}

	/** Starts the server over a new database file and waits until it answers. */
	private static int startMain(String dbName, HttpServer kdx) throws Exception {
		int p;
		// Binds port 0 to learn a free port number, then closes the socket so the launched server
		// can listen on it.
		try (ServerSocket ss = new ServerSocket(0)) {
			p = ss.getLocalPort();
		}
		// Uses the same java binary and class path as the test JVM, so the server runs the classes
		// under test.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcom.j256.ormlite.logger.level=ERROR", "-cp", System.getProperty("java.class.path"),
				Kds2xServerMain.class.getName(), tmp.getRoot() + "/" + dbName, "--port", "" + p,
				"--kdx-host", kdx.getAddress().getAddress().getHostAddress(),
				"--kdx-port", "" + kdx.getAddress().getPort(), "--serial", SERIAL, "--name", "T");
		// The process output goes to a log file named after the database, which the failure
		// message below reads back.
		pb.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), dbName + ".log"));
		Process proc = pb.start();
		processes.add(proc);
		// Polls for up to 30 seconds while the process is alive. An IOException means the server
		// is not yet listening. Any HTTP reply, even an error status, counts as started, because
		// call() only throws when it cannot connect or read.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && proc.isAlive()) {
			try {
				call(p, "/get/lockdown/" + Q, null, null);
				return p;
			}
			catch (IOException notYet) {
				Thread.sleep(200);
			}
		}
		fail("server did not start: " + new String(Files.readAllBytes(new File(tmp.getRoot(), dbName + ".log").toPath())));
		// Never reached, since fail() throws, but the method still needs a return.
		return -1;
	}

	static class Reply {
		int status;
		byte[] bytes;
		String text() { return new String(bytes, StandardCharsets.UTF_8); }
		JsonObject json() { return JsonParser.parseString(text()).getAsJsonObject(); }
	}

	/** A GET, or a POST when a body is given. */
	private static Reply call(int p, String pathAndQuery, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + p + pathAndQuery).openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(30000);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		Reply r = new Reply();
		r.status = conn.getResponseCode();
		// For a status of 400 or more, getInputStream() would throw, so the error stream is read.
		// That stream can be null, which gives an empty body.
		InputStream in = r.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		r.bytes = in == null ? new byte[0] : readAll(in);
		conn.disconnect();
		return r;
	}

	private static Reply get(String pathAndQuery) throws IOException {
		return call(port, pathAndQuery, null, null);
	}

	private static Reply postJson(int p, String json) throws IOException {
		// The JSON goes in a URL-encoded form field named workpackage.
		return call(p, "/post/work/" + Q, "application/x-www-form-urlencoded",
				("workpackage=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read() returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0; ) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	/**
	 * A trial of two plots, one specimen, one scored sample, the trait, its instance and a tag
	 * on plot 1; extra adds more JSON members (bundles).
	 */
	private static String trialPackage(String trial, String trait, String tag, String extra) {
		// Written with single quotes that are turned into double quotes at the end, so the names
		// passed in must not contain an apostrophe. The sample value 120 lies inside the trait's
		// RANGE(0..250). The ids in the package are the package's own. The tests read stored ids
		// from the replies instead of reusing them.
		return ("{'trialInfo':{'trial':{'trialName':'" + trial + "','trialPlantingDate':'2020-10-01',"
				+ "'plotIdentOption':'PLOT_ID_THEN_YX','trialLayout':'LOWER_LEFT/VERTICAL/ONE_WAY/0/1/LOWER_LEFT',"
				+ "'traitNameStyle':'TRAILING_COLON','plotIdentSummary':{'plotIdentRange':{'minimum':1,'maximum':2},"
				+ "'xColumnRange':{'minimum':1,'maximum':2},'yRowRange':{'minimum':1,'maximum':1},'blockRange':{}}},"
				+ "'trialAttributes':[],'plotAttributes':[],'trialTraitIds':[7]},"
				+ "'traits':[" + trait(trait) + "],"
				+ "'traitInstances':[{'traitInstanceId':1,'trialId':1,'traitId':7,'instanceNumber':1,'usedForScoring':true}],"
				+ "'plots':[{'plotId':1,'trialId':1,'userPlotId':1,'plotColumn':1,'plotRow':1,'tagLabels':['" + tag + "']},"
				+ "{'plotId':2,'trialId':1,'userPlotId':2,'plotColumn':2,'plotRow':1}],"
				+ "'plotAttributeValues':[],"
				+ "'specimens':[{'specimenId':1,'plotId':1,'trialId':1,'specimenNumber':1,'plotColumn':1,'plotRow':1}],"
				+ "'samples':[{'trialId':1,'plotId':1,'specimenNumber':1,'traitId':7,'traitInstanceNumber':1,"
				+ "'traitValue':'120','measureDateTime':'2020-12-01'}],"
				+ "'tags':[" + tag(tag) + "]" + extra + "}").replace('\'', '"');
	}

	private static String trait(String name) {
		return "{'traitId':7,'traitName':'" + name + "','traitDataType':'INTEGER','traitLevel':'SPECIMEN','traitValRule':'RANGE(0..250)'}";
	}

	private static String tag(String label) {
		return "{'tagId':1,'label':'" + label + "','description':'d'}";
	}

	/** Posts the trial and returns its database id. */
	private static int postTrial(String trial, String trait, String tag, String extra) throws IOException {
		Reply r = postJson(port, trialPackage(trial, trait, tag, extra));
		assertEquals(r.text(), 200, r.status);
		// The stored trial id comes from the first entry of the reply's trialInfos.
		return r.json().getAsJsonArray("trialInfos").get(0).getAsJsonObject()
				.getAsJsonObject("trial").get("trialId").getAsInt();
	}

	/** The id of the element of the array whose member key has the value. */
	private static int idOf(JsonArray array, String key, String value, String idKey) {
		for (JsonElement e : array) {
			// Returns -1 when no element matches. The tests check > 0 for present and < 0 for
			// absent.
			if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
				return e.getAsJsonObject().get(idKey).getAsInt();
			}
		}
		return -1;
	}

	@Test
	public void refusesRequestsWithoutSerialOrFromAnotherAddress() throws Exception {
		// A request with no serial, or with the wrong serial, gets 400.
		Reply r = get("/get/trials/");
		assertEquals(400, r.status);
		assertEquals(400, get("/get/trials/?serial=OTHER").status);

		// NanoHTTPD gives every loopback client as 127.0.0.1, so here the exchange program is
		// at 127.0.0.2.
		HttpServer otherExchange = startExchange("127.0.0.2");
		try {
			int p = startMain("other.db", otherExchange);
			assertEquals(401, call(p, "/get/trials/" + Q, null, null).status);
		}
		finally {
			otherExchange.stop(0);
		}
	}

	@Test
	public void postWorkImportsTrialRefusesItAgainAndImportsTraitsOrTags() throws Exception {
		Reply r = postJson(port, trialPackage("PostTrial", "PostTrait", "PostTag", ""));
		assertEquals(r.text(), 200, r.status);
		JsonObject info = r.json().getAsJsonArray("trialInfos").get(0).getAsJsonObject();
		assertEquals("PostTrial", info.getAsJsonObject("trial").get("trialName").getAsString());
		assertEquals(1, info.getAsJsonArray("trialTraitIds").size());

		// Posting a trial with the same name again is refused with 500, and the reply text names
		// the trial.
		r = postJson(port, trialPackage("PostTrial", "PostTrait", "PostTag", ""));
		assertEquals(500, r.status);
		assertTrue(r.text(), r.text().contains("Trial already exists: PostTrial"));

		// A package that holds only traits, or only tags, is accepted and adds them to the
		// listings.
		assertEquals(200, postJson(port, ("{'traits':[" + trait("OnlyTrait") + "]}").replace('\'', '"')).status);
		assertTrue(idOf(get("/get/traits/" + Q).json().getAsJsonArray("traits"), "traitName", "OnlyTrait", "traitId") > 0);
		assertEquals(200, postJson(port, ("{'tags':[" + tag("OnlyTag") + "]}").replace('\'', '"')).status);
		assertTrue(idOf(get("/get/tags/" + Q).json().getAsJsonArray("tags"), "label", "OnlyTag", "tagId") > 0);
	}

	@Test
	public void getListingsHoldWhatTheDatabaseHas() throws Exception {
		// Bundle maps go in as extra package members: trait and tag bundles list the entities
		// themselves, and the trial bundle maps a bundle name to a trial name.
		String bundles = (",'traitBundleMap':{'GetTraits':[" + trait("GetTrait") + "]},"
				+ "'tagBundleMap':{'GetTags':[" + tag("GetTag") + "]},'trialBundleMap':{'GetTrials':'GetTrial'}");
		int id = postTrial("GetTrial", "GetTrait", "GetTag", bundles);

		JsonArray all = new JsonArray();
		for (JsonElement e : get("/get/trials/" + Q).json().getAsJsonArray("trialInfos")) {
			all.add(e.getAsJsonObject().getAsJsonObject("trial"));
		}
		assertEquals(id, idOf(all, "trialName", "GetTrial", "trialId"));
		// An id parameter narrows the trial listing to that one trial.
		JsonArray one = get("/get/trials/" + Q + "&id=" + id).json().getAsJsonArray("trialInfos");
		assertEquals(1, one.size());
		assertEquals("GetTrial", one.get(0).getAsJsonObject().getAsJsonObject("trial").get("trialName").getAsString());

		assertTrue(idOf(get("/get/traits/" + Q).json().getAsJsonArray("traits"), "traitName", "GetTrait", "traitId") > 0);
		assertTrue(idOf(get("/get/tags/" + Q).json().getAsJsonArray("tags"), "label", "GetTag", "tagId") > 0);

		JsonObject traitBundles = get("/get/traitBundles/" + Q).json().getAsJsonObject("traitBundles");
		assertTrue(idOf(traitBundles.getAsJsonArray("GetTraits"), "traitName", "GetTrait", "traitId") > 0);
		JsonObject tagBundles = get("/get/tagBundles/" + Q).json().getAsJsonObject("tagBundles");
		assertTrue(idOf(tagBundles.getAsJsonArray("GetTags"), "label", "GetTag", "tagId") > 0);
		JsonObject trialBundles = get("/get/trialBundles" + Q).json().getAsJsonObject("trialBundles");
		assertEquals(id, idOf(trialBundles.getAsJsonArray("GetTrials"), "trialName", "GetTrial", "trialId"));
	}

	@Test
	public void trialDataZipReadsBackAndImportsIntoAnEmptyDatabase() throws Exception {
		int id = postTrial("ZipTrial", "ZipTrait", "ZipTag", "");
		// The trial data comes back as a zip that WorkPackageReader reads back into a work
		// package.
		Reply r = get("/get/trialData/" + Q + "&id=" + id);
		assertEquals(200, r.status);
		File zip = tmp.newFile("trial.zip");
		Files.write(zip.toPath(), r.bytes);

		Either<IOException, WorkPackage> read = new WorkPackageReader().read(zip, new Kds2xServerMain.ConsoleLogProvider());
		assertTrue(read.isRight());
		WorkPackage wp = read.right();
		// The reader leaves the zip open, so it is closed here after the fields are read.
		wp.zipFile.close();
		assertEquals("ZipTrial", wp.trialInfo.trial.getTrialName());
		assertEquals(2, wp.plots.size());
		assertEquals(1, wp.specimens.size());
		assertEquals("120", wp.samples.get(0).getTraitValue());
		assertEquals("ZipTag", wp.tags.get(0).getLabel());

		// A second server over an empty database imports the same zip, posted as a multipart field
		// named file.
		int port2 = startMain("b.db", exchange);
		String boundary = "----kdxsTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"trial.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
		body.write(r.bytes);
		// The closing boundary ends with two dashes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		Reply imported = call(port2, "/post/work/" + Q, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		assertEquals(imported.text(), 200, imported.status);
		JsonArray trials = call(port2, "/get/trials/" + Q, null, null).json().getAsJsonArray("trialInfos");
		assertEquals(1, trials.size());
		assertEquals("ZipTrial", trials.get(0).getAsJsonObject().getAsJsonObject("trial").get("trialName").getAsString());
	}

	@Test
	public void aSampleOfAnUnlistedInstanceNumberAddsThatInstanceOnce() throws Exception {
		// The sample's instance number is changed to 2, while only instance 1 is listed. The
		// export must then hold two instances: the listed one and the one added for the sample.
		Reply r = postJson(port, trialPackage("InstTrial", "InstTrait", "InstTag", "")
				.replace("\"traitInstanceNumber\":1", "\"traitInstanceNumber\":2"));
		assertEquals(r.text(), 200, r.status);
		int id = r.json().getAsJsonArray("trialInfos").get(0).getAsJsonObject().getAsJsonObject("trial").get("trialId").getAsInt();
		File zip = tmp.newFile("inst.zip");
		Files.write(zip.toPath(), get("/get/trialData/" + Q + "&id=" + id).bytes);
		WorkPackage wp = new WorkPackageReader().read(zip, new Kds2xServerMain.ConsoleLogProvider()).right();
		wp.zipFile.close();
		assertEquals(2, wp.traitInstances.size());
	}

	@Test
	public void lockdownIsSetShownClearedAndChecked() throws Exception {
		// A numeric code sets lockdown, and UNLOCK clears it. A code of 12a is refused with 400
		// and leaves lockdown cleared.
		assertEquals(200, get("/set/lockdown/" + Q + "&code=1234").status);
		assertEquals("1234", get("/get/lockdown/" + Q).json().get("lockdownMode").getAsString());
		assertEquals(200, get("/set/lockdown/" + Q + "&code=UNLOCK").status);
		assertNull(get("/get/lockdown/" + Q).json().get("lockdownMode"));
		assertEquals(400, get("/set/lockdown/" + Q + "&code=12a").status);
		assertNull(get("/get/lockdown/" + Q).json().get("lockdownMode"));
	}

	@Test
	public void deleteRemovesTrialsAndOnlyUnusedTraitsAndTags() throws Exception {
		int id = postTrial("DelTrial", "DelTrait", "DelTag", "");
		postJson(port, ("{'traits':[" + trait("FreeTrait") + "]}").replace('\'', '"'));
		postJson(port, ("{'tags':[" + tag("FreeTag") + "]}").replace('\'', '"'));
		JsonArray traits = get("/get/traits/" + Q).json().getAsJsonArray("traits");
		int used = idOf(traits, "traitName", "DelTrait", "traitId");
		int free = idOf(traits, "traitName", "FreeTrait", "traitId");

		// Only the unused trait is deleted. The trait used by the trial stays and yields one
		// warning. Tags are checked the same way below.
		JsonObject del = get("/delete/traits/" + Q + "&id=" + used + "&id=" + free).json();
		assertEquals("[" + free + "]", del.get("deletedIds").toString());
		assertEquals(1, del.getAsJsonArray("warnings").size());
		traits = get("/get/traits/" + Q).json().getAsJsonArray("traits");
		assertTrue(idOf(traits, "traitName", "DelTrait", "traitId") > 0);
		assertTrue(idOf(traits, "traitName", "FreeTrait", "traitId") < 0);

		JsonArray tags = get("/get/tags/" + Q).json().getAsJsonArray("tags");
		int usedTag = idOf(tags, "label", "DelTag", "tagId");
		int freeTag = idOf(tags, "label", "FreeTag", "tagId");
		del = get("/delete/tags/" + Q + "&id=" + usedTag + "&id=" + freeTag).json();
		assertEquals("[" + freeTag + "]", del.get("deletedIds").toString());
		assertEquals(1, del.getAsJsonArray("warnings").size());
		assertTrue(idOf(get("/get/tags/" + Q).json().getAsJsonArray("tags"), "label", "FreeTag", "tagId") < 0);

		// After the trial is deleted, asking for its id gives an empty list and one warning.
		assertEquals("[" + id + "]", get("/delete/trials/" + Q + "&id=" + id).json().get("deletedIds").toString());
		JsonObject gone = get("/get/trials/" + Q + "&id=" + id).json();
		assertEquals(0, gone.getAsJsonArray("trialInfos").size());
		assertEquals(1, gone.getAsJsonArray("warnings").size());
	}

	@Test
	public void disconnectAnswersThenTheProgramEnds() throws Exception {
		// Its own process and database, so ending it leaves the shared server running.
		int p = startMain("c.db", exchange);
		Process proc = processes.get(processes.size() - 1);
		// The reply carries databaseVersion, and the process then ends by itself with exit code 0
		// within 20 seconds.
		Reply r = call(p, "/disconnect" + Q + "&why=done", null, null);
		assertEquals(200, r.status);
		assertTrue(r.text(), r.json().has("databaseVersion"));
		assertTrue("program still running", proc.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, proc.exitValue());
	}
}
