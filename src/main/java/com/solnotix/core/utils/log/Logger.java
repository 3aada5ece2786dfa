package com.solnotix.core.utils.log;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the product's loggers.
 */
public final class Logger {

  private Logger() {
  }

  public static CSLogger getLogger(@NotNull String name) {
    // Returns a new CSLogger on each call. java.util.logging shares the underlying logger by name.
    return new CSLogger(name);
  }
}
