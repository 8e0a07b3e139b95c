/*
 * Keeps the TSE flags that all request threads share in volatile fields, so each thread reads the
 * latest write, and tracks when a new check is due.
 */
package torvetra;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Status der TSE für den ganzen Dienst.
 */
public class TseStatus implements ITseStatus {

	// Nach dieser Zeit ist ein neuer Check sinnvoll
	private static final long CHECK_INTERVAL_MILLIS = 10 * 60 * 1000L;

	private volatile boolean lastCheckResult = false;
	private volatile boolean tseTimeSet = false;
	private volatile boolean busy = false;
	/**
	 * 0 means no successful check has run yet, so isCheckUseful is true from the start; after
	 * setSuccessfulCheckIsDone it stays false for ten minutes.
	 */
	private volatile long lastSuccessfulCheck = 0;

	@Override
	public boolean getLastCheckResult() {
		return lastCheckResult;
	}

	@Override
	public void setLastCheckResult(boolean lastCheckResult) {
		this.lastCheckResult = lastCheckResult;
	}

	@Override
	public boolean isTseTimeSet() {
		return tseTimeSet;
	}

	@Override
	public void setTseTimeSet(boolean tseTimeSet) {
		this.tseTimeSet = tseTimeSet;
	}

	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public void setIsBusy(boolean busy) {
		this.busy = busy;
	}

	@Override
	public String getTarExportFile() {
		try {
			// Each call creates a new empty file with a unique name in the system temp directory,
			// for example tse-export-123.tar; the test finds exports by this prefix.
			return File.createTempFile("tse-export-", ".tar").getPath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean isCheckUseful() {
		return System.currentTimeMillis() - lastSuccessfulCheck > CHECK_INTERVAL_MILLIS;
	}

	@Override
	public void setSuccessfulCheckIsDone() {
		lastSuccessfulCheck = System.currentTimeMillis();
	}
}
