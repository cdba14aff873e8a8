/*
 * Lays out components row by row in a container with GridBagLayout. Static helpers hand out copies
 * of a shared default GridBagConstraints with 6-pixel internal padding, tuned for labels, text
 * fields, lists and buttons. An instance keeps the container, its layout, a current constraints
 * object and whether the next component starts a row. endRow and endColumn clone the constraints
 * before setting REMAINDER, so the caller's object stays unchanged.
 */
package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

public class GridBagControl extends GridBagConstraints {

   //----------------------------------------------------------------
   // public
   //----------------------------------------------------------------

   public static void setDefaultConstraints(GridBagConstraints gc) {
      // The object is stored as given, not copied, so later changes to it reach every constraint
      // handed out afterwards.
      defaultConstraints = gc;
   }

   public static GridBagConstraints getDefaultConstraints() {
      if (defaultConstraints == null) {
         defaultConstraints = new GridBagConstraints();
         defaultConstraints.ipadx = 6;
         defaultConstraints.ipady = 6;
      }
      // A clone is returned so callers can change fields without altering the shared default.
      return (GridBagConstraints)defaultConstraints.clone();
   }

   public static GridBagConstraints getLabelConstraints() {
      GridBagConstraints gc = getDefaultConstraints();
      gc.anchor = NORTHEAST;
      return gc;
   }

   public static GridBagConstraints getLabelForTextConstraints() {
      GridBagConstraints gc = getDefaultConstraints();
      gc.anchor = EAST;
      return gc;
   }

   public static GridBagConstraints getTextConstraints() {
      return getTextConstraints(15);
   }

   /**
    * With the default width of 15, the field spans 15 grid columns, fills horizontally and gets
    * weightx 1.
    */
   public static GridBagConstraints getTextConstraints(int width) {
      GridBagConstraints gc = getDefaultConstraints();
      gc.gridwidth = width;
      return fillHorizontalConstraints(gc);
   }

   public static GridBagConstraints getButtonConstraints() {
      GridBagConstraints gc = getDefaultConstraints();
      gc.fill = HORIZONTAL;
      return gc;
   }

   public static GridBagConstraints getComboBoxConstraints() {
      GridBagConstraints gc = getDefaultConstraints();
      gc.fill = HORIZONTAL;
      return gc;
   }

   public static GridBagConstraints getListConstraints() {
      return getListConstraints(5);
   }

   /**
    * The list spans the given number of rows and has weight 1.0 in both directions, so it takes up
    * spare space; text areas use the same settings.
    */
   public static GridBagConstraints getListConstraints(int rows) {
      GridBagConstraints gc = getDefaultConstraints();
      gc.gridheight = rows;
      gc.fill = BOTH;
      gc.weightx = 1.0;
      gc.weighty = 1.0;
      return gc;
   }

   public static GridBagConstraints getTextAreaConstraints() {
      return getListConstraints();
   }

   public static GridBagConstraints getTextAreaConstraints(int rows) {
      return getListConstraints(rows);
   }

   public static GridBagConstraints getCheckBoxConstraints() {
      return getWestConstraints();
   }

   public static GridBagConstraints getWestConstraints() {
      GridBagConstraints gc = getDefaultConstraints();
      gc.anchor = WEST;
      return gc;
   }

   public static GridBagConstraints fillHorizontalConstraints() {
      return fillHorizontalConstraints(getDefaultConstraints());
   }

   /**
    * Changes and returns the object passed in rather than a copy, as do the fill, row and column
    * setters below.
    */
   public static GridBagConstraints fillHorizontalConstraints(GridBagConstraints gc) {
      gc.fill = HORIZONTAL;
      gc.weightx = 1;
      return gc;
   }

   public static GridBagConstraints fillVerticalConstraints(GridBagConstraints gc) {
      gc.fill = VERTICAL;
      gc.weighty = 1;
      return gc;
   }

   public static GridBagConstraints fillConstraints(GridBagConstraints gc) {
      gc.fill = BOTH;
      gc.weightx = 1.0;
      gc.weighty = 1.0;
      return gc;
   }

