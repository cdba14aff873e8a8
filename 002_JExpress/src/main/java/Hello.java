import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A demonstration program for <em>JExpress</em>.
 * This program prints a greeting in different
 * languages.
 */
public
class Hello extends JFrame {
 //
 // Set-Up
 ///////////////////////////////////////////////////////////////////

 /**
  * Build the hello application.
  */
 public
 Hello() {
  super();

  // Set the close command.
  setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
  //
  // Set up the look and feel.
  setLookAndFeel();
  //
  // Create the main panel.
  // Window sub-components should be created AFTER
  // setting the look and feel.
  Font f = new Font( "Dialog", Font.BOLD, 14 );

  // The grid's 7 rows match the 7 components added below: 4 spacers and 3 greeting rows. Because
  // the row count is fixed, an 8th component would force a second column instead of a new row.
  Container cp = getContentPane(); 
  cp.setLayout(new GridLayout( 7, 1 ));  // Vertical layout.
  cp.add( new JLabel( " " ));  // Spacer.
  cp.add( getRow("Hello, World!", "Hallo, Welt!", null, new Color( 0xff0000 )));
  cp.add( new JLabel( " " ));  // Spacer.
  cp.add( getRow("Hola, Mundo!", "Bonjour, Monde!", new Color( 0x0000ff ), null ));
  cp.add( new JLabel( " " ));  // Spacer.
  cp.add( getRow("Ciao, Mondo!", "Ola, Mundo!", null, new Color( 0x00e790 )));
  cp.add( new JLabel( " " ));  // Spacer.
  // pack() comes after every row is added, so the window is sized to fit all of them.
  pack();
  setTitle( "Hello" );

  // Add the window listener.
  // This is how the application will quit.
  addWindowListener(new HelloWindow());
 }

 /**
  * The Hello Main method.
  */
 public static void main( String args[] ) {
  // This is set before the window is built on the Event Dispatch Thread, so the labels are created
  // with it already in place.
  System.getProperties().setProperty( "swing.aatext", "true" ); // enabling anti-aliased text

  // Create the window on the Event Dispatch Thread.
  try {
   // invokeAndWait blocks main until the window exists. An exception thrown in run() arrives
   // wrapped and is caught below.
   SwingUtilities.invokeAndWait( new Runnable() {
    public void run() {
	 Hello h = new Hello();
	 h.setVisible( true );
    }
   });
  }  catch ( Exception e ) {
   System.out.println( "Unable to start Hello (" + e.getMessage() + ")" );
   // A nonzero status tells the caller that startup failed.
   System.exit( -1 );
  }
 }


 //
 // Methods 
 ///////////////////////////////////////////////////////////////////

 /**
  * Get a row of hello labels for the Hello window.
  * @param s1 The hello text to show on the left.
  * @param s2 The hello text to show on the right.
  * @param c1 The color for the left text, or null for the default color.
  * @param c2 The color for the right text, or null for the default color.
  */
 private
 Box getRow( String s1, String s2, Color c1, Color c2 ) {
  // Create the box that will hold all of the elements on one row.
  Box b = Box.createHorizontalBox();

  // This font will be used for both of the hello strings.
  Font f = new Font( "Dialog", Font.BOLD, 14 );

  // Create the left column.
  b.add( new JLabel( "   " )); // Spacer.
  JLabel lbl1 = new JLabel( s1, SwingConstants.CENTER );
  lbl1.setFont( f );
  // A null color keeps the look and feel's default foreground.
  if ( c1 != null ) {
   lbl1.setForeground( c1 );
  }
  b.add( lbl1 );

  // Create the right column.
  b.add( new JLabel( "     " )); // Spacer.
  JLabel lbl2 = new JLabel( s2, SwingConstants.CENTER );
  lbl2.setFont( f );
  if ( c2 != null ) {
   lbl2.setForeground( c2 );
  }
  b.add( lbl2 );
  b.add( new JLabel( "   " )); // Spacer.

  return b;
 }

 /**
  * Set the Java look and feel.
  */
 private
 void setLookAndFeel() {
  try {
   String appVer = null;  // null for the system default
   // This overwrites the null above; the null branch applies only when the property is missing.
   appVer = System.getProperty( "java.version" );

   String lookAndFeel = null;

   if (appVer == null) {
    lookAndFeel = UIManager.getSystemLookAndFeelClassName();
   } else if (appVer.compareTo( "1.7" ) >= 0 ) {
    lookAndFeel = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
   } else {
    // Runtimes older than 1.7 keep Nimbus under this package name.
    lookAndFeel = "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
   }

   UIManager.setLookAndFeel( lookAndFeel );
  } catch ( Exception e ) {
   try {
    // If Nimbus can't be loaded, fall back to the system look and feel. If that also fails,
    // Swing's default stays in effect.
    UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
   } catch ( Exception e2 ) {
    // Try catch those unusual missing system look and feel.
   }
  }
 }

 /**
  * Close this application.
  */
 private
 void close() {
  setVisible( false );
  dispose();

  // This ends the JVM with status 0 once the window has been released.
  System.exit( 0 );
 }

 //
 // Embedded Classes
 ///////////////////////////////////////////////////////////////////

 /**
  * Listener on the hello window.
  */
 class HelloWindow extends WindowAdapter {
  @Override
  public
  void windowClosing( WindowEvent e ) {
   // Only this frame's own closing event shuts the application down.
   if ( e.getSource() == Hello.this ) {
    close();
   } 
  }
 } 
}
