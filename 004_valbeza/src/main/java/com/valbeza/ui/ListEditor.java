package com.valbeza.ui;

import com.valbeza.util.Sort;
import com.valbeza.util.StringConversions;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * A component that displays a list of items.
 *
 * The user can add, edit, or delete items.
 *
 * Clients may override addItem to put up a modal dialog when the user adds an
 * item.
 *
 * Clients may also override addItems to provide flexibility.
 *
 * Clients may also override editItem to put up a modal dialog when the user
 * edits an item.
 *
 * Clients may also override isItemDeletable to indicate that individual items
 * in the list may not be removed.
 */
public class ListEditor extends javax.swing.JPanel implements Runnable {

  /**
   * When true, the whole item vector is re-sorted after each batch of added items; edits are not
   * re-sorted.
   */
  private boolean sortedList = false;

  /**
   * The backing data for the JList. The list is rebuilt from this vector after every change, so a
   * JList index is also an index into this vector.
   */
  Vector items;
  JList list;
  boolean editingItemsEnabled;
  JButton addButton, editButton, deleteButton;
  /**
   * Set on the event thread just before a worker thread starts; run() clears each flag it acts on.
   */
  boolean addPending, editPending, deletePending;

  /**
   * Keep this list sorted as items are added.
   */
  public void setSortList(boolean sortedList) {
    this.sortedList = sortedList;
  }

  /**
   * The initial list of item strings.
   */
  public synchronized void setItems(Vector items) {
    // A clone is stored, so later changes to the caller's vector do not reach the editor, and the
    // editor's changes do not reach the caller.
    this.items = (Vector)items.clone();
    UiLayoutUtilities.update(list, this.items);
  }

  /**
   * The list of item strings, as built by the ListEditor.
   */
  public synchronized Vector getItems() {
    // Always a copy, and an empty vector rather than null when no items are held.
    Vector itemsCopy;
    if(items != null) {
      itemsCopy = (Vector)items.clone();
    }
    else {
      itemsCopy = new Vector();
    }
    return itemsCopy;
  }

  /**
   * The listener hears property "active": true when an add, edit or delete starts, and false
   * when it is done.
   */
  public void addListener(PropertyChangeListener listener) {
    addPropertyChangeListener("active", listener);
  }

  /**
   * A reference to the list.
   */
  public JList getList() {
    return list;
  }

  /**
   * A reference to the add button, in case the caller wants to set its tool tip, for
   * example.
   */
  public JButton getAddButton() {
    return addButton;
  }

  /**
   * A reference to the edit button, in case the caller wants to set its tool tip, for
   * example.
   */
  public JButton getEditButton() {
    return editButton;
  }

  /**
   * A reference to the delete button, in case the caller wants to set its tool tip, for
   * example.
   */
  public JButton getDeleteButton() {
    return deleteButton;
  }

  /**
   * This is the method that the ListEditor calls when the user adds items.
   * It allows adding multiple items at a time.
   *
   * The default implementation puts up a dialog with a text field and
   * returns a list holding the entered value.
   */
  protected synchronized List addItems() {
    // The default gives a one-element list. Overrides may return several items, which are appended
    // in order, or null to add nothing.
    String result = null;
    result = JOptionPane.showInputDialog("Please input a value");
    List<String> resultList = new Vector<>();
    if(result != null) {
      resultList.add(result);
    }

    return resultList;
  }

/**
   * Clients may override this method to put up their own modal dialog, for
   * example. Returning null means the user cancelled the operation. Returning
   * anything else means the caller should use this item.
   *
   * The default implementation simply puts up a dialog with a text field into
   * which the user can enter a new item.
   */
  protected synchronized Object addItem() {
    String result = null;
    result = JOptionPane.showInputDialog("Please input a value");
    return result;
  }

  /**
   * Clients may override this method to put up a modal dialog, for example.
   * Returning null means the user cancelled the operation. Returning anything
   * else means the caller should use this item.
   *
   * The default implementation returns null.
   */
  protected synchronized Object editItem(Object thisItem) {
    return null;
  }

  /**
   * Clients may override this method to prevent individual items from being
   * deleted. ListEditor skips over these items, and does not delete them.
   *
   * The default implementation allows all items to be deleted.
   */
  protected synchronized boolean isItemDeletable(Object thisItem) {
    return true;
  }

