package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Adds components to a container that has a GridBagLayout.
 */
public final class GridBagConstrainer
{
    private GridBagConstrainer()
    {
    }

    /**
     * Adds a component to a container with the given grid-bag constraints; the container's layout
     * is made a GridBagLayout if it is not one already.
     */
    public static void constrain(Container container, Component component,
                                 int gridx, int gridy, int gridwidth, int gridheight,
                                 int fill, int anchor, double weightx, double weighty,
                                 int top, int left, int bottom, int right)
    {
        if (!(container.getLayout() instanceof GridBagLayout))
            container.setLayout(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty,
                anchor, fill, new Insets(top, left, bottom, right), 0, 0);
        container.add(component, c);
    }
}
