/*
 * Applies a value to a Swing component, or to a CardLayout or ComboBoxEditor, choosing how by the
 * type of the target and then by the type of the value. The constructor runs the update at once on
 * the event dispatch thread and otherwise stores target and value and queues itself, so run() does
 * the work later. updateNow sends each target to one helper by type. A value the helper does not
 * accept is ignored, except in updateJList. Afterwards most JComponent targets are painted
 * immediately through UiLayoutUtilities.paintNow.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.CardLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 *  Updates a Swing component on the event dispatch thread.
 *  If created on another thread, it schedules itself to run on that thread.
 *
 */
public class UpdateComponent implements Runnable
{
	private static boolean debugging = false;

	/**
	 * Set only on the queued path; on the event dispatch thread the update has already run and
	 * these stay null.
	 */
	private Object target;
	private Object value;

	/**
	 * Exceptions from a queued update are swallowed here, while the immediate path in the
	 * constructor lets them reach the caller.
	 */
	public void run(  )
	{
		try
		{
			updateNow( target, value );
		}
		catch ( Exception e )
		{
			if ( debugging ) { e.printStackTrace(  ); }
		}
	}

	public UpdateComponent( Object target, int intValue )
	{
		this( target, new Integer( intValue ) );
	}

	public UpdateComponent( Object target, boolean booleanValue )
	{
		this( target, Boolean.valueOf( booleanValue ) );
	}

	public UpdateComponent( Object target, Object value )
	{
		// We must update swing components only from
		// the event dispatch thread.
		if ( SwingUtilities.isEventDispatchThread(  ) )
		{
			updateNow( target, value );
		}
		else
		{
			this.target = target;
			this.value = value;
			SwingUtilities.invokeLater( this );
		}
	}

	/**
	 * Returns the current selection only if it is a String that also appears in the new items. For
	 * example, with "b" selected, [a, b, c] gives "b", while [a, c] gives null.
	 */
	private static final String getSelectedItem( JList o, List v )
	{
		String selection = null;
		try
		{
			Object objValue = o.getSelectedValue(  );
			if ( objValue != null )
			{
				if ( objValue instanceof String )
				{
					String stringValue = (String)objValue;
					if ( v.contains( stringValue ) )
					{
						selection = stringValue;
						if ( debugging ) { System.out.println( "selected item: " + selection ); }
					}
				}
			}
		}
		catch ( Exception e )
		{
			if ( debugging ) { System.out.println( "exception caught: " + e.getMessage(  ) ); }
		}
		return selection;
	}

	/**
	 * Only the first matching type branch runs; a target of any other type is left unchanged but
	 * can still be painted below.
	 */
	private static final void updateNow( Object target, Object value )
	{
		boolean forceRepaint = true;

		if ( target instanceof JTextField )
		{
			updateJTextField( target, value );
		}
		else if ( target instanceof JTextArea )
		{
			updateJTextArea( target, value );
		}
		else if ( target instanceof JEditorPane )
		{
			updateJEditorPane( target, value );
		}
		else if ( target instanceof JCheckBox )
		{
			updateJCheckBox( target, value );
		}
		else if ( target instanceof JRadioButton )
		{
			updateJRadioButton( target, value );
		}
		else if ( target instanceof JLabel )
		{
			updateJLabel( target, value );
		}
		else if ( target instanceof JButton )
		{
			updateJButton( target, value );
		}
		else if ( target instanceof JList )
		{
			updateJList( target, value );
		}
		else if ( target instanceof JComboBox )
		{
			updateJComboBox( target, value );
		}
		else if ( target instanceof JTabbedPane )
		{
			// An already-selected tab returns false, so nothing changed and the immediate paint is
			// skipped.
			forceRepaint = updateJTabbedPane( target, value );
		}
		else if ( target instanceof JProgressBar )
		{
			updateJProgressBar( target, value );
		}
		else if ( target instanceof JViewport )
		{
			updateJViewport( target, value );
		}
		else if ( target instanceof CardLayout )
		{
			forceRepaint = updateCardLayout( target, value );
		}
		else if ( target instanceof JMultiLineLabel )
		{
			updateJMultiLineLabel( target, value );
		}
		else if ( target instanceof ComboBoxEditor )
		{
			updateComboBoxEditor( target, value );
		}

		// Repaint the target component immediately,
		// except for jlists and when running on Mac OS X.
		if ( forceRepaint &&
		     ( target instanceof JComponent ) &&
		     !( target instanceof JList ) &&
		     !OS.isMacOsX(  ) )
		{
			UiLayoutUtilities.paintNow( (JComponent)target );
		}
	}

