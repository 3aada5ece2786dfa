package com.solnotix.core.services.impl;

import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a provider and registers it in a ServiceProvider under its interface. Factories are
 * found through META-INF/services.
 *
 * @param <I> the interface the provider is registered under
 * @param <P> the provider's type
 */
public abstract class AbstractProviderFactory<I, P extends I> {

  protected abstract P createProvider(ServiceProvider serviceProvider);

  protected abstract Class<I> getInterfaceType();

  /**
   * Builds a new provider on each call, so registering twice adds two providers under the same
   * interface.
   */
  public void register(@NotNull ServiceProvider serviceProvider) {
    serviceProvider.register(getInterfaceType(), createProvider(serviceProvider));
  }
}
