/*
 * Groups Java source files into emit configurations keyed by project location and workspace
 * encoding. When a key is first seen, compiler settings are gathered from the project: compliance
 * level, boot class path, class path, output directory, and the JDK home derived from jrt-fs.jar
 * on the resolved classpath. It also records the running JVM's specification version and a module
 * source path made of the folders holding module-info or package-info files. The source roots of
 * transitively referenced Java projects are added as well. Each file's absolute path is appended
 * to its group, and every builder goes through makeEmitConfigurationSortedUnique before it is
 * built. Lookup failures are logged and the affected value falls back to empty or null.
 */
package com.solnotix.java.provider;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.providers.AbstractJavaCaptureProvider;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.eclipse.resources.EclipseResource;
import com.solnotix.eclipse.utils.EclipseProjectUtils;
import com.solnotix.java.model.BootClassPathResolver;
import com.solnotix.java.model.ClassPathResolver;
import com.solnotix.java.model.JavaPathResolver;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.jetbrains.annotations.NotNull;

public class EclipseJavaCaptureProvider extends AbstractJavaCaptureProvider {
  private static final CSLogger logger = Logger.getLogger(EclipseJavaCaptureProvider.class.getName());
  private static final String MODULE_INFO_FILE_NAME = "module-info.java";
  private static final String PACKAGE_INFO_FILE_NAME = "package-info.java";

