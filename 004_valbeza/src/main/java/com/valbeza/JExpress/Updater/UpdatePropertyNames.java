package com.valbeza.JExpress.Updater;

/**
 * This is a list of property names used by the Updater.
 */
public interface UpdatePropertyNames {


	// User authentication

    public static final String UpdateUserName = "userName";
    public static final String UpdatePassword = "password";

	// Proxy settings

    public static final String ProxyHost = "proxyHost";
    /**
     * These are key names only, and changing a string breaks property lists written with the old
     * key.
     */
    public static final String ProxyPort = "proxyPort";
    public static final String ProxyUserName = "proxyUserName";
    public static final String ProxyPassword = "proxyPassword";

    /**
     * Host, URL and directory are separate keys for the download location.
     */
    public static final String HostName = "hostName";            // download host name
    public static final String UpdateUrl = "updateUrl";         // download URL
    public static final String UpdateDir = "updateDir";         // download dir

    public static final String ProgramArg = "programArg";        // this program's args
    public static final String ProgramDir = "programDir";
    public static final String ProgramClass = "programClass";
    public static final String ProgramName = "programName";     // name of this installed app
    public static final String ProgramIcon = "programIcon";     // filename of this program's image

    /**
     * This key holds the number of files to update.
     */
    public static final String TotalNewFiles = "totalNewFiles"; // number of files to update

    public static final String OldManifestFilename = "oldManifestFilename";
    public static final String NewManifestFilename = "newManifestFilename";

    public static final String FullUpdateOk = "fullUpdateOk";
    public static final String FilesUpdatedOk = "filesUpdatedOk";
    public static final String FinishedUpdate = "finishedUpdate";

    public static final String NewUpdater = "newUpdater";

    public static final String MaxMinsToDownloadFile = "maxMinsToDownloadFile";

    /**
     * These key strings use the "install" prefix, not "update", so update property lists must use
     * those names.
     */
    public static final String UpdateImageFilename = "installImageFilename";
    public static final String UpdateImagePosition = "installImagePosition";
    public static final String UpdateButtonsPosition = "installButtonsPosition";

    // Menu properties

    // The Java menus we support.
    public static final String JavaMenus = "javaMenus";

    // Set this property when an error occurs on a specific panel.
    public static final String ErrorInPanel = "errorInPanel";

    // JRE Requirements
    public static final String JvmParameters = "jvmParameters";
    public static final String UserClasspath = "userClasspath";
    public static final String UseJavaConsole = "useJavaConsole";

    // Error detail saved in the properties list.
    public static final String LastError = "lastError";

    public static final String UseSwing = "useSwing";

    /**
     * This key's flag marks the update as web based.
     */
    public static final String WebUpdate = "webUpdate";

    public static final String ShowOverallProgress = "showOverallProgress";
    public static final String ShowFileProgress = "showFileProgress";

    // Custom actions
    public static final String CustomBeforeUpdate = "customBeforeUpdate";
    /**
     * Each custom-action key names a stage of the update, in the order of its name.
     */
    public static final String CustomAfterGetFileList = "customAfterGetFileList";
    public static final String CustomAfterFilesCompared = "customAfterFilesCompared";
    public static final String CustomAfterFilesDownloaded = "customAfterFilesDownloaded";
    public static final String CustomAfterUpdate = "customAfterUpdate";

    /**
     * These values are panel names, not property keys like the rest of this interface.
     */
    public static final String GetFileListPanelName = "GetFileListPanel";
    public static final String CompareFilesPanelName = "CompareFilesPanel";
    public static final String DownloadFilesPanelName = "DownloadFilesPanel";
    public static final String UpdateFilesPanelName = "UpdateFilesPanel";
    public static final String FinalPanelName = "FinalPanel";



}//UpdatePropertyNames