   public static GridBagConstraints setRowConstraints(GridBagConstraints gc, int rows) {
      gc.gridheight = rows;
      return gc;
   }

   public static GridBagConstraints setColumnConstraints(GridBagConstraints gc, int cols) {
      gc.gridwidth = cols;
      return gc;
   }


   //----------------------------------------------------------------
   // private
   //----------------------------------------------------------------

   static GridBagConstraints defaultConstraints;

   static Component spacer() {
      return new JLabel(" ");
   }

   Container container;
   GridBagLayout g;
   GridBagConstraints gc;
   boolean atStartOfRow;

   public void setLayout(GridBagLayout layout) {
      g = layout;
      container.setLayout(g);
   }

   public GridBagLayout getLayout() {
      return g;
   }

   public void add(Component component) {
      add(gc, component);
   }

   public void add(GridBagConstraints gc, Component component) {
      // GridBagLayout.setConstraints stores a copy, so the caller may reuse gc afterwards.
      g.setConstraints(component, gc);
      container.add(component);
      atStartOfRow = false;
   }

   public void addCentered(Component component) {
      // getConstraints gives a clone, so setting CENTER leaves the current constraints alone; the
      // two-argument form changes the object it is given.
      addCentered(getConstraints(), component);
   }

   public void addCentered(GridBagConstraints gc, Component component) {
      gc.anchor = CENTER;
      endRow(gc, component);
   }

   public void addBlankCell() {
      add(gc, spacer());
   }

   public void addBlankRow() {
      endRow(new JLabel(" "));
   }

   public void addHorizontalSpace() {
      GridBagConstraints space = getDefaultConstraints(); // weight 0
      // A weightx of 1 lets the spacer absorb spare width, which pushes the later cells of the row
      // away from the earlier ones.
      space.weightx = 1;
      add(space, spacer());
   }

   public void addVerticalSpace() {
      // An open row is closed first with an empty label, so the spacer sits on its own row, where
      // weighty 1 takes up spare height.
      if (!atStartOfRow)
         endRow(); // close up previous row
      GridBagConstraints space = getDefaultConstraints(); // weight 0
      space.weighty = 1;
      endRow(space, spacer());
   }

   public void endRow(GridBagConstraints gc, Component component) {
      // Cloning keeps REMAINDER out of the caller's constraints, which may be the current gc
      // reused for later cells.
      gc = (GridBagConstraints)gc.clone();
      gc.gridwidth = REMAINDER;
      add(gc, component);
      atStartOfRow = true;
   }

   public void endRow(Component component) {
      endRow(gc, component);
   }

   public void endRow() {
      endRow(getDefaultConstraints(), new JLabel());
   }

   public void endColumn(GridBagConstraints gc, Component component) {
      gc = (GridBagConstraints)gc.clone();
      gc.gridheight = REMAINDER;
      add(gc, component);
   }

   public void endColumn(Component component) {
      endColumn(gc, component);
   }

   public void endColumn() {
      endColumn(getDefaultConstraints(), new JLabel());
      // we're still at start of row
		atStartOfRow = true;
   }

   public void setConstraints(GridBagConstraints gc) {
      this.gc = gc;
   }

   public GridBagConstraints getConstraints() {
      return (GridBagConstraints)gc.clone();
   }

   private final void init() {
      atStartOfRow = true;
   }

   public GridBagControl(Container container) {
      this(container, new GridBagLayout(), getDefaultConstraints());
   }

   public GridBagControl(Container container, GridBagLayout layout) {
      this(container, layout, getDefaultConstraints());
   }

   public GridBagControl(Container container, GridBagConstraints gc) {
      this(container, new GridBagLayout(), gc);
   }

   public GridBagControl(Container container, GridBagLayout layout, GridBagConstraints gc) {
      this.init();
      this.container = container;
      this.g = layout;
      // The container's layout is set here, so components can be added right away.
      this.gc = (GridBagConstraints)gc.clone();
      container.setLayout(g); // set initial layout
   }
}