  public EclipseJavaCaptureProvider(@NotNull ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @Override
  protected Collection<CaptureConfiguration.EmitConfiguration> getEmitConfigurations(@NotNull Collection<Resource> files) {
    
    Map<String, CaptureConfiguration.EmitConfiguration.Builder> emitConfigurationMap = new TreeMap<>(); 
    for (Resource file : files) {
      IResource resource = ((EclipseResource) file).getResource();
      
      // The encoding is workspace-wide and the same for every file, so in practice the grouping is
      // by project path alone.
      String encoding = ResourcesPlugin.getEncoding();
      IProject project = resource.getProject(); 
      String projectPath = project.getLocation().toFile().getAbsolutePath();
      // one emit configuration per project and encoding
      String settingKey = projectPath + "*" + encoding;
      // Example key: "/ws/app*UTF-8". The TreeMap orders the resulting configurations by this
      // string.
      CaptureConfiguration.EmitConfiguration.Builder emitConfigurationBuilder = emitConfigurationMap.get(settingKey);
      if (emitConfigurationBuilder == null) {
        emitConfigurationBuilder = createEmitConfigurationBuilder(project, encoding);
        emitConfigurationMap.put(settingKey, emitConfigurationBuilder);
        // The referenced-project source roots are computed once per group, not once per file.
        emitConfigurationBuilder
          .setAdditionalOutputDirectoriesPath(getAdditionalSourceDirectories(project))
          .setProjectLocation(projectPath);
      }
      
      emitConfigurationBuilder.addSourceFiles(file.getAbsolutePath());
    }
    
    ImmutableList.Builder<CaptureConfiguration.EmitConfiguration> configurations = ImmutableList.builder();
    for (CaptureConfiguration.EmitConfiguration.Builder builder : emitConfigurationMap.values()) {
      makeEmitConfigurationSortedUnique(builder);
      configurations.add(builder.build());
    }
    
    return configurations.build();
  }

  @NotNull
  private CaptureConfiguration.EmitConfiguration.Builder createEmitConfigurationBuilder(IProject project, String encoding) {
    // The compliance level comes from the project, while sdkVersion is the specification version
    // of the JVM running this code; only the latter decides whether a module source path is built.
    String sourceVersion = getJDKCompliance(project);
    String bootclassPath = getBootClassPath(project);
    String classpath = getClassPath(project);
    String outputDirectory = getOutputDirectory(project);
    String sdkPath = getSdkPath(project);
    String sdkVersion = getSdkVersion();
    String moduleSourcePath = getModuleSourcePath(sdkVersion,project);
    CaptureConfiguration.EmitConfigurationSettings settings = getEmitConfigurationSettings(sourceVersion, bootclassPath, classpath, encoding, outputDirectory, sdkPath, sdkVersion, moduleSourcePath);
    return CaptureConfiguration.EmitConfiguration.newBuilder().setName(getProviderName()).setEmitConfigSettings(settings);
  }

  private String getModuleSourcePath(String sdkVersion, IProject project) {
    final ImmutableSet.Builder<String> sourcePaths = ImmutableSet.builder();
    try {
      // versions "1.1" to "1.8" and anything below 9 have no module system
      List<String> noModuleVersions = IntStream.range(1, 9).mapToObj(val -> "1." + val).collect(Collectors.toList());
      // The list check runs first, so "1.8" returns before reaching parseInt. "11" parses to 11,
      // which is at least 9, so the scan proceeds. A non-numeric value outside the list is logged
      // and the scan proceeds as well.
      if (noModuleVersions.contains(sdkVersion) || Integer.parseInt(sdkVersion) < 9) {
        return StringUtils.EMPTY;
      }
    } catch (NumberFormatException e) {
      logger.warn("Could not parse SDK version from " + sdkVersion);
    }
    
    try {
      final Set<IProject> dependentProjects = new HashSet<>();
      // Returning true from the visitor descends into children, so the whole tree of the project
      // is walked. ImmutableSet keeps first-seen order and drops repeats, so a folder that holds
      // both info files appears once.
      project.accept(new IResourceVisitor() {

        @Override
        public boolean visit(IResource resource) throws CoreException {
          if (resource == null){
            return false;
          }

          if (!resource.isAccessible()) {
            return false;
          }

          if (resource instanceof IProject) {
            IProject resourceProject = (IProject) resource;
            IProject[] dependencies = resourceProject.getReferencedProjects();
            if (dependencies == null) {
              return true;
            }

            for (IProject dependency : dependencies) {
              // The set guards against cycles and repeated visits when projects reference each
              // other; a closed project would make accept throw, so it is skipped.
              if (dependency.isAccessible() && dependentProjects.add(dependency)) {
                // Reuses this visitor, so the referenced project's tree is walked too and its
                // info-file folders are collected into the same set.
                dependency.accept(this);
              }
            }
            return true;
          }

          if (StringUtils.equalsIgnoreCase(resource.getName(), MODULE_INFO_FILE_NAME)) {
            // The parent folder's file-system location, like every other path of the configuration.
            sourcePaths.add(resource.getParent().getLocation().toFile().getAbsolutePath());
            return true;
          }
          if (StringUtils.equalsIgnoreCase(resource.getName(), PACKAGE_INFO_FILE_NAME)) {
            sourcePaths.add(resource.getParent().getLocation().toFile().getAbsolutePath());
            return true;
          }
          return true;
        }
        
      });
    } catch (CoreException e) {
      logger.warn(e);
      return StringUtils.EMPTY;
    }
    
    // Joined with the platform separator, for example "/ws/a/src:/ws/b/src" on Unix, or with ";"
    // on Windows.
    return StringUtils.join(sourcePaths.build() , File.pathSeparator);
  }

  private String getSdkVersion() {
    return System.getProperty("java.specification.version"); 
  }

  /**
   * Takes the first resolved classpath entry whose path ends in jrt-fs.jar and returns its
   * grandparent, so /opt/jdk/lib/jrt-fs.jar yields /opt/jdk. Returns empty when no entry matches
   * or when resolution fails. The true argument skips unresolvable entries instead of throwing.
   */
  private String getSdkPath(IResource resource) {
    IProject project = resource.getProject();
    try {
      IJavaProject javaProject = JavaCore.create(project);
      IClasspathEntry[] classpathEntries = javaProject.getResolvedClasspath(true);
      for (IClasspathEntry entry : classpathEntries) {
        IPath path = entry.getPath();
        if (path.toOSString().endsWith("jrt-fs.jar")) {
          File jrtFile = new File(path.toOSString());
          return jrtFile.getParentFile().getParent();
        }
      }
      return StringUtils.EMPTY;
    } catch (IllegalArgumentException | JavaModelException e) {
      logger.warn(e);
      return StringUtils.EMPTY;
    }
  }


  @Override
  public String getProviderName() {
    // The fully qualified class name also serves as the name of every emit configuration this
    // provider builds.
    return this.getClass().getName();
  }

  /**
   * Get the compliance compiler of a project
   * @param project is the java project whose compiler compliance is looked up.
   * @return the compiler source compliance. If the settings are incorrect in eclipse, the function returns null.
   */
  private String getJDKCompliance(IProject project) {
    IJavaProject javaProject = JavaCore.create(project);
    if (javaProject != null){
      // With true, the option falls back to the workspace-wide JDT setting when the project has
      // none of its own.
      return javaProject.getOption(JavaCore.COMPILER_COMPLIANCE, true);
    }
    return null;
  }

  private String getOutputDirectory(IProject project) {
    try {
      IJavaProject javaProject = JavaCore.create(project);
      if (javaProject == null) {
        return null; 
      } 
      // Converts the workspace-relative output folder, such as /proj/bin, to an absolute path;
      // null signals that no output directory could be determined.
      return EclipseProjectUtils.getAbsolutePathFromProjectRelativePath(javaProject.getOutputLocation());
    } catch (JavaModelException e) {
      logger.warn(e);
      return null;
    }
  }

  private String getBootClassPath(IProject project) {
    try {
      // hasNature throws CoreException for a closed or missing project, which also lands in the
      // empty-string fallback.
      if (!project.hasNature(JavaCore.NATURE_ID)){
        return StringUtils.EMPTY;
      }
      
      BootClassPathResolver resolver = new BootClassPathResolver();
      return resolver.resolveValue(project);
    } catch (CoreException e) {
      logger.warn(e);
      return StringUtils.EMPTY;
    }
    
    
  }

  private String getClassPath(IProject project) {
    String classPath = StringUtils.EMPTY;
    try {
      JavaPathResolver resolver = new ClassPathResolver();
      // Any CoreException from the resolver leaves the class path as the empty string.
      classPath = resolver.resolveValue(project);
    } catch (CoreException e) {
      logger.warn(e);
    }
    return classPath;
  }

  /**
   * Collects every accessible project reachable through project references, transitively, then
   * joins the absolute source-root paths of those with the Java nature. For example, A referencing
   * B, and B referencing C, yields the roots of B and C. The starting project is not included
   * unless a reference cycle leads back to it. HashSet iteration gives no fixed order.
   */
  private String getAdditionalSourceDirectories(IProject project) {
    final Set<String> sourceRoots = new HashSet<>();
    
    try {
      final Set<IProject> dependentProjects = new HashSet<>();
      project.accept(new IResourceVisitor() {
        @Override
        public boolean visit(IResource resource) throws CoreException {
          if (resource instanceof IProject) {
            IProject dependentProject = (IProject) resource;
            for (IProject referencedProject : dependentProject.getReferencedProjects()) {
              if (!referencedProject.isAccessible()) {
                continue;
              }
              // The set stops cycles and repeated walks, and the visitor returns false, so only
              // project resources are visited and no member folders are descended into.
              if (dependentProjects.add(referencedProject)) {
                referencedProject.accept(this);
              }
            }
            return false;
          }
          return false;
        }
        
      });
      for (IProject projectDep : dependentProjects) {
        if (projectDep.hasNature(JavaCore.NATURE_ID)) {
          IJavaProject javaProject = JavaCore.create(projectDep);
          IPackageFragmentRoot[] packageFragmentRoots = javaProject.getPackageFragmentRoots();
          for (IPackageFragmentRoot fragmentRoot : packageFragmentRoots) {
            // Only source roots are kept; archive and binary package roots are skipped.
            if(fragmentRoot.getKind() == IPackageFragmentRoot.K_SOURCE) {
              sourceRoots.add(EclipseProjectUtils.getAbsolutePathFromProjectRelativePath(fragmentRoot.getPath()));
            }
          }
        }
      }
    } catch (CoreException e) {
      logger.warn(e);
    }
    return String.join(File.pathSeparator, sourceRoots);
  }

}
