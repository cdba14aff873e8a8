/*
 * Loads images from the program's resources through Wyvern.getResourceAsStream and decodes them
 * with ImageIO. loadClientImage puts the client art root, read once from Config when the class
 * loads, in front of a name and hands the result to loadImage. Every failure is printed and turned
 * into a null result.
 */
package wyvern.client;

import java.awt.Image;
import java.io.InputStream;

import javax.imageio.ImageIO;

import wyvern.client.core.Config;
import wyvern.common.config.Wyvern;

/**
 * Simple image-loading tool.
 */
public class ImageLoader {

    public static Image loadImage(String relpath) {
        // Paths without a .png or .gif ending get .gif added: "sword" becomes "sword.gif", and
        // "sword.jpg" becomes "sword.jpg.gif".
        if (!relpath.endsWith(".png") && !relpath.endsWith(".gif")) {
            relpath = new StringBuffer().append(relpath).append(".gif").toString();
        }

        try {
            InputStream in = Wyvern.getResourceAsStream(relpath);
            if (in == null) {
                System.err.println(new StringBuffer("couldn't load resource: ").append(relpath).toString());
                (new Exception()).printStackTrace();
                return null;
            }
            try {
                // ImageIO.read gives null when no reader recognises the data; the finally block
                // closes the stream either way and ignores errors from close.
                return ImageIO.read(in);
            }
            finally {
                try {
                    in.close();
                }
                catch (Exception ignored) {
                }
            }
        }
        catch (Exception xc) {
            xc.printStackTrace();
            return null;
        }
    }

    public static Image loadClientImage(String name) {
        // get the path
        //
        String path = new StringBuffer().append(clientArtRoot_).append(name).toString();

        // resource loading
        //
        return loadImage(path);
    }

    /* ------------------------------------------------------------------- */

    static String clientArtRoot_;

    /* ------------------------------------------------------------------- */

    static {
        // Read once when the class loads, so later changes to the art root in Config are not seen
        // here.
        clientArtRoot_ = Config.getClientArtRoot();
    }
}
