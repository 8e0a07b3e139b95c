/*
 * Prepares the TSE for commands: makeTseReady, when the shared ITseStatus says the time is not
 * set, runs updateTime and then registerClient and writes the outcome back to that flag. Each
 * helper opens its own WormStore on mountPoint in try-with-resources and turns exceptions into a
 * failed CommandResult instead of throwing. bytesToHex formats byte arrays for logs and JSON.
 */
package torvetra.commands;

import com.secureflashcard.wormapi.WormAuthenticationFailedException;
import com.secureflashcard.wormapi.WormInitializationState;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormUserId;

import java.time.Instant;

import torvetra.ITseStatus;
import torvetra.gen.GeneralTseCommand;

public class BaseTseCommand extends GeneralTseCommand implements ITseCommand {

	/**
	 * first updatetime, then register client
	 */
	protected CommandResult makeTseReady(ITseStatus tseStatus) {
		if (!tseStatus.getLastCheckResult())
			return new CommandResult(false, "Last TSE check was not successful");
		
		// Once the flag is set this returns ok at once; clearing it elsewhere makes the next call
		// redo both steps.
		if (!tseStatus.isTseTimeSet()) {
			CommandResult resultOfUpdateTime = updateTime();
			if (resultOfUpdateTime.isOk()) {
				CommandResult resultOfRegisterClient = registerClient(clientid);
				// The flag follows the registration result, so a time update whose registration
				// fails is repeated on the next call.
				tseStatus.setTseTimeSet(resultOfRegisterClient.isOk());
				return resultOfRegisterClient;
			} else {
				tseStatus.setTseTimeSet(false);
				return resultOfUpdateTime;
			}
		} 
		return new CommandResult(true, "");
	}
	
	protected CommandResult registerClient(String clientid) {
		try (WormStore wormStore = new WormStore(mountPoint);) {
			wormStore.tse_registerClient(clientid); 
			return new CommandResult(true, "Completed Register Client with id " + clientid + " at TSE");
		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, "Register Client resulted in an exception: " + e.getMessage());
		}
	}
	
	protected CommandResult updateTime() {
		try (WormStore wormStore = new WormStore(mountPoint);) {
			
			long unixTime = Instant.now().getEpochSecond();
			logger.log2("Start Update Time with unixTime " + unixTime);
			
			// Only an initialized store gets the admin login; any other state fails before the PIN
			// is sent.
			if (wormStore.info().initializationState() != WormInitializationState.WORM_INIT_INITIALIZED)
				return new CommandResult(false, "WormStore not initialized - do notrtry to log in. Stopping update time.");

			wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin); 
			logger.log2("Logged in");
			wormStore.tse_updateTime(unixTime);
			logger.log2("Completed Update Time at TSE");
			return new CommandResult(true, "Completed Update Time at TSE");
		} catch (WormAuthenticationFailedException authException) {
			  // The retry count left after the failed login goes into both the log and the
			  // returned result.
			  String remainingMsg = "remaining retries = " + authException.remainingRetries;
			  logger.log0("Authentication error: " + authException.getMessage() + " - " + remainingMsg);
			  return new CommandResult(false, "Authentication issue: " + authException.getMessage() + " - " + remainingMsg);
		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, "Update Time resulted in an exception: " + e.getMessage());
		}
	}

	protected static String bytesToHex(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		
		 char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		        // Masking with 0xFF maps a signed byte to 0..255, so each byte yields two digits,
		        // e.g. -1 gives 255 and then "FF"; an empty array gives an empty string.
		        int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = hexArray[v >>> 4];
		        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		    }
		    return new String(hexChars);
	}
	
}
