package helpers;

/**
 * Log tags for the screens.
 */
public final class LogTags {

	private LogTags() {
	}

	/**
	 * The class's simple name, e.g. "MainActivity".
	 */
	public static String getTag(Class<?> type) {
		return type.getSimpleName();
	}
}
