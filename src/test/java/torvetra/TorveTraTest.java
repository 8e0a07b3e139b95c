/*
 * Runs the whole service in process through TorveTra.start on a free port and talks to it with the
 * JDK HttpClient, sending JSON as the till and the admin would. Each test writes its own
 * properties file into a fresh temporary folder, which also serves as the mount point, and the
 * server is stopped after each test. Results are parsed with json-simple and checked by their
 * status and by parts of msg. Exports are checked by the names or bytes of their TAR entries.
 */
package torvetra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Startet den Dienst über TorveTra und schickt Requests wie Kasse und Admin; im echten Modus auf dem Stand-in in stubs/.
 */
class TorveTraTest {

	/**
	 * Jackson reads byte[] fields from Base64 strings, so the pin and puk are sent encoded.
	 */
	private static final String PIN = "MTIzNDU2"; // 123456
	private static final String PUK = "MTIzNDU2Nzg5MA=="; // 1234567890
	/**
	 * The simulation's exports must equal this file byte for byte.
	 */
	private static final Path SAMPLE = Path.of("src/main/java/torvetra/commands/sim/tse-export-sample.tar");

	/**
	 * A new folder per test gives each test its own card, because the stub keeps one card per
	 * mount path for as long as the JVM runs.
	 */
	@TempDir
	Path dir;
	private HttpServer server;

	private void start(boolean simulation, String mountPoint) throws IOException {
		Path settings = dir.resolve("test.properties");
		// simulation is written as true or false, which is what parseBoolean in TorveTra expects.
		Files.writeString(settings, "port=0\nmountpoint=" + mountPoint + "\nsignpass=kasse\nadminpass=admin\nsimulation="
				+ simulation + "\n");
		server = TorveTra.start(settings.toString());
	}

	/**
	 * Signing needs an initialized card and a successful check, in this order, as
	 * signingWaitsForASuccessfulCheck shows.
	 */
	private void ready() throws Exception {
		start(false, dir.toString());
		assertOk(admin("setup"));
		assertOk(admin("check"));
	}

	@AfterEach
	void stop() {
		// A delay of 0 frees the port at once, before the next test starts its own server.
		server.stop(0);
	}

