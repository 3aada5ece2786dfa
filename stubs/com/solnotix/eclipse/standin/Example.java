package com.solnotix.eclipse.standin;

import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.providers.CaptureProvider;
import com.solnotix.eclipse.resources.EclipseResource;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.jsdt.core.JavaScriptCore;

/**
 * The example, doing the host's part on the stand-in for Eclipse: hands a small workspace's files to
 * every CaptureProvider of a new ServiceProvider and prints each configuration in text format.
 */
public final class Example {

  private Example() {
  }

  public static void main(String[] args) throws Exception {
    File workspaceFolder = Files.createTempDirectory("workspace").toFile();
    try (EclipseStandIn eclipse = new EclipseStandIn(workspaceFolder, "UTF-8")) {
      IProject library = eclipse.project("library", JavaCore.NATURE_ID);
      eclipse.java(library, "11", "bin", List.of("src"), List.of());
      IProject app = eclipse.project("app", JavaCore.NATURE_ID);
      eclipse.references(app, library);
      eclipse.java(app, "17", "bin", List.of("src"), List.of());
      IProject web = eclipse.project("web", JavaScriptCore.NATURE_ID);
      eclipse.javaScript(web, List.of("include"), "**/*.min.js");

      ImmutableSet<Resource> files = Stream.of(
          eclipse.file(library, "src/library/Strings.java"),
          eclipse.file(app, "src/module-info.java"),
          eclipse.file(app, "src/app/Main.java"),
          eclipse.file(web, "include/util.js"),
          eclipse.file(web, "index.js"))
        .map(EclipseResource::new)
        .collect(ImmutableSet.toImmutableSet());
      for (CaptureProvider provider : new ServiceProvider().getProviders(CaptureProvider.class)) {
        System.out.println("# " + provider.getClass().getName());
        System.out.println(TextFormat.printer().printToString(provider.getCaptureConfiguration(files)));
      }
    }
  }
}
