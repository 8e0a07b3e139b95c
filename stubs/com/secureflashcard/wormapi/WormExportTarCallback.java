/*
 * Stand-in für die TSE-Karte (Swissbit) und ihre WORM-API com.secureflashcard.wormapi,
 * geschrieben nach den Aufrufen in TorveTra. Keine echte TSE: siehe README.
 */
package com.secureflashcard.wormapi;

public interface WormExportTarCallback {

	/**
	 * @return 0, um weitere Daten zu bekommen; sonst bricht der Export ab.
	 */
	int onNewData(byte[] data);
}