	/**
	 * A null value fails the instanceof test and is ignored. A String replaces the text, and the
	 * caret moves after its last character.
	 */
	private static final void updateJTextField( Object target, Object value )
	{
		if ( value instanceof String )
		{
			int length = 0;
			String string = (String)value;
			if ( string != null )
			{
				length = string.length(  );
			}
			( (JTextField)target ).setText( string );
			( (JTextField)target ).setCaretPosition( length );
		}
	}

	/**
	 * Putting the caret at 0 keeps the view at the start of the new text.
	 */
	private static final void updateJTextArea( Object target, Object value )
	{
		if ( value instanceof String )
		{
			JTextArea textArea = (JTextArea)target;

			textArea.setText( (String)value );
			textArea.setCaretPosition( 0 );
		}
	}

	private static final void updateJEditorPane( Object target, Object value )
	{
		if ( value instanceof String )
		{
			JEditorPane editorPane = (JEditorPane)target;

			editorPane.setText( (String)value );
			editorPane.setCaretPosition( 0 );
		}
	}

	/**
	 * A Boolean sets the checked state (unboxed by setSelected), and a String replaces the label
	 * text.
	 */
	private static final void updateJCheckBox( Object target, Object value )
	{
		if ( value instanceof Boolean )
		{
			Boolean bvalue = (Boolean)value;
			( (JCheckBox)target ).setSelected( bvalue );
		}
		else if ( value instanceof String )
		{
			( (JCheckBox)target ).setText( (String)value );
		}
	}

	private static final void updateJRadioButton( Object target, Object value )
	{
		if ( value instanceof Boolean )
		{
			Boolean bvalue = (Boolean)value;
			( (JRadioButton)target ).setSelected( bvalue );
		}
		else if ( value instanceof String )
		{
			( (JRadioButton)target ).setText( (String)value );
		}
	}

	/**
	 * setText is called only when the text differs; for example, a label showing "Ready" given
	 * "Ready" is left untouched.
	 */
	private static final void updateJLabel( Object target, Object value )
	{
		if ( value instanceof String )
		{
			JLabel label = (JLabel)target;
			String sv    = (String)value;

			String labelText = label.getText(  );
			if ( ( labelText == null ) || ( sv == null ) || !labelText.equals( sv ) )
			{
				label.setText( sv );
			}
		}
	}

	private static final void updateJButton( Object target, Object value )
	{
		if ( value instanceof String )
		{
			( (JButton)target ).setText( (String)value );
		}
	}

	/**
	 * Remembers the selection if it survives, replaces the data, scrolls to the top, revalidates,
	 * repaints, then restores the selection or selects row 0. A value of any other type leaves the
	 * data unchanged but still scrolls to the top and selects row 0.
	 */
	private static final void updateJList( Object target, Object value )
	{
		JList jList = (JList)target;

		String selectedItem = null;

		// Only Vector and ArrayList are accepted as lists here, so other List types fall through
		// without changing the data.
		if ( ( jList != null ) && ( ( value instanceof Vector ) || ( value instanceof ArrayList ) ) )
		{
			selectedItem = getSelectedItem( jList, (List)value );
		}
		else if ( ( jList != null ) && ( value instanceof String[] ) )
		{
			selectedItem = getSelectedItem( jList, java.util.Arrays.asList( (String[])value ) );
		}

		if ( value instanceof Vector )
		{
			jList.setListData( (Vector)value );
			if ( debugging ) { System.out.println( "set vector in jlist" ); }
		}
		else if ( value instanceof ArrayList )
		{
			jList.setListData( ( (ArrayList)value ).toArray(  ) );
			if ( debugging ) { System.out.println( "set array list in jlist" ); }
		}
		else if ( value instanceof String[] )
		{
			jList.setListData( (String[])value );
			if ( debugging ) { System.out.println( "set string array in jlist" ); }
		}

		jList.ensureIndexIsVisible( 0 );

		Thread.yield(  );

		// Force the jlist to lay out and repaint.
		jList.revalidate(  );

		Thread.yield(  );

		jList.repaint(  );

		if ( selectedItem != null )
		{
			// Passing true also scrolls the list so the restored selection is visible.
			jList.setSelectedValue( selectedItem, true );
		}
		else
		{
			// With no surviving selection the first row is chosen; on an empty list this index
			// selects nothing.
			jList.setSelectedIndex( 0 );
		}

		Thread.yield(  );
	}

