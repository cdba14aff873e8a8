/*
 * Uploads the local build directory to an FTP server, using host, login, proxy, protocol and mode
 * settings read from the Interaction form fields. start runs the whole sequence: it configures the
 * uploader, connects, uploads, and disconnects whether or not the connect succeeded. With the
 * clear option selected, the new files are staged in a jextemp directory beside the target
 * directory and swapped in by renaming, with the previous content kept as jexsave. The cancel and
 * warning flags are static, so they are shared by all instances; the constructor clears both, and
 * cancel is checked before each server step.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.io.ErrorLog;
import com.valbeza.net.FtpUploader;

import java.io.File;

/**
 * Upload the build directory to a ftp server.
 *  
 */
class Upload {

    /**
     * Static, so setCancel reaches whichever upload is running; the constructor resets it to
     * false.
     */
    private static boolean cancelUpload = false;
    /**
     * Set only when a leftover directory had to be renamed because it could not be deleted;
     * callers read it through isWarning once the upload has finished.
     */
    private static boolean gotWarnings = false;
    private Interaction interaction;
    private FtpUploader uploader = null;
    private String localBuildDir = null;
    
    /**
     * Resetting both static flags here keeps a cancel or warning from an earlier upload from
     * carrying over. The status-details checkbox is read once, when the uploader is created.
     */
    public Upload(Interaction interaction, String localBuildDir) {
        this.interaction = interaction;
        this.localBuildDir = localBuildDir;
        cancelUpload = false;
        gotWarnings = false;
        uploader = new FtpUploader(interaction, interaction.showStatusDetails.isSelected());
    }
    
    public boolean start() {
        boolean success = false;
        // A cancel set before start returns false without contacting the server.
        if (!cancelUpload) {
            interaction.setStatus("Uploading...");
            success = uploadDistributionFiles();
        }
        return success;
    }
    
    public static void setCancel(boolean cancel) {
        cancelUpload = cancel;
    }
    
    public static boolean isWarning() {
        return gotWarnings;
    }
    
    /**
     * Ports are passed as raw field text. If both SSL and TLS are selected, SSL wins. Active mode
     * is the inverse of the passive checkbox.
     */
    private boolean uploadDistributionFiles() {

        boolean success = false;
        
        uploader.setHost(
            interaction.uploadFtpHost.getText(), 
            interaction.uploadFtpPort.getText(),
            interaction.uploadFtpDirectory.getText());
        
        uploader.setLogin(
            interaction.uploadFtpUserid.getText(), 
            interaction.uploadFtpPassword.getText());
        
        uploader.setProxy(
            interaction.uploadProxyHost.getText(), 
            interaction.uploadProxyPort.getText(), 
            interaction.uploadProxyUserid.getText(),
            interaction.uploadProxyPassword.getText());
        
        if (interaction.sslFtpProtocol.isSelected()) {
            uploader.setSslProtocol();
        }
        else if (interaction.tlsFtpProtocol.isSelected()) {
            uploader.setTslProtocol();
        }
        else {
            uploader.setBasicProtocol();
        }
        
        uploader.setActiveConnection( !interaction.passiveFtpConnection.isSelected() );
        
        // The result is true only when the connect, the directory upload and the uploader's own
        // error tally all succeed. A cancel that arrives after connecting skips the upload and
        // leaves the connect result as the return value.
        success = uploader.connect();
        if (success) {
            if (!cancelUpload) {
                success = uploadDir();
                if (success) {
                    success = ! uploader.gotErrors();
                }
            }
        }
        else {
            String message = "Unable to connect to " + interaction.uploadFtpHost.getText();
            Interaction.logError(5012, message);
        }

        // Runs on both paths, including after a failed connect.
        uploader.disconnect();
        uploader.setCancel(false);
        
        return success;
    }


    /**
     * Chooses between a staged replace, when the clear option is selected, and a direct upload
     * into the current remote directory.
     */
    private boolean uploadDir() {
    
        boolean success;
        
        File dir = new File(localBuildDir);
        
        int errorCode;
        String errorMessage;
        if (interaction.uploadFtpClear.isSelected()) {
            // prepUploadDir posts its own error messages
            success = prepUploadDir(dir);
        }
        else {
            success = uploader.uploadDir(dir);
            if (!success) {
                errorCode = 5071;
                errorMessage = "Unable to upload " + dir;
                Interaction.logError(errorCode, errorMessage);
            }
        }
        
        return success;
    }

