/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

public class WormAuthenticationFailedException extends WormException {

	public final int remainingRetries;

	public WormAuthenticationFailedException(String secret, int remainingRetries) {
		super(WormError.WORM_ERROR_AUTHENTICATION_FAILED,
				(remainingRetries == 0 ? secret + " blocked" : "wrong " + secret) + ", remaining retries: " + remainingRetries);
		this.remainingRetries = remainingRetries;
	}
}
