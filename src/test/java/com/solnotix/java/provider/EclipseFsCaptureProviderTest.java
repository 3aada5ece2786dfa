package com.solnotix.java.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.controller.services.analysis.CaptureConfiguration.FileSystemCaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.eclipse.utils.EclipseGlobUtils;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.junit.jupiter.api.Test;

class EclipseFsCaptureProviderTest extends CaptureProviderTestBase {
  EclipseFsCaptureProviderTest() {
    super(EclipseFsCaptureProvider.class);
  }

  @Test
  void oneConfigurationPerProjectInNameOrder() throws Exception {
    // web is created before app yet is expected second, so configurations follow project names,
    // not creation or resource order.
    IProject web = eclipse.project("web", JavaScriptCore.NATURE_ID);
    // The folder missing is never created, and the expected web search directories leave it out;
    // both include entries carry both exclusion globs.
    eclipse.javaScript(web, List.of("include", "missing"), "**/*.min.js", "build/");
    IProject app = eclipse.project("app", JavaCore.NATURE_ID);
    eclipse.java(app, "17", "bin", List.of("src"), List.of());

    CaptureConfiguration configuration = provider.getCaptureConfiguration(resources(
        eclipse.file(web, "include/util.js"), eclipse.file(web, "index.js"),
        eclipse.file(app, "src/A.java"), eclipse.file(app, "src/B.java")));

    List<FileSystemCaptureConfiguration> projects = configuration.getFileSystemCaptureConfigurationsList();
    assertEquals(2, projects.size());
    String appPath = location("app");
    assertEquals(appPath, projects.get(0).getProjectLocation());
    assertEquals(List.of(appPath), projects.get(0).getSearchDirectoriesList());
    // Only the output folder is excluded for the Java project, even though bin is never created on
    // disk, and the source folder src is not a separate search directory.
    assertEquals(List.of(appPath + "/bin"), projects.get(0).getExcludeDirectoriesList());
    String webPath = location("web");
    assertEquals(webPath, projects.get(1).getProjectLocation());
    // Compared as sets, since no order of search directories or patterns is asserted.
    assertEquals(Set.of(webPath, webPath + "/include"), Set.copyOf(projects.get(1).getSearchDirectoriesList()));
    assertEquals(Set.of("(.*/)?[^/]*\\.min\\.js", "build(/.*)?"), Set.copyOf(projects.get(1).getExcludeDirectoriesList()));
  }

  @Test
  void asyncGivesWhatSyncGives() throws Exception {
    IProject plain = eclipse.project("plain");
    ImmutableSet<Resource> resources = resources(eclipse.file(plain, "notes.txt"));

    CaptureConfiguration configuration = provider.getCaptureConfigurationAsync(resources).get();

    assertEquals(provider.getCaptureConfiguration(resources), configuration);
  }

  @Test
  void unreadableDescriptionSearchesOnlyTheRoot() throws Exception {
    IProject app = eclipse.project("app", JavaCore.NATURE_ID);
    eclipse.java(app, "17", "bin", List.of("src"), List.of());
    // Only getDescription fails and hasNature still answers true, yet the test expects the bin
    // exclusion gone and only the root searched.
    when(app.getDescription()).thenThrow(new CoreException(Status.error("unreadable")));

    FileSystemCaptureConfiguration project =
        provider.getCaptureConfiguration(resources(eclipse.file(app, "src/A.java"))).getFileSystemCaptureConfigurations(0);

    assertEquals(List.of(location("app")), project.getSearchDirectoriesList());
    assertEquals(0, project.getExcludeDirectoriesCount());
  }

  @Test
  void globRules() {
    assertTrue(matches("**/*.js", "a.js"));
    assertTrue(matches("**/*.js", "x/y/a.js"));
    assertFalse(matches("*.js", "x/a.js"));
    assertTrue(matches("a?c", "abc"));
    assertFalse(matches("a?c", "a/c"));
    assertTrue(matches("build/", "build"));
    assertTrue(matches("build/", "build/x/y.js"));
    // (/.*)? needs a '/' before any more text, so builder fails while build passes.
    assertFalse(matches("build/", "builder"));
    // The escaped dot matches only a literal '.', so ajs fails.
    assertFalse(matches("*.js", "ajs"));
  }


  private static boolean matches(String glob, String path) {
    return path.matches(EclipseGlobUtils.globToRegexString(glob));
  }
}
