package com.solnotix.java.model;

import com.solnotix.eclipse.utils.EclipseProjectUtils;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves a path list of a Java project: absolute paths joined with the platform path separator.
 */
public interface JavaPathResolver {

  String resolveValue(@NotNull IProject project) throws CoreException;

  static String join(@NotNull Collection<IPath> paths) {
    // Keeps the collection's order, and an empty collection gives "". File.pathSeparator is ':' on
    // Unix and ';' on Windows.
    return paths.stream()
      .map(EclipseProjectUtils::getAbsolutePathFromProjectRelativePath)
      .collect(Collectors.joining(File.pathSeparator));
  }
}
