/*
 * Tests the emit configuration the Java capture provider builds from a project's classpath, its
 * referenced projects and the workspace encoding. It also checks how the source version and the
 * module source path react to an unset compliance and to the running SDK's version.
 */
package com.solnotix.java.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.when;

import com.solnotix.controller.services.analysis.CaptureConfiguration.EmitConfiguration;
import com.solnotix.controller.services.analysis.CaptureConfiguration.EmitConfigurationSettings;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

class EclipseJavaCaptureProviderTest extends CaptureProviderTestBase {
  /**
   * The system property is read for the expected SDK version and is also set to drive the
   * provider's result.
   */
  private static final String SDK_VERSION = "java.specification.version";

  EclipseJavaCaptureProviderTest() {
    super(EclipseJavaCaptureProvider.class);
  }

  @Test
  void emitConfigurationOfAJavaProject() throws Exception {
    IProject lib = eclipse.project("lib", JavaCore.NATURE_ID);
    eclipse.java(lib, "11", "classes", List.of("source"), List.of());
    IProject app = eclipse.project("app", JavaCore.NATURE_ID);
    // references is called before java so that lib enters app's classpath as a project entry.
    eclipse.references(app, lib);
    // A library path that starts with the project name resolves under that project, so
    // /app/jars/dep.jar becomes appPath/jars/dep.jar.
    eclipse.java(app, "17", "bin", List.of("src"), List.of("/app/jars/dep.jar"));
    IResource main = eclipse.file(app, "src/app/Main.java");

    // main is passed twice as two EclipseResource objects, which keep Object equality, so the set
    // holds both and the expected list shows one. notes.txt is dropped for not ending in .java.
    List<EmitConfiguration> emits = provider.getCaptureConfiguration(resources(
        eclipse.file(app, "src/module-info.java"), eclipse.file(app, "src/app/Util.java"), main, main,
        eclipse.file(app, "src/app/notes.txt"))).getEmitConfigurationsList();

    assertEquals(1, emits.size());
    EmitConfiguration emit = emits.get(0);
    String appPath = location("app");
    String jdk = System.getProperty("java.home");
    assertEquals(EclipseJavaCaptureProvider.class.getName(), emit.getName());
    assertEquals(appPath, emit.getProjectLocation());
    assertEquals(location("lib") + "/source", emit.getAdditionalOutputDirectoriesPath());
    assertEquals(List.of(appPath + "/src/app/Main.java", appPath + "/src/app/Util.java", appPath + "/src/module-info.java"),
        emit.getSourceFilesList());
    // The class path lists dep.jar before lib's output folder classes, and jrt-fs.jar appears only
    // as the boot class path.
    assertEquals(EmitConfigurationSettings.newBuilder()
        .setSourceVersion("17")
        .setBootclassPath(jdk + "/lib/jrt-fs.jar")
        .setClasspath(appPath + "/jars/dep.jar" + File.pathSeparator + location("lib") + "/classes")
        .setEncoding(ENCODING)
        .setOutputDirectory(appPath + "/bin")
        .setSdkPath(jdk)
        .setSdkVersion(System.getProperty(SDK_VERSION))
        .setModuleSourcePath(appPath + "/src")
        .build(), emit.getEmitConfigSettings());
  }

  @Test
  void unsetComplianceLeavesTheSourceVersionUnset() throws Exception {
    IProject app = eclipse.project("app", JavaCore.NATURE_ID);
    eclipse.java(app, null, "bin", List.of("src"), List.of());

    EmitConfigurationSettings settings = settings(eclipse.file(app, "src/A.java"));

    // A null compliance leaves only the source version unset; the output folder and the boot class
    // path are still filled.
    assertEquals("", settings.getSourceVersion());
    assertEquals(location("app") + "/bin", settings.getOutputDirectory());
    assertEquals(System.getProperty("java.home") + "/lib/jrt-fs.jar", settings.getBootclassPath());
  }

  @Test
  void moduleSourcePathFollowsTheSdkVersion() throws Exception {
    IProject app = eclipse.project("app", JavaCore.NATURE_ID);
    eclipse.java(app, "17", "bin", List.of("src"), List.of());
    IProject closed = eclipse.project("closed");
    when(closed.isAccessible()).thenReturn(false);
    // Because it is added after java, the closed project appears only in getReferencedProjects,
    // not on the classpath, and settings must still come out.
    eclipse.references(app, closed);
    IResource moduleInfo = eclipse.file(app, "src/module-info.java");
    String sdkVersion = System.getProperty(SDK_VERSION);
    // System properties are JVM-wide, so finally restores the real version for later tests.
    try {
      System.setProperty(SDK_VERSION, "1.8");
      // With 1.8 the module source path stays unset even though module-info.java is present; with
      // 17-ea, which carries a pre-release suffix, it is appPath/src.
      assertEquals("", settings(moduleInfo).getModuleSourcePath());
      System.setProperty(SDK_VERSION, "17-ea");
      assertEquals(location("app") + "/src", settings(moduleInfo).getModuleSourcePath());
    } finally {
      System.setProperty(SDK_VERSION, sdkVersion);
    }
  }

  private EmitConfigurationSettings settings(IResource file) {
    return provider.getCaptureConfiguration(resources(file)).getEmitConfigurations(0).getEmitConfigSettings();
  }
}
