package torvetra.commands;

import com.secureflashcard.wormapi.WormInitializationState;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormUserId;

import java.nio.charset.StandardCharsets;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;

/**
 * Static TSE operations that open the store at the given mount point themselves.
 */
public class TseCmdExecutor {

	/**
	 * Runs the TSE self test. If the TSE is initialized, the admin user logs in and
	 * the client is registered first. If that fails, the self test is tried again
	 * without login and client registration.
	 */
	public static CommandResult selftest(ITseStatus tseStatus, boolean force, String mountPoint, String clientid,
			TorveTraLog logger, byte[] pin) {

		// Any exception here, including from login or client registration, is only printed. The
		// second attempt below then runs.
		try (WormStore wormStore = new WormStore(mountPoint);) {
			// Test 1: We are prepared for TSE - therefore we are able to authenticate
			if (wormStore.info().initializationState() == WormInitializationState.WORM_INIT_INITIALIZED) {
				logger.log0("Trying to log in before self test");
				wormStore.user_login(WormUserId.WORM_USER_ADMIN, pin);
				wormStore.tse_registerClient(clientid);
			} else if (wormStore.info().initializationState() == WormInitializationState.WORM_INIT_UNINITIALIZED) {
				logger.log0("Login not tried because initialization state is 'uninitialized'");
			} else if (wormStore.info().initializationState() == WormInitializationState.WORM_INIT_DECOMMISSIONED) {
				logger.log0("Login not tried because initialization state is 'decommissioned'");
			} else {
				logger.log0("Login not tried, because initialization state is not initialized");
			}

			logger.log0("Start Self Test");
			wormStore.tse_runSelfTest(clientid);

			logger.log0("Completed Self Test");
			return new CommandResult(true, "Self Test completed");
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Test 2: TSE could be not prepared - because then no authentication possible - we simply try to 
		// call tse_runselfTest and see, if that works.
		logger.log0("Trying to do self test without admin login and registering client");
		logger.log0("Start Self Test");
		// The second attempt opens a fresh store, because the first one was closed when its try
		// block ended.
		try (WormStore wormStore = new WormStore(mountPoint);) {
			wormStore.tse_runSelfTest(clientid);
			logger.log0("Completed Self Test");
			return new CommandResult(true, "Self Test completed");
		} catch (Throwable e) {
			return new CommandResult(false, "Self test Exception: " + e.getMessage());
		}
	}

	/**
	 * Completes unfinished transactions, then decommissions the TSE.
	 */
	public static synchronized CommandResult decom(String mountPoint, String clientid,
			TorveTraLog logger) {
		// Because of synchronized, concurrent decom calls run one after another. Decommission runs
		// only after all unfinished transactions were completed.
		try (WormStore wormStore = new WormStore(mountPoint);) {
			CommandResult completed = completeUnfinishedTransactions(wormStore, clientid, logger, 0);
			if (!completed.isOk())
				return completed;

			logger.log0("Start Decom");
			wormStore.tse_decommission();

			logger.log0("Completed Decom");
			return new CommandResult(true, "Decommission completed");
		} catch (Throwable e) {
			e.printStackTrace();
			return new CommandResult(false, "SDecom Exception: " + e.getMessage());
		}
	}

	/**
	 * Finishes all started transactions of the client. On failure a self test is
	 * run and the whole step is retried, at most three attempts in total.
	 */
	public static CommandResult completeUnfinishedTransactions(WormStore wormStore, String clientid,
			TorveTraLog logger, int attempt) {
		// Attempts 0, 1 and 2 are allowed, so at most three tries are made.
		if (attempt > 2) {
			return new CommandResult(false, "Cannot complete all unfinished transactions");
		}

		try {
			// An empty list returns success without writing anything to the store.
			long[] transNumbers = wormStore.transaction_listStartedTransactions(clientid);

			if (transNumbers.length == 0)
				return new CommandResult(true, "No unfinished transactions");

			for (int i = 0; i < transNumbers.length; i++) {
				logger.log0(
						"There was an unfinished transaction " + transNumbers[i] + ". Will be completed now");
				// Each open transaction is closed with process data "End" under its own process
				// type.
				wormStore.transaction_finish(clientid, transNumbers[i], "End".getBytes(StandardCharsets.UTF_8),
						"Complete unfinished transaction");
			}

			return new CommandResult(true, "Finished " + transNumbers.length + " transactions");
		} catch (Throwable e) {
			// self test and retry
			logger.log0("Start Self Test");
			// An exception from this self test reaches the caller directly and does not count as
			// an attempt.
			wormStore.tse_runSelfTest(clientid);

			logger.log0("Completed Self Test");

			return completeUnfinishedTransactions(wormStore, clientid, logger, attempt + 1);
		}
	}

}
