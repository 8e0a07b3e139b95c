package torvetra;

import java.time.LocalDateTime;
import java.util.ArrayDeque;

/**
 * Log des Dienstes: log0 für die Hauptschritte, log1 für Details der Signierung, log2 für weitere Details.
 * Jede Zeile geht auf die Konsole; die letzten Zeilen werden für das Admin-Kommando getlog behalten.
 */
public class TorveTraLog {

	private static final int MAX_LINES = 1000;

	private final ArrayDeque<String> lines = new ArrayDeque<>();

	public void log0(String msg) {
		log(0, msg);
	}

	public void log1(String msg) {
		log(1, msg);
	}

	public void log2(String msg) {
		log(2, msg);
	}

	/**
	 * This is synchronized so that log and output never see the deque while it is half changed.
	 */
	private synchronized void log(int level, String msg) {
		String line = LocalDateTime.now() + " [" + level + "] " + msg;
		System.out.println(line);
		// At most MAX_LINES lines are kept. When all 1000 are filled, the oldest goes before the
		// new line is added.
		if (lines.size() == MAX_LINES)
			lines.removeFirst();
		lines.addLast(line);
	}

	/**
	 * @param clear ob das behaltene Log danach geleert wird.
	 * @return das behaltene Log als Text.
	 */
	public synchronized String output(boolean clear) {
		String text = String.join("\n", lines);
		if (clear)
			lines.clear();
		return text;
	}
}
