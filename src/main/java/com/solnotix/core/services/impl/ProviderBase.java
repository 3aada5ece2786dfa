package com.solnotix.core.services.impl;

import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the providers: keeps the ServiceProvider that they are built with.
 */
public abstract class ProviderBase {
  protected final ServiceProvider serviceProvider;

  /**
   * When a factory builds this during ServiceProvider construction, later factories have not
   * registered yet.
   */
  protected ProviderBase(@NotNull ServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }
}
