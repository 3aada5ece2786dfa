package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the capture configuration that the analysis controller consumes for a set of resources.
 */
public interface CaptureProvider {

  CaptureConfiguration getCaptureConfiguration(@NotNull ImmutableSet<Resource> toCapture);

  /**
   * Should complete with a configuration equal to what getCaptureConfiguration returns for the
   * same set.
   */
  CompletableFuture<CaptureConfiguration> getCaptureConfigurationAsync(@NotNull ImmutableSet<Resource> toCapture);
}
