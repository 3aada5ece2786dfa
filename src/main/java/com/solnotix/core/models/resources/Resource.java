package com.solnotix.core.models.resources;

/**
 * A file or folder handed to the capture providers.
 */
public interface Resource {

  /**
   * The resource's location on the file system.
   */
  String getAbsolutePath();
}
