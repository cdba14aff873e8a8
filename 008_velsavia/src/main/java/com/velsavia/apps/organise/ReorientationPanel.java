package com.velsavia.apps.organise;

import com.velsavia.image.MostLikePlane;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel that allows the user to reorient an image.
 *
 */
public class ReorientationPanel
    extends JPanel
{
	private static final String REORIENT_KEY = "doReorientation";
	private static final String REVERSED_KEY = "slicesReversed";
	
	private final OrientationPanel newOrientationPanel = new OrientationPanel();
	private final OrientationPanel currentOrientationPanel = new OrientationPanel();
	private final JCheckBox reorientBox = new JCheckBox("Reorient image");
	private final JCheckBox manualBox = new JCheckBox("Set manually");
	private final JCheckBox reversedBox = new JCheckBox("Slices are reversed");
	
	private final String prefsNodeName;
	
	public ReorientationPanel(final JFrame frame,
						 	  final String prefsNodeName)
	{
		// store prefs node name
		this.prefsNodeName = prefsNodeName;
		
		this.setLayout(new GridBagLayout());
	    
		this.setBorder(new TitledBorder("Image reorientation"));

		// set up panel to show the new image orientation
		JPanel newPanel = new JPanel();
		newPanel.setLayout(new GridBagLayout());
		newOrientationPanel.setBorder(new TitledBorder("New orientation"));
		
		manualBox.setToolTipText("Select to set the input image orientation manually");
		manualBox.addActionListener(new ManualModeListener());

		// set up panel to show current orientation of image
		JPanel currentPanel = new JPanel();
		currentPanel.setLayout(new GridBagLayout());
		currentPanel.setBorder(new TitledBorder("Current orientation"));
		// Manual mode starts unselected because manualBox is not restored from preferences, so the
		// manual-only controls start disabled to match.
		reversedBox.setEnabled(false);
		reversedBox.setToolTipText("Select if the slices are in non-standard (reversed) order");

		// restore additional values from Java prefs
		Preferences prefsNode = Preferences.userRoot().node(prefsNodeName);
		reversedBox.setSelected(prefsNode.getBoolean(REVERSED_KEY, false));

		currentOrientationPanel.setEnabled(false);

		GridBagConstrainer.constrain(currentPanel, manualBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(currentPanel, currentOrientationPanel,
									 0, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(currentPanel, reversedBox,
									 0, 2,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		
		GridBagConstrainer.constrain(newPanel, newOrientationPanel,
		                             0, 0,
		                             1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(newPanel, currentPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		/// add items to output panel

		reorientBox.setToolTipText("Select to reorient the output image(s)");
		GridBagConstrainer.constrain(this, reorientBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, newPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		
		// initialise the visibility of the new orientation panel through its listener
	    reorientBox.addActionListener(new PanelToggleListener(newPanel, frame));
    	// The reorient setting is restored here, but it is saved only by getCurrentOrientation().
    	boolean doReorient = prefsNode.getBoolean(REORIENT_KEY, false);
		reorientBox.setSelected(! doReorient); // invert the selection because the click will invert it again
		// doClick() fires PanelToggleListener, so the new-orientation panel's visibility and the
		// frame's packing match the restored setting from the start.
		reorientBox.doClick();
	} 

	public MostLikePlane getNewOrientation()
	{
		// A null return means no reorientation was requested.
		if (reorientBox.isSelected())
	    	return newOrientationPanel.getOrientation();
	    else
	    	return null;
	}
    
	public MostLikePlane getCurrentOrientation()
	{
		Preferences prefsNode = Preferences.userRoot().node(prefsNodeName);
		// Calling this getter also stores the reorient choice. Both a selected and an unselected
		// choice are saved for next time.
		prefsNode.putBoolean(REORIENT_KEY, reorientBox.isSelected());

		// The current orientation is given only in manual mode. Null leaves it to the caller to
		// work out.
		if (reorientBox.isSelected() && manualBox.isSelected())
			return currentOrientationPanel.getOrientation();
		else
	    	return null;
	}
	
	public Boolean getSlicesReversed()
	{
		// The reversed flag is saved and returned only in manual mode; otherwise null means it was
		// not specified. This returns a Boolean rather than a boolean so that null can carry that
		// meaning.
		if (reorientBox.isSelected() && manualBox.isSelected())
		{
			Preferences prefsNode = Preferences.userRoot().node(prefsNodeName);
			prefsNode.putBoolean(REVERSED_KEY, reversedBox.isSelected());
			return Boolean.valueOf(reversedBox.isSelected());
		}
		else
			return null;
	}
	
    final class ManualModeListener
    implements ActionListener
    {
    	public void actionPerformed(final ActionEvent e)
    	{
			// Manual mode controls both the current-orientation selector and the reversed-slices
			// box together.
			boolean enable = ((JCheckBox)e.getSource()).isSelected();
			currentOrientationPanel.setEnabled(enable);
	    	reversedBox.setEnabled(enable);
    	} 
    } // ManualModeListener class

    /**
     * Class that toggles visibility of a panel when an action occurs (e.g. a toggle button is selected).
     */
    final static class PanelToggleListener
            implements ActionListener
    {
    	private final JPanel panel;
        private final JFrame frame;

        /**
         * Constructor.
         * @param panel the Panel whose visibility will be toggled.
         * @param frame the Frame that owns the panel; if non-null, its pack()
         *              method will be called after toggling the panel.
         */
        public PanelToggleListener(final JPanel panel,
                                   final JFrame frame)
        {
        	this.panel = panel;
            this.frame = frame;
        }
        
        /**
         * The actionPerformed method:
         * <ul>
         *     <li>Shows the panel if the source check box is selected, otherwise hides it.
         *     <li>if frame is non-null, calls frame.pack().
         * </ul>
         */
        public void actionPerformed(final ActionEvent e)
        {
            // The event source must be a JCheckBox, or the cast throws ClassCastException.
            this.panel.setVisible(((JCheckBox)e.getSource()).isSelected());
            // pack() resizes the frame to fit the panel after it is shown or hidden.
            if (this.frame != null)
                this.frame.pack();
        }
        
    } // PanelToggleListener class

} // ReorientationPanel
