/*
 * Loads each AbstractProviderFactory that ServiceLoader finds, and each one creates its provider
 * and registers it here under an interface. getProviders then hands back that interface's
 * providers in registration order, or an empty list when none are registered.
 */
package com.solnotix.core.services;

import com.solnotix.core.services.impl.AbstractProviderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the registered providers by interface. A new ServiceProvider registers every factory
 * listed in META-INF/services.
 */
public class ServiceProvider {
  private final Map<Class<?>, List<Object>> providers = new HashMap<>();

  public ServiceProvider() {
    // Factories register in ServiceLoader order, so a provider that looks up others while it is
    // being created sees only those of earlier factories.
    for (AbstractProviderFactory<?, ?> factory : ServiceLoader.load(AbstractProviderFactory.class)) {
      factory.register(this);
    }
  }

  public <I> void register(@NotNull Class<I> interfaceType, @NotNull I provider) {
    providers.computeIfAbsent(interfaceType, type -> new ArrayList<>()).add(provider);
  }

  public <I> List<I> getProviders(@NotNull Class<I> interfaceType) {
    return providers.getOrDefault(interfaceType, List.of()).stream().map(interfaceType::cast).collect(Collectors.toList());
  }
}
