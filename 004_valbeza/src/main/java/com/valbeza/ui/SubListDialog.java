/*
 * Shows a modal dialog in which the user moves items between an "Available" list and a "Selected"
 * list, with an optional bold title and optional editable name and description fields. The
 * constructor copies the caller's vectors into availableListArray and subListArray, drops already
 * selected items from the available copy, and builds both JLists from those copies. Add, Delete
 * and double clicks call select or deselect. These move the highlighted entries between the two
 * vectors through moveSelection, then rebuild both JLists with updateLists. OK or Cancel records
 * ok and disposes the dialog, after which the caller reads isOk, getSubList, getName and
 * getDescription.
 */
package com.valbeza.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

//
//*****************************************************************************
//	A modal dialog with a list of available items and a list of selected items.
//	You can fill the selected items with a subset of the available items, for
//  example, to filter by those items.
public class SubListDialog extends JDialog implements Runnable
{
	private final static int PreferredHeight = 200;
	private final static int PreferredWidth = 500;

	/**
	 * Set to true by OK and to false by Cancel; closing the window through its frame leaves it at
	 * the default false.
	 */
	boolean ok;
	/**
	 * Working copies that moves change and that the JLists are rebuilt from, so moving items never
	 * alters the vectors passed to the constructor.
	 */
	Vector availableListArray;
	Vector subListArray;

	//	Application buttons
	JTextField name;
	JTextField description;
	/**
	 * Both JLists are first built from array snapshots of the vectors; after that only updateLists
	 * changes what they show.
	 */
	JList availableList;
	JList subList;
	JButton addButton;
	JButton removeButton;
	JButton okButton;
	JButton cancelButton;

	//	Internal Variables
	String noteText;

	//*****************************************************************************
	//	Support methods
	//
	JPanel createActionButtonPanel()
		{
		// Assigns addButton and removeButton, so it must run before the constructor attaches the
		// action listener to them; the spaces placed around and between the buttons spread them
		// across the row.
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		JPanel actionButtonPanel = new JPanel();
		GridBagControl panelGroup = new GridBagControl(actionButtonPanel);

		panelGroup.addHorizontalSpace();

		addButton = buttonsIcons.getIconTextButton("Add", "add-valbeza.png");
		addButton.setToolTipText("Move an available item to the selected list.");
		panelGroup.add(addButton);

		panelGroup.addHorizontalSpace();

		removeButton = buttonsIcons.getIconTextButton("Delete", "del-valbeza.png");
		removeButton.setToolTipText("Move a selected item back to the available list.");
		panelGroup.add(removeButton);

		panelGroup.addHorizontalSpace();

		return actionButtonPanel;
		}

	JPanel createExitButtonPanel()
		{
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		// Assigns okButton and cancelButton, which the constructor later wires up, so this must
		// also run before that wiring.
		JPanel exitButtonPanel = buttonsIcons.getOkCancelPanel("OK", null, "Cancel", null);
		okButton = buttonsIcons.getOkButton();
		cancelButton = buttonsIcons.getCancelButton();
		return exitButtonPanel;
		}

	//*****************************************************************************
	//	Public Methods
	//
	public String getName()
		{
		return name.getText();
		}

	public String getDescription()
		{
		return description.getText();
		}

	public Vector getSubList()
		{
		// Reads the selected JList's model rather than subListArray and copies it into a new
		// Vector, so the caller gets the order shown and a list it can change freely.
		Vector aList = new Vector();
		for (int i = 0; i < subList.getModel().getSize(); i++)
			aList.add(subList.getModel().getElementAt(i));
		return aList;
		}

	public boolean isOk()
		{
		return ok;
		}

	//*****************************************************************************
	//	Private Methods
	//
	Vector subtractSublist(Vector available, Vector subList)
		{
		//	Remove from this list any elements that are in sublist.
		//
		Vector newList = new Vector();
		// Keeps the available order and compares with equals through contains; for example,
		// available [a, b, c] with selected [b] gives [a, c]. Selected items that are not
		// available are ignored here but stay in subListArray.
		for (Object anElement : available)
			{
			if (subList.contains(anElement) == false)
				newList.add(anElement);
			}
			
		return newList;
		}

	boolean moveSelection(JList list, Vector fromArray, Vector toArray)
		{
		// The vectors hold the same order as the JList rows, so a selected row index is also the
		// index into fromArray.
		int[] selectedIndices = list.getSelectedIndices();
		if (selectedIndices != null)
			{
			//	Move the selected items from one list to the other.
			//	Do it from last to first so as not to mess up the index.
			//
			for (int i = selectedIndices.length - 1; i >= 0; i--)
				{
				// Walking from the highest index down keeps the lower indices valid as entries are
				// removed. For example, with [a, b, c, d] and rows 1 and 3 selected, d moves first
				// and then b, so toArray gets d and then b appended at its end.
				int index = selectedIndices[i];
				Object anElement = fromArray.get(index);
				// Removes by value, which takes out the first element equal to anElement.
				fromArray.remove(anElement);
				toArray.add(anElement);
				}
			}
		// True only when at least one row was selected; select and deselect use false to skip the
		// rebuild, and the button handlers use it to show a hint.
		return (selectedIndices != null && selectedIndices.length > 0);
		}

