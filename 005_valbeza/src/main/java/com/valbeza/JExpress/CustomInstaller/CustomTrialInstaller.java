/*
 * Builds one instance of each trial installer panel and helper, all sharing a single new empty
 * PropertyList. No reference to any of them is kept after the constructor returns.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;
import com.valbeza.util.Sort;

public class CustomTrialInstaller {

    public CustomTrialInstaller( ) {
        // create each panel and helper used by the trial installer
        PropertyList installerProperties = new PropertyList();
        // Opens a log named "errors" alongside the panels; the Log instance itself is not stored.
        new Log( "errors" );
        new MarketingPopupsPanel( installerProperties );
        new NotifyInstallerStarted( installerProperties );
        new ConfigDistribution( installerProperties );
        new MakeJreBundle( installerProperties );
        new TIPanel( installerProperties );
        new Sort( );
        new SaveCustomerUpdateInfo( installerProperties );
        new ConfigJExpressMenus( installerProperties );
        new RemoveUpdateMenu( installerProperties );
        new GetEmailPanel( installerProperties );
    }
}
