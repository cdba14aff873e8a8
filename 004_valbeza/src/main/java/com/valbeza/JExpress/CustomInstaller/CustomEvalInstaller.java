/*
 * Constructs one of each custom install panel, together with a Log named errors and a Sort, with
 * every panel sharing one new PropertyList. The instances are not stored by this class.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.valbeza.util.Sort;

public class CustomEvalInstaller {

    public CustomEvalInstaller() {
        PropertyList properties = new PropertyList();
        @SuppressWarnings("unused")
        Log errors = new Log("errors");

        new ConfigDistribution(properties);

        new CopyPlatformFiles(properties);

        new TIPanel(properties);
        new ResultsPanel(properties);

        new LaunchAppPanel(properties);

        new Sort();

        new StartBillboards(properties);
        new ConfigJExpressMenus(properties);
    }
}
