package com.solnotix.eclipse.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Turns Eclipse exclusion globs into regular expressions over '/'-separated paths.
 */
public final class EclipseGlobUtils {

  private EclipseGlobUtils() {
  }

  /**
   * "**" spans any number of folders ("**&#47;" may match none), "*" any characters within one
   * name, "?" one character but '/', a trailing '/' the folder and everything below it; every other
   * character is literal.
   */
  public static String globToRegexString(@NotNull String glob) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (glob.startsWith("**/", i)) {
        regex.append("(.*/)?");
        i += 2;
      } else if (glob.startsWith("**", i)) {
        regex.append(".*");
        i++;
      } else if (c == '*') {
        regex.append("[^/]*");
      } else if (c == '?') {
        regex.append("[^/]");
      } else if (c == '/' && i == glob.length() - 1) {
        regex.append("(/.*)?");
      } else {
        // Escapes everything but letters, digits and '/', so "." stays literal: "*.js" rejects
        // "ajs".
        if (!Character.isLetterOrDigit(c) && c != '/') {
          regex.append('\\');
        }
        regex.append(c);
      }
    }
    // No anchors are added, so apply the result with a whole-string match such as String.matches.
    return regex.toString();
  }
}
