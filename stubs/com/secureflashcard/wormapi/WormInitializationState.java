/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

public enum WormInitializationState {
	WORM_INIT_UNINITIALIZED, WORM_INIT_INITIALIZED, WORM_INIT_DECOMMISSIONED
}
