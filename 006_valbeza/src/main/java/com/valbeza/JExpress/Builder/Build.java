package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.JExpressCustomClass;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.FileSetList;
import com.valbeza.io.FileSystem;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarManifest;
import com.valbeza.io.Pack200;
import com.valbeza.io.Pack200Constants;
import com.valbeza.security.SecurityUtilities;
import com.valbeza.ui.ClasspathEditorPanel;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.MessageDelegate;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * A project's build: its options file (options.jex), shown in and read back from the builder's
 * fields of the same names, and the installers built from them.
 */
public class Build implements JExpressConstants
{
  private final Interaction interaction;
  private Container container;
  private String optionsFilename = null;
  private PropertyList options = new PropertyList();
  private PropertyList menus = new PropertyList();
  private final MessageDelegate messenger = new MessageDelegate();
  private boolean errors = false;

  public Build(Interaction interaction)
  {
    this.interaction = interaction;
    this.container = interaction;
  }

  public void setContainer(Container container)
  {
    this.container = container;
  }

  public String getOptionsFilename()
  {
    return optionsFilename;
  }

  /**
   * A project directory stands for its options.jex.
   */
  public void setOptionsFilename(String filename)
  {
    JexProject project = new JexProject();
    if (project.setCurrentProject(filename)) {
      filename = project.getOptionsFilename();
    }
    optionsFilename = filename;
    Interaction.log("options filename: " + optionsFilename);
  }

  /**
   * Starts again from the default options of a new project.
   */
  public void getDefaultOptions()
  {
    options = new PropertyList();
    menus = new PropertyList();
  }

  public BuildOptions getBuildOptions()
  {
    return new BuildOptions(options);
  }

  public BuildUtilities getBuildUtilities()
  {
    return new BuildUtilities(interaction);
  }

  public PropertyList getMenus()
  {
    return menus;
  }

  public void setOptionsVerion(String version)
  {
    options.setProperty("packageVersion", version);
  }

  public void setOptionsBaseDir(String baseDir)
  {
    options.setProperty("basePath", baseDir);
  }

  /**
   * Reads the options file and shows each option in the field of the same name.
   */
  public void readOptions()
  {
    getDefaultOptions();
    if (optionsFilename != null && options.load(optionsFilename)) {
      menus = options.getPropertyListProperty("menus");
      for (Iterator<String> names = options.propertyNamesList().iterator(); names.hasNext(); ) {
        String name = names.next();
        Object field = getField(name);
        String value = options.getProperty(name);
        if (field instanceof JToggleButton) {
          UiLayoutUtilities.update(field, Boolean.valueOf(value).booleanValue());
        } else if (field instanceof JTextField) {
          UiLayoutUtilities.update(field, value);
        } else if (field instanceof JComboBox) {
          ((JComboBox) field).setSelectedItem(value);
        } else if (field instanceof ListEditor && !(field instanceof ClasspathEditorPanel)) {
          ((ListEditor) field).fromString(value);
        } else if (field instanceof Color) {
          setField(name, new Color(options.getIntProperty(name)));
        }
      }
      interaction.installMenuNamesList.clear();
      interaction.installMenuNamesList.addAll(menus.propertyNamesList());
      UiLayoutUtilities.update(interaction.installMenuItemNames, interaction.installMenuNamesList);
      Interaction.log("read options from " + optionsFilename);
    } else {
      Interaction.log("no options read from " + optionsFilename);
    }
  }

  /**
   * Puts each field's value in the option of the same name and writes the options file.
   */
  public boolean saveOptions()
  {
    boolean saved = false;
    if (optionsFilename != null) {
      try {
        getFieldOptions();
        saved = options.save(optionsFilename);
      } catch (Exception e) {
        Interaction.logException("Unable to save the project's options", e);
      }
    }
    Interaction.log("saved options to " + optionsFilename + ": " + saved);
    return saved;
  }

  /**
   * The classpath has its own editor, not a field of its name.
   */
  public void loadSpecialFields()
  {
    interaction.setClasspath(options.getProperty(Classpath, interaction.getClasspath()));
  }

  /**
   * Relative paths are kept relative to the project's base path, so nothing changes here.
   */
  public void adjustBasedirFields()
  {
    Interaction.log("base path: " + options.getProperty("basePath", ""));
  }

  /**
   * The folder that holds the project's per-platform settings.
   */
  public File getPlatformsDirectory()
  {
    return new PlatformProperties(interaction.isAdvancedVersion(), interaction.platformsParentDir)
        .getPlatformsDirectory(interaction.getCurrentProject());
  }