  public synchronized boolean isEditingItemsEnabled() {
    return editingItemsEnabled;
  }

  /**
   * Disabling editing items disables not only the user's ability to edit items
   * in the list, but also the user's ability to view the edit button.
   *
   * Disabled by default.
   */
  public synchronized void setEditingItemsEnabled(boolean editingItemsEnabled) {
    // The visibility of the edit button changes only when the value actually changes.
    if(this.editingItemsEnabled != editingItemsEnabled) {
      this.editingItemsEnabled = editingItemsEnabled;
      editButton.setVisible(isEditingItemsEnabled());
    }
  }

  /**
   * Convert the currently visible items into a string.
   */
  public String toString() {
    return StringConversions.fromVector(getItems());
  }

  /**
   * Populated the list from the string.
   */
  public void fromString(String itemsString) {
    // Unlike setItems, this replaces the backing vector with the converted one and does not clone
    // it.
    items = StringConversions.toVector(itemsString);
    UiLayoutUtilities.update(list, items);
  }

  //  UI Event Handlers

  void edit() {
    // The dialog work can block, so it runs on a new thread through run() instead of on the event
    // thread.
    editPending = true;
    new Thread(this).start();
  }

  void addButton_Clicked(ActionEvent actionEvent) {
    addPending = true;
    new Thread(this).start();
  }

  void editButton_Clicked(ActionEvent actionEvent) {
    edit();
  }

  void deleteButton_Clicked(ActionEvent actionEvent) {
    deletePending = true;
    new Thread(this).start();
  }

  /**
   * Anything that requires that we block must run in a separate thread.
   */
  public void run() {
    Object thisItem;
    List itemsList;
    int n, nn;
    firePropertyChange("active", false, true);
        
    if(addPending) {
      addPending = false;
      
      // Items come from addItems, not addItem. Each element of the returned list is appended, so a
      // single add can insert several entries.
      itemsList = addItems();
      if(itemsList != null) {
        nn = itemsList.size();
        for(n = 0; n < nn; n++) {
          thisItem = itemsList.get(n);
          items.add(thisItem);
        }
        Thread.yield();
        if(sortedList) {
          Sort.list(items);
        }
        //JList
        UiLayoutUtilities.update(list, items);
        Thread.yield();
        //Makes JFrame the selected item in the task bar.
        UiLayoutUtilities.findJFrameParent(list);
        Thread.yield();
      }
    } //addPending

    if(editPending) {
      editPending = false;
      // The selected index maps directly into items because the list is always rebuilt from that
      // vector.
      n = list.getSelectedIndex();
      if(n >= 0) {
        thisItem = editItem(items.get(n));
        // A null result from editItem means the user cancelled, and the item stays unchanged.
        if(thisItem != null) {
          items.set(n, thisItem);
          Thread.yield();
          //JList
          UiLayoutUtilities.update(list, items);
          Thread.yield();
          //Makes JFrame the selected item in the task bar.
          UiLayoutUtilities.findJFrameParent(list);
          Thread.yield();
        }
      }
      else {
        UserNotices.note("You must select an item before you edit it");
      }
    } //editPending

    boolean doDelete;
    synchronized(this) {
      doDelete = deletePending;
      deletePending = false;
    }
    if(doDelete) {
      int[] selectedIndices = list.getSelectedIndices();
      if(selectedIndices != null && selectedIndices.length > 0) {
        nn = selectedIndices.length - 1;
        boolean needToUpdateList = false;
        // Indices are walked from last to first, so each removal leaves the lower indices still
        // pointing at their items. JList reports them in ascending order. For example, with {1, 3}
        // selected, index 3 is removed first and index 1 still names the same item.
        for(n = nn; n >= 0; n--) {
          int current = selectedIndices[n];

          //Only delete items if callers allow it.
          if(isItemDeletable(items.get(current))) {
            needToUpdateList = true;
            items.remove(current);
          }
        }
        if(needToUpdateList) {
          Thread.yield();
          //JList
          UiLayoutUtilities.update(list, items);
          Thread.yield();
          //Makes JFrame the selected item in the task bar.
          UiLayoutUtilities.findJFrameParent(list);
          Thread.yield();
        }
      }
      else {
        UserNotices.note("You must select an item before you delete it");
      }
    } //deletePending
    firePropertyChange("active", true, false);
  }

