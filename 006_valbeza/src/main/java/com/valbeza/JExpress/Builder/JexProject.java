package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;

import java.io.File;

/**
 * A JExpress project: a directory that holds the project's options.jex. The project may be named
 * by its directory or by its options file.
 */
public class JexProject implements JExpressConstants
{
  private String currentProject = null;

  /**
   * Accepts the pathname only when it names a project directory, or a file in one, that holds an
   * options.jex file. Otherwise returns false and the current project stays as it was.
   */
  public boolean setCurrentProject(String pathname)
  {
    boolean ok = false;

    if (pathname != null && pathname.trim().length() > 0) {
      File project = new File(pathname.trim()).getAbsoluteFile();
      if (project.isFile() || project.getName().endsWith(ProjectFileExtension)) {
        project = project.getParentFile();
      }

      if (project != null && new File(project, JexOptionsFilename).isFile()) {
        currentProject = project.getPath();
        ok = true;
      }
    }

    return ok;
  }

  /**
   * The project's directory, or null when no project was accepted.
   */
  public String getCurrentProject()
  {
    return currentProject;
  }

  /**
   * The project's options.jex, or null when no project was accepted.
   */
  public String getOptionsFilename()
  {
    String filename = null;
    if (currentProject != null) {
      filename = new File(currentProject, JexOptionsFilename).getPath();
    }
    return filename;
  }
}