	void updateLists()
		{
		// Both lists are rebuilt because every move changes both vectors.
		UiLayoutUtilities.update(availableList, availableListArray);
		UiLayoutUtilities.update(subList, subListArray);
		}

	//*****************************************************************************
	//	Event Handers
	//
	void SubListDialog_WindowClosing(WindowEvent windowEvent)
		{
		exit();
		}

	boolean select()
		{
		boolean success = false;

		// Nothing is redrawn when no row was selected.
		if (moveSelection(availableList, availableListArray, subListArray))
			{
			updateLists();
			success = true;
			}

		return success;
		}

	boolean deselect()
		{
		boolean success = false;

		if (moveSelection(subList, subListArray, availableListArray))
			{
			updateLists();
			success = true;
			}

		return success;
		}

	void addButton_Clicked(ActionEvent actionEvent)
		{
		if (select() == false)
			{
			// The hint is kept in a field because run takes no arguments; invokeLater shows it
			// after this button event has been handled.
			noteText = "Click an available item, then click Select";
			SwingUtilities.invokeLater(this);
			}
		}

	void removeButton_Clicked(ActionEvent actionEvent)
		{
		if (deselect() == false)
			{
			noteText = "Click a selected item, then click Remove";
			SwingUtilities.invokeLater(this);
			}
		}

	void okButton_Clicked(ActionEvent actionEvent)
		{
		// ok is set before exit so isOk is already correct when the modal dialog returns control
		// to its caller.
		ok = true;
		exit();
		}

	void cancelButton_Clicked(ActionEvent actionEvent)
		{
		ok = false;
		exit();
		}

	public void run()
		{
		// Runs through SwingUtilities.invokeLater from the Add and Delete handlers and shows
		// whichever hint was stored last.
		UiPopups.note(noteText);
		}

	//*****************************************************************************
	//	Termination.
	//
	void exit()
		{
		// Hiding ends the modal wait, and dispose releases the window's native resources.
		hide();
		dispose();
		}

	/*=============================================================================================
	Constructor.
	@lead This constructor takes a dialog title, a List of all available items, and a List of items
	that should be marked as currently selected. Model objects are used for the arrays rather than
	JLists so that this dialog is independent of the changes that the underlying JLists may be
	going through while the dialog box is visible.
	=============================================================================================*/
	public SubListDialog(
		Container parent,
		String title,
		Vector available,
		Vector selected)
		{
		// With no name or description given, the constructor creates hidden text fields, so the
		// dialog shows only the title and the two lists.
		this(parent, title, null, null, available, selected);
		}

	public SubListDialog(
		Container parent,
		String name,
		String description,
		Vector availableList,
		Vector selectedList)
		{
		// Passing a null title leaves out the bold heading row.
		this(parent, null, name, description, availableList, selectedList);
		}

