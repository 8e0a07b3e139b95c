/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

/**
 * Eine signierte Log-Nachricht der Karte.
 */
public class WormEntry {

	final byte[] logMessage;
	final byte[] signature;
	private final long processDataLength;

	WormEntry(byte[] logMessage, byte[] signature, long processDataLength) {
		this.logMessage = logMessage;
		this.signature = signature;
		this.processDataLength = processDataLength;
	}

	public long logMessageLength() {
		return logMessage.length;
	}

	public long processDataLength() {
		return processDataLength;
	}

	public byte[] readLogMessage() {
		return logMessage.clone();
	}
}
