/*
 * Reads a properties file, stores the sign and admin passwords in static correctPass fields of the
 * command classes and serves /sign and /admin on a JDK HTTP server. For each request, Jackson
 * parses the body into the command class that the simulation flag chose once at start. After the
 * password check the command gets the mount point, the log and the exchange, runs against the one
 * TseStatus that all requests share, and its result goes back as JSON.
 */
package torvetra;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import torvetra.commands.CommandResult;
import torvetra.commands.ITseCommand;
import torvetra.commands.TseAdminCommand;
import torvetra.commands.TseSignCommand;
import torvetra.commands.sim.TseAdminCommandSimulation;
import torvetra.commands.sim.TseSignCommandSimulation;

/**
 * Startet den Dienst: /sign für die Kasse, /admin für die Verwaltung der TSE.
 */
public class TorveTra {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] args) throws IOException {
		// Without an argument the settings file is looked up relative to the working directory.
		start(args.length > 0 ? args[0] : "torvetra.properties");
	}

	/**
	 * @param settingsFile Einstellungen: port, mountpoint, signpass, adminpass, simulation.
	 */
	public static HttpServer start(String settingsFile) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		// parseBoolean gives false for a missing or unknown value, so without this setting the
		// real TSE commands are used.
		boolean simulation = Boolean.parseBoolean(settings.getProperty("simulation"));
		String mountPoint = settings.getProperty("mountpoint");
		TseSignCommand.correctPass = settings.getProperty("signpass");
		TseSignCommandSimulation.correctPass = settings.getProperty("signpass");
		TseAdminCommand.correctPass = settings.getProperty("adminpass");
		TseAdminCommandSimulation.correctPass = settings.getProperty("adminpass");

		TorveTraLog log = new TorveTraLog();
		ITseStatus tseStatus = new TseStatus();
		Class<? extends ITseCommand> signClass = simulation ? TseSignCommandSimulation.class : TseSignCommand.class;
		Class<? extends ITseCommand> adminClass = simulation ? TseAdminCommandSimulation.class : TseAdminCommand.class;

		// Port 0 lets the system choose a free port, which the test relies on; a missing port
		// makes parseInt throw, and then no server starts.
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("port"))), 0);
		server.createContext("/sign", exchange -> handle(exchange, signClass, mountPoint, log, tseStatus));
		server.createContext("/admin", exchange -> handle(exchange, adminClass, mountPoint, log, tseStatus));
		server.start();
		log.log0("TorveTra gestartet auf Port " + server.getAddress().getPort() + (simulation ? " (Simulation)" : ""));
		return server;
	}

	private static void handle(HttpExchange exchange, Class<? extends ITseCommand> cmdClass, String mountPoint,
			TorveTraLog log, ITseStatus tseStatus) throws IOException {
		CommandResult result;
		try {
			ITseCommand command = MAPPER.readValue(exchange.getRequestBody(), cmdClass);
			// correctPass is read by reflection from the static field of the chosen class. If the
			// settings lack that password, the field is null and equals throws, which ends as
			// Invalid request.
			if (!cmdClass.getField("correctPass").get(null).equals(command.getPass())) {
				result = new CommandResult(false, "Wrong password");
			} else {
				command.setMountPoint(mountPoint);
				command.setLogger(log);
				command.setHttpExchange(exchange);
				result = command.doCmd(tseStatus);
				// Das Kommando hat schon selbst geantwortet (Download)
				if (exchange.getResponseCode() != -1)
					return;
			}
		} catch (Exception e) {
			// Unparsable JSON, a failing reflection lookup and any exception thrown out of doCmd
			// all become an error result here.
			result = new CommandResult(false, "Invalid request: " + e.getMessage());
		}
		byte[] body = result.resultToTransmit().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// Every answer, errors included, is sent with HTTP status 200, so a client must read the
		// outcome from the JSON status field.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