	/**
	 * A list or array becomes the combo box's items; the selected item stays selected when it is
	 * still among them.
	 */
	private static final void updateJComboBox( Object target, Object value )
	{
		JComboBox comboBox = (JComboBox)target;
		List items = null;

		if ( value instanceof List )
		{
			items = (List)value;
		}
		else if ( value instanceof String[] )
		{
			items = java.util.Arrays.asList( (String[])value );
		}
		if ( items != null )
		{
			Object selected = comboBox.getSelectedItem(  );
			// new Vector(items) copies the items, so later changes to the caller's list do not
			// alter the combo box. A new DefaultComboBoxModel selects its first element, which
			// stays selected when the old item is absent.
			comboBox.setModel( new javax.swing.DefaultComboBoxModel( new Vector( items ) ) );
			if ( items.contains( selected ) )
			{
				comboBox.setSelectedItem( selected );
			}
		}
	}

	/**
	 * The editor component is cast before the value is checked, so it must be a JTextComponent for
	 * any value. A String sets the item and moves the caret to its end.
	 */
	private static final void updateComboBoxEditor( Object target, Object value )
	{
		ComboBoxEditor comboBoxEditor = (ComboBoxEditor)target;
		JTextComponent jtextComponent = (JTextComponent)comboBoxEditor.getEditorComponent(  );

		if ( value instanceof String )
		{
			int length = 0;
			String string = (String)value;
			if ( string != null )
			{
				length = string.length(  );
			}
			comboBoxEditor.setItem( string );
			jtextComponent.setCaretPosition( length );
		}
	}

	/**
	 * Returns false only when an Integer names the tab that is already selected; any other value
	 * returns true without changing anything.
	 */
	private static final boolean updateJTabbedPane( final Object target, final Object value )
	{
		boolean forceRepaint = true;
		if ( value instanceof Integer )
		{
			Integer ivalue = (Integer)value;
			int iValue = ivalue.intValue(  );

			JTabbedPane tabbedPane = (JTabbedPane)target;
			int selectedIndex = tabbedPane.getSelectedIndex(  );
			if ( selectedIndex == iValue )
			{
				forceRepaint = false;
			}
			else
			{
				tabbedPane.setSelectedIndex( iValue );
			}
		}
		return forceRepaint;
	}

	/**
	 * An Integer sets the bar's value; other values are ignored.
	 */
	private static final void updateJProgressBar( final Object target, final Object value )
	{
		if ( value instanceof Integer )
		{
			Integer ivalue = (Integer)value;
			int iValue = ivalue.intValue(  );

			if ( debugging ) { System.out.println( "JProgressBar.setValue(" + iValue + ')' ); }
			JProgressBar progressBar = (JProgressBar)target;
			progressBar.setValue( iValue );
		}
	}

	/**
	 * A Point scrolls the viewport so that this view coordinate is at its top-left corner.
	 */
	private static final void updateJViewport( final Object target, final Object value )
	{
		if ( value instanceof Point )
		{
			Point point = (Point)value;
			JViewport viewport = (JViewport)target;
			viewport.setViewPosition( point );
		}
	}

	/**
	 * The value must be a two-element Vector or ArrayList holding the parent JPanel and then the
	 * card name; for example, [panel, "details"] calls layout.show(panel, "details"). Any other
	 * shape is ignored.
	 */
	private static final boolean updateCardLayout( Object target, Object value )
	{
		if ( ( value instanceof Vector ) ||
			 ( value instanceof ArrayList ) )
		{
			List vector = (List)value;
			if ( vector.size(  ) == 2 )
			{
				Object obj1 = vector.get( 0 );
				Object obj2 = vector.get( 1 );
				if ( ( obj1 instanceof JPanel ) &&
					 ( obj2 instanceof String ) )
				{
					CardLayout layout = (CardLayout)target;
					layout.show( (JPanel)obj1, (String)obj2 ); 
				}
			}
		}
		return true;
	}

	/**
	 * Only a Vector or an ArrayList is passed to setText; other values leave the label unchanged.
	 */
	private static final void updateJMultiLineLabel( Object target, Object value )
	{
		if ( value instanceof Vector )
		{
			( (JMultiLineLabel)target ).setText( (Vector)value );
		}
		else if ( value instanceof ArrayList )
		{
			( (JMultiLineLabel)target ).setText( (ArrayList)value );
		}
	}

}
