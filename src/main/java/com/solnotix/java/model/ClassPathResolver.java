package com.solnotix.java.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves the class path: the project's resolved classpath less its JRE system library, with
 * libraries as they are and referenced projects as their output folders; source folders are left
 * out.
 */
public class ClassPathResolver implements JavaPathResolver {

  @Override
  public String resolveValue(@NotNull IProject project) throws CoreException {
    IJavaProject javaProject = JavaCore.create(project);
    Set<IPath> systemLibrary = BootClassPathResolver.systemLibraryPaths(javaProject);
    List<IPath> paths = new ArrayList<>();
    // true: unresolved variables and containers are left out instead of throwing.
    for (IClasspathEntry entry : javaProject.getResolvedClasspath(true)) {
      // System library paths are skipped here because BootClassPathResolver reports them.
      if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY && !systemLibrary.contains(entry.getPath())) {
        paths.add(entry.getPath());
      } else if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
        // Found by the entry's last segment, the project name. Its output location is
        // workspace-relative, e.g. "/lib/classes", and join makes it absolute.
        IProject referencedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(entry.getPath().lastSegment());
        paths.add(JavaCore.create(referencedProject).getOutputLocation());
      }
    }
    return JavaPathResolver.join(paths);
  }
}
