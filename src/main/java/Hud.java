import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The saved settings: the code of the chosen language. */
public final class Hud {
	public static String settings;

	public static void load(DataInputStream input) throws IOException {
		// An empty string, saved when no language was chosen, keeps the current language.
		settings = input.readUTF();
		apply();
	}

	public static void save(DataOutputStream output) throws IOException {
		// The code is stored rather than the index.
		output.writeUTF(Localization.languageIndex < 0 ? "" : Localization.languageCodes[Localization.languageIndex]);
	}

	/** Takes the stored language, if there is one. */
	public static void apply() {
		if(settings != null && settings.length() > 0) {
			Localization.setLanguage(settings);
		}
	}
}
