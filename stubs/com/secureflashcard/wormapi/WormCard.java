/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Zustand einer Karte, im Speicher, geteilt von allen WormStores auf ihrem Mount Point.
 */
class WormCard {

	static final long SIGNATURE_CAPACITY = 20_000_000L;
	static final long SELF_TEST_INTERVAL = 25 * 3600L;
	static final long TIME_SYNC_INTERVAL = 24 * 3600L;
	static final int MAX_RETRIES = 3;

	final KeyPair keyPair;
	final byte[] serialNumber;
	final long certificateExpirationDate;

	WormInitializationState state;
	Secret puk;
	Secret adminPin;
	boolean loggedIn;
	long timeOffset;
	long timeSyncedAt;
	long selfTestAt;
	long transactionCounter;
	long signatureCounter;
	Set<String> clients;
	Map<Long, String> startedTransactions;
	List<WormEntry> entries;

	/**
	 * Each WormCard makes a fresh key pair and serial number in memory and loses them, together
	 * with its counters and logs, when the JVM ends; a real card keeps all of these on the card.
	 */
	WormCard() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp384r1"));
			keyPair = generator.generateKeyPair();
			serialNumber = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		certificateExpirationDate = systemTime() + 5 * 365 * 24 * 3600L;
		reset();
	}

	/** Zurück in den Zustand einer neuen Karte. */
	void reset() {
		state = WormInitializationState.WORM_INIT_UNINITIALIZED;
		puk = null;
		adminPin = null;
		loggedIn = false;
		timeSyncedAt = 0;
		selfTestAt = 0;
		transactionCounter = 0;
		signatureCounter = 0;
		clients = new HashSet<>();
		startedTransactions = new LinkedHashMap<>();
		entries = new ArrayList<>();
	}

	static long systemTime() {
		return System.currentTimeMillis() / 1000L;
	}

	static long remaining(long since, long interval) {
		return since == 0 ? 0 : Math.max(0, since + interval - systemTime());
	}

	void requireState(WormInitializationState required) {
		if (state != required)
			throw new WormException(WormError.WORM_ERROR_WRONG_STATE, "TSE is " + state + ", needs " + required);
	}

	void requireLogin() {
		requireState(WormInitializationState.WORM_INIT_INITIALIZED);
		if (!loggedIn)
			throw new WormException(WormError.WORM_ERROR_NOT_LOGGED_IN, "admin is not logged in");
	}

	void requireClient(String clientId) {
		if (!clients.contains(clientId))
			throw new WormException(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED, "client " + clientId + " is not registered");
	}

	void requireReadyToSign(String clientId) {
		requireState(WormInitializationState.WORM_INIT_INITIALIZED);
		if (remaining(timeSyncedAt, TIME_SYNC_INTERVAL) == 0)
			throw new WormException(WormError.WORM_ERROR_NO_TIME_SET, "time is not set");
		requireClient(clientId);
	}

	/** Signiert eine Log-Nachricht aus den Daten der Transaktion und legt sie ab. */
	WormTransactionResponse log(String operation, String clientId, long transactionNumber, byte[] processData,
			String processType) {
		long logTime = systemTime() + timeOffset;
		long counter = ++signatureCounter;
		// The signed message here is plain semicolon-separated text; a real card builds its log
		// messages as ASN.1 structures.
		String header = operation + ";" + clientId + ";" + transactionNumber + ";" + counter + ";" + logTime + ";"
				+ processType + ";";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.writeBytes(header.getBytes(StandardCharsets.UTF_8));
		bytes.writeBytes(processData);
		byte[] message = bytes.toByteArray();
		try {
			Signature signer = Signature.getInstance("SHA384withECDSAinP1363Format");
			signer.initSign(keyPair.getPrivate());
			signer.update(message);
			byte[] signature = signer.sign();
			entries.add(new WormEntry(message, signature, processData.length));
			return new WormTransactionResponse(logTime, counter, transactionNumber, signature, serialNumber.clone());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** TAR mit allen Log-Nachrichten, ihren Signaturen und dem Zertifikat. */
	byte[] tar() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
			for (int i = 0; i < entries.size(); i++) {
				addToTar(tar, "log-" + (i + 1) + ".log", entries.get(i).logMessage);
				addToTar(tar, "log-" + (i + 1) + ".sig", entries.get(i).signature);
			}
			addToTar(tar, "certificate.der", keyPair.getPublic().getEncoded());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private static void addToTar(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setSize(data.length);
		tar.putArchiveEntry(entry);
		tar.write(data);
		tar.closeArchiveEntry();
	}

	/** PIN oder PUK mit ihrem Fehlbedienungszähler. */
	static class Secret {

		private final String name;
		private final byte[] value;
		private int retries = MAX_RETRIES;

		Secret(String name, byte[] value) {
			this.name = name;
			this.value = value.clone();
		}

		void verify(byte[] given) {
			if (retries > 0 && Arrays.equals(value, given)) {
				retries = MAX_RETRIES;
				return;
			}
			if (retries > 0)
				retries--;
			throw new WormAuthenticationFailedException(name, retries);
		}
	}
}
