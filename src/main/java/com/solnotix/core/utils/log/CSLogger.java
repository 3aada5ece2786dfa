/*
 * Wraps the java.util.logging logger of a given name and writes warnings to it, with or without a
 * throwable.
 */
package com.solnotix.core.utils.log;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Logger of the product, handed on to java.util.logging.
 */
public class CSLogger {
  private final java.util.logging.Logger logger;

  /**
   * Package-private, so instances come through Logger.getLogger.
   */
  CSLogger(@NotNull String name) {
    this.logger = java.util.logging.Logger.getLogger(name);
  }

  public void warn(@NotNull String message) {
    logger.warning(message);
  }

  public void warn(@NotNull String message, @NotNull Throwable thrown) {
    logger.log(Level.WARNING, message, thrown);
  }

  public void warn(@NotNull Throwable thrown) {
    // Uses the throwable's message, which may be null, as the record's message.
    logger.log(Level.WARNING, thrown.getMessage(), thrown);
  }
}
