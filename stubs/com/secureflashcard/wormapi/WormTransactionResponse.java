/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

public record WormTransactionResponse(long logTime, long signatureCounter, long transactionNumber, byte[] signature,
		byte[] serialNumber) {
}
