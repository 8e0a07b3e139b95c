/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Zugang zur Karte auf einem Mount Point; alle WormStores auf einem Mount Point teilen sich ihre Karte.
 */
public class WormStore implements AutoCloseable {

	private static final Map<String, WormCard> CARDS = new HashMap<>();
	private static final int EXPORT_CHUNK = 8192;

	private final WormCard card;

	public WormStore(String mountPoint) {
		File folder = new File(mountPoint).getAbsoluteFile();
		if (!folder.isDirectory())
			throw new WormException(WormError.WORM_ERROR_NO_CARD, "no TSE mounted at " + mountPoint);
		synchronized (CARDS) {
			card = CARDS.computeIfAbsent(folder.toPath().normalize().toString(), key -> new WormCard());
		}
	}

	public static String signatureAlgorithm() {
		return "ecdsa-plain-SHA384";
	}

	public WormInformation info() {
		return new WormInformation(card);
	}

	public FlashHealthSummary flashHealthSummary() {
		// Always reports that no replacement is needed; a real store reads the flash health from
		// the card.
		return new FlashHealthSummary(false);
	}

	public void tse_setup(byte[] credentialSeed, byte[] puk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
		// credentialSeed, timeAdminPin and clientId are ignored in this stub, and the time admin
		// shares the admin PIN; a real card sets these up separately.
		card.requireState(WormInitializationState.WORM_INIT_UNINITIALIZED);
		card.puk = new WormCard.Secret("PUK", puk);
		card.adminPin = new WormCard.Secret("PIN", adminPin);
		card.state = WormInitializationState.WORM_INIT_INITIALIZED;
	}

	public void tse_factoryReset() {
		card.reset();
	}

	public void tse_decommission() {
		card.requireState(WormInitializationState.WORM_INIT_INITIALIZED);
		card.state = WormInitializationState.WORM_INIT_DECOMMISSIONED;
	}

	public void user_login(WormUserId user, byte[] pin) {
		card.requireState(WormInitializationState.WORM_INIT_INITIALIZED);
		// The user argument is ignored here, so every login checks the admin PIN.
		card.loggedIn = false;
		card.adminPin.verify(pin);
		card.loggedIn = true;
	}

	public void user_unblock(WormUserId user, byte[] puk, byte[] newPin) {
		card.requireState(WormInitializationState.WORM_INIT_INITIALIZED);
		card.puk.verify(puk);
		card.adminPin = new WormCard.Secret("PIN", newPin);
	}

	public void tse_updateTime(long unixTime) {
		card.requireLogin();
		card.timeSyncedAt = WormCard.systemTime();
		card.timeOffset = unixTime - card.timeSyncedAt;
	}

	public void tse_registerClient(String clientId) {
		card.requireLogin();
		card.clients.add(clientId);
	}

	/** Der Selbsttest gilt als bestanden; ist der Client nicht registriert, folgt die Exception. */
	public void tse_runSelfTest(String clientId) {
		card.selfTestAt = WormCard.systemTime();
		card.requireClient(clientId);
	}

	public long[] transaction_listStartedTransactions(String clientId) {
		return card.startedTransactions.entrySet().stream().filter(e -> e.getValue().equals(clientId))
				.mapToLong(Map.Entry::getKey).toArray();
	}

	public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType) {
		card.requireReadyToSign(clientId);
		long transactionNumber = ++card.transactionCounter;
		card.startedTransactions.put(transactionNumber, clientId);
		return card.log("StartTransaction", clientId, transactionNumber, processData, processType);
	}

	public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData,
			String processType) {
		card.requireReadyToSign(clientId);
		if (!clientId.equals(card.startedTransactions.get(transactionNumber)))
			throw new WormException(WormError.WORM_ERROR_TRANSACTION_NOT_STARTED,
					"transaction " + transactionNumber + " of " + clientId + " is not started");
		card.startedTransactions.remove(transactionNumber);
		return card.log("FinishTransaction", clientId, transactionNumber, processData, processType);
	}

	public WormEntry lastEntry() {
		return card.entries.get(card.entries.size() - 1);
	}

	public byte[] getLogMessageCertificate() {
		return card.keyPair.getPublic().getEncoded();
	}

	/** Gibt das TAR in Stücken an den Callback, bis dieser abbricht. */
	public void export_tar(WormExportTarCallback callback) {
		byte[] tar = card.tar();
		for (int from = 0; from < tar.length; from += EXPORT_CHUNK) {
			if (callback.onNewData(Arrays.copyOfRange(tar, from, Math.min(tar.length, from + EXPORT_CHUNK))) != 0)
				return;
		}
	}

	@Override
	public void close() {
	}

	public record FlashHealthSummary(boolean needsReplacement) {
	}
}
