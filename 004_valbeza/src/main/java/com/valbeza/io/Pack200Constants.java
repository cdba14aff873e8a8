/*
 * Shared file-name suffixes, the minimum Java version string and the packer and unpacker class
 * names, for the classes that implement this interface.
 */
package com.valbeza.io;

public interface Pack200Constants
{
    public final static String JexGzipFileExtension = ".jex.gz";
    public final static String JarFileExtension = ".jar";
    public final static String GzipFileExtension = ".gz";
    public final static String MinJvmVersion = "1.5";    // Java Version 1.5
    public final static String Pack200Class = "com.valbeza.io.Pack200";
    public final static String Unpack200Class = "com.valbeza.io.Unpack200";
}
