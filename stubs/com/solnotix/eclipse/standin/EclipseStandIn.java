/*
 * Answers the workspace, JDT and JSDT calls that the capture providers make, using Mockito mocks
 * over real folders. It registers static mocks of ResourcesPlugin, JavaCore and JavaScriptCore,
 * which close must release.
 */
package com.solnotix.eclipse.standin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.jetbrains.annotations.NotNull;
import org.mockito.MockedStatic;

/**
 * A plain stand-in for Eclipse, not Eclipse itself: its workspace and its Java (JDT) and
 * JavaScript (JSDT) models run only inside Eclipse's OSGi runtime, so this class answers the calls
 * that the capture providers make with Mockito mocks over real folders of a workspace folder. Every
 * answer comes from what its caller set up. Mockito's static answers (JavaCore, JavaScriptCore,
 * ResourcesPlugin) hold on the thread that created the stand-in only.
 */
public class EclipseStandIn implements AutoCloseable {
  private final File workspaceFolder;
  private final Map<String, IProject> projects = new HashMap<>();
  private final Map<IProject, IJavaProject> javaProjects = new HashMap<>();
  private final Map<IJavaProject, IClasspathContainer> systemLibraries = new HashMap<>();
  private final Map<IProject, IJavaScriptProject> javaScriptProjects = new HashMap<>();
  private final List<MockedStatic<?>> statics;

  public EclipseStandIn(@NotNull File workspaceFolder, @NotNull String encoding) {
    this.workspaceFolder = workspaceFolder;
    IWorkspaceRoot root = mock(IWorkspaceRoot.class);
    when(root.getProject(anyString()))
      .thenAnswer(call -> Optional.ofNullable(projects.get(call.getArgument(0))).orElseGet(() -> mock(IProject.class)));
    IWorkspace workspace = mock(IWorkspace.class);
    when(workspace.getRoot()).thenReturn(root);

    MockedStatic<ResourcesPlugin> resourcesPlugin = mockStatic(ResourcesPlugin.class);
    resourcesPlugin.when(ResourcesPlugin::getWorkspace).thenReturn(workspace);
    resourcesPlugin.when(ResourcesPlugin::getEncoding).thenReturn(encoding);
    MockedStatic<JavaCore> javaCore = mockStatic(JavaCore.class);
    // A project never passed to java gives null here, unlike JavaCore.create, which returns a Java
    // project handle for any non-null project.
    javaCore.when(() -> JavaCore.create(any(IProject.class))).thenAnswer(call -> javaProjects.get(call.getArgument(0)));
    // The container path is ignored, so any path gives the project's single K_SYSTEM container,
    // unlike JDT, which looks the container up by its path.
    javaCore.when(() -> JavaCore.getClasspathContainer(any(), any())).thenAnswer(call -> systemLibraries.get(call.getArgument(1)));
    MockedStatic<JavaScriptCore> javaScriptCore = mockStatic(JavaScriptCore.class);
    javaScriptCore.when(() -> JavaScriptCore.create(any(IProject.class)))
      .thenAnswer(call -> javaScriptProjects.get(call.getArgument(0)));
    statics = List.of(resourcesPlugin, javaCore, javaScriptCore);
  }

  /**
   * An open project in a new folder of the workspace folder, with no references.
   */
  public IProject project(@NotNull String name, @NotNull String... natureIds) throws CoreException {
    File folder = new File(workspaceFolder, name);
    folder.mkdirs();
    IProject project = mock(IProject.class);
    IProjectDescription description = mock(IProjectDescription.class);
    when(description.getNatureIds()).thenReturn(natureIds);
    when(project.getName()).thenReturn(name);
    when(project.getProject()).thenReturn(project);
    when(project.getLocation()).thenReturn(IPath.fromFile(folder));
    when(project.getFullPath()).thenReturn(IPath.ROOT.append(name));
    when(project.exists()).thenReturn(true);
    when(project.isAccessible()).thenReturn(true);
    when(project.getDescription()).thenReturn(description);
    when(project.hasNature(anyString())).thenAnswer(call -> Arrays.asList(natureIds).contains(call.getArgument(0)));
    when(project.getReferencedProjects()).thenReturn(new IProject[0]);
    doAnswer(call -> accept(project, call.getArgument(0))).when(project).accept(any(IResourceVisitor.class));
    projects.put(name, project);
    return project;
  }

  public void references(@NotNull IProject project, @NotNull IProject... referencedProjects) throws CoreException {
    when(project.getReferencedProjects()).thenReturn(referencedProjects);
  }