  /**
   * The platform's settings, or null when the platform has none.
   */
  public PropertyList getPlatformOptions(String platformName)
  {
    PropertyList platformOptions = new PropertyList();
    File platformDir = new File(getPlatformsDirectory(), platformName);
    if (!platformOptions.load(new File(platformDir, PlatformOptionsFilename))) {
      platformOptions = null;
    }
    return platformOptions;
  }

  public boolean nativePlatformsSelected()
  {
    return !interaction.selectedNativePlatformsWithJvm.isEmpty()
        || !interaction.selectedNativePlatformsNoJvm.isEmpty();
  }

  /**
   * Listeners get "done" when a build ends.
   */
  public void addListener(MessageListener listener)
  {
    messenger.addListener(listener);
  }

  public boolean gotErrors()
  {
    return errors;
  }

  /**
   * Builds the installers of the selected platforms into the build directory's installers
   * folder, then uploads the build directory when the project asks for it. Listeners get "done"
   * at the end; an unattended build then exits with its result.
   */
  public void build()
  {
    errors = false;
    interaction.setStatus("Building...");
    File staging = null;
    try {
      getFieldOptions();
      File buildDir = new File(interaction.localBuildDirectory.getText().trim());
      PropertyList control = getInstallerOptions();
      List platforms = getSelectedPlatforms();
      if (!BuildUtilities.stringHasContent(interaction.localBuildDirectory)) {
        buildError("Enter the build directory");
      }
      if (platforms.isEmpty()) {
        buildError("Select at least one installer to build");
      }
      Map archives = getArchives(control);
      if (!errors) {
        if (interaction.clearLocalBuildDirectory.isSelected()) {
          FileSystem.removeDirectory(buildDir);
        }
        staging = Files.createTempDirectory("jexbuild").toFile();
        Map entries = writeArchives(archives, staging, control);
        entries.putAll(getInstallerFiles(control));
        Map classes = getInstallerClasses();
        entries.putAll(writeUninstaller(staging, control, classes));
        for (Iterator i = platforms.iterator(); i.hasNext(); ) {
          writeInstaller(buildDir, (String) i.next(), control, classes, entries);
        }
        if (!errors && interaction.buildUpload.isSelected()) {
          errors = !new Upload(interaction, buildDir.getPath()).start();
        }
      }
    } catch (Exception e) {
      errors = true;
      Interaction.logException("Unable to build the installers", e);
    }
    if (staging != null) {
      FileSystem.removeDirectory(staging);
    }
    interaction.setStatus(errors ? "The build failed. See the errors above." : "Build finished.");
    messenger.sendMessage(this, "done");
    if (interaction.unattendedBuild) {
      interaction.setUnattendedErrors(errors);
      interaction.exit();
    }
  }

  private void buildError(String message)
  {
    errors = true;
    Interaction.logError(message);
  }

  private void buildWarning(String message)
  {
    interaction.setUnattendedWarnings(true);
    Interaction.logWarning(message);
  }