    /**
     * Works one level above the current remote directory. It removes any leftover jexsave and
     * jextemp directories, creates jextemp, uploads into it and steps back up. It then renames the
     * target directory (the last piece of the configured FTP path) to jexsave and renames jextemp
     * to the target name. It stops at the first failed step, and each failure logs its own code.
     */
    private boolean prepUploadDir(File dir) {

        boolean success = true;

        /*
         * clear previous tmp dirs
         */
        uploader.chdir( ".." );
        // don't log error messages while trying to cleanup
        boolean log = ErrorLog.getLog().getLogging();
        // Logging stays off through both cleanups and is switched on only briefly to report a
        // failed delete.
        ErrorLog.getLog().setLogging(false);
        
        if (!cancelUpload) {
            /*
             * check for and attempt to clear the older jexsave directory
             */
            if (uploader.chdir( "jexsave" )) {
                // A successful chdir into jexsave serves as the existence check; stepping back up
                // is needed because deleteDir is called by name from the parent.
                uploader.chdir("..");
                success = uploader.deleteDir("jexsave"); 
                if (! success) {
                    // Moving the directory aside to a numbered name still frees "jexsave" for the
                    // rename near the end.
                    success = renameUploaderDir("jexsave");
                }
                if ( !success ) {
                    ErrorLog.getLog().setLogging(true);
                    Interaction.logError(5071, "Unable to delete directory " + "jexsave");
                    ErrorLog.getLog().setLogging(false);
                }
            }
        }
        
        // Skipped when jexsave could not be cleared, so the false result falls through to the 5013
        // error at the end.
        if (success && !cancelUpload) {
            /*
             * check for and attempt to clear the older jextemp directory
             */
            if (uploader.chdir( "jextemp" )) {
                uploader.chdir( ".." );
                success = uploader.deleteDir( "jextemp" );
                if (! success) {
                    success = renameUploaderDir("jextemp");
                }
                if ( !success ) {
                    ErrorLog.getLog().setLogging(true);
                    Interaction.logError(5071, "Unable to delete directory " + "jextemp");
                    ErrorLog.getLog().setLogging(false);
                }
            }
        }
        
        // restore the error logging to what it was before calling the prep dir method
        ErrorLog.getLog().setLogging(log);
        
        if (success && !cancelUpload) {
            /*
             * create a new jextemp directory on the server
             */
            success = uploader.mkdir( "jextemp" );
            if (!success) {
                Interaction.logError(5085, "Unable to create " + "jextemp");
            }
            if (!cancelUpload && success) {
                success = uploader.chdir("jextemp");
                if (!success) {
                    Interaction.logError(5073, "Unable to change to " + "jextemp");
                }
            }
        }
        
        // The else branch also runs when a cleanup failed, so such a failure logs both its own
        // 5071 and the 5013 error.
        if (success) {
            if (!cancelUpload) {
                success = uploader.uploadDir(dir);
                if (!success) {
                    Interaction.logError(5071, "Unable to upload " + dir);
                }
            }
            if (success && !cancelUpload) {
                success = uploader.chdir("..");
                if (!success) {
                    Interaction.logError(5012, "FTP unable to move to parent dir of " + "jextemp");
                }
            }
            if (success && !cancelUpload) {
                /*
                 * save the old directory as jexsave and move jextemp into its place
                 */
                
                // get just the last dir piece
                String dstDir = interaction.uploadFtpDirectory.getText();
                // Example: "/www/app/" trims to "/www/app" and the last piece "app" is kept; a
                // path without a slash, such as "app", is used unchanged.
                while (dstDir.endsWith("/")) {
                    dstDir = dstDir.substring(0, dstDir.length()-1);
                }
                int index = dstDir.lastIndexOf("/");
                if (index >= 0) {
                    dstDir = dstDir.substring(index + 1);
                }
                
                if (!cancelUpload) {
                    // If this rename succeeds and the next one fails, the old content remains as
                    // jexsave and the new files remain in jextemp.
                    success = uploader.rename(dstDir, "jexsave");
                    if (!success) {
                        Interaction.logError(5072, "Unable to rename " + dstDir + " to " + "jexsave");
                    }
                }
                if (success && !cancelUpload) {
                    success = uploader.rename("jextemp", dstDir);
                    if (!success) {
                        Interaction.logError(5072, "Unable to rename " + "jextemp" + " to " + dstDir);
                    }
                }
            }
        }
        else {
            Interaction.logError(5013, "FTP unable to create or move to " + "jextemp");
        }
        
        return success;
    }
    
    /**
     * Renames oldDir to oldDir with the first number that works appended.
     * @return true if it's successfully moved, false otherwise.
     */
    private boolean renameUploaderDir(String oldDir) {
        
        // Tries the suffixes 1 to 100 in order and stops at the first rename the server accepts;
        // for example, "jexsave" first becomes "jexsave1", then "jexsave2" if that fails. After
        // 100 failures it returns false and logs no warning. When a rename succeeds, newDir holds
        // the name that worked, which the warning reports.
        boolean success = false;
        
        final int MAX_RENAMES = 100;
        int count = 0;
        
        String newDir = oldDir;
        while (!success && count < MAX_RENAMES) {
            count++;
            newDir = oldDir + String.valueOf(count);
            success = uploader.rename(oldDir, newDir);
        }
        
        if (success) {
            String warning = 
                "Unable to delete the " + newDir + " directory from your ftp server." +
                " You can erase this directory whenever you'd like.";
            Interaction.logWarning(warning);
            gotWarnings = true;
        }
        
        return success;
    }
    
}
