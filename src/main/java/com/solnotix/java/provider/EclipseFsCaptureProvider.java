/*
 * Builds a capture configuration with one file-system entry for each Eclipse project that owns at
 * least one of the given resources. Each project's entry holds its absolute location, the
 * directories to search and the entries to exclude. The search directories are the project root
 * plus, for JavaScript-nature projects, every resolved include-path entry that is an existing
 * directory. The exclude entries mix the absolute Java output directory with regex strings
 * converted from JavaScript exclusion globs. The builders are collected in a name-keyed map and
 * merged at the end, so entries come out ordered by project name.
 */
package com.solnotix.java.provider;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.providers.CaptureProvider;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.eclipse.resources.EclipseResource;
import com.solnotix.eclipse.utils.EclipseGlobUtils;
import com.solnotix.eclipse.utils.EclipseProjectUtils;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.jetbrains.annotations.NotNull;

public class EclipseFsCaptureProvider extends ProviderBase implements CaptureProvider {
  private static final CSLogger logger = Logger.getLogger(EclipseFsCaptureProvider.class.getName());

  public EclipseFsCaptureProvider(@NotNull ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @Override
  public CompletableFuture<CaptureConfiguration> getCaptureConfigurationAsync(@NotNull ImmutableSet<Resource> toEmit) {
    // supplyAsync without an executor runs on the common ForkJoinPool, and any exception thrown by
    // the synchronous method, such as a failed cast, completes the future exceptionally.
    return CompletableFuture.supplyAsync(() -> getCaptureConfiguration(toEmit));
  }

  @Override
  public CaptureConfiguration getCaptureConfiguration(@NotNull ImmutableSet<Resource> toCapture) {
    
    CaptureConfiguration.Builder configBuilder = CaptureConfiguration.newBuilder();
    
    // Keyed by project name, so there is one builder per project and iteration is in name order;
    // resources from projects "b" and "a" give two entries, with "a" first.
    Map<String, CaptureConfiguration.FileSystemCaptureConfiguration.Builder> fsCaptureBuilderMap = new TreeMap<>(); 
    for (Resource entry : toCapture) {
      // Every resource must be an EclipseResource, otherwise this cast throws ClassCastException
      // and the whole call fails.
      IResource resource = ((EclipseResource) entry).getResource();
      IProject project = resource.getProject();
      
      CaptureConfiguration.FileSystemCaptureConfiguration.Builder fsConfigBuilder = fsCaptureBuilderMap.get(project.getName());
      // Only the first resource seen for a project pays for the nature and include-path lookups;
      // later resources of the same project add nothing.
      if (fsConfigBuilder == null) {
        fsConfigBuilder = CaptureConfiguration.FileSystemCaptureConfiguration.newBuilder();
        
        Set<String> searchPaths = new HashSet<>(findDirsToInclude(project));
        Set<String> excludePaths = new HashSet<>(findDirsToExclude(project));
        fsConfigBuilder
          .setProjectLocation(project.getLocation().toFile().getAbsolutePath())
          .addAllSearchDirectories(searchPaths)
          .addAllExcludeDirectories(excludePaths);
        
        fsCaptureBuilderMap.put(project.getName(), fsConfigBuilder);
      }
    }
    
    fsCaptureBuilderMap.values().forEach(
      fsBuilder -> {
        // Each project's entry is wrapped in its own configuration and merged into the shared
        // builder in the map's name order.
        configBuilder.mergeFrom(CaptureConfiguration.newBuilder()
          .addFileSystemCaptureConfigurations(fsBuilder.build())
          .build());
      }
    );
    
    return configBuilder.build();
  }

  /**
   * The project root is added up front, so the result is never empty, even when the natures cannot
   * be read or the include path fails to resolve.
   */
  private Set<String> findDirsToInclude(IProject project) {
    
    Set<String> includeDirs = new HashSet<>();
    includeDirs.add(project.getLocation().toFile().getAbsolutePath());
    
    List<String> natures;
    try {
      natures = Arrays.asList(project.getDescription().getNatureIds());
    } catch (CoreException e) {
      logger.warn("Could not find natures of project " + project.getName(), e);
      includeDirs.add(project.getLocation().toFile().getAbsolutePath());
      return includeDirs;
    }
    
    if (natures.contains(JavaScriptCore.NATURE_ID)) {
      IJavaScriptProject javaScriptProject = JavaScriptCore.create(project);
      try {
        // With false, an include-path entry that cannot be resolved makes the call throw, and
        // control reaches the catch, which keeps only the root.
        IIncludePathEntry[] resolvedIncludepath = javaScriptProject.getResolvedIncludepath(false);
        for (IIncludePathEntry entry : resolvedIncludepath) {
          File dir = new File(EclipseProjectUtils.getAbsolutePathFromProjectRelativePath(entry.getPath()));
          // isDirectory is false both for missing paths and for plain files such as archives, so
          // only existing folders become search directories.
          if (dir.isDirectory()){
            includeDirs.add(dir.getAbsolutePath());
          }
        }
        return includeDirs;
      } catch (JavaScriptModelException e) {
        logger.warn(e);
      }
    } else {
      includeDirs.add(project.getLocation().toFile().getAbsolutePath());
    }
    
    return includeDirs;
  }

  /**
   * The Java and JavaScript parts are independent: a failure in the Java lookup is logged and the
   * JavaScript exclusions are still gathered. If the natures cannot be read, an empty set is
   * returned.
   */
  private Set<String> findDirsToExclude(IProject project) {
    
    Set<String> ignoreDirs = new HashSet<>();
    
    List<String> natures;
    try {
      natures = Arrays.asList(project.getDescription().getNatureIds());
    } catch (CoreException e) {
      logger.warn("Could not find natures of project " + project.getName(), e);
      return ignoreDirs;
    }
    
    if (natures.contains(JavaCore.NATURE_ID)) {
      IJavaProject javaProject = JavaCore.create(project);
      try {
        // The output location is a workspace path such as /proj/bin; it is turned into an absolute
        // file-system path so that compiled output is excluded.
        ignoreDirs.add(EclipseProjectUtils.getAbsolutePathFromProjectRelativePath(javaProject.getOutputLocation()));
      } catch (JavaModelException e) {
        logger.warn(e);
      }
    }
    
    if (natures.contains(JavaScriptCore.NATURE_ID)) {
      IJavaScriptProject javaScriptProject = JavaScriptCore.create(project);
      try {
        IIncludePathEntry[] resolvedIncludepath = javaScriptProject.getResolvedIncludepath(false);
        for (IIncludePathEntry entry : resolvedIncludepath) {
          IPath[] exclusionPatterns = entry.getExclusionPatterns();
          for (IPath exclusionPattern : exclusionPatterns) {
            // Each glob is converted to a regex string, so this set holds patterns alongside plain
            // absolute paths.
            ignoreDirs.add(EclipseGlobUtils.globToRegexString(exclusionPattern.toOSString()));
          }
        }
      } catch (JavaScriptModelException e) {
        logger.warn(e);
      }
    }
    
    return ignoreDirs;
  }

}