  /**
   * The fields' values, as saveOptions keeps them, without writing the options file.
   */
  private void getFieldOptions() throws Exception
  {
    Field[] fields = interaction.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Object field = interaction.getFieldObject(fields[i]);
      String name = fields[i].getName();
      if (field instanceof JToggleButton) {
        options.setBooleanProperty(name, ((JToggleButton) field).isSelected());
      } else if (field instanceof JTextField) {
        options.setProperty(name, ((JTextField) field).getText());
      } else if (field instanceof JComboBox && ((JComboBox) field).getSelectedItem() != null) {
        options.setProperty(name, ((JComboBox) field).getSelectedItem().toString());
      } else if (field instanceof ListEditor) {
        options.setProperty(name, field.toString());
      } else if (field instanceof Color) {
        options.setIntProperty(name, ((Color) field).getRGB());
      }
    }
    options.setProperty("classpath", interaction.getClasspath());
    options.setPropertyListProperty("menus", menus);
    options.setProperty(Classpath, interaction.getClasspath());
  }

  /**
   * The installer's jex.control: the project's options under the names the installer reads but
   * the upload settings, its password as a digest, and the trial mark when the builder is not registered.
   */
  private PropertyList getInstallerOptions()
  {
    PropertyList control = new PropertyList();
    control.addProperties(options);
    String packageName = interaction.packageName.getText().trim();
    if (packageName.length() == 0) {
      buildError("Enter the name of your application");
    }
    control.setProperty("safePackageName", BuildUtilities.getSafeName(packageName).replace(" ", ""));
    control.removeProperty("installPassword");
    for (Iterator names = options.propertyNamesList().iterator(); names.hasNext(); ) {
      String name = (String) names.next();
      if (name.startsWith("upload")) {
        control.removeProperty(name); // the upload settings and passwords stay with the builder
      }
    }
    String password = interaction.installPassword.getText();
    if (password.length() > 0) {
      control.setProperty("installPasswordDigest", SecurityUtilities.toDigestString(password));
    }
    String created = new Date().toString();
    control.setProperty("packageCreated", interaction.isAdvancedVersion() ? created + " (**Advanced**)" : created);
    if (Interaction.needsToRegister()) {
      String custom = control.getProperty("customBeforeInstallWizardPanelClass", "");
      control.setProperty("customBeforeInstallWizardPanelClass", JExpressCustomClass.class.getName() + " " + custom);
      control.setProperty("Secs", String.valueOf(System.currentTimeMillis()));
    }
    return control;
  }

  /**
   * The cross-platform installer, Java Web Start and the selected native platforms.
   */
  private List getSelectedPlatforms()
  {
    List platforms = new Vector();
    if (interaction.buildCrossPlatformJar.isSelected()) {
      platforms.add(CrossPlatformName);
    }
    if (interaction.buildWebStartJar.isSelected()) {
      platforms.add(WebStartPlatformName);
    }
    platforms.addAll(interaction.selectedNativePlatformsWithJvm);
    platforms.addAll(interaction.selectedNativePlatformsNoJvm);
    return platforms;
  }

  /**
   * The archives the installer unpacks, by name, each with its files by installed name: one per
   * element of an install type when there are several, and the package's own archive with the
   * rest, with the classes found on the classpath when they are looked for. A listed file that is
   * missing is an error.
   */
  private Map getArchives(PropertyList control)
  {
    Map archives = new TreeMap();
    String bundle = control.getProperty("safePackageName") + JarFileSuffix + "." + TarGzipFileExtension;
    archives.put(bundle, new Properties());
    FileGroupsListEditor types = new FileGroupsListEditor(new ListEditor());
    if (interaction.multipleFileGroups.isSelected() || interaction.multipleComponents.isSelected()
        || interaction.multipleAppDirectories.isSelected()) {
      types.fromString(control.getProperty("fileGroupsTypes", ""));
    }
    for (Iterator items = interaction.filesList.getItems().iterator(); items.hasNext(); ) {
      String item = (String) items.next();
      File file = new File(item);
      if (!file.isAbsolute()) {
        file = new File(BuildOptions.getLocalizedBaseDir(interaction.basePath.getText().trim()), item);
      }
      if (!file.exists()) {
        errors = true;
        Interaction.logFileNotFound(file.getPath());
      }
      String archive = bundle;
      for (Iterator groups = types.getItems().iterator(); groups.hasNext(); ) {
        if (((FileGroup) groups.next()).getElements().contains(item)) {
          archive = getSafeFolderName(item) + JarFileSuffix + "." + TarGzipFileExtension;
        }
      }
      if (!archives.containsKey(archive)) {
        archives.put(archive, new Properties());
      }
      ((Properties) archives.get(archive)).putAll(new FileSetList(Collections.singletonList(file).iterator()).getAbsoluteFileMap());
    }
    if (interaction.findClassesSelected()) {
      PropertyList classes = getBuildUtilities().getClassFiles();
      for (Iterator names = classes.propertyNamesList().iterator(); names.hasNext(); ) {
        String name = (String) names.next();
        String path = name.substring(0, name.length() - ".class".length()).replace('.', '/') + ".class";
        ((Properties) archives.get(bundle)).setProperty(path, classes.getProperty(name));
      }
    }
    return archives;
  }

  /**
   * As the installer names a group's archive: the letters and digits of the element, else
   * "folder".
   */
  private static String getSafeFolderName(String element)
  {
    String name = element.replaceAll("[^\\p{L}\\p{Nd}]", "");
    return name.length() > 0 ? name : "folder";
  }

  /**
   * Lays out each archive's files under the staging folder, each jar packed when the project
   * packs them, and the package's own archive (which every install unpacks) with the install
   * manifest JEX-INF/JEX-MANIFEST.MF of all the files, which the uninstaller removes; then packs
   * them and returns the archives as jar entries.
   */
  private Map writeArchives(Map archives, File staging, PropertyList control) throws Exception
  {
    Map dirs = new TreeMap();
    JarManifest manifest = new JarManifest();
    for (Iterator i = archives.keySet().iterator(); i.hasNext(); ) {
      String archive = (String) i.next();
      File dir = new File(staging, "files" + dirs.size());
      dir.mkdirs();
      dirs.put(archive, dir);
      Properties files = (Properties) archives.get(archive);
      for (Iterator names = files.keySet().iterator(); names.hasNext(); ) {
        String name = (String) names.next();
        File target = new File(dir, name);
        target.getParentFile().mkdirs();
        if (!FileSystem.copyFile(new File(files.getProperty(name)), target)) {
          buildError("Unable to copy " + files.getProperty(name));
        }
        manifest.addSection(JarManifest.createSection(target.getPath(), name));
        if (interaction.packJarFiles.isSelected() && name.endsWith(Pack200Constants.JarFileExtension)) {
          packJar(target, name, manifest, control);
        }
      }
    }
    File bundle = (File) dirs.get(control.getProperty("safePackageName") + JarFileSuffix + "." + TarGzipFileExtension);
    File manifestFile = new File(new File(bundle, UpdateManifestDirectory), UpdateManifestFilename);
    manifestFile.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(manifestFile);
    try {
      manifest.write(out);
    } finally {
      out.close();
    }
    Map entries = new TreeMap();
    for (Iterator i = dirs.keySet().iterator(); i.hasNext(); ) {
      String archive = (String) i.next();
      interaction.setStatus("Packing " + archive);
      File packed = new File(staging, archive);
      new GZipper().archiveDirectory((File) dirs.get(archive), packed);
      entries.put(archive, packed);
    }
    return entries;
  }

  /**
   * Packs the jar with Pack200 into name.jar.jex.gz in its place, which the installer unpacks
   * into the jar again (packJarFile in jex.control); the manifest names both. A jar the library
   * can't pack is shipped as it is, with a warning.
   */
  private void packJar(File jar, String name, JarManifest manifest, PropertyList control)
  {
    File packed = new File(jar.getPath() + Pack200Constants.JexGzipFileExtension);
    try {
      new Pack200(jar.getPath(), new File(DataFiles.getDataDir(), ConfigDirectory));
    } catch (Exception e) {
      Interaction.log(e);
      packed.delete();
    }
    if (packed.isFile()) {
      jar.delete();
      manifest.addSection(JarManifest.createSection(packed.getPath(), name + Pack200Constants.JexGzipFileExtension));
      control.setBooleanProperty("packJarFile", true);
    } else {
      buildWarning("Unable to pack " + name + "; it is installed as it is");
    }
  }

  /**
   * The licence and readme texts, which the installer reads by their names, and the custom
   * installer classes.
   */
  private Map getInstallerFiles(PropertyList control)
  {
    Map entries = new TreeMap();
    String[] texts = {"installLicenseFilename", "installReadmeFilename"};
    for (int i = 0; i < texts.length; i++) {
      String name = control.getProperty(texts[i], "").trim();
      if (name.length() > 0) {
        File file = new File(name);
        if (!file.isAbsolute()) {
          file = new File(BuildOptions.getLocalizedBaseDir(interaction.basePath.getText().trim()), name);
        }
        if (!file.isFile()) {
          errors = true;
          Interaction.logFileNotFound(file.getPath());
        }
        entries.put(file.getName(), file);
        control.setProperty(texts[i], file.getName());
      }
    }
    String classesDir = control.getProperty(CustomInstallClassesDir, "").trim();
    if (classesDir.length() > 0) {
      File dir = new File(classesDir);
      if (!dir.isAbsolute()) {
        dir = new File(BuildOptions.getLocalizedBaseDir(interaction.basePath.getText().trim()), classesDir);
      }
      addDirectory(entries, dir, "");
    }
    return entries;
  }

  private static void addDirectory(Map entries, File dir, String prefix)
  {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        addDirectory(entries, files[i], prefix + files[i].getName() + "/");
      } else {
        entries.put(prefix + files[i].getName(), files[i]);
      }
    }
  }

  /**
   * Writes the platform's installer jar: the installer's classes, jex.control and the entries,
   * with no class path of this machine in its manifest. A native platform's installer goes in
   * the platform's folder; with a JVM, it also takes the platform's settings and its JVM
   * installer (jvmSelfExtractor) beside it.
   */
  private void writeInstaller(File buildDir, String platform, PropertyList control, Map classes, Map entries) throws Exception
  {
    File dir = new File(buildDir, InstallersSubdir);
    if (!platform.equals(CrossPlatformName)) {
      dir = new File(dir, platform);
      dir.mkdirs();
      PropertyList platformOptions = getPlatformOptions(platform);
      if (platformOptions != null && interaction.selectedNativePlatformsWithJvm.contains(platform)) {
        control = new PropertyList(control);
        control.addProperties(platformOptions);
        String jvm = platformOptions.getProperty("jvmSelfExtractor", "");
        File installed = new File(new File(System.getProperty("user.dir"), PlatformsDirectory), platform);
        File jvmFile = PlatformProperties.getPlatformFile(installed, new File(getPlatformsDirectory(), platform), jvm);
        if (jvm.length() > 0 && !FileSystem.copyFile(jvmFile, new File(dir, jvm))) {
          buildError("Unable to copy the JVM installer " + jvmFile.getPath());
        }
      }
    }
    dir.mkdirs();
    String name = CrossPlatformExecName.replace(AppNameVariable, control.getProperty("safePackageName"))
        .replace(PlatformVariable, platform.replace(" ", "")).replace(VersionVariable, interaction.packageVersion.getText().trim());
    File jar = new File(dir, name);
    interaction.setStatus("Writing " + jar.getPath());
    writeJar(jar, JExpressInstallerClassName, classes, entries, control);
  }

  /**
   * What the installer's UninstallPanel takes from the installer: JExpressUninstaller.jar, the
   * uninstaller's classes, and CustomUninstaller.zip, which it unpacks in the application's
   * JExpress/uninstaller folder: the custom uninstall classes and uninstall.control, the
   * uninstaller's options.
   */
  private Map writeUninstaller(File staging, PropertyList control, Map classes) throws Exception
  {
    Map entries = new TreeMap();
    File jar = new File(staging, "JExpressUninstaller.jar");
    writeJar(jar, JExpressUninstallerClassName, classes, new TreeMap(), null);
    entries.put(jar.getName(), jar);

    PropertyList uninstallOptions = new PropertyList();
    uninstallOptions.setBooleanProperty("promptUserBeforeUninstalling", interaction.setConfirmUninstall.isSelected());
    uninstallOptions.setBooleanProperty("silentUninstall", interaction.silentUninstaller.isSelected());
    uninstallOptions.setBooleanProperty("clickFreeUninstaller", interaction.clickFreeUninstaller.isSelected());
    uninstallOptions.setBooleanProperty("showFrame", interaction.showFrame.isSelected());
    String[] colours = {"textColor", "backgroundColor", "progressBarColor"};
    for (int i = 0; i < colours.length; i++) {
      uninstallOptions.setProperty(colours[i], control.getProperty(colours[i], ""));
    }
    Map files = new TreeMap();
    String classesDir = control.getProperty(CustomUninstallClassesDir, "").trim();
    if (classesDir.length() > 0) {
      addDirectory(files, new File(classesDir), "");
    }
    File zip = new File(staging, CustomUninstallDir + "." + ZipFileExtension);
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      for (Iterator i = files.keySet().iterator(); i.hasNext(); ) {
        String entry = (String) i.next();
        putEntry(out, entry, files.get(entry));
      }
      out.putNextEntry(new ZipEntry(UninstallOptionsFilename));
      uninstallOptions.store(out, null);
      out.closeEntry();
    } finally {
      out.close();
    }
    entries.put(zip.getName(), zip);
    return entries;
  }

  /**
   * A jar that java -jar starts at the main class: the classes, then the entries, and the
   * control file (jex.control) when there is one.
   */
  private static void writeJar(File jar, String mainClass, Map classes, Map entries, PropertyList control) throws Exception
  {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
    try {
      for (Iterator i = classes.keySet().iterator(); i.hasNext(); ) {
        String entry = (String) i.next();
        if (!entries.containsKey(entry)) {
          putEntry(out, entry, classes.get(entry));
        }
      }
      for (Iterator i = entries.keySet().iterator(); i.hasNext(); ) {
        String entry = (String) i.next();
        putEntry(out, entry, entries.get(entry));
      }
      if (control != null) {
        out.putNextEntry(new ZipEntry(InstallOptionsFilename));
        control.store(out, null);
        out.closeEntry();
      }
    } finally {
      out.close();
    }
  }

  /**
   * The classes and resources the installer and the uninstaller load, each with its URL by its
   * name in a jar: from the builder's class-path folders the tar classes and the com.valbeza
   * packages but the builder's own, and the default package of the installer's folder; from its
   * jars, each library those classes use, and each library that one uses. The rest stays out:
   * the other programs, and the config, projects or other data a folder may hold.
   */
  private static Map getInstallerClasses() throws Exception
  {
    Map classes = new TreeMap();
    List libraries = new Vector();
    String builderPackage = BuilderPackage.replace('.', '/') + "/";
    StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
    while (paths.hasMoreTokens()) {
      File path = new File(paths.nextToken()).getAbsoluteFile();
      if (path.isDirectory()) {
        Map files = new TreeMap();
        addDirectory(files, path, "");
        boolean installer = files.containsKey(JExpressInstallerClassName.replace('.', '/') + ".class");
        for (Iterator i = files.keySet().iterator(); i.hasNext(); ) {
          String entry = (String) i.next();
          if ((entry.indexOf('/') < 0 && installer || entry.startsWith("com/ice/tar/") || entry.startsWith("com/valbeza/") && !entry.startsWith(builderPackage))
              && !classes.containsKey(entry)) {
            classes.put(entry, ((File) files.get(entry)).toURI().toURL());
          }
        }
      } else if (path.isFile()) {
        Map library = new TreeMap();
        JarFile jar = new JarFile(path);
        for (Enumeration e = jar.entries(); e.hasMoreElements(); ) {
          String entry = ((ZipEntry) e.nextElement()).getName();
          if (!entry.matches(".*/|.*module-info\\.class|META-INF/(MANIFEST\\.MF|INDEX\\.LIST|[^/]*\\.(SF|RSA|DSA|EC))")) {
            library.put(entry, new URL("jar:" + path.toURI() + "!/" + entry));
          }
        }
        jar.close();
        libraries.add(library);
      }
    }
    Set used = getUsedClasses(classes);
    for (int i = 0; i < libraries.size(); i++) {
      Map library = (Map) libraries.get(i);
      for (Iterator names = library.keySet().iterator(); names.hasNext(); ) {
        String entry = (String) names.next();
        if (entry.endsWith(".class") && used.contains(entry.substring(0, entry.length() - ".class".length()))) {
          libraries.remove(i);
          used.addAll(getUsedClasses(library));
          library.keySet().removeAll(classes.keySet());
          classes.putAll(library);
          i = -1; // a library it uses may come before it
          break;
        }
      }
    }
    return classes;
  }

  /**
   * The classes (a/b/C) that the class files among the entries name in their constant pools, as
   * classes, in descriptors or signatures, or as class names in strings.
   */
  private static Set getUsedClasses(Map entries) throws Exception
  {
    Set used = new HashSet();
    Pattern descriptor = Pattern.compile("L([\\w/$]+)[;<]");
    for (Iterator i = entries.keySet().iterator(); i.hasNext(); ) {
      String entry = (String) i.next();
      if (entry.endsWith(".class")) {
        DataInputStream in = new DataInputStream(new BufferedInputStream(((URL) entries.get(entry)).openStream()));
        try {
          in.skipBytes(8);
          int count = in.readUnsignedShort();
          for (int item = 1; item < count; item++) {
            int tag = in.readUnsignedByte();
            if (tag == 1) {
              String value = in.readUTF();
              used.add(value.replace('.', '/'));
              for (Matcher m = descriptor.matcher(value); m.find(); ) {
                used.add(m.group(1));
              }
            } else if (tag == 5 || tag == 6) {
              in.skipBytes(8); // a long or a double takes two items
              item++;
            } else {
              in.skipBytes(tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : 4);
            }
          }
        } finally {
          in.close();
        }
      }
    }
    return used;
  }

  private static void putEntry(ZipOutputStream out, String entry, Object file) throws Exception
  {
    if (!entry.equals(JarFile.MANIFEST_NAME)) {
      out.putNextEntry(new ZipEntry(entry));
      InputStream in = file instanceof URL ? ((URL) file).openStream() : new FileInputStream((File) file);
      try {
        FileSystem.copyStreams(in, out);
      } finally {
        in.close();
      }
      out.closeEntry();
    }
  }

  private void setField(String name, Object value)
  {
    try {
      interaction.getDeclaredField(name).set(interaction, value);
    } catch (Exception e) {
      Interaction.logException("Unable to set " + name, e);
    }
  }

  private Object getField(String name)
  {
    Object field = null;
    try {
      field = interaction.getFieldObject(interaction.getDeclaredField(name));
    } catch (Exception e) {
      // an option with no field of its name
    }
    return field;
  }
}
