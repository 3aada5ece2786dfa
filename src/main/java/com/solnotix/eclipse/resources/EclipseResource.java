package com.solnotix.eclipse.resources;

import com.solnotix.core.models.resources.Resource;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.NotNull;

/**
 * A Resource over an Eclipse workspace resource; its absolute path is the resource's file-system
 * location.
 */
public class EclipseResource implements Resource {
  private final IResource resource;

  public EclipseResource(@NotNull IResource resource) {
    this.resource = resource;
  }

  public IResource getResource() {
    return resource;
  }

  @Override
  public String getAbsolutePath() {
    // Goes through java.io.File, so the path uses the platform's separator.
    return resource.getLocation().toFile().getAbsolutePath();
  }
}
