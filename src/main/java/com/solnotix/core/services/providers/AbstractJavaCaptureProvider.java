/*
 * Keeps only the resources whose absolute path ends in ".java" and passes them, in the set's
 * iteration order, to the subclass's getEmitConfigurations. The emit configurations it returns
 * become one capture configuration. The async form runs that same work on CompletableFuture's
 * default executor. Subclasses use the two helpers to build settings and to sort and dedupe an
 * emit configuration's source files.
 */
package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a capture configuration of javac-like emit configurations for the Java source files among
 * the resources; subclasses group the files into emit configurations.
 */
public abstract class AbstractJavaCaptureProvider extends ProviderBase implements CaptureProvider {

  protected AbstractJavaCaptureProvider(@NotNull ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @Override
  public CompletableFuture<CaptureConfiguration> getCaptureConfigurationAsync(@NotNull ImmutableSet<Resource> toCapture) {
    return CompletableFuture.supplyAsync(() -> getCaptureConfiguration(toCapture));
  }

  @Override
  public CaptureConfiguration getCaptureConfiguration(@NotNull ImmutableSet<Resource> toCapture) {
    // The check is case-sensitive and looks at the path alone, so "A.JAVA" is dropped while a
    // folder named "x.java" is kept.
    List<Resource> sourceFiles = toCapture.stream()
      .filter(resource -> resource.getAbsolutePath().endsWith(".java"))
      .collect(Collectors.toList());
    return CaptureConfiguration.newBuilder().addAllEmitConfigurations(getEmitConfigurations(sourceFiles)).build();
  }

  protected abstract Collection<CaptureConfiguration.EmitConfiguration> getEmitConfigurations(@NotNull Collection<Resource> files);

  public abstract String getProviderName();

  /**
   * A null value leaves its field unset.
   */
  protected CaptureConfiguration.EmitConfigurationSettings getEmitConfigurationSettings(String sourceVersion, String bootclassPath,
      String classpath, String encoding, String outputDirectory, String sdkPath, String sdkVersion, String moduleSourcePath) {
    // Each argument goes through Optional so that a null is skipped instead of being passed to its
    // setter.
    CaptureConfiguration.EmitConfigurationSettings.Builder settings = CaptureConfiguration.EmitConfigurationSettings.newBuilder();
    Optional.ofNullable(sourceVersion).ifPresent(settings::setSourceVersion);
    Optional.ofNullable(bootclassPath).ifPresent(settings::setBootclassPath);
    Optional.ofNullable(classpath).ifPresent(settings::setClasspath);
    Optional.ofNullable(encoding).ifPresent(settings::setEncoding);
    Optional.ofNullable(outputDirectory).ifPresent(settings::setOutputDirectory);
    Optional.ofNullable(sdkPath).ifPresent(settings::setSdkPath);
    Optional.ofNullable(sdkVersion).ifPresent(settings::setSdkVersion);
    Optional.ofNullable(moduleSourcePath).ifPresent(settings::setModuleSourcePath);
    return settings.build();
  }

  /**
   * Sorts the builder's source files and drops duplicates.
   */
  protected void makeEmitConfigurationSortedUnique(@NotNull CaptureConfiguration.EmitConfiguration.Builder builder) {
    // Sorting first puts equal paths side by side, and distinct then keeps one of each. For
    // example, [src/module-info.java, src/app/Util.java, src/app/Main.java, src/app/Main.java]
    // becomes [src/app/Main.java, src/app/Util.java, src/module-info.java], since 'a' sorts before
    // 'm'.
    List<String> sourceFiles = builder.getSourceFilesList().stream().sorted().distinct().collect(Collectors.toList());
    // Clearing before adding replaces the list in the caller's builder; adding alone would append
    // the sorted copy after the old entries.
    builder.clearSourceFiles().addAllSourceFiles(sourceFiles);
  }
}
