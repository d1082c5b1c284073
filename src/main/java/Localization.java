import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources by id, read from /res/ where each is a file named by its id in hex, and the languages
 * with their string tables. Resource 0x21000000 lists the languages, one "code name" line each; the
 * string table of language i is resource languageIds[i], a line "index<TAB>text" per string, where
 * the index is the string id's low 16 bits in hex and "\n" stands for a line break.
 */
public final class Localization {
	private static final int LANGUAGE_LIST = 0x21000000;
	public static int[] languageIds;
	public static String[] languageCodes;
	public static String[] languageNames;
	public static int languageIndex = -1;
	private static String locale;
	public static boolean testLocalisation;
	/** Set while the application is paused; loading waits until it is cleared. */
	public static boolean textLocked;
	/** While set, every resource read is kept in the cache until it is unloaded. */
	public static boolean keepLoaded;
	/** Resources stored by loadResources in its current batch. */
	public static int loadedCount;
	/** Base and patch ids of the resources that TileLoader builds from two parts. */
	public static int[] resourceTable = new int[0];
	private static final Hashtable cache = new Hashtable();

	public static void setLocale(String code) {
		locale = code;
	}

	/** Reads the language list and takes the configured locale as the language, if there is one. */
	public static void init() {
		// The language list is decoded with the platform encoding, unlike the string tables, which
		// are UTF-8.
		String[] lines = split(new String(loadBytes(LANGUAGE_LIST)));
		languageIds = new int[lines.length];
		languageCodes = new String[lines.length];
		languageNames = new String[lines.length];
		for(int i = 0; i < lines.length; ++i) {
			// Every line needs a space: the code is what comes before the first space, and the
			// name is everything after it.
			int space = lines[i].indexOf(' ');
			// Language i's table is resource 0x21000001 + i, by its position in the list.
			languageIds[i] = LANGUAGE_LIST + 1 + i;
			languageCodes[i] = lines[i].substring(0, space);
			languageNames[i] = lines[i].substring(space + 1);
		}
		if(locale != null) {
			setLanguage(locale);
		}
	}

	/** Loads the string table of the language; an unknown code selects the first language. */
	public static void setLanguage(String code) {
		int index = 0;
		// There is no break, so with repeated codes the last one wins.
		for(int i = 0; i < languageCodes.length; ++i) {
			if(languageCodes[i].equals(code)) {
				index = i;
			}
		}
		Hashtable table = new Hashtable();
		try {
			String[] lines = split(new String(loadBytes(languageIds[index]), "UTF-8"));
			for(int i = 0; i < lines.length; ++i) {
				int tab = lines[i].indexOf('\t');
				// The index is hex, so "1a" is string 26.
				table.put(new Integer(Integer.parseInt(lines[i].substring(0, tab), 16)),
						StringUtils.replaceAll(lines[i].substring(tab + 1), "\\n", "\n"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Without UTF-8 support the table stays empty.
			;
		}
		if(index > 0) {
			LocaleData.tables[index - 1] = table;
		}
		LocaleData.activeTable[10] = table;
		languageIndex = index;
	}

	public static String getString(int id) {
		// Only the low 16 bits are looked up; 0x21FF0220 reads entry 0x220.
		String text = (String)((Hashtable)LocaleData.activeTable[10]).get(new Integer(id & 0xFFFF));
		if(text == null && testLocalisation) {
			// a string missing from the table shows its id while localisation is tested
			return Integer.toHexString(id);
		}
		// null when the string is missing and localisation is not being tested.
		return text;
	}

	public static String getResourcePath(int id) {
		return "/res/" + Integer.toHexString(id);
	}

	/** The resource's bytes, from the cache or read from its file; null where there is none. */
	public static byte[] loadBytes(int id) {
		Integer key = new Integer(id);
		byte[] data = (byte[])cache.get(key);
		if(data == null) {
			data = read(id);
			// Without keepLoaded nothing is cached, and every call reads the file again.
			if(keepLoaded && data != null) {
				cache.put(key, data);
			}
		}
		return data;
	}

	public static DataInputStream openStream(int id) {
		return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
	}

	/** Ends the read of a resource opened with openStream: its cached bytes are dropped. */
	public static void finishRead(int id) {
		unload(id);
	}

	/** Reads the resources into the cache, counting them in loadedCount. */
	public static void loadResources(int[] ids) {
		loadedCount = 0;
		for(int i = 0; i < ids.length; ++i) {
			// Waits in 50 ms steps while the application is paused.
			while(textLocked) {
				MathUtil.sleep(50L);
			}
			byte[] data = read(ids[i]);
			if(data != null) {
				// Kept whether or not keepLoaded is set; a missing file is counted but not stored.
				cache.put(new Integer(ids[i]), data);
			}
			++loadedCount;
		}
	}

	public static void prepare(int[] ids) {
		loadResources(ids);
	}

	public static void release(int[] ids) {
		for(int i = 0; i < ids.length; ++i) {
			unload(ids[i]);
		}
	}

	public static void unload(int id) {
		cache.remove(new Integer(id));
	}

	/** A sprite tile's image. */
	public static Object loadTile(int id) {
		return ImageLoader.load(id);
	}

	/** An int table: a short count, then the ints. */
	public static int[] readInts(int id) {
		try {
			DataInputStream input = openStream(id);
			// A missing resource, short data or a negative count lands in the catch and gives an
			// empty table.
			int[] values = new int[input.readShort()];
			for(int i = 0; i < values.length; ++i) {
				values[i] = input.readInt();
			}
			return values;
		} catch (Exception e) {
			return new int[0];
		}
	}

	private static byte[] read(int id) {
		InputStream input = Localization.class.getResourceAsStream(getResourcePath(id));
		if(input == null) {
			return null;
		}
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Stops at end of stream (-1) and also on a read of 0 bytes.
			while((count = input.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			input.close();
			return output.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** The non-empty lines of a text. */
	static String[] split(String text) {
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		while(start < text.length()) {
			int end = text.indexOf('\n', start);
			if(end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// Windows line endings are accepted.
			if(line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// Blank lines are dropped, so list positions do not follow the line numbers of the
			// file.
			if(line.length() > 0) {
				lines.addElement(line);
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
