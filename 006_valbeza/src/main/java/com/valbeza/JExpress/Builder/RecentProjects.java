/*
 * Keeps two parallel views of JExpress projects: recentProjects holds full pathnames, read from
 * the "recentJexProjects" default and added as projects are opened, and projectNameList holds the
 * short display names that getProjectName derives from those paths. The constructor runs init,
 * which reads the saved entries and checks each one through JexProject before it builds the name
 * list, so both lists are ready once construction returns. Callers pick a project by display name
 * and map it back to a path with getProjectPathname. setCurrentProject adds a newly opened project
 * to both lists, and getListWithCurrentProject turns the path list into a single string.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.FileSelectionDialog;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.Sort;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 
 * Recently used projects.
 * Current open (if any) project.
 * Get current project list.
 * Check to see if a project is valid and exists.
 * Update the current project.
 * Delete a project in the list.
 *
 */
public class RecentProjects implements JExpressConstants
{
  private final DefaultOptions defaults;
  
  /**
   * Static, so every instance writes to the same "projects" log.
   */
  private static final Log projectsLog = new Log("projects");
  boolean ok = true;
  String currentProject = null;
  /**
   * Full project pathnames with no duplicates, because every add in this class is guarded by a
   * contains check or by an empty list.
   */
  List<String> recentProjects = new Vector<String>();
  /**
   * Unlike recentProjects, this can hold the same name twice after init, since init adds without a
   * contains check; for example, /a/demo and /b/demo both give "demo".
   */
  List<String> projectNameList;      // Maps to the project pathnames
  
  public RecentProjects(String currentProjectPathname, DefaultOptions defaults)
  {
    currentProject = currentProjectPathname;
    this.defaults = defaults;

    // Both fields must be assigned before this call, because init reads currentProject and
    // readRecentProjects reads defaults.
    init();
  }

  /**
   * The raw argument is stored first, so currentProject keeps it even when JexProject rejects it.
   * Only on success is it replaced by the pathname JexProject reports and added to the lists. The
   * local ok hides the field of the same name, which stays unchanged.
   */
  public void setCurrentProject(String currentProjectPathname)
  {
    currentProject = currentProjectPathname;
    log("set current project: " + currentProject);

    JexProject project = new JexProject();
    boolean ok = project.setCurrentProject(currentProjectPathname);

    if (ok) {
      currentProject = project.getCurrentProject();

      setCurrentProjectDirectory(currentProject);

      if (currentProject != null && currentProject.length() > 0 && ! recentProjects.contains(currentProject)) {

        recentProjects.add(currentProject);

        String projectName = getProjectName(currentProject);
        // Names are checked separately, since a new path can share a display name that is already
        // in the list.
        if (! projectNameList.contains(projectName)) {
          projectNameList.add(projectName);
          log("added project name to list: " + projectName);
        }
      }
    }
  }


  public String getCurrentProject()
  {
    return currentProject;
  }


  /**
   * Returns the live list, so changes the caller makes affect this object and later calls to
   * getListWithCurrentProject.
   */
  public List<String> getRecentProjects()
  {
    return recentProjects;
  }


  public List<String> getProjectNames()
  {
    log("got project name list: " + projectNameList.toString());
    return projectNameList;
  }


  /**
   * Checks the current project first, then scans every recent path without stopping, so when two
   * paths share a name the later one in the list wins. Returns null if nothing matches, and
   * projectName must not be null.
   */
  public String getProjectPathname(String projectName)
  {
    String pathname = null;

    if (currentProject != null && projectName.equals(getProjectName(currentProject))) {
      pathname = currentProject;
    } else {
      Iterator li = recentProjects.listIterator();
      while (li.hasNext()) {
        String recentProject = (String)li.next();
        if (projectName.equals(getProjectName(recentProject))) {
          pathname = recentProject;
        }
      }
    }

    return pathname;
  }


  /**
   * Given a project pathname (directory), returns that project's directory
   */
  public static String getProjectDir(String projectPathname)
  {
    // A directory yields its own path, while a file yields its full parent path. For example, the
    // directory /p/demo gives "/p/demo", and the file /p/demo/options.jex gives "/p/demo".
    String projectDir = projectPathname;
    File dirFile = new File(projectPathname);
    if (dirFile.isDirectory()) {
      projectDir = dirFile.getPath();
    } else {
      // File.getParent gives null for a bare file name with no directory part, so the result can
      // be null.
      projectDir = dirFile.getParent();
    }

    return projectDir;
  }


  /**
   * Given a project pathname (directory) get the current project's name
   */
  public String getProjectName(String projectPathname)
  {
    // Takes the last path component and cuts it at the last ".jex", so "/p/demo.jex" and "/p/demo"
    // both give "demo". Any text after ".jex" is dropped too, so "a.jexb" gives "a".
    String projectName = new File(projectPathname).getName();

    // Only chop string that has a name.
    int ix = projectName.lastIndexOf(".jex");
    if (ix > 0) {
      projectName = projectName.substring(0, ix);
    }

    return projectName;
  }


