package com.renbera.modules.audio;

/**
 * Converts between player milliseconds, the time labels and the 0 to 100 seek bar.
 */
public class AudioUtilities {

	/**
	 * Formats a time as m:ss, or h:mm:ss from one hour on; 0 gives "0:00", 3723000 gives "1:02:03".
	 */
	public String milliSecondsToTimer(long milliseconds) {
		// Integer division drops partial seconds, e.g. 59999 ms shows as "0:59".
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Position as whole percent of the duration, 0 to 100; an unknown (zero or negative) duration gives 0.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps whole percents; a position past the end gives more
		// than 100.
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * Seek bar percent back to milliseconds; 50 percent of 200000 ms is 100000 ms.
	 */
	public int progressToTimer(int progress, int totalDuration) {
		// Widened to long because progress times an int duration overflows int above about
		// 21474836 ms at 100 percent.
		return (int) ((long) progress * totalDuration / 100);
	}
}
