/*
 * Gives each test a temporary workspace folder, an EclipseStandIn opened over it before the test
 * and closed after it, and the registered provider of the type the subclass picks.
 */
package com.solnotix.java.provider;

import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.providers.CaptureProvider;
import com.solnotix.eclipse.resources.EclipseResource;
import com.solnotix.eclipse.standin.EclipseStandIn;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each test on a new stand-in for Eclipse over a temporary workspace folder, with the provider
 * that a new ServiceProvider hands back.
 */
abstract class CaptureProviderTestBase {
  static final String ENCODING = "ISO-8859-1";
  @TempDir
  File workspaceFolder;
  EclipseStandIn eclipse;
  final CaptureProvider provider;

  /**
   * Takes the first registered provider that is an instance of the type. If none is, orElseThrow
   * raises NoSuchElementException and the test cannot start.
   */
  CaptureProviderTestBase(Class<? extends CaptureProvider> providerType) {
    provider = new ServiceProvider().getProviders(CaptureProvider.class).stream()
      .filter(providerType::isInstance)
      .findFirst()
      .orElseThrow();
  }

  @BeforeEach
  void openWorkspace() {
    eclipse = new EclipseStandIn(workspaceFolder, ENCODING);
  }

  @AfterEach
  void closeWorkspace() {
    eclipse.close();
  }

  String location(String projectName) {
    return new File(workspaceFolder, projectName).getAbsolutePath();
  }

  static ImmutableSet<Resource> resources(IResource... resources) {
    return Stream.of(resources).map(EclipseResource::new).collect(ImmutableSet.toImmutableSet());
  }
}
