/**
 * String utilities.
 */
public final class StringUtils {
  /** Replaces {@code %0s}, {@code %1s}, etc. in the format string with the arguments, then {@code %s} with "s". */
  public static String substituteArgs(String format, String[] args) {
    String result = format;
    for (int index = 0; index < args.length; ++index) {
      // A leftover %s, including one inside an argument, becomes "s" in the final pass.
      result = replaceAll(result, "%" + index + "s", args[index]);
    }
    return replaceAll(result, "%s", "s");
  }

  /** Returns true iff given string is not null and equivalent to "true" (ignores case) or "1". */
  public static boolean parseBoolean(final String value) {
    return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
  }

  /** Replaces all occurrences of substring in the string with replacement. */
  public static String replaceAll(String text, final String target, String replacement) {
    if (replacement == null) {
      replacement = "";
    }
    int index = 0;
    // Each search starts after the last replacement, so inserted text is not searched again; target
    // must be non-empty.
    while ((index = text.indexOf(target, index)) != -1) {
      text = text.substring(0, index) + replacement + text.substring(index + target.length());
      index += replacement.length();
    }
    return text;
  }
}