	private HttpResponse<byte[]> send(String path, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + path))
				.POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	private JSONObject post(String path, String json) throws Exception {
		return (JSONObject) new JSONParser().parse(new String(send(path, json).body(), StandardCharsets.UTF_8));
	}

	private JSONObject admin(String cmd, String pin, String puk) throws Exception {
		// Uses the same clientid, kasse1, as sign.
		return post("/admin", "{\"pass\":\"admin\",\"cmd\":\"" + cmd + "\",\"pin\":\"" + pin + "\",\"puk\":\"" + puk
				+ "\",\"clientid\":\"kasse1\"}");
	}

	private JSONObject admin(String cmd) throws Exception {
		return admin(cmd, PIN, PUK);
	}

	private JSONObject sign(String cmd) throws Exception {
		return post("/sign", "{\"pass\":\"kasse\",\"cmd\":\"" + cmd + "\",\"clientid\":\"kasse1\",\"value\":\"Beleg^7.00\"}");
	}

	private static void assertOk(JSONObject result) {
		assertEquals("OK", result.get("status"), result.toString());
	}

	private static void assertError(JSONObject result, String msgPart) {
		assertEquals("ERROR", result.get("status"), result.toString());
		assertTrue(((String) result.get("msg")).contains(msgPart), result.toString());
	}

	private static void assertMsg(JSONObject result, String... parts) {
		assertOk(result);
		for (String part : parts)
			assertTrue(((String) result.get("msg")).contains(part), result.toString());
	}

	/** Signiert mit den drei Kommandos; Transaktionsnummer und Signaturzähler steigen. */
	private void assertSignCommands() throws Exception {
		// -1 marks that nothing has been signed yet, so the first transaction number is accepted
		// without comparison.
		long lastTrans = -1;
		long lastCounter = -1;
		for (String cmd : new String[] { "signorders", "signnormalbill", "signfreecontent" }) {
			JSONObject result = sign(cmd);
			assertOk(result);
			assertEquals("ecdsa-plain-SHA384", result.get("sigalg"));
			// Each sign command must use the next transaction number, while the signature counter
			// only has to grow. It can grow by more than one, since start and finish each sign.
			assertTrue(lastTrans < 0 || (Long) result.get("trans") == lastTrans + 1, result.toString());
			assertTrue((Long) result.get("sigcounter") > lastCounter, result.toString());
			lastTrans = (Long) result.get("trans");
			lastCounter = (Long) result.get("sigcounter");
		}
	}

	private static List<String> tarNames(byte[] tar) throws IOException {
		List<String> names = new ArrayList<>();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new ByteArrayInputStream(tar))) {
			for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
				names.add(entry.getName());
		}
		return names;
	}

	/**
	 * Matches the tse-export- prefix that TseStatus.getTarExportFile uses in the system temp
	 * directory.
	 */
	private static Set<Path> exportFiles() throws IOException {
		try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return files.filter(p -> p.getFileName().toString().startsWith("tse-export-")).collect(Collectors.toSet());
		}
	}

	/** exportlocal schreibt genau eine neue Datei; liefert ihren Inhalt. */
	private byte[] exportLocal() throws Exception {
		// The difference between the file sets taken before and after the export isolates the one
		// new file, even with leftovers from earlier runs; the file is then deleted.
		Set<Path> files = exportFiles();
		assertMsg(admin("exportlocal"), "Export completed");
		Set<Path> written = exportFiles();
		written.removeAll(files);
		assertEquals(1, written.size());
		Path file = written.iterator().next();
		byte[] tar = Files.readAllBytes(file);
		Files.delete(file);
		return tar;
	}

	@Test
	void setupInitializesTheCard() throws Exception {
		start(false, dir.toString());
		assertMsg(admin("setup"), "Worm State: TSE is initialized", "hasValidTime: true");
	}

	@Test
	void signingWaitsForASuccessfulCheck() throws Exception {
		start(false, dir.toString());
		// Before setup the check fails.
		assertError(admin("check"), "Self test Exception");
		assertOk(admin("setup"));
		// setup alone does not allow signing until a check has succeeded.
		assertError(sign("signorders"), "TSE not ready");
		assertMsg(admin("check"), "OK");
		assertOk(sign("signorders"));
	}

	@Test
	void signCommandsSignTheValue() throws Exception {
		ready();
		assertSignCommands();
		assertError(sign("signsomething"), "No valid command sent: signsomething");
		// Three sign commands at two signatures each, one for start and one for finish, give 6.
		assertMsg(admin("getinfo"), "Created Signatures: 6", "Worm State: TSE is initialized");
	}

	@Test
	void exportsHandOverTheTar() throws Exception {
		ready();
		assertOk(sign("signnormalbill"));
		// One signed bill gives two log messages, each with a .log and a .sig entry, plus the
		// certificate: 5 entries.
		assertEquals(List.of("log-1.log", "log-1.sig", "log-2.log", "log-2.sig", "certificate.der"), tarNames(exportLocal()));

		HttpResponse<byte[]> download = send("/admin", "{\"pass\":\"admin\",\"cmd\":\"exportdownload\"}");
		assertEquals("application/x-tar", download.headers().firstValue("Content-Type").get().trim());
		assertEquals(5, tarNames(download.body()).size());
	}

	@Test
	void selftestAndLog() throws Exception {
		start(false, dir.toString());
		assertOk(admin("setup"));
		assertMsg(admin("selftest"), "Self Test completed");
		assertMsg(admin("forceselftest"), "Self Test completed");
		assertMsg(admin("getlog"), "Completed Setup", "Completed Self Test");
	}

	@Test
	void userunblockSetsANewPin() throws Exception {
		start(false, dir.toString());
		assertOk(admin("setup"));
		String wrongPin = "OTk5OTk5";
		// The PIN allows three tries; each wrong PIN lowers the count, 3 to 2 to 1 to 0.
		assertError(admin("check", wrongPin, PUK), "remaining retries: 2");
		assertError(admin("check", wrongPin, PUK), "remaining retries: 1");
		assertError(admin("check", wrongPin, PUK), "remaining retries: 0");
		// With 0 tries left even the correct PIN is refused.
		assertError(admin("check"), "PIN blocked");

		String newPin = "NjU0MzIx";
		// A PIN given in the place of the PUK fails the PUK check, so no new PIN is set.
		assertError(admin("userunblock", newPin, PIN), "WormAuthenticationFailedException");
		assertMsg(admin("userunblock", newPin, PUK), "User unblocked");
		// After the unblock the old PIN no longer works.
		assertError(admin("check"), "wrong PIN");
		assertMsg(admin("check", newPin, PUK), "OK");
	}

	@Test
	void decomEndsSigning() throws Exception {
		ready();
		assertMsg(admin("decom"), "Decommission completed");
		assertMsg(admin("getinfo"), "TSE decommissioned");
		assertError(sign("signorders"), "No signing possible");
	}

	@Test
	void factoryResetLeavesAnUninitializedCard() throws Exception {
		ready();
		assertOk(sign("signorders"));
		JSONObject reset = admin("factory_reset");
		// factory_reset returns the card to its new state, so the one signed order no longer
		// counts.
		assertMsg(reset, "TSE is uninitialized", "Created Signatures: 0");
		assertMsg(admin("setup"), "TSE is initialized");
	}

	@Test
	void setupOnAnInitializedCardIsRefused() throws Exception {
		ready();
		assertError(admin("setup"), "TSE was already intialized - setup not done");
	}

	@Test
	void requestsAreChecked() throws Exception {
		start(false, dir.toString());
		assertError(post("/sign", "{\"pass\":\"falsch\",\"cmd\":\"signorders\",\"value\":\"x\"}"), "Wrong password");
		// Each endpoint accepts only its own password: the till password is refused on /admin.
		assertError(post("/admin", "{\"pass\":\"kasse\",\"cmd\":\"setup\"}"), "Wrong password");
		assertError(admin("reboot"), "No valid command sent: reboot");
		// A body that is not JSON makes Jackson throw, which becomes Invalid request.
		assertError(post("/admin", "kein json"), "Invalid request");
	}

	@Test
	void missingMountPointIsReported() throws Exception {
		// The folder does not exist, so opening the store fails.
		start(false, dir.resolve("fehlt").toString());
		assertError(admin("setup"), "Exception");
		assertError(admin("getinfo"), "WormStore cannot be opened");
	}

	@Test
	void simulationAnswersWithDemoValues() throws Exception {
		// The simulation works with a missing mount point, because it does not open a card.
		start(true, dir.resolve("fehlt").toString());
		// Even in simulation, signing is refused until a check has succeeded.
		assertError(sign("signorders"), "Last TSE check was not successful");
		assertMsg(admin("check"), "OK");
		assertSignCommands();

		assertMsg(admin("setup"), "Time updated");
		assertMsg(admin("getinfo"), "Demo-Werte");
		assertMsg(admin("selftest"), "Self Test completed");
		assertMsg(admin("userunblock"), "User unblocked");
		assertMsg(admin("decom"), "Decommission completed");
		assertMsg(admin("getlog"), "Simuliere Self Test");

		byte[] sample = Files.readAllBytes(SAMPLE);
		assertArrayEquals(sample, exportLocal());
		for (String cmd : new String[] { "exportdownload", "exportdemodownload" })
			assertArrayEquals(sample, send("/admin", "{\"pass\":\"admin\",\"cmd\":\"" + cmd + "\"}").body());
	}
}
