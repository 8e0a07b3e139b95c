package torvetra;

/**
 * Status der TSE, den sich alle Kommandos des Dienstes teilen.
 */
public interface ITseStatus {

	/**
	 * @return ob der letzte Check der TSE erfolgreich war.
	 */
	public boolean getLastCheckResult();

	/**
	 * One TseStatus is created in TorveTra.start and shared by /sign and /admin, so every command
	 * sees this value.
	 */
	public void setLastCheckResult(boolean lastCheckResult);

	/**
	 * @return ob die Zeit der TSE gesetzt ist.
	 */
	public boolean isTseTimeSet();

	public void setTseTimeSet(boolean tseTimeSet);

	/**
	 * @return ob die TSE gerade von einem Kommando belegt ist.
	 */
	public boolean isBusy();

	/**
	 * While this is true, waitForTseReady in GeneralTseCommand polls for at most about ten
	 * seconds.
	 */
	public void setIsBusy(boolean busy);

	/**
	 * @return Pfad einer neuen Datei für den TAR-Export.
	 */
	public String getTarExportFile();

	/**
	 * @return ob ein Check sinnvoll ist, weil der letzte erfolgreiche Check fehlt oder zu alt ist.
	 */
	public boolean isCheckUseful();

	/**
	 * Merkt sich den Zeitpunkt des erfolgreichen Checks.
	 */
	public void setSuccessfulCheckIsDone();
}
