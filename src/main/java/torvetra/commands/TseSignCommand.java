/*
 * Signs a client-supplied value as a TSE transaction, with the command name choosing one of three
 * process types. signvalue first brings the TSE to a ready state through makeTseReady and
 * waitForTseReady, then in one WormStore session finishes leftover transactions, starts and
 * finishes a transaction carrying the value, and gathers log time, counters, signature, serial
 * number, public key and certificate into a JSON result. It feeds time state back into ITseStatus,
 * clearing the time flag when a sync is due soon or the store reports no time set, so the next
 * command resynchronizes.
 */
package torvetra.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.secureflashcard.wormapi.WormEntry;
import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormTransactionResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;

import torvetra.ITseStatus;

/**
 * Command to sign values.
 */
public class TseSignCommand extends BaseTseCommand {

	// Wert (auch value), welcher signiert werden soll.
	public String value;
	
	@JsonIgnore
	public static String correctPass = "";
	
	@Override
	public CommandResult doCmd(ITseStatus tseStatus) {
		// compareTo returning 0 means exact equality, so any other spelling or casing falls
		// through to the failure that echoes the command.
		if (cmd.compareTo("signorders") == 0) {
			return signvalue(tseStatus, "Bestellung-V1");
		} else if (cmd.compareTo("signnormalbill") == 0) {
			return signvalue(tseStatus, "Kassenbeleg-V1");
		} else if (cmd.compareTo("signfreecontent") == 0) {
			return signvalue(tseStatus, "SonstigerVorgang");
		} else {
			return new CommandResult(false, "No valid command sent: " + cmd);
		}
	}

	/**
	 * Signs the value as a transaction of the given process type. Unfinished
	 * transactions are completed before the new transaction is started.
	 */
	private CommandResult signvalue(ITseStatus tseStatus, String processType) {
		CommandResult makeReadyResult = makeTseReady(tseStatus);
		if (!makeReadyResult.isOk())
			return new CommandResult(false, "TSE not ready");
		
		boolean tseIsReady = waitForTseReady(tseStatus);
		if (!tseIsReady)
			return new CommandResult(false, "TSE not ready");
		
		logger.log1("Starte Signierung");

		WormTransactionResponse response = null;
		try (WormStore wormStore = new WormStore(mountPoint);) {
			String sigAlg = WormStore.signatureAlgorithm();

			// Finishes transactions this client left open before a new one starts; on errors it
			// runs a self test between its retries.
			TseCmdExecutor.completeUnfinishedTransactions(wormStore, clientid, logger, 0);
			
			// The start carries empty data; the value is passed only at finish under the process
			// type, and the finish response supplies the number, counter, signature and serial
			// used below.
			response = wormStore.transaction_start(clientid, new byte[0], "");
			// The important call for making signature:
			response = wormStore.transaction_finish(clientid, response.transactionNumber(), value.getBytes(StandardCharsets.UTF_8), processType);

			WormEntry entry = wormStore.lastEntry();
			long time = response.logTime();
			long sigCounter = response.signatureCounter();
			long trans = response.transactionNumber();
			byte[] signature = response.signature();
			String signatureBase64 = Base64.getEncoder().encodeToString(signature);

			byte[] tseSerialNo = response.serialNumber();
			String serialNoBase64 = Base64.getEncoder().encodeToString(tseSerialNo);

			byte[] tsePublicKey = wormStore.info().tsePublicKey();
			String tsePublicKeyBase64 = Base64.getEncoder().encodeToString(tsePublicKey);
			
			// certificate for signature verification
			String tseCertificate = Base64.getEncoder().encodeToString(wormStore.getLogMessageCertificate());

			// Zero is excluded, so only a positive remaining time under 300 seconds clears the
			// flag: 120 clears it, while 0 or 600 leave it set.
			long timeUntilNextTimeSynchronization = wormStore.info().timeUntilNextTimeSynchronization();

			// Warnung, dass Zeitsynchronisation in 5 Minuten notig ist
			if (timeUntilNextTimeSynchronization != 0 && timeUntilNextTimeSynchronization < 5 * 60) {
				tseStatus.setTseTimeSet(false); // nächster Durchgang wird f. die Zeitsyncronisation sorgen.
			}

			logger.log1("  Last Transaction Details");
			logger.log1("  Log Time: " + time);
			logger.log1("  Signature Counter: " + sigCounter);
			logger.log1("  Transaction Number: " + trans);
			logger.log1("  Log Message Length: " + entry.logMessageLength());
			logger.log1("  Process Data Length: " + entry.processDataLength());
			logger.log1("  Log Message:\n" + bytesToHex(entry.readLogMessage()));
			logger.log1("  SigAlg: " + sigAlg);
			logger.log1("  Signature: " + signatureBase64);
			logger.log1("  TSESerialNo: " + serialNoBase64);
			logger.log1("  TSEPublicKey: " + tsePublicKeyBase64);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("logtime", time);
			jsonObject.put("trans", trans);
			jsonObject.put("sigcounter", sigCounter);
			jsonObject.put("sigalg", sigAlg);
			jsonObject.put("signature", signatureBase64);
			jsonObject.put("publickey", tsePublicKeyBase64);
			// The serial number goes out as uppercase hex in the JSON but is logged as Base64.
			jsonObject.put("serialno", bytesToHex(tseSerialNo));
			jsonObject.put("certificate", tseCertificate);

			return new CommandResult(true, jsonObject);
		} catch (WormException wormException) {
			// A missing-time error clears the flag so the next makeTseReady call updates the time
			// and registers the client again before signing.
			if (wormException.error().equals(WormError.WORM_ERROR_NO_TIME_SET)) {
				tseStatus.setTseTimeSet(false);

				return new CommandResult(false, "No signing possible: Exception because time was not set.");
			}

			wormException.printStackTrace();
			return new CommandResult(false, "No signing possible: Exception: " + wormException.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, "No signing possible: Exception: " + e.getMessage());
		}
	}

}
