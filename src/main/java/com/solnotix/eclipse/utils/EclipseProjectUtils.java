package com.solnotix.eclipse.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves workspace paths to file-system paths.
 */
public final class EclipseProjectUtils {

  private EclipseProjectUtils() {
  }

  /**
   * The location of the project named by the path's first segment with the remaining segments
   * appended; a path that names no project with a location (an external library) is returned as it
   * stands.
   */
  public static String getAbsolutePathFromProjectRelativePath(@NotNull IPath path) {
    // getProject only makes a handle. A name with no project yields a handle whose exists() is
    // false.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0));
    IPath location = project.exists() ? project.getLocation() : null;
    if (location == null) {
      return path.toOSString();
    }
    // For example, "/app/jars/dep.jar" with app at "/ws/app" gives "/ws/app/jars/dep.jar".
    return location.append(path.removeFirstSegments(1)).toFile().getAbsolutePath();
  }
}