  /**
   * Java settings: the raw classpath holds the source folders, a JRE system library with the running
   * JDK's jrt-fs.jar, the libraries and the referenced projects (so call references first).
   */
  public void java(@NotNull IProject project, String compliance, @NotNull String outputFolder,
      @NotNull List<String> sourceFolders, @NotNull List<String> libraries) throws CoreException {
    IJavaProject javaProject = mock(IJavaProject.class);
    IPath outputLocation = project.getFullPath().append(outputFolder);
    when(javaProject.getOption(JavaCore.COMPILER_COMPLIANCE, true)).thenReturn(compliance);
    when(javaProject.getOutputLocation()).thenReturn(outputLocation);

    IClasspathEntry jrtFs = entry(IClasspathEntry.CPE_LIBRARY, IPath.fromOSString(System.getProperty("java.home")).append("lib/jrt-fs.jar"));
    IClasspathContainer systemLibrary = mock(IClasspathContainer.class);
    when(systemLibrary.getKind()).thenReturn(IClasspathContainer.K_SYSTEM);
    when(systemLibrary.getClasspathEntries()).thenReturn(new IClasspathEntry[] {jrtFs});
    systemLibraries.put(javaProject, systemLibrary);

    List<IClasspathEntry> resolved = new ArrayList<>();
    for (String sourceFolder : sourceFolders) {
      resolved.add(entry(IClasspathEntry.CPE_SOURCE, project.getFullPath().append(sourceFolder)));
    }
    resolved.add(jrtFs);
    for (String library : libraries) {
      resolved.add(entry(IClasspathEntry.CPE_LIBRARY, IPath.fromOSString(library)));
    }
    for (IProject referencedProject : project.getReferencedProjects()) {
      resolved.add(entry(IClasspathEntry.CPE_PROJECT, referencedProject.getFullPath()));
    }
    List<IClasspathEntry> raw = new ArrayList<>(resolved);
    raw.set(sourceFolders.size(), entry(IClasspathEntry.CPE_CONTAINER, IPath.fromOSString("org.eclipse.jdt.launching.JRE_CONTAINER")));
    List<IPackageFragmentRoot> roots = new ArrayList<>();
    for (IClasspathEntry entry : resolved) {
      if (entry.getEntryKind() != IClasspathEntry.CPE_PROJECT) {
        IPackageFragmentRoot root = mock(IPackageFragmentRoot.class);
        IPath path = entry.getPath();
        int kind = entry.getEntryKind() == IClasspathEntry.CPE_SOURCE ? IPackageFragmentRoot.K_SOURCE : IPackageFragmentRoot.K_BINARY;
        when(root.getKind()).thenReturn(kind);
        when(root.getPath()).thenReturn(path);
        roots.add(root);
      }
    }
    when(javaProject.getRawClasspath()).thenReturn(raw.toArray(new IClasspathEntry[0]));
    // The flag is ignored, so resolving with or without unresolved entries gives the same array.
    when(javaProject.getResolvedClasspath(anyBoolean())).thenReturn(resolved.toArray(new IClasspathEntry[0]));
    when(javaProject.getPackageFragmentRoots()).thenReturn(roots.toArray(new IPackageFragmentRoot[0]));
    javaProjects.put(project, javaProject);
  }

  /**
   * JavaScript settings: one include-path entry a project folder, each with these exclusion globs.
   */
  public void javaScript(@NotNull IProject project, @NotNull List<String> includeFolders, @NotNull String... exclusionPatterns)
      throws CoreException {
    IPath[] exclusions = Arrays.stream(exclusionPatterns).map(IPath::fromOSString).toArray(IPath[]::new);
    List<IIncludePathEntry> entries = new ArrayList<>();
    for (String includeFolder : includeFolders) {
      IIncludePathEntry entry = mock(IIncludePathEntry.class);
      IPath path = project.getFullPath().append(includeFolder);
      when(entry.getPath()).thenReturn(path);
      when(entry.getExclusionPatterns()).thenReturn(exclusions);
      entries.add(entry);
    }
    IJavaScriptProject javaScriptProject = mock(IJavaScriptProject.class);
    when(javaScriptProject.getResolvedIncludepath(anyBoolean())).thenReturn(entries.toArray(new IIncludePathEntry[0]));
    javaScriptProjects.put(project, javaScriptProject);
  }

  /**
   * A file of a project at a '/'-separated path, written empty when it is not there yet.
   */
  public IResource file(@NotNull IProject project, @NotNull String relativePath) throws IOException {
    File file = new File(project.getLocation().toFile(), relativePath);
    file.getParentFile().mkdirs();
    file.createNewFile();
    IResource resource = project;
    for (String segment : relativePath.split("/")) {
      resource = member(resource, new File(resource.getLocation().toFile(), segment));
    }
    return resource;
  }

  @Override
  public void close() {
    statics.forEach(MockedStatic::close);
  }

  private static IClasspathEntry entry(int kind, IPath path) {
    IClasspathEntry entry = mock(IClasspathEntry.class);
    when(entry.getEntryKind()).thenReturn(kind);
    when(entry.getPath()).thenReturn(path);
    return entry;
  }

  /**
   * Visits the resource and, while the visitor asks for it, the real files and folders below it.
   * Like Eclipse, fails on a resource that is not accessible.
   */
  private static Void accept(IResource resource, IResourceVisitor visitor) throws CoreException {
    if (!resource.isAccessible()) {
      throw new CoreException(Status.error(resource.getName() + " is not open"));
    }
    File[] children = resource.getLocation().toFile().listFiles();
    if (visitor.visit(resource) && children != null) {
      Arrays.sort(children);
      for (File child : children) {
        accept(member(resource, child), visitor);
      }
    }
    return null;
  }

  private static IResource member(IResource parent, File file) {
    // Each call makes a new mock, so two lookups of one file give unequal objects, unlike Eclipse
    // handles, which are equal for the same path.
    IResource member = file.isDirectory() ? mock(IFolder.class) : mock(IFile.class);
    IProject project = parent.getProject();
    IPath fullPath = parent.getFullPath().append(file.getName());
    when(member.getName()).thenReturn(file.getName());
    when(member.getParent()).thenReturn((IContainer) parent);
    when(member.getProject()).thenReturn(project);
    when(member.getLocation()).thenReturn(IPath.fromFile(file));
    when(member.getFullPath()).thenReturn(fullPath);
    when(member.isAccessible()).thenReturn(true);
    return member;
  }
}