  /**
   * Unlike getRecentProjects, this adds the current project to the path list as a side effect
   * before StringConversions.fromList converts the whole list.
   */
  public String getListWithCurrentProject()
  {
    if (currentProject != null && currentProject.length() > 0 && ! recentProjects.contains(currentProject)) {
      recentProjects.add(currentProject);
    }

    return StringConversions.fromList(recentProjects);
  }


  /**
   * Removes only the first matching display name, and recentProjects keeps the pathname, so
   * getProjectPathname can still resolve that name.
   */
  public void deleteProjectName(String projectName)
  {
    if (projectNameList != null && projectNameList.contains(projectName)) {
      projectNameList.remove(projectName);
      log("removed project name: " + projectName);
    }
  }


  /**
   * Makes FileSelectionDialog open in the directory that contains the project path. Any exception
   * is caught and only its message is logged, so a failure here does not stop setCurrentProject.
   */
  private void setCurrentProjectDirectory(String projectPathname)
  {
    if (projectPathname != null && projectPathname.length() > 0) {

      try {
        log("setting current project directory: " + projectPathname);

        File dir = new File(projectPathname);
        log("parent project directory: " + dir.getParent());
        if (dir != null && dir.getParent() != null) {
          log("set default dir to current dir's parent: " + dir.getParent());
          FileSelectionDialog.setDefaultDirectory(dir.getParent());
        }

      } catch (Exception e) {
        log(e.getMessage());
      }
    }
  }


  /**
   * The current project's name goes in first, then the names of saved paths other than the current
   * one. An exact path match is therefore not listed twice, but different paths that end in the
   * same name are both added.
   */
  private void init()
  {
    projectNameList = new Vector<String>();
    log("initialized project name list");

    if (currentProject != null) {
      String name = getProjectName(currentProject);
      projectNameList.add(name);
      log("added current project name: " + getProjectName(currentProject));
    }

    readRecentProjects();

    if (recentProjects == null || recentProjects.size() <= 0) {
      log("no recent projects");
    } else {
      Iterator li = recentProjects.listIterator();
      while (li.hasNext()) {
        String projectPath = (String)li.next();
        if (currentProject != null && currentProject.equals(projectPath)) {
          log(projectPath + " already exists in project list");
        } else {
          String name = getProjectName(projectPath);
          projectNameList.add(name);
          log("added " + projectPath);
        }
      }
    }

    // This call to Sort.list runs once, so names added later by setCurrentProject are appended at
    // the end.
    if (projectNameList != null && projectNameList.size() > 0) {
      log("project list before sort: " + projectNameList.toString());
      Sort.list(projectNameList);
      log("project list after sort: " + projectNameList.toString());
    }
  }


  /**
   * The defaults file should only contain a list of existing, valid projects.
   */
  private void readRecentProjects()
  {
    // A missing entry defaults to the empty string, and the value is split by
    // StringConversions.toVector.
    String projectsList = defaults.getProperty("recentJexProjects", "");
    log("defaults " + defaults);

    List<String> savedProjects = new Vector<String>();
    savedProjects = StringConversions.toVector(projectsList);
    if (savedProjects != null) {
      Iterator li = savedProjects.listIterator();
      while (li.hasNext()) {
        String projectName = (String)li.next();
        if (projectName.trim().length() > 0) {

          File dir = new File(projectName);

          // An entry that names an existing options.jex file is replaced by its directory; for
          // example, "/p/demo/options.jex" becomes "/p/demo", so both forms lead to the same
          // project.
          if (dir.exists() && dir.isFile() && projectName.endsWith("options.jex")) {
            dir = new File(dir.getParent()); 
            projectName = dir.getName();
          }

          if (dir.exists()) {
            JexProject project = new JexProject();
            // Only entries that JexProject accepts are kept, and they are stored in the form
            // getCurrentProject returns, so the contains check compares like with like.
            if (project.setCurrentProject(dir.getPath())) {
              String projectPathname = project.getCurrentProject();
              if (recentProjects.contains(projectPathname)) {
                log(projectPathname + " already in recent list");
              } else {
                recentProjects.add(projectPathname);
                log("added " + projectPathname);
              }
            } else {
              log(projectName + " is not a JExpress project");
            }
          } else {
            log(projectName + " no longer exists");
          }
        }
      }

      // When no saved entry survived, the "Hello World" project under the data directory's
      // "projects" folder becomes the only recent project, provided it exists.
      if (recentProjects.isEmpty()) {
        log("no recent projects");
        File dataDir = DataFiles.getDataDir();
        File projectParentDir = new File(dataDir, "projects");
        File projectDir = new File(projectParentDir, "Hello World");
        if (projectDir.exists()) {
          recentProjects.add(projectDir.getPath());
          log("adding " + projectDir.getPath());
        }
      }
    }
  }


  private void log(String data)
  {
    projectsLog.write(data);
  }

}
