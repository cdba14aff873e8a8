package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidColourMappingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The colour mapping saved beside an Analyze image, in the text file imageName.lkup, in the form
 * that ColourMapping.newInstance(String) reads: <code>{r,g,b}{r,g,b}...</code>.
 */
public final class ANZColourMapping
{
    private ANZColourMapping()
    {
    }

    /**
     * Reads the colour mapping saved with an image.
     *
     * @param imageName the image name, without extension.
     * @return the colour mapping.
     * @throws FileNotFoundException if the image has no .lkup file.
     * @throws ANZException if the file cannot be read or is not a colour mapping.
     */
    public static ColourMapping getColourMapping(String imageName) throws FileNotFoundException, ANZException
    {
        final File file = new File(imageName + ".lkup");
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        try
        {
            return ColourMapping.newInstance(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
        }
        catch (IOException e)
        {
            throw new ANZException(file.getPath() + ": " + e.getMessage());
        }
        catch (InvalidColourMappingException e)
        {
            throw new ANZException(file.getPath() + ": " + e.getMessage());
        }
    }
}
