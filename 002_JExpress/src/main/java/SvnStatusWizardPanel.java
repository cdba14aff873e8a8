import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard panel that shows the output of "svn status".
 */
public
class SvnStatusWizardPanel extends WizardPanel {
 //
 // Data Members
 ///////////////////////////////////////////////////////////////////

 private JLabel myLabel;

 //
 // Constructor
 ///////////////////////////////////////////////////////////////////

 public
 SvnStatusWizardPanel(
	 final PropertyList properties
 ) {
  super(properties);

  setLayout(new BorderLayout());
  // The panel goes into BorderLayout's center, so it takes all the space inside the margin.
  add(createPanel());

  // Add a border around the panel.
  setBorder(UiLayoutUtilities.getMarginBorder(12));
 }

 //
 // Methods
 ///////////////////////////////////////////////////////////////////

 /**
  * Create the panel.
  */
 private
 JPanel createPanel() {
  // Create the panel that displays the status label.
  final JPanel p = new JPanel();

  // Add the grid bag constraints.
  GridBagControl c = new GridBagControl(p);
  GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
  // The label stretches across the row's full width.
  gbc = GridBagControl.fillHorizontalConstraints(gbc);

  // Add the status label.
  myLabel = new JLabel("Checking status...");
  c.add( gbc, myLabel);
  c.endRow();

  return p;
 }

 @Override
 public
 synchronized
 void enter() {  
  // Every time the panel is entered, a fresh status check starts and the label is reset first.
  new CommandSwinger().execute();
 }

 //
 // Embedded Classes
 ///////////////////////////////////////////////////////////////////

 /**
  *  Run the status command in another thread.
  */
 private
 class CommandSwinger extends Swinger {
  /**
   * This is shown as-is if nothing sets it.
   */
  private String results = "";

  @Override
  public
  void swingBefore() { myLabel.setText("Checking status...");  }

  @Override
  public
  void workInBackground() {
   try {
	// The output of "svn status" becomes the label text in swingAfter.
	results = Exec.getCommandOutput("svn status");
   } catch (Exception ex) {
    // On failure, the label shows the exception's message instead. That message can be null.
    results = ex.getMessage();
   }

   CustomInstaller.log("results: " + results);
  }

  @Override
  public
  void swingAfter() {
   // Update the display.
   myLabel.setText(results);
  }
 }
}
