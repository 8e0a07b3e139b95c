/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

public enum WormError {
	WORM_ERROR_NO_TIME_SET, WORM_ERROR_CLIENT_NOT_REGISTERED, WORM_ERROR_NO_CARD, WORM_ERROR_WRONG_STATE,
	WORM_ERROR_NOT_LOGGED_IN, WORM_ERROR_AUTHENTICATION_FAILED, WORM_ERROR_TRANSACTION_NOT_STARTED
}
