/*
 * Collects the entries of the JRE system library containers on a project's raw classpath and joins
 * them as absolute paths. ClassPathResolver reuses the same set to leave those jars off the class
 * path.
 */
package com.solnotix.java.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves the boot class path: the entries of the project's JRE system library.
 */
public class BootClassPathResolver implements JavaPathResolver {

  @Override
  public String resolveValue(@NotNull IProject project) throws CoreException {
    return JavaPathResolver.join(systemLibraryPaths(JavaCore.create(project)));
  }

  /**
   * The paths of the entries of each raw classpath container of kind K_SYSTEM or K_DEFAULT_SYSTEM.
   */
  static Set<IPath> systemLibraryPaths(@NotNull IJavaProject javaProject) throws JavaModelException {
    // Keeps insertion order, and a jar listed by two containers is added once.
    Set<IPath> paths = new LinkedHashSet<>();
    // Reads the raw classpath because containers appear there as their own entries, while the
    // resolved classpath has them expanded into plain libraries.
    for (IClasspathEntry rawEntry : javaProject.getRawClasspath()) {
      if (rawEntry.getEntryKind() != IClasspathEntry.CPE_CONTAINER) {
        continue;
      }
      // A container that cannot be resolved gives null and is skipped.
      IClasspathContainer container = JavaCore.getClasspathContainer(rawEntry.getPath(), javaProject);
      if (container != null
          && (container.getKind() == IClasspathContainer.K_SYSTEM || container.getKind() == IClasspathContainer.K_DEFAULT_SYSTEM)) {
        for (IClasspathEntry entry : container.getClasspathEntries()) {
          paths.add(entry.getPath());
        }
      }
    }
    return paths;
  }
}
