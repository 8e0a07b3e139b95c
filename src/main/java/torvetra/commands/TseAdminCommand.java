/*
 * Runs administrative commands against a secure WORM storage element mounted at mountPoint,
 * selected by the cmd string in doCmd. The commands are setup, factory reset, info readout,
 * decommissioning, tar export to a file or into an HTTP response, self test, log retrieval, health
 * check and admin unblock. Nearly every operation opens its own WormStore and closes it when done;
 * setup is the exception, as it hands its open store to infoTask. The shared ITseStatus carries a
 * busy flag that the file export and the health check set and clear, plus the last check result
 * and whether the device time has been set. Every outcome is returned as a CommandResult holding
 * an ok flag and a text.
 */
package torvetra.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.secureflashcard.wormapi.WormAuthenticationFailedException;
import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormExportTarCallback;
import com.secureflashcard.wormapi.WormInformation;
import com.secureflashcard.wormapi.WormInitializationState;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormUserId;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import torvetra.ITseStatus;

public class TseAdminCommand extends BaseTseCommand {

	/**
	 * PUK for the admin user, passed to tse_setup during setup and to user_unblock when
	 * unblocking.
	 */
	public byte[] puk;

	@JsonIgnore
	public static String correctPass = "";
	/**
	 * Credential seed, passed as its UTF-8 bytes to both tse_setup calls in setupTask.
	 */
	@JsonIgnore
	private final String credseed = "SwissbitSwissbit";

	@Override
	public String toString() {
		return "Tsecmd [pass=" + pass + ", pin=" + Arrays.toString(pin) + ", puk=" + Arrays.toString(puk)
				+ ", cmd=" + cmd + "]";
	}

	/**
	 * Matches cmd against each known command in turn and returns on the first hit. cmd must be
	 * non-null, because the first compareTo call throws NullPointerException on null. An unknown
	 * command returns a failed result that echoes the text sent.
	 */
	@Override
	public CommandResult doCmd(ITseStatus tseStatus) {

		if (cmd.compareTo("factory_reset") == 0)
			return setup(tseStatus, true);

		if (cmd.compareTo("setup") == 0)
			return setup(tseStatus, false);

		if (cmd.compareTo("getinfo") == 0)
			return infoTask(null);

		if (cmd.compareTo("decom") == 0)
			return decom(clientid);

		if (cmd.compareTo("exportlocal") == 0)
			return export_to_local_tmp(tseStatus);

		if (cmd.compareTo("exportdownload") == 0)
			return exportdownload(httpExchange);

		if (cmd.compareTo("forceselftest") == 0)
			return selftest(tseStatus, true);

		if (cmd.compareTo("selftest") == 0)
			return selftest(tseStatus, false);

		if (cmd.compareTo("getlog") == 0)
			return getlog();

		if (cmd.compareTo("check") == 0)
			return check(tseStatus);

		if (cmd.compareTo("userunblock") == 0)
			return userunblock(tseStatus);

		return new CommandResult(false, "No valid command sent: " + cmd);
	}

	private CommandResult selftest(ITseStatus tseStatus, boolean forceTest) {

		return TseCmdExecutor.selftest(tseStatus, forceTest, mountPoint, clientid, logger, pin);
	}

	private CommandResult decom(String clientid) {

		return TseCmdExecutor.decom(mountPoint, clientid, logger);
	}

