/*
 * Builds and adjusts Swing user interfaces. It picks the look and feel at startup, falling back to
 * the cross-platform one, and recursively sets colors and opacity on container trees. It wraps
 * components in bevel, titled or margin panels, clamps and centers windows, and forces repaints.
 * The update overloads box their values and hand them to UpdateComponent, which applies them on
 * the event dispatch thread. The static defaultMargin is read by getMarginBorder and addMargin on
 * each call, so setDefaultMargin affects only borders made afterwards. pack runs frame.pack, then
 * adjustBounds, then frame.pack again.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;
import com.valbeza.runtime.OS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class UiLayoutUtilities
{
	// Provide a way to set global default margin,
	// so you don't have to update it on each method call.
	static final int InitialDefaultMargin = 12;
	/**
	 * Shared by every caller, and read each time getMarginBorder() runs, so borders that already
	 * exist keep their old inset after a change.
	 */
	static int defaultMargin = InitialDefaultMargin;

	// We standardize on one l&f for most platforms:
	public static final String CrossPlatformLookAndFeelName = "javax.swing.plaf.multi.MultiLookAndFeel";
	public static final String WindowsLookAndFeelName = "javax.swing.plaf.windows.WindowsLookAndFeel";
	public static final String MotifLookAndFeelName = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";

	/**
	 * When true, the centering and bounds methods print the stack traces of exceptions that they
	 * otherwise swallow.
	 */
	private static boolean debugging = false;

	/**
	 * Returns true once some look and feel has been installed. If the first choice throws, the
	 * cross-platform one is tried. If that also throws, the startup error popup is shown and false
	 * is returned.
	 */
	public static boolean setLookAndFeel(  )
	{
		boolean changedLookAndFeel = false;

		try
		{
			try
			{
				String lookAndFeelName = null;
				// Unix systems other than Mac OS X get Motif, and every other platform gets the
				// system look and feel.
				if ( OS.isUnix() && !OS.isMacOsX() )
				{
					lookAndFeelName = MotifLookAndFeelName;
				}
				else
				{
					// Use the system l&f on all other platforms.
					lookAndFeelName = UIManager.getSystemLookAndFeelClassName(  );
				}
				UIManager.setLookAndFeel( lookAndFeelName );

				// Reached only when setLookAndFeel returned without throwing, so the flag never
				// reports a failed switch.
				changedLookAndFeel = true;
			}
			catch ( Exception e )
			{
				// If system l&f fails, try generic cross-platform.
				try
				{
					String lookAndFeelName = UIManager.getCrossPlatformLookAndFeelClassName(  );
					UIManager.setLookAndFeel( lookAndFeelName );

					changedLookAndFeel = true;
				}
				catch ( Exception ex )
				{
					// give up
					unexpectedStartupError(  );
				}
			}
		}
		catch ( Exception e )
		{
			// give up
			unexpectedStartupError(  );
		}

		return changedLookAndFeel;
	}

	/**
	 * Sets the container's background, then descends only into children of the listed types.
	 * Children of other types, such as buttons or text fields, keep their own background, and
	 * nothing nested inside them is reached.
	 */
	public static void setBackgroundColor( Container container, Color color )
	{
		container.setBackground( color );
		for ( int j = 0; j < container.getComponentCount(  ); j++ )
		{
			Component component = container.getComponent( j );
			if ( ( component instanceof JPanel ) ||
			     ( component instanceof JFrame ) ||
			     ( component instanceof JLabel ) ||
			     ( component instanceof JProgressBar ) ||
			     ( component instanceof JScrollBar ) ||
			     ( component instanceof JPopupMenu ) ||
			     ( component instanceof Border ) )
			{
				setBackgroundColor( (Container)component, color );
			}
		}
	}

	/**
	 * Sets the text color of every component in the container and, through
	 * setBackgroundColor, the background color. A window is colored from its content pane. A
	 * null color is left as it is.
	 */
	public static void setColors( Container container, Color textColor, Color backgroundColor )
	{
		if ( container instanceof RootPaneContainer )
		{
			container = ( (RootPaneContainer)container ).getContentPane(  );
		}
		if ( backgroundColor != null )
		{
			setBackgroundColor( container, backgroundColor );
		}
		// Text color is applied after the background, and its walk is wider: setTextColor reaches
		// every descendant, while setBackgroundColor follows only the listed types.
		if ( textColor != null )
		{
			setTextColor( container, textColor );
		}
	}

	/**
	 * Makes every panel in the window's content pane, and the content pane itself, opaque or
	 * transparent.
	 */
	public static void setOpaque( Container container, boolean opaque )
	{
		if ( container instanceof RootPaneContainer )
		{
			container = ( (RootPaneContainer)container ).getContentPane(  );
		}
		if ( container instanceof JComponent )
		{
			( (JComponent)container ).setOpaque( opaque );
		}
		for ( int j = 0; j < container.getComponentCount(  ); j++ )
		{
			Component component = container.getComponent( j );
			// Only JPanel children are descended into, so a panel nested inside a non-panel
			// container, such as a scroll pane, keeps its opacity.
			if ( component instanceof JPanel )
			{
				setOpaque( (Container)component, opaque );
			}
		}
	}

	/**
	 * Every Swing component is a Container, so Swing children go through the recursion. The else
	 * branch colors only plain AWT components that are not containers.
	 */
	private static void setTextColor( Container container, Color color )
	{
		container.setForeground( color );
		for ( int j = 0; j < container.getComponentCount(  ); j++ )
		{
			Component component = container.getComponent( j );
			if ( component instanceof Container )
			{
				setTextColor( (Container)component, color );
			}
			else
			{
				component.setForeground( color );
			}
		}
	}

	public static void update( Component target, int intValue )
	{
		// The cast to Object selects update(Object, Object). At the Object-value overload below,
		// leaving out the cast would make the method call itself forever.
		update( (Object)target, new Integer( intValue ) );
	}

	public static void update( Object target, int intValue )
	{
		update( target, new Integer( intValue ) );
	}

	public static void update( Component target, boolean booleanValue )
	{
		update( (Object)target, (Object)Boolean.valueOf( booleanValue ) );
	}

	public static void update( Object target, boolean booleanValue )
	{
		update( target, Boolean.valueOf( booleanValue ) );
	}

	public static void update( Component target, Object value )
	{
		update( (Object)target, value );
	}

	public static void update( Object target, Object value )
	{
		// All of the work happens in the UpdateComponent constructor, which either applies the
		// value at once or queues itself, so the new object is not kept.
		new UpdateComponent( target, value );
	}

	/**
	 * Clamps the frame to the usable desktop area from getMaximumWindowBounds. For example, with
	 * an area 1280 wide, a frame at x=900 with width 600 ends at 1500, so it is shifted to x=680;
	 * a frame 1400 wide is cut to 1280 and moved to x=0.
	 */
	public static void adjustBounds( final JFrame frame )
	{
		try
		{
			final String version = System.getProperty( "java.version" );
			if ( version.compareTo("1.4") >= 0 )
			{
				final Rectangle scaledBounds = GraphicsEnvironment.getLocalGraphicsEnvironment(  ).getMaximumWindowBounds(  );
				Rectangle bounds = frame.getBounds(  );
				// Negative origins are cleared first and oversize dimensions are cut next. That
				// order keeps the later shift, which pulls the right or bottom edge back inside,
				// from producing a negative origin.
				if ( bounds.x < 0 ) { bounds.x = 0; }
				if ( bounds.y < 0 ) { bounds.y = 0; }
				if ( bounds.width >= scaledBounds.width ) { bounds.width = scaledBounds.width; }
				if ( bounds.height >= scaledBounds.height ) { bounds.height = scaledBounds.height; }
				if ( ( bounds.x + bounds.width ) > scaledBounds.width ) { bounds.x = ( scaledBounds.width - bounds.width ); }
				if ( ( bounds.y + bounds.height ) > scaledBounds.height ) { bounds.y = ( scaledBounds.height - bounds.height ); }
				frame.setBounds( bounds );
				// A frame that now fills the whole usable width and height is put into the
				// maximized state rather than left as a normal window of that size.
				if ( ( bounds.width == scaledBounds.width ) &&
				     ( bounds.height == scaledBounds.height ) )
				{
					frame.setExtendedState( Frame.MAXIMIZED_BOTH );
				}
				// Lay the frame out again after changing its bounds.
				frame.validate(  );
			}
		}
		catch ( Exception e )
		{
			// catch exceptions in case getMaximumWindowsBounds doesn't exist in java < 1.4
		}
		catch ( NoSuchMethodError e )
		{
			// catch errors in case getMaximumWindowsBounds doesn't exist in java < 1.4
		}
	}

	/**
	 * The focus request is queued with invokeLater, so it runs after events already waiting, such
	 * as those that show the enclosing window. Combo boxes focus their editor and text fields
	 * focus themselves, each with the caret at the end of the text. Buttons only take focus, and
	 * any other object is ignored.
	 */
	public static void setFocus( final Object field )
	{
		SwingUtilities.invokeLater( new Runnable(  )
			{
				final public void run(  )
				{
					setFieldFocus( field );
				}

				private final void setFieldFocus( Object component )
				{
					if ( component instanceof JComboBox )
					{
						// Focus the editor inside the combo and put the caret at the end of its text.
						ComboBoxEditor editor = ((JComboBox)component).getEditor(  );
						// The combo's editor component must be a JTextComponent, which holds for
						// the default Swing editor. The editor's item must be a String or null
						// because of the cast on the next line.
						JTextComponent editorComponent = (JTextComponent)editor.getEditorComponent(  );
						int position = getEndPosition( (String)editor.getItem(  ) );
						editorComponent.requestFocusInWindow(  );
						editorComponent.setCaretPosition( position );
					}
					else if ( component instanceof JTextField )
					{
						JTextField field = (JTextField)component;
						int position = getEndPosition( field.getText(  ) );
						field.requestFocusInWindow(  );
						field.setCaretPosition( position );
					}
					else if ( component instanceof JButton )
					{
						JButton button = (JButton)component;
						button.requestFocusInWindow(  );
					}
				}

				// Null text gives 0; otherwise the result is the length, e.g. "abc" gives 3, the
				// offset just after the last character.
				private final int getEndPosition( String string )
				{
					int position = 0;
					if ( string != null )
					{
						position = string.length( );
					}
					return position;
				}
			} );
	}

	/**
	 * The 1x1 grid stretches the label over the whole panel, so whether the text looks centered
	 * depends on the label's own horizontal alignment.
	 */
	public static JPanel centerLabel( JLabel label )
	{
		JPanel grid = new JPanel(  );
		grid.setLayout( new GridLayout( 1, 1 ) );
		grid.add( label );
		return grid;
	}

	/**
	 * Walks up from the container itself, so a JFrame argument is returned as is. The result is
	 * null when no ancestor is a JFrame, for example for a component inside a dialog or one that
	 * has not been added yet.
	 */
	public static JFrame findJFrameParent( Container container )
	{
		Container parent = container;
		for ( ; ( ( parent != null ) && !( parent instanceof JFrame ) ); parent = parent.getParent(  ) )
			continue;
		return (JFrame)parent;
	}

	/**
	 * When there is no JFrame ancestor, the JFrame of a newly created UiLayoutFrame is returned
	 * instead, and each such call creates another UiLayoutFrame.
	 */
	public static JFrame forceJFrameParent( Container container )
	{
		JFrame parent = findJFrameParent( container );
		if ( parent == null )
		{
			UiLayoutFrame proxyFrame = new UiLayoutFrame(  );
			parent = proxyFrame.getJFrame(  );
		}
		return parent;
	}

	/**
	 * BorderLayout.CENTER gives the component all the space inside the border. Adding the
	 * component to the new panel removes it from any previous parent.
	 */
	public static JPanel addBorder( final Component component, Border border )
	{
		JPanel border_panel = new JPanel(  );
		border_panel.setBorder( border );
		border_panel.setLayout( new BorderLayout(  ) );
		border_panel.add( component, BorderLayout.CENTER );
		return border_panel;
	}

	public static JPanel addBevel( final Component component, int bevelType )
	{
		return addBorder( component, new BevelBorder( bevelType ) );
	}

	/**
	 * The outer panel carries the lowered bevel and the inner panel a fixed 10-pixel empty border,
	 * so the component sits 10 pixels inside the bevel whatever defaultMargin is.
	 */
	public static JPanel addBeveledBorder( Component component )
	{
		// Border settings
		Border bevel            = new BevelBorder(BevelBorder.LOWERED);
		EmptyBorder empty_margin = new EmptyBorder( 10, 10, 10, 10 );

		// Create the spaced out border display.
		JPanel border_panel = new JPanel( new GridLayout( 1, 1 ) );
		border_panel.setBorder( bevel );

		JPanel margin_panel = new JPanel( new GridLayout( 1, 1 ) );
		margin_panel.setBorder( empty_margin );
		margin_panel.add( component );

		border_panel.add( margin_panel );

		return border_panel;
	}

	public static JPanel addDoubleBevel( final Component component, int bevelType )
	{
		// The component is wrapped twice, giving two nested bevels of the same type, one inside
		// the other.
		return addBorder( addBorder( component, new BevelBorder( bevelType ) ), new BevelBorder( bevelType ) );
	}

	/**
	 * A null title gives a plain lowered bevel. The panel's name is the title plus "Border", e.g.
	 * "Options" gives "OptionsBorder", and a null title gives "nullBorder".
	 */
	public static JPanel addTitledBorder( final Component component, final String title, int justification )
	{
		AbstractBorder bevel = new BevelBorder( BevelBorder.LOWERED );
		AbstractBorder tborder = ( title != null ) ? new TitledBorder(bevel, title, justification, TitledBorder.TOP) : bevel;
		JPanel border_panel = new JPanel( new GridLayout( 1, 1 ) );
		border_panel.setName( title + "Border" );
		border_panel.setBorder( tborder );
		border_panel.add( component );
		return border_panel;
	}

	public static JPanel addMargin( Component component )
	{
		Border border = getMarginBorder(  );

		return addBorder( component, border );
	}

	public static int getDefaultMargin(  ) { return defaultMargin; }
	public static void setDefaultMargin( int margin )
	{
		defaultMargin = margin;
	}

	public static Border getMarginBorder(  )
	{
		return getMarginBorder( defaultMargin );
	}

	public static Border getMarginBorder( int margins )
	{
		return new EmptyBorder( margins, margins, margins, margins );
	}

	/**
	 * paintImmediately paints the visible area synchronously instead of queuing a repaint, and
	 * forceRepaint then runs only for visible components.
	 */
	public static void paintNow( JComponent component )
	{
		Rectangle visibleRect = component.getVisibleRect(  );
		component.paintImmediately( visibleRect );

		// Make sure components at issue (like Jlists) get redrawn
		if ( component.isVisible(  ) )
		{
			forceRepaint( component );
		}
	}

	/**
	 * Only the flags that were on beforehand are turned back on, so a component that was hidden or
	 * disabled stays that way.
	 */
	public static void forceRepaint( Component c )
	{
		// Force a repaint by changing enabled/visible flags.
		boolean enabled = c.isEnabled(  );
		boolean visible = c.isVisible(  );
		c.setVisible( false );
		c.setEnabled( false );
		if ( visible ) { c.setVisible( true ); }
		if ( enabled ) { c.setEnabled( true ); }
	}

	public static void redraw( final Component component )
	{
		new UiLayoutRedraw( component );
	}

	/**
	 * Failures from adjustBounds are written to ErrorLog instead of being thrown, and the second
	 * pack runs either way.
	 */
	public static void pack( JFrame frame )
	{
		frame.pack(  );
		try
		{
			adjustBounds( frame );
		}
		catch ( Exception e )
		{
			ErrorLog.getLog(  ).write( e, "unable to adjust bounds" );
		}
		frame.pack(  );
	}

	/**
	 * Uses the full screen size, not the usable area. For example, an 800x600 window on a
	 * 1920x1080 screen is placed at (560, 240).
	 */
	public static void centerOnScreen( final Container container )
	{
		try
		{
			Toolkit tk = Toolkit.getDefaultToolkit(  );
			Dimension d = tk.getScreenSize(  );
			Rectangle b = container.getBounds(  );

			if ( b != null )
			{
				container.setLocation( ( d.width - b.width ) / 2,
									   ( d.height - b.height ) / 2 );

				repaintAll( container );
			}
		}
		catch ( Exception e )
		{
			if ( debugging ) { e.printStackTrace(  ); }
		}
	}

	/**
	 * Centers on the rectangle from getParentBounds. For example, with a parent at (100, 50) of
	 * size 600x400 and a component of 200x100, the location is (300, 200). Exceptions are
	 * swallowed.
	 */
	public static void centerComponent( final Component component )
	{
		try
		{
			Rectangle pb = getParentBounds( component );
			Rectangle cb = component.getBounds(  );

			component.setLocation( pb.x + ( ( pb.width - cb.width ) / 2 ),
								   pb.y + ( ( pb.height - cb.height ) / 2 ) );
			repaintAll( component );
		}
		catch ( Exception e )
		{
			if ( debugging ) { e.printStackTrace(  ); }
		}
	}

	/**
	 * Returns the parent's bounds, or, when there is no parent, a screen-sized rectangle at (0,
	 * 0). The result is null only when an exception was caught.
	 */
	public static Rectangle getParentBounds( Component component )
	{
		Rectangle r = null;

		try
		{
			if ( component.getParent(  ) != null )
			{
				r = component.getParent(  ).bounds(  );
			}

			if ( r == null )
			{
				Toolkit tk = Toolkit.getDefaultToolkit(  );
				Dimension d = tk.getScreenSize(  );
				r = new Rectangle( d );
			}
		}
		catch ( Exception e )
		{
			if ( debugging ) { e.printStackTrace(  ); }
		}

		return r;
	}

	//
	// Error handling
	//

	public static void unexpectedStartupError(  ) {
		UiPopups.unexpectedStartupError(  );
	}

	//
	// Private methods
	//

	private static final void repaintAll( Component component )
	{
		if ( component.isVisible(  ) )
		{
			Graphics g = component.getGraphics(  );
			try
			{
				component.paintAll( g );
			}
			finally
			{
				if ( g != null ) { g.dispose(  ); }
			}
			forceRepaint( component );
		}
	}
}
