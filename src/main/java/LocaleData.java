/**
 * The tables of the current language. Entry 10 of activeTable is the string table Localization
 * reads; tables keeps the string table of each language after the first, by language position.
 */
public final class LocaleData {
	/**
	 * Only entry 10 is read here.
	 */
	public static final Object[] activeTable = new Object[11];
	/**
	 * Language 0 has no slot: language i is kept at i - 1.
	 */
	public static final Object[] tables = new Object[5];
}
