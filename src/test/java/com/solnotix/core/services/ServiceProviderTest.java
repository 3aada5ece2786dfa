/*
 * Checks that a fresh ServiceProvider registers exactly the file-system capture provider and the
 * Java capture provider, in that order.
 */
package com.solnotix.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solnotix.core.services.providers.CaptureProvider;
import com.solnotix.java.provider.EclipseFsCaptureProvider;
import com.solnotix.java.provider.EclipseJavaCaptureProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ServiceProviderTest {

  @Test
  void registersBothCaptureProviders() {
    List<Class<?>> providerTypes = new ServiceProvider().getProviders(CaptureProvider.class).stream()
      .map(Object::getClass)
      .collect(Collectors.toList());
    // The expected order is ServiceLoader's, which follows the META-INF/services listings.
    assertEquals(List.of(EclipseFsCaptureProvider.class, EclipseJavaCaptureProvider.class), providerTypes);
  }
}