  /**
   * Helper method that puts up a generic modal dialog holding this editor, for
   * those applications that intended to be used as dialogs.
   */
  public void showDialog() {
    showDialog(null);
  }
  public void showDialog(String dialogTitle) {
    // The dialog is modal and owned by a new, never-shown frame, so showing it blocks the caller
    // until the user closes it.
    JDialog dialog = new JDialog(new JFrame(), true/*modal*/);
    if(dialogTitle != null) {
      dialog.setTitle(dialogTitle);
    }
    GridBagControl gbc = new GridBagControl(dialog.getContentPane());
    gbc.addVerticalSpace();
    gbc.add(this);

    gbc.addVerticalSpace();
    gbc.endRow();

    dialog.pack();
    dialog.show();
    dialog.dispose();
    dialog.getOwner().dispose();
  }
// Initialization

  private final void initFields() {
    sortedList = false;;
  }

  public ListEditor() {
    initFields();

    ButtonsIcons b = new ButtonsIcons();
    items = new Vector<>();
    list = new JList<>(items.toArray());
    editingItemsEnabled = false;
    addPending = false;
    editPending = false;
    deletePending = false;

    setBorder(new EmptyBorder(12, 12, 12, 12));

    addButton = b.getIconTextButton("Add", "add-valbeza.png");
    editButton = b.getIconTextButton("Edit", "edit-valbeza.png");
    deleteButton = b.getIconTextButton("Delete", "del-valbeza.png");

    GridBagControl gbc = new GridBagControl(this);

    // This 450-pixel horizontal strut sets the minimum width of the editor.
    gbc.endRow(Box.createHorizontalStrut(450));

    //Resize the scroll area to fill the left area.
    GridBagConstraints constraints = gbc.getConstraints();
    constraints.fill = GridBagConstraints.VERTICAL;
    // This 150-pixel vertical strut sets the minimum height of the list row.
    gbc.add(Box.createVerticalStrut(150));

    JScrollPane scroll = new JScrollPane();
    scroll.getViewport().add(list);

    //Resize the scroll area horizontally and vertically to fill the left area.
    constraints.fill = GridBagConstraints.BOTH;
    gbc.endRow(constraints, scroll);

    //Add the buttons panel
    GridBagConstraints c = gbc.getConstraints();
    c.gridheight = 1;

    //But don't make the buttons big
    c.fill = GridBagConstraints.HORIZONTAL;

    JPanel buttonPanel = new JPanel();
    GridBagControl gbc2 = new GridBagControl(buttonPanel);
    addButton.setToolTipText("Add item");
    gbc2.add(c, addButton);
    editButton.setToolTipText("Edit selected item");
    gbc2.add(c, editButton);
    deleteButton.setToolTipText("Delete selected item");
    gbc2.endRow(c, deleteButton);
    editingItemsEnabled = isEditingItemsEnabled();
    // Editing is disabled by default, so the edit button starts hidden.
    if(!editingItemsEnabled) {
      editButton.setVisible(false);
    }

    gbc.addCentered(buttonPanel);

    gbc.addVerticalSpace();

    //Event Listeners

    Action action = new Action();
    addButton.addActionListener(action);
    editButton.addActionListener(action);
    deleteButton.addActionListener(action);

    listMouseListener listMouseListener = new listMouseListener();
    list.addMouseListener(listMouseListener);
  }

  class listMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A double-click takes the same path as the edit button, only while editing is enabled.
      if(e.getClickCount() == 2 && editingItemsEnabled) {
        edit();
      }
    }
  }

  class Action implements ActionListener {

    /**
     * Events are sent on by comparing the event source with each button's reference.
     */
    public void actionPerformed(ActionEvent actionEvent) {
      Object object = actionEvent.getSource();

      if(object == addButton) {
        addButton_Clicked(actionEvent);
      }
      else if(object == editButton) {
        editButton_Clicked(actionEvent);
      }
      else if(object == deleteButton) {
        deleteButton_Clicked(actionEvent);
      }
    }
  }
}