	public SubListDialog(
		Container parent,
		String title,
		String name,
		String description,
		Vector availableList,
		Vector selectedList)
		{
		// The true argument makes the dialog modal, so showing it blocks the caller until OK,
		// Cancel or a window close.
		super(UiLayoutUtilities.forceJFrameParent(parent), true);

		//	Create a local copy of these items to work with.
		//
		subListArray = (Vector)selectedList.clone();
		availableListArray = subtractSublist(availableList, selectedList);

		//	Create the form.
		//
		Container panel = super.getContentPane();

		JPanel subPanel1 = new JPanel();
		subPanel1.setBorder(new EmptyBorder(12, 12, 12, 12));
		GridBagControl subPanel1Group = new GridBagControl(subPanel1);

		// Labels beside the text fields are anchored east, and the list labels north-east so they
		// sit at the top of their tall rows.
		GridBagConstraints sameRowControlConstraints = GridBagControl.getDefaultConstraints();
		sameRowControlConstraints.anchor = GridBagConstraints.EAST;
		GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
		labelConstraints.anchor = GridBagConstraints.NORTHEAST;
		GridBagConstraints controlConstraints = GridBagControl.getDefaultConstraints();
		controlConstraints.weightx = 1.0;
		controlConstraints.fill = GridBagConstraints.HORIZONTAL;
		GridBagConstraints spanConstraints = GridBagControl.getDefaultConstraints();
		// Each list scroller spans five rows and takes all extra width and height, so the lists
		// grow when the dialog is resized.
		spanConstraints.gridheight = 5;
		spanConstraints.weightx = 1.0;
		spanConstraints.weighty = 1.0;
		spanConstraints.fill = GridBagConstraints.BOTH;

		if (title != null)
			{
			JLabel aText = new JLabel(title);
			aText.setFont(Fonts.Bold);
			subPanel1Group.addBlankRow();
			subPanel1Group.addCentered(aText);
			subPanel1Group.addBlankRow();
			}

		// A text field is always created even when hidden, so getName and getDescription never
		// dereference null.
		if (name == null)
			{
			this.name = new JTextField();
			}
		else
			{
			JLabel aLabel;
			aLabel = new JLabel("Name: ");
			subPanel1Group.add(sameRowControlConstraints, aLabel);
			this.name = new JTextField(name);
			subPanel1Group.endRow(controlConstraints, this.name);
			}

		if (description == null)
			{
			this.description = new JTextField();
			}
		else
			{
			JLabel aLabel = new JLabel("Description: ");
			subPanel1Group.add(sameRowControlConstraints, aLabel);
			this.description = new JTextField(description);
			subPanel1Group.endRow(controlConstraints, this.description);
			}

		//	List of available items.
		JLabel availableLabel = new JLabel("Available: ");
		subPanel1Group.add(labelConstraints, availableLabel);
		this.availableList = new JList(availableListArray.toArray());
		JScrollPane availableScroller = new JScrollPane();
		availableScroller.setPreferredSize(new Dimension(PreferredWidth, PreferredHeight));
		availableScroller.getViewport().add(this.availableList);
		subPanel1Group.endRow(spanConstraints, availableScroller);

		// The blank cell sits under the label column, which puts the Add/Delete panel under the
		// lists.
		subPanel1Group.addBlankCell();
		subPanel1Group.endRow(createActionButtonPanel());

		//	List of selected items.
		JLabel selectedLabel = new JLabel("Selected: ");
		subPanel1Group.add(labelConstraints, selectedLabel);
		subList = new JList(subListArray.toArray());
		JScrollPane selectedScroller = new JScrollPane();
		selectedScroller.setPreferredSize(new Dimension(PreferredWidth, PreferredHeight));
		selectedScroller.getViewport().add(subList);
		subPanel1Group.endRow(spanConstraints, selectedScroller);

		JPanel subPanel2 = createExitButtonPanel();
		subPanel1Group.addCentered(subPanel2);

		panel.add(subPanel1);

		// Packing first gives the dialog its final size, so centering uses the real dimensions.
		pack();
		UiLayoutUtilities.centerComponent(this);
		// Listeners are attached only here, after both button panels have assigned all four
		// buttons.
		this.addWindowListener(new SubListDialogWindow());
		SubListDialogAction subListDialogAction = new SubListDialogAction();
		addButton.addActionListener(subListDialogAction);
		removeButton.addActionListener(subListDialogAction);
		okButton.addActionListener(subListDialogAction);
		cancelButton.addActionListener(subListDialogAction);
		selectedMouseListener selectedListener= new selectedMouseListener();
		subList.addMouseListener(selectedListener);
		availableMouseListener availableListener= new availableMouseListener();
		this.availableList.addMouseListener(availableListener);
		}

	/*=============================================================================================
	Events.
	=============================================================================================*/
	class SubListDialogWindow extends WindowAdapter
		{
		final SubListDialog owner;

		/*=========================================================================================
		Window Events.
		=========================================================================================*/
		public void windowClosing(WindowEvent w)
			{
			// Forwards only when the event comes from a SubListDialog, and then closes through
			// exit without changing ok.
			if (w.getSource() instanceof SubListDialog)
				owner.SubListDialog_WindowClosing(w);
			}

		SubListDialogWindow()
			{
			owner = SubListDialog.this;
			}
		}
	class SubListDialogAction implements ActionListener
		{
		final SubListDialog owner;

		public void actionPerformed(ActionEvent actionEvent)
			{
			Object selectedObject = actionEvent.getSource();

			// One listener serves all four buttons and dispatches by comparing the event source
			// with each button field.
			if (selectedObject == owner.addButton)
				owner.addButton_Clicked(actionEvent);
			else if (selectedObject == owner.removeButton)
				owner.removeButton_Clicked(actionEvent);
			else if (selectedObject == owner.okButton)
				owner.okButton_Clicked(actionEvent);
			else if (selectedObject == owner.cancelButton)
				owner.cancelButton_Clicked(actionEvent);
			}

		SubListDialogAction()
			{
			owner = SubListDialog.this;
			}
		}

	//	Handle double clicks on the selected list to move items back.
	//
	class selectedMouseListener extends MouseAdapter
		{
		final SubListDialog owner;

		public void mouseClicked(MouseEvent mouseEvent)
		        {
			// A double click moves the item at once; its boolean result is ignored, so no hint
			// appears when nothing was selected.
			if (mouseEvent.getClickCount() == 2)
				owner.deselect();
			}

		/** Creates a mouse adapter */
		selectedMouseListener()
			{
			owner = SubListDialog.this;
			}
		}
	//	Handle double clicks on the available list to move items.
	//
	class availableMouseListener extends MouseAdapter
		{
		final SubListDialog owner;

		public void mouseClicked(MouseEvent mouseEvent)
			{
			if (mouseEvent.getClickCount() == 2)
				owner.select();
			}

		availableMouseListener()
			{
			owner = SubListDialog.this;
			}
		}
	}
