import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * A demonstration program for <em>JExpress</em>. This class creates a panel
 * that displays the classic "Hello, world!" greeting.
 */

public
class HelloPanel extends Panel {

 /** 
  * Main Panel of this program.
  * This panel includes everything in the window.
  */
 public
 HelloPanel() {
  // Stack the greetings vertically.
  setLayout( new GridLayout( 3, 1 ));
  
  // All three labels share one font.
  Font f = new Font( "Dialog", Font.BOLD, 14 );

  // Three labels fill the 3-row grid, top to bottom in the order they are added.
  Label l = new Label( "Hola, Mundo!", Label.CENTER );
  l.setFont( f );
  l.setForeground( new Color( 0x0000ff ));
  add( l );

  l = new Label( "Hello, World!", Label.CENTER );
  l.setFont( f );
  l.setForeground( new Color( 0xff0000 ));
  add( l );

  // No color is set here, so this label keeps the default foreground.
  l = new Label( "Hallo, Welt!", Label.CENTER );
  l.setFont( f );
  add( l );
 }
}
