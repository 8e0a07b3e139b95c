package torvetra.gen;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sun.net.httpserver.HttpExchange;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;
import torvetra.commands.CommandResult;

/**
 * Basis aller TSE-Kommandos: die Felder des Requests (von Jackson gelesen) und was der Dienst setzt.
 */
public class GeneralTseCommand {

	// Wartezeit auf eine belegte TSE
	private static final int WAIT_STEPS = 100;
	/**
	 * 100 steps of 100 ms, so a busy TSE is waited for at most about ten seconds.
	 */
	private static final long WAIT_STEP_MILLIS = 100;

	// Felder des Requests
	public String pass;
	public String cmd;
	public byte[] pin;
	public String clientid;

	protected String mountPoint;
	protected HttpExchange httpExchange;
	/**
	 * This is static, so setLogger on any command sets the logger for all commands.
	 */
	protected static TorveTraLog logger;

	/**
	 * This is the answer for a cmd that no subclass handles. A missing cmd shows as "null" in the
	 * message.
	 */
	public CommandResult doCmd(ITseStatus tseStatus) {
		return new CommandResult(false, "No valid command sent: " + cmd);
	}

	public String getPass() {
		return pass;
	}

	public String getCmd() {
		return cmd;
	}

	@JsonIgnore
	public String getMountPoint() {
		return mountPoint;
	}

	@JsonIgnore
	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	@JsonIgnore
	public void setLogger(TorveTraLog log) {
		logger = log;
	}

	@JsonIgnore
	public void setHttpExchange(HttpExchange httpExchange) {
		this.httpExchange = httpExchange;
	}

	/**
	 * Wartet begrenzt, solange die TSE belegt ist.
	 * @return ob die TSE frei ist.
	 */
	protected boolean waitForTseReady(ITseStatus tseStatus) {
		// isBusy is checked before each sleep, so the loop returns as soon as the TSE is free.
		for (int i = 0; i < WAIT_STEPS && tseStatus.isBusy(); i++) {
			try {
				Thread.sleep(WAIT_STEP_MILLIS);
			} catch (InterruptedException e) {
				// This restores the interrupt flag and reports the TSE as not ready instead of
				// waiting on.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return !tseStatus.isBusy();
	}
}
