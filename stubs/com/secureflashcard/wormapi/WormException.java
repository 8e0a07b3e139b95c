/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

public class WormException extends RuntimeException {

	private final WormError error;

	public WormException(WormError error, String message) {
		super(error + ": " + message);
		this.error = error;
	}

	public WormError error() {
		return error;
	}
}
