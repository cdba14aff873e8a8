package com.velsavia.image;

import java.awt.Component;

/**
 * A group of image selections; each image's selection gets its own component, made by a
 * ComponentGenerator.
 */
public class ImageSelectionGroupPanel
{
    /**
     * Makes the component that goes with each image selection.
     */
    public interface ComponentGenerator
    {
        /**
         * Gets a new component for the image selection at an index.
         *
         * @param index the index of the image selection.
         * @return the component.
         */
        Component getComponent(int index);
    }
}