	/**
	 * Runs either a factory reset or a first-time setup on one open store. On success the result
	 * text is the infoTask report for that same store; on failure it is the failing result's text.
	 * Any Throwable, including errors thrown inside factoryReset or setupTask, becomes a failed
	 * result with the message.
	 */
	public CommandResult setup(ITseStatus tseStatus, boolean factoryReset) {

		// The store is opened once and closed by try-with-resources; infoTask gets this instance
		// and leaves it open because it does not own it.
		try (WormStore wormStore = new WormStore(mountPoint)) {

			String out = "";
			CommandResult res = null;
			if (factoryReset) {
				res = factoryReset(tseStatus, wormStore);
			} else {
				res = setupTask(tseStatus, wormStore);
			}
			// res is always non-null here, since both branches assign a CommandResult.
			if (res.isOk()) {
				logger.log2("Start InfoTask");
				out += infoTask(wormStore).toString() + "\n";
				logger.log2("Completed InfoTask. Out=" + out);
			} else {
				out = res.toString() + "\n";
			}
			return new CommandResult(res.isOk(), out);

		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, "Exception: " + e.getMessage());
		}
	}

	/**
	 * Unblocks the admin user by passing the PUK and the pin field to user_unblock, using a store
	 * opened just for this call.
	 */
	private CommandResult userunblock(ITseStatus tseStatus) {

		try (WormStore wormStore = new WormStore(mountPoint)) {
			
			logger.log2("Start userunblock");

			wormStore.user_unblock(WormUserId.WORM_USER_ADMIN, puk, pin);
			
			logger.log2("Completed userunblock");

			return new CommandResult(true, "User unblocked");

		} catch (WormAuthenticationFailedException authEx) {
			// A failed PUK check is reported with its own prefix, so callers can tell it apart
			// from other errors, which fall through to the generic Throwable branch below.
			return new CommandResult(false, "WormAuthenticationFailedException: " + authEx.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, "Exception: " + e.getMessage());
		}

	}

	/**
	 * Calls tse_factoryReset and then a self test. Any exception thrown by the reset itself is not
	 * caught here and reaches the catch in setup.
	 */
	private CommandResult factoryReset(ITseStatus tseStatus, WormStore wormStore) {

		String log = "";

		// Start Factory Reset
		wormStore.tse_factoryReset();

		// Self Test is needed after factory reset
		try {
			logger.log0("Start Self Test");
			wormStore.tse_runSelfTest(clientid);
			logger.log0("Completed Self Test");
			log += "Self Test completed. ";
		}

		// catches the exception (normal behaviour)
		catch (WormException e) {
			// After a reset no client is registered, so this specific error counts as success. Any
			// other WormException fails with the text collected so far.
			if (e.error() == WormError.WORM_ERROR_CLIENT_NOT_REGISTERED) {
				return new CommandResult(true, log);
			} else {
				log += "Eception: " + e.getMessage();
				return new CommandResult(false, log);
			}
		}
		return new CommandResult(true, log);

	}

	/**
	 * Setup order: check that the state is uninitialized, run a self test and ignore its
	 * exception, call tse_setup, log in as admin, set the time, then register clientid. Exceptions
	 * from tse_setup, login, time update or registration propagate to setup().
	 */
	private CommandResult setupTask(ITseStatus tseStatus, WormStore wormStore) {

		String log = "";

		// TSE Setup can only be done if in uninitialized state
		WormInitializationState initState = wormStore.info().initializationState();
		logger.log0("TSE init state = " + initState.toString());
		log += "Init state = " + initState.toString() + ".";
		// Any state other than uninitialized, including decommissioned, stops here without
		// touching the device.
		if (initState != WormInitializationState.WORM_INIT_UNINITIALIZED) {
			logger.log0("TSE was already intialized - setup not done");
			log += "TSE was already intialized - setup not done";
			return new CommandResult(false, log);
		}

		// First Self Test must be called, but throws Exception that is normal.
		try {
			logger.log0("Start a self test before doing the setup. An exception WORM_ERROR_CLIENT_NOT_REGISTERED is expected");
			wormStore.tse_runSelfTest(clientid);
		} catch (WormException wormException) {
			logger.log0("Self Test returned with this exception: " + wormException.getMessage());
		}

		// Setup of TSE with credential seed, PIN/PUK and ClientID
		logger.log0("Start Setup");
		// The pin field is passed in both PIN positions, so the admin PIN and the time-admin PIN
		// get the same value.
		wormStore.tse_setup(credseed.getBytes(StandardCharsets.UTF_8), puk, pin, pin, clientid);
		logger.log0("Completed Setup");
		log += "Setup completed. ";

		// Login is necessary to register a client and to set the TSE time
		logger.log2("Start Login");
		wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin);
		logger.log2("Logged in");

		// TSE Time must be set
		long timestamp = System.currentTimeMillis() / 1000L;
		// The time is given in whole seconds since the epoch; for example 5999 ms becomes 5 after
		// the integer division.
		wormStore.tse_updateTime(timestamp);
		log += "Time updated";

		// Repeat the setup if the TSE still has no valid time
		if (!wormStore.info().hasValidTime()) {
			wormStore.tse_setup(credseed.getBytes(StandardCharsets.UTF_8), puk, pin, pin, clientid);
		}

		// Register new ClientID to TSE
		wormStore.tse_registerClient(clientid);

		logger.log0("Client registered: " + clientid);
		return new CommandResult(true, log);

	}

	/**
	 * Builds a multi-line text report of the device's state. Pass null to have a store opened and
	 * closed here, or pass an open store to reuse it without closing it.
	 */
	private CommandResult infoTask(WormStore wormStore) {

		// Ownership is recorded before wormStore is reassigned, so the finally block closes only a
		// store opened in this method.
		boolean ownStore = wormStore == null;
		try {
			if (ownStore)
				wormStore = new WormStore(mountPoint);
		} catch (Exception e) {
			return new CommandResult(false, "WormStore cannot be opened: " + e.getMessage());
		}

		// information is closed at the end of the block, while the other values are read through
		// fresh wormStore.info() calls.
		try (WormInformation information = wormStore.info()) {
			
			// Anzahl der verbleibenden Signaturen auslesen
			long remainingSignatures = wormStore.info().remainingSignatures();
			String remainingSignaturesTxt = "Anzahl verbleibender Signaturen: " + remainingSignatures;
			if (remainingSignatures < 1) {
				remainingSignaturesTxt += " (TSE auswechseln!)";
			}

			// Zertifikats gültigkeit auswerten
			long certExpirationDate = wormStore.info().certificateExpirationDate();
			long timestamp = System.currentTimeMillis() / 1000L;
			String certValidTxt = "";
			// The expiration date is compared in seconds; a date equal to the current second
			// already counts as expired.
			if (certExpirationDate <= timestamp)
				certValidTxt = "Zertifikat ist abgelaufen! TSE auswechseln!\n";
			
			// InitState auslesen
			String initStateStr = "TSE initialization state undefined";
			WormInitializationState initState = wormStore.info().initializationState();
			// A state that matches none of the three checks keeps the "undefined" text.
			if (initState == WormInitializationState.WORM_INIT_DECOMMISSIONED)
				initStateStr = "TSE decommissioned";
			else if (initState == WormInitializationState.WORM_INIT_INITIALIZED)
				initStateStr = "TSE is initialized";
			else if (initState == WormInitializationState.WORM_INIT_UNINITIALIZED)
				initStateStr = "TSE is uninitialized";
			
			// CustomizationIdentifier auslesen 
			byte[] customizationIdentifier = wormStore.info().customizationIdentifier();
			String custIdent = bytesToHex(customizationIdentifier);
			
			// Infos über die TSE anfügen
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String text = "TseDescription: " + information.tseDescription() + "\n";
			text += "Serial Number: " + bytesToHex(information.tseSerialNumber()) + "\n";
			text += "Hardware Version: " + information.hardwareVersion() + "\n";
			text += "Size: " + information.size() + "\n";
			text += "Tar Export Size: " + information.tarExportSize() + "\n";
			text += "Public Key: " + bytesToHex(information.tsePublicKey()) + "\n";
			// certificateExpirationDate is in seconds and SimpleDateFormat expects milliseconds,
			// so 1000 seconds becomes 1000000 ms before formatting in the default time zone.
			text += "certificateExpirationDate: " + dateFormat.format(information.certificateExpirationDate() * 1000L)
					+ "\n";
			text += "Created Signatures: " + information.createdSignatures() + "\n";
			text += "hasValidTime: " + information.hasValidTime() + "\n";
			text += "Worm State: " + initStateStr + "\n";
			text += "IsCtssInterfaceActive = " + wormStore.info().isCtssInterfaceActive() + "\n";
			text += "HasChangedAdminPin = " + wormStore.info().hasChangedAdminPin() + "\n";
			text += "HadChangedTimeAdminPin = " + wormStore.info().hasChangedTimeAdminPin() + "\n";
			text += "HasChangedPUK = " + wormStore.info().hasChangedPuk() + "\n";
			text += "IsDeveloppmentFirmware = " + wormStore.info().isDevelopmentFirmware() + "\n";
			text += "Software version = " + wormStore.info().softwareVersion() + "\n";
			text += "Needs replacement = " + wormStore.flashHealthSummary().needsReplacement() + "\n";
			text += "CustomizationIdentifier = " + custIdent + "\n";
			text += "Form Factor of TSE=" + wormStore.info().formFactor() + "\n";
			text += remainingSignaturesTxt + "\n";
			text += certValidTxt;
			
			return new CommandResult(true, text);
		} catch (Exception e) {
			return new CommandResult(false, e.getMessage());
		} finally {
			// If opening the store failed, the method has already returned above, so wormStore is
			// never null when it is closed here.
			if (ownStore)
				wormStore.close();
		}
	}

	/**
	 * Writes the tar export into the file named by tseStatus.getTarExportFile(). The busy flag is
	 * set first and is cleared on every path after that, whether the store fails to open or the
	 * export succeeds or fails.
	 */
	private CommandResult export_to_local_tmp(ITseStatus tseStatus) {

		if (tseStatus.isBusy()) {
			return new CommandResult(false, "TSE is busy");
		}

		// Set before opening the store, so a concurrent export or check sees the device as busy
		// and returns "TSE is busy".
		tseStatus.setIsBusy(true);

		final WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		} catch (Exception e) {
			tseStatus.setIsBusy(false);
			return new CommandResult(false, "WormStore cannot be opened: " + e.getMessage());
		}

		final String exportFile = tseStatus.getTarExportFile();

		// Callback to fetch all data
		WormExportTarCallback callback = new WormExportTarCallback() {
			@Override
			public int onNewData(byte[] data) {

				// Each chunk reopens the file in append mode, so chunks are written in delivery
				// order, and any content already in the file stays in front of them.
				try (FileOutputStream output = new FileOutputStream(exportFile, true)) {
					output.write(data);
					return 0;
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException turns into -1 instead of 0, which is what this callback hands
					// back to export_tar to signal a failed chunk.
					return -1;
				}
			}
		};

		try {
			wormStore.export_tar(callback);
		} catch (Exception e) {
			return new CommandResult(false, "Exception: " + e.getMessage());
		} finally {
			// Runs whether export_tar returns or throws, so the store is closed and the busy flag
			// is cleared in both cases.
			wormStore.close();
			tseStatus.setIsBusy(false);
		}
		return new CommandResult(true, "Export completed");
	}

	// Streams the tar export directly into the HTTP response
	private CommandResult exportdownload(HttpExchange exchange) {

		System.out.println("Start TSE Tar-Download");

		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		} catch (Exception e) {
			return new CommandResult(false, "WormStore cannot be opened: " + e.getMessage());
		}

		// Headers must be set before sendResponseHeaders, because the HttpServer API sends them
		// with that call.
		exchange.getResponseHeaders().set("Content-Type", "application/x-tar ");
		exchange.getResponseHeaders().add("Content-Disposition", "filename=tse-export.tar");

		try {
			// A length of 0 tells HttpServer to use chunked transfer encoding, so the tar can be
			// streamed without knowing its size in advance.
			exchange.sendResponseHeaders(200, 0);
			System.out.println("Tar-Download: Header 200 sent");
		} catch (IOException e3) {
			e3.printStackTrace();
			wormStore.close();
			return new CommandResult(false, "Cannot send data: " + e3.getMessage());
		}

		// Callback to fetch all data
		WormExportTarCallback callback = new WormExportTarCallback() {
			@Override
			public int onNewData(byte[] data) {
				try {
					// Each chunk is written straight to the response body as it arrives from
					// export_tar.
					exchange.getResponseBody().write(data);
					return 0;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
		};

		// There is no catch here: an exception from export_tar closes the store and then
		// propagates to the caller, and the body and exchange are not closed in this method.
		try {
			wormStore.export_tar(callback);
		} finally {
			wormStore.close();
		}
		
		System.out.println("Tar-Download: Content sent");
		try {
			// Closing the response body ends the chunked stream; only after that is the exchange
			// itself closed.
			exchange.getResponseBody().close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return new CommandResult(false, "Problem: " + e1.getMessage());
		}
		exchange.close();
		System.out.println("Tar-Download: Closed HttpExchange");
		return new CommandResult(true, "Export completed");
	}

	private CommandResult export_sollte_geht_aber_nicht(HttpExchange exchange) {

		File tempFile;
		try {
			tempFile = File.createTempFile("tseoutput", null);
			logger.log2("Use temporary file: " + tempFile.getName());
		} catch (IOException e2) {
			e2.printStackTrace();
			return new CommandResult(false, "tmp file not created");
		}

		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		} catch (Exception e) {
			return new CommandResult(false, "WormStore cannot be opened: " + e.getMessage());
		}

		// Callback to fetch all data
		WormExportTarCallback callback = new WormExportTarCallback() {
			@Override
			public int onNewData(byte[] data) {
				try (FileOutputStream output = new FileOutputStream(tempFile, true)) {
					output.write(data);
					return 0;
				} catch (IOException e1) {
					e1.printStackTrace();
					return -1;
				}
			}
		};

		// Export the tar file to temporary file for download
		wormStore.export_tar(callback);
		wormStore.close();

		exchange.getResponseHeaders().set("Content-Type", "application/x-tar ");
		exchange.getResponseHeaders().add("Content-Disposition", "filename=tse-export.tar");

		try {
			sendFileResponse(tempFile, exchange);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new CommandResult(true, "Export completed");
	}

	private void sendFileResponse(File exportedFile, HttpExchange exchange) throws IOException {
		OutputStream outputStream = null;
		InputStream is = null;
		try {
			is = new FileInputStream(exportedFile);
			exchange.sendResponseHeaders(200, exportedFile.length());
			outputStream = exchange.getResponseBody();

			int read = 0;
			byte[] bytes = new byte[4096];

			while ((read = is.read(bytes)) != -1) {
				logger.log2("Ein Chunk");
				outputStream.write(bytes, 0, read);
			}
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	private CommandResult export_failed(HttpExchange exchange) {

		WormStore wormStore;
		try {
			wormStore = new WormStore(mountPoint);
		} catch (Exception e) {
			return new CommandResult(false, "WormStore cannot be opened: " + e.getMessage());
		}

		exchange.getResponseHeaders().set("Content-Type", "application/x-tar ");
		exchange.getResponseHeaders().add("Content-Disposition", "filename=tse-export.tar");

		try {
			exchange.sendResponseHeaders(200, 0);
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		// Callback to fetch all data
		WormExportTarCallback callback = new WormExportTarCallback() {
			@Override
			public int onNewData(byte[] data) {
				try (BufferedOutputStream out = new BufferedOutputStream(exchange.getResponseBody())) {
					out.write(data);
					return 0;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		};

		// Export the tar file directly into the response body
		wormStore.export_tar(callback);
		wormStore.close();
		try {
			exchange.getResponseBody().flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return new CommandResult(true, "Export completed");
	}

	/**
	 * Returns the logger's collected output as the result text; it needs no store or status
	 * access.
	 */
	private static CommandResult getlog() {

		return new CommandResult(true, logger.output(false));
	}

	/**
	 * Health check run under the busy flag. It makes sure a self test has passed and is not due
	 * soon, that signatures remain, that the certificate is valid and that the device is
	 * initialized. It then logs in, re-registers clientid and runs the time check.
	 */
	private CommandResult check(ITseStatus tseStatus) {

		if (tseStatus.isBusy())
			return new CommandResult(false, "TSE is busy");

		// When isCheckUseful says the last check is recent enough, this returns OK without
		// touching the device and without changing the busy flag or the last result.
		if (!tseStatus.isCheckUseful()) {
			logger.log2("Ignore Check request - last check not that far in the past");
			return new CommandResult(true, "OK");
		}

		tseStatus.setIsBusy(true);
		// The result is preset to false, so every early exit below leaves the last check marked as
		// failed unless the time check later succeeds.
		tseStatus.setLastCheckResult(false);
		logger.log2("Check for TSE Status and availability");

		try (WormStore wormStore = new WormStore(mountPoint)) {

			if (!wormStore.info().hasPassedSelfTest()) {
				logger.log0(
						"TSE has no valid self test due to info from WormInformation instance. Start self test now.");
				CommandResult cres = TseCmdExecutor.selftest(tseStatus, true, mountPoint, clientid, logger, pin);
				if (!cres.isOk()) {
					tseStatus.setIsBusy(false);
					return cres;
				}
			}

			long timeUntilNextSelfTestInSeconds = wormStore.info().timeUntilNextSelfTest();
			// The threshold is 4 × 3600 = 14400 seconds: a self test due in 3 hours (10800 s)
			// triggers one now, while one due in 5 hours (18000 s) does not.
			if (timeUntilNextSelfTestInSeconds < 4 * 3600) {
				logger.log0(
						"TSE has no valid self test because next self test is in less than 4 hours. Start self test now.");
				CommandResult cres = TseCmdExecutor.selftest(tseStatus, true, mountPoint, clientid, logger, pin);
				if (!cres.isOk()) {
					tseStatus.setIsBusy(false);
					return cres;
				}
			}

			// If no signatures are left on the TSE, it is useless
			long remainingSignatures = wormStore.info().remainingSignatures();
			if (remainingSignatures < 1) {
				logger.log0("No more available TSE signatures");
				tseStatus.setIsBusy(false);
				return new CommandResult(false, "No more available TSE signatures!");
			}

			// The certificate of the TSE must not be expired
			long certExpirationDate = wormStore.info().certificateExpirationDate();
			long timestamp = System.currentTimeMillis() / 1000L;
			if (certExpirationDate <= timestamp) {
				logger.log0("Certificate of TSE has expired");
				tseStatus.setIsBusy(false);
				return new CommandResult(false, "Certificate of TSE has expired!");
			}

			// Just in case: Is the initialization state set as expected?
			if (wormStore.info().initializationState() != WormInitializationState.WORM_INIT_INITIALIZED) {
				tseStatus.setIsBusy(false);
				return new CommandResult(false, "WormStore not initialized - do not try to log in. Stopping check.");
			}

			// Login is needed to register
			wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin);

			// register it to be sure
			wormStore.tse_registerClient(clientid);

			// Do a Time Check and Update: TSE Time set needed?, set TSE time?, self test
			// needed?
			boolean timeCheck = doTimeCheckAndUpdate(tseStatus);

			// The busy flag is cleared before the outcome is recorded; setSuccessfulCheckIsDone is
			// called only when the time check passed.
			tseStatus.setIsBusy(false);
			if (timeCheck) {
				tseStatus.setLastCheckResult(true);
				tseStatus.setSuccessfulCheckIsDone();
				return new CommandResult(true, "OK");
			} else {
				tseStatus.setLastCheckResult(false);
				return new CommandResult(false, "Time check not successful");
			}

		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable clears the busy flag, so a failed check never leaves the device marked
			// busy; the last result stays false from the preset above.
			tseStatus.setIsBusy(false);
			return new CommandResult(false, "Exception: " + e.getMessage());
		}
	}

	/**
	 * Decides whether the time must be set, either because the device reports no valid time or
	 * because tseStatus says it is not set. If so it sets the time, and a failure there forces a
	 * self test. It then sets the time once more in every case and runs a self test if the device
	 * has not passed one. It returns false only when a self test fails or the final time update
	 * fails.
	 */
	private boolean doTimeCheckAndUpdate(ITseStatus tseStatus) {

		// check Time and update if neccessary
		long timestamp;
		boolean needToSetTime = false;
		boolean needSelfTest = false;

		timestamp = System.currentTimeMillis() / 1000L;

		// Opens its own store; an error while reading the time status is only logged and leaves
		// needToSetTime as decided so far.
		try (WormStore wormStore = new WormStore(mountPoint)) {

			boolean hasValidTime = wormStore.info().hasValidTime();
			if (!hasValidTime) {
				logger.log2("TSE has no valid time. Set time now.");
				needToSetTime = true;
			}
		} catch (Exception e) {
			logger.log0("TSE info about time status could not be retrieved: " + e.getMessage());
		}

		// The status object can demand a time sync even when the device itself reports a valid
		// time.
		if (!tseStatus.isTseTimeSet()) {
			logger.log2("TSE needs time sync because soon expiration of maxSyncTime after last time sync");
			needToSetTime = true;
		}

		// When this update throws, the self test below is forced rather than returning right away.
		if (needToSetTime) {
			try (WormStore wormStore = new WormStore(mountPoint)) {
				wormStore.tse_updateTime(timestamp);
				tseStatus.setTseTimeSet(true);
				logger.log2("TSE time is set");
			} catch (Exception e) {

				// if this goes wrong a self test is triggered
				needSelfTest = true;
				logger.log0("TSE update time resulted into an error so self test will be triggered. Error message: "
						+ e.getMessage());
			}
		}

		// The self test goes through TseCmdExecutor, which opens the store on its own.
		if (needSelfTest) {
			CommandResult cres = TseCmdExecutor.selftest(tseStatus, true, mountPoint, clientid, logger, pin);
			if (!cres.isOk()) {
				logger.log0("TSE self test went wrong");
				return false;
			}
		}

		// needSelfTest is reset so that, from here on, it reflects only the device's
		// hasPassedSelfTest state after the final time update.
		needSelfTest = false;
		// set time now
		try (WormStore wormStore = new WormStore(mountPoint)) {
			timestamp = System.currentTimeMillis() / 1000L;
			wormStore.tse_updateTime(timestamp);
			tseStatus.setTseTimeSet(true);
			logger.log2("TSE time is set");
			// The self test state is read on the same store right after the time update, and it
			// decides whether one more self test runs below.
			needSelfTest = !wormStore.info().hasPassedSelfTest();
		} catch (Exception e) {
			logger.log0("TSE update time resulted into an error: " + e.getMessage());
			return false;
		}

		if (needSelfTest) {
			CommandResult cres = TseCmdExecutor.selftest(tseStatus, true, mountPoint, clientid, logger, pin);
			if (!cres.isOk()) {
				logger.log0("TSE self test went wrong");
				return false;
			}
		}
		// Reached only after the final time update succeeded and any required self test returned
		// ok.
		return true;
	}
}
