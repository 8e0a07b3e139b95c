/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

/**
 * Liest den aktuellen Zustand der Karte.
 */
public class WormInformation implements AutoCloseable {

	private final WormCard card;

	WormInformation(WormCard card) {
		this.card = card;
	}

	public WormInitializationState initializationState() {
		return card.state;
	}

	public long createdSignatures() {
		return card.signatureCounter;
	}

	public long remainingSignatures() {
		return WormCard.SIGNATURE_CAPACITY - card.signatureCounter;
	}

	public long certificateExpirationDate() {
		return card.certificateExpirationDate;
	}

	public byte[] tseSerialNumber() {
		return card.serialNumber.clone();
	}

	public byte[] tsePublicKey() {
		return card.keyPair.getPublic().getEncoded();
	}

	public long tarExportSize() {
		return card.tar().length;
	}

	public boolean hasValidTime() {
		return timeUntilNextTimeSynchronization() > 0;
	}

	public long timeUntilNextTimeSynchronization() {
		return WormCard.remaining(card.timeSyncedAt, WormCard.TIME_SYNC_INTERVAL);
	}

	public boolean hasPassedSelfTest() {
		return timeUntilNextSelfTest() > 0;
	}

	public long timeUntilNextSelfTest() {
		return WormCard.remaining(card.selfTestAt, WormCard.SELF_TEST_INTERVAL);
	}

	public boolean isCtssInterfaceActive() {
		return card.state == WormInitializationState.WORM_INIT_INITIALIZED;
	}

	public boolean hasChangedAdminPin() {
		return card.adminPin != null;
	}

	public boolean hasChangedTimeAdminPin() {
		return card.adminPin != null;
	}

	public boolean hasChangedPuk() {
		return card.puk != null;
	}

	// Feste Werte, die eine Karte nur meldet
	public String tseDescription() {
		// A real card reports its own description, versions, size, form factor and customization
		// identifier; this stub returns fixed values.
		return "TSE stand-in (stubs/)";
	}

	public int hardwareVersion() {
		return 1;
	}

	public int softwareVersion() {
		return 1;
	}

	public boolean isDevelopmentFirmware() {
		return false;
	}

	public long size() {
		return 8;
	}

	public String formFactor() {
		return "SD";
	}

	public byte[] customizationIdentifier() {
		return new byte[] { 'S', 'T', 'U', 'B' };
	}

	@Override
	public void close() {
	}
}
