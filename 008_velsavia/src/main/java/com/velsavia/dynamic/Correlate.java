package com.velsavia.dynamic;

import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class to model the definition of a single correlate - a set of contrasts across the time of a measurement.
 */
class Correlate
{
   /**
    * The ways to design a correlate.
    */
   enum Design
   {
      /**
       * Repeating block design.
       */
      BLOCK_REPEATING,
      /**
       * Irregular block design.
       */
      BLOCK_IRREGULAR,
      /**
       * Function design - lets the user directly supply a function for a correlate.
       */
      FUNCTION
   } // Design enum

   /**
    * The correlate name.
    */
   private final String name;

   /**
    * The presentation and rest phases specified for this correlate.
    */
   private final Phase[] phases;

   /**
    * If true, then a T-statistic image will be produced for this correlate.
    */
   private boolean produceTStatistics;

   /**
    * An empty constructor.
    */
   Correlate()
   {
      // Leaves the name and phases null. DisplayPanel.editCorrelate treats null phases as a
      // correlate that has not been set.
      this.name = null;
      this.phases = null;
      this.produceTStatistics = false;
   } // Correlate()

   /**
    * Creates a Correlate with specified name and presentation phases.
    *
    * @param name               the name of this correlate.
    * @param phases             the presentation phases and rest phases (the latter if given) of this correlate.
    *                           There must be at least one.
    * @param produceTStatistics if true, a T-statistic image is to be produced for this correlate.
    * @throws InvalidArgumentException if the one or more of the arguments is invalid (e.g. null).
    */
   Correlate(final String name,
             final Phase[] phases,
             final boolean produceTStatistics)
           throws InvalidArgumentException
   {
      if (name == null)
         throw new InvalidArgumentException("correlate name must be specified");
      // Surrounding whitespace is dropped before the emptiness check, so a name of only spaces is
      // rejected.
      String trimmedName = name.trim();
      if (trimmedName.isEmpty())
         throw new InvalidArgumentException("correlate name must be specified");
      if (phases == null || phases.length == 0)
         throw new InvalidArgumentException("no correlate phases have been specified for " + trimmedName);
      this.name = trimmedName;
      // The phases array is stored as given, not copied.
      this.phases = phases;
      this.produceTStatistics = produceTStatistics;
   } // Correlate

   /**
    * Gets XML for this correlate.
    *
    * @param d the XML document.
    * @return the correlate as an Element.
    */
   Element getElement(final Document d)
   {
      Element result = d.createElement("Correlate");
      Element name = d.createElement("Name");
      name.setTextContent(this.getName());
      result.appendChild(name);
      // An empty "T-stats" element is a flag: it is written only when T-statistics are requested,
      // and its presence alone carries the setting.
      if (this.produceTStatistics)
         result.appendChild(d.createElement("T-stats"));
      // Phase elements are appended in array order.
      for (int i = 0; i < this.phases.length; i++)
         result.appendChild(this.phases[i].getElement(d));
      return result;
   } // getElement()

   /**
    * Get the design for this correlate.
    *
    * @param nTimePoints       the number of timepoints.
    * @param timeBetweenImages the time between successive images in s.
    * @param timeUnits         the time units to use.
    * @param extraValues       extra values passed on to the design of each phase, or null.
    * @return the design for this correlate as a <tt>float[]</tt>.
    * @throws InvalidArgumentException if one of the arguments is invalid.
    */
   float[] getDesign(final Integer nTimePoints,
                     final Float timeBetweenImages,
                     final GLMCorrelates.TUnits timeUnits,
                     final float[] extraValues)
           throws InvalidArgumentException
   {
      // timeBetweenImages and timeUnits are passed straight to each phase without a null check
      // here.
      if (nTimePoints == null)
         throw new InvalidArgumentException("number of time points is not set");
      float[] design = new float[nTimePoints.intValue()];

      // firstly, check for any overlapping phases
      for (Phase phase : this.phases)
      {
         // First pass: only non-function phases, with null extra values, to detect overlaps.
         if (!(phase instanceof Phase.FunctionPhase))
         { // only check non-function phases.
            float[] phaseDesgin = phase.getDesign(nTimePoints, timeBetweenImages, timeUnits, null);
            for (int i = 0; i < design.length; i++)
            {
               // Overlap means a time point where both the running sum and this phase are nonzero.
               // Phases that are nonzero at points 2-4 and 4-6 clash at point 4.
               if (design[i] != 0.0f && phaseDesgin[i] != 0.0f)
                  throw new InvalidArgumentException("overlapping phases have been specified in correlate " +
                                                     this.name);
               // The running sum is what later phases are checked against, so each phase is
               // compared with all earlier ones together.
               design[i] += phaseDesgin[i];
            }
         }
      } // for

      // OK, no overlaps - make the design
      Arrays.fill(design, 0.0f);

      // Second pass: every phase, function phases included, with extraValues. Function phases are
      // never checked for overlap, so their values simply add to the others.
      for (Phase phase : this.phases)
      {
         float[] phaseDesgin = phase.getDesign(nTimePoints, timeBetweenImages, timeUnits, extraValues);
         for (int i = 0; i < design.length; i++)
            design[i] += phaseDesgin[i];
      }
      return design;
   } // getDesign()

   /**
    * Get the name of this correlate.
    *
    * @return the name of this correlate.
    */
   String getName()
   {
      return this.name;
   } // getName()

   /**
    * Get the production of T-statistic for this correlate.
    *
    * @return true if this correlate is to have an associated T-stat image produced.
    */
   boolean getProduceTStatistics()
   {
      return this.produceTStatistics;
   } // getProduceTStatistics()

   /**
    * Set the production of T-statistics for this correlate.
    *
    * @param ttestValue true if this correlate is to produce a T-test.
    */
   void setProduceTStatistics(final boolean ttestValue)
   {
      this.produceTStatistics = ttestValue;
   } // setProduceTStatistics()

   /**
    * A panel in which the user can edit the properties of a Correlate.
    */
   static class Panel extends JPanel
   {
      /**
       * The dialog in which we sit.
       */
      private final CorrelateEditorDialog correlateEditor;

      /**
       * The field in which the user enters the correlate name.
       */
      private final JTextField nameField = new JTextField(10);

      /**
       * The button for adding a phase.
       */
      private final JButton addPhaseButton = new JButton("Add a phase");

      /**
       * The panel listing the phases.
       */
      private final JPanel phasesPanel = new JPanel();

      /**
       * The units with which to measure time.
       */
      private final GLMCorrelates.TUnits tUnits;

      /**
       * The design to be used for the correlate.
       */
      private final Design design;

      /**
       * A list of the PhasePanels that this panel manages.
       */
      List phasePanels = new LinkedList();

      /**
       * The cancel button.
       */
      private final JButton cancelButton = new JButton("Cancel");

      /**
       * The done button.
       */
      private final JButton doneButton = new JButton("Done");

      /**
       * If true, then a T-statistic image for this correlate is to be produced.
       */
      private final boolean produceTStatistics;

      /**
       * The base name used for the phases.
       */
      private final String correlateName;


      /**
       * Constructor, builds the panel using given Correlate.
       * <p>
       *
       * @param correlateEditor the CorrelateEditorDialog in which this panel sits.
       * @param correlateName   the name of the correlate.
       * @param correlate       the correlate to edit. May be null, in which case the default correlate will be used.
       * @param tUnits          the units to be used for measuring time.
       * @param design          the design type for the correlate.
       */
      Panel(final CorrelateEditorDialog correlateEditor,
            final String correlateName,
            final Correlate correlate,
            final GLMCorrelates.TUnits tUnits,
            final Design design)
      {
         this.correlateEditor = correlateEditor;
         this.tUnits = tUnits;
         this.design = design;
         this.correlateName = correlateName;

         // add the listener to the addPhaseButton
         this.addPhaseButton.setToolTipText("Click to add a new presentation phase for this correlate");
         // Zero margins keep the button compact.
         this.addPhaseButton.setMargin(new Insets(0, 0, 0, 0));
         this.addPhaseButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // The new panel takes the design and base name this Panel was built with.
               addNewPhasePanel(Panel.this.design,
                                Panel.this.correlateName);
            }
         });

         // set up the correlate name panel
         this.nameField.setToolTipText("<html>Enter the name for this correlate<br><b>N.B.</b> only letters and numbers, " +
                                       "and without spaces");

         // create the phase panel
         this.phasesPanel.setLayout(new GridBagLayout());
         // The phases panel sits in a scroll pane so a long list of phases stays usable.
         JScrollPane s = new JScrollPane(this.phasesPanel);
         this.phasesPanel.setBorder(new TitledBorder("Phases"));

         // add the phase panels as requested
         if (correlate == null)
         { // this is a new correlate - add a single phase panel, and select T-statistic production by default
            // A new correlate starts with one empty phase panel and T-statistics turned on.
            this.addNewPhasePanel(this.design,
                                  correlateName);
            this.produceTStatistics = true;
         }
         else // add panels for each of the supplied phases
         {
            // The name field is filled only for an existing correlate; a new one starts with an
            // empty name.
            this.nameField.setText(correlate.name);
            for (int i = 0; i < correlate.phases.length; i++)
            {
               try
               {
                  // A phase that cannot be shown produces an error dialog and is skipped. The
                  // remaining phases are still added.
                  this.addPhasePanel(correlate.phases[i]);
               }
               catch (InvalidArgumentException e)
               {
                  JOptionPane.showMessageDialog(this, "Error: " + e.getMessage() + ".",
                                                "Invalid Phase", JOptionPane.ERROR_MESSAGE);

               }
            }
            // produceTStatistics is final, so the choice is fixed when the panel is built.
            this.produceTStatistics = correlate.getProduceTStatistics();
         }

         JPanel correlatePanel = new JPanel();
         correlatePanel.setLayout(new GridBagLayout());
         // For a repeating-block design the add button is never placed, so the user cannot add
         // phases from this panel.
         if (this.design != Design.BLOCK_REPEATING)
            GridBagConstrainer.constrain(correlatePanel,
                                         this.addPhaseButton,
                                         GridBagConstraints.RELATIVE,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.CENTER,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 10);
         GridBagConstrainer.constrain(correlatePanel,
                                      new JLabel("Correlate name:"),
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.CENTER,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 5);
         GridBagConstrainer.constrain(correlatePanel,
                                      this.nameField,
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 5);
         GridBagConstrainer.constrain(correlatePanel,
                                      new JPanel(),
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);

         // set up the cancel button
         this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
         // Cancel first asks the editor to discard changes, then hides it.
         this.cancelButton.setToolTipText("Finish with correlate editor, discarding any changes");
         this.cancelButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // make sure any changes are discarded
               Panel.this.correlateEditor.discardChanges();
               Panel.this.correlateEditor.setVisible(false);
            }
         });

         // set up the done button
         this.doneButton.setMargin(new Insets(0, 0, 0, 0));
         this.doneButton.setToolTipText("Finish with correlate editor, and update the correlate");
         this.doneButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Done only hides the dialog; nothing is read or saved at this point.
               Panel.this.correlateEditor.setVisible(false);
            }
         });

         // now put cancel and done buttons together
         JPanel lowerPanel = new JPanel();
         lowerPanel.setLayout(new GridBagLayout());
         GridBagConstrainer.constrain(lowerPanel,
                                      new JPanel(),
                                      0,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(lowerPanel,
                                      this.cancelButton,
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.EAST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(lowerPanel,
                                      this.doneButton,
                                      GridBagConstraints.RELATIVE,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.EAST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 0);

         // now add the components using another layout
         this.setLayout(new GridBagLayout());
         GridBagConstrainer.constrain(this,
                                      correlatePanel,
                                      0,
                                      GridBagConstraints.RELATIVE,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this,
                                      s,
                                      0,
                                      GridBagConstraints.RELATIVE,
                                      1,
                                      1,
                                      GridBagConstraints.BOTH,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      1.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this,
                                      lowerPanel,
                                      0,
                                      GridBagConstraints.RELATIVE,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);

      } // Panel constructor


      /**
       * Adds a new PhasePanel to this correlate, with no Phase specified.
       *
       * @param design   the design type for the correlate.
       * @param baseName the base for the name of phases.
       */
      private void addNewPhasePanel(final Design design, final String baseName)
      {
         // The current list size is both the new panel's number and its grid row.
         int panelNumber = this.phasePanels.size();
         Phase.Panel phasePanel = Phase.Panel.newInstance(this,
                                                          this.tUnits,
                                                          panelNumber,
                                                          design,
                                                          baseName);
         GridBagConstrainer.constrain(this.phasesPanel,
                                      phasePanel,
                                      0, panelNumber,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         // List order is the order in which getPhases returns the phases.
         this.phasePanels.add(phasePanel);

         // fix the panel size
         FrameUtils.packContainingWindow(this);
      } // addNewPhasePanel()

      /**
       * Adds a new PhasePanel to this correlate, with a Phase to be specified.
       *
       * @param phase the Phase to be specified.
       * @throws InvalidArgumentException if the phase is invalid.
       */
      private void addPhasePanel(final Phase phase)
              throws InvalidArgumentException
      {
         // Existing phases get the same base name as new ones: the name given to this Panel, not
         // the stored correlate name.
         int panelNumber = this.phasePanels.size();
         Phase.Panel phasePanel = Phase.Panel.newInstance(this,
                                                          this.tUnits,
                                                          panelNumber,
                                                          phase,
                                                          this.correlateName);
         GridBagConstrainer.constrain(this.phasesPanel,
                                      phasePanel,
                                      0, panelNumber,
                                      1, 1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.CENTER,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         this.phasePanels.add(phasePanel);

         // fix the panel size
         FrameUtils.packContainingWindow(this);
      } // addPhasePanel()

      /**
       * Deletes the specified PhasePanel from this correlate.
       *
       * @param p the Phase.Panel to delete.
       */
      void deletePhase(final Phase.Panel p)
      {
         // The panel must be removed from both the list and the container, otherwise getPhases and
         // the display disagree.
         this.phasePanels.remove(p);
         phasesPanel.remove(p);
         FrameUtils.packContainingWindow(this);
      } // deletePhase()

      /**
       * Gets the entered correlate name.
       *
       * @return the entered correlate name.
       * @throws InvalidArgumentException if the correlate name is not specified correctly.
       */
      String getCorrelateName()
              throws InvalidArgumentException
      {
         String nameString = this.nameField.getText();
         if (nameString == null)
            throw new InvalidArgumentException("please enter the name for this correlate");
         // Surrounding whitespace is trimmed, so only embedded spaces reach the character checks
         // below.
         nameString = nameString.trim();
         if (nameString.isEmpty())
            throw new InvalidArgumentException("please enter the name for this correlate");

         char[] nameChars = nameString.toCharArray();
         for (char nameChar : nameChars)
         {
            // Whitespace is tested first so a space gives the clearer message. isLetterOrDigit
            // accepts any Unicode letter or digit, not only ASCII.
            if (Character.isWhitespace(nameChar))
               throw new InvalidArgumentException("the correlate name may not contain spaces or tab characters");
            if (!Character.isLetterOrDigit(nameChar))
               throw new InvalidArgumentException("the correlate name may only contain alphanumeric characters");
         }
         return nameString;
      } // getCorrelateName()

      /**
       * Gets the specified phases for this correlate.
       *
       * @return an array of the specified phases.
       * @throws InvalidArgumentException if any of the phases are not valid.
       */
      Phase[] getPhases()
              throws InvalidArgumentException
      {
         // One phase per panel, in list order. The first panel whose phase is invalid stops the
         // loop, and its exception propagates.
         int nContrastBanks = this.phasePanels.size();
         Phase[] phases = new Phase[nContrastBanks];
         for (int pnum = 0; pnum < nContrastBanks; pnum++)
            phases[pnum] = ((Phase.Panel) this.phasePanels.get(pnum)).getPhase();
         return phases;
      } // getPhases()

      /**
       * Return true if the user wants to produce a T-statistic volume for this correlate.
       *
       * @return a boolean value, true if the user wants to produce a T-statistic volume for this correlate.
       */
      boolean getProduceTStatistics()
      {
         return this.produceTStatistics;
      } // getProduceTStatistics()
   } // Correlate.Panel


   /**
    * A simple panel for displaying and editing a correlate.
    */
   static class DisplayPanel extends JPanel
   {
      /**
       * The GLM.Panel in which we sit.
       */
      private final GLM.Panel parentPanel;

      /**
       * The name of this correlate.
       */
      private final JLabel nameLabel = new JLabel("unset");

      /**
       * The graph panel to plot the correlate.
       */
      private final GraphPanel graphPanel;

      /**
       * The button to click to edit the correlate.
       */
      private final JButton editButton = new JButton("Edit");

      /**
       * The button to click to delete the correlate.
       */
      private final JButton deleteButton = new JButton("Delete");

      /**
       * The check box to turn on/off production of T-statistics for this correlate.
       */
      private final JCheckBox tStatCheckBox = new JCheckBox("T-stat");

      /**
       * The Correlate to display.
       */
      private Correlate correlate = null;

      /**
       * The name used for editing correlates.
       */
      private final String correlateEditorName;

      /**
       * Constructor.
       * <p>
       *
       * @param parentGLMPanel    the parent GLM.Panel.
       * @param correlate         the Correlate to display. May be null.
       * @param nTimePoints       the number of timepoints.
       * @param timeBetweenImages the time between successive images in s.
       * @param correlateName     the name of the correlate.
       */
      DisplayPanel(final GLM.Panel parentGLMPanel,
                   final Correlate correlate,
                   final Integer nTimePoints,
                   final Float timeBetweenImages,
                   final String correlateName)
      {
         this.parentPanel = parentGLMPanel;
         this.correlateEditorName = correlateName;
         this.correlate = correlate;
         if (correlate != null)
         {
            if (correlate.getName() != null)
               this.nameLabel.setText(correlate.getName());
            this.tStatCheckBox.setSelected(correlate.getProduceTStatistics());
         }

         // set up the graph panel to display the correlate.
         GLMCorrelates.TUnits tUnits = GLMCorrelates.TUnits.DEFAULT_TUNITS;
         // Falls back to the default time units until the parent's correlates panel exists.
         if (parentGLMPanel.correlatesPanel != null)
            tUnits = parentGLMPanel.correlatesPanel.getTUnits();
         this.graphPanel = new GraphPanel(correlate,
                                          nTimePoints,
                                          timeBetweenImages,
                                          tUnits);

         // set up the edit button
         Insets zeroInsets = new Insets(0, 0, 0, 0);
         this.editButton.setMargin(zeroInsets);
         this.editButton.setToolTipText("Edit this correlate");
         this.editButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               editCorrelate();
            }
         });

         // set up the delete button
         this.deleteButton.setMargin(zeroInsets);
         this.deleteButton.setToolTipText("Delete this correlate");
         this.deleteButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Delete relies on the parent's correlates panel being set.
               DisplayPanel.this.parentPanel.correlatesPanel.deleteCorrelate(DisplayPanel.this);
            }
         });

         // set up the T-stat check box
         this.tStatCheckBox.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Toggling the box before a correlate is set changes only the check box; nothing is
               // stored.
               if (DisplayPanel.this.correlate != null)
                  DisplayPanel.this.correlate.setProduceTStatistics(DisplayPanel.this.tStatCheckBox.isSelected());
            }
         });
         this.tStatCheckBox.setToolTipText("<html>Select to create an image of the T-statistic showing<br>" +
                                           "the ratio of the effect size for this correlate to<br>" +
                                           "the estimated standard deviation of the effect size.");

         // use a grid bag layout to add the components
         this.setLayout(new GridBagLayout());
         GridBagConstrainer.constrain(this,
                                      new JLabel("Name:"),
                                      0,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 5);
         GridBagConstrainer.constrain(this,
                                      this.nameLabel,
                                      1,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 5);
         GridBagConstrainer.constrain(this,
                                      this.graphPanel,
                                      2,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this,
                                      this.editButton,
                                      3,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 5, 0, 5);
         GridBagConstrainer.constrain(this,
                                      this.deleteButton,
                                      4,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this,
                                      this.tStatCheckBox,
                                      5,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 0);

      } // DisplayPanel constructor


      /**
       * Opens a dialog with which the user can edit this correlate.
       */
      void editCorrelate()
      {
         Design design = null;

         // A correlate counts as unset when it is null or has no phases; only then is the user
         // asked for a design.
         if (this.correlate == null || correlate.phases == null || correlate.phases.length == 0)
         { // correlate has not been set yet - need to ask user the design
            final String[] buttonText = {"Repeating Block", "Irregular Block", "Function", "Cancel"};
            // Returns the index of the chosen button, with "Function" as the default. Closing the
            // dialog returns -1, which is treated as cancel.
            final int selection = JOptionPane.showOptionDialog(this,
                                                               "Please choose a correlate design",
                                                               "Correlate design",
                                                               JOptionPane.YES_NO_CANCEL_OPTION,
                                                               JOptionPane.QUESTION_MESSAGE,
                                                               null,
                                                               buttonText,
                                                               buttonText[2]);
            // "Cancel" is the last button, index 3.
            if (selection == buttonText.length - 1 || selection == JOptionPane.CLOSED_OPTION) // user selected cancel
               return;
            if (selection == 0)
               design = Design.BLOCK_REPEATING;
            else if (selection == 1)
               design = Design.BLOCK_IRREGULAR;
            else if (selection == 2)
               design = Design.FUNCTION;
         }
         else // correlate has been set
         {
            // The design is inferred from the first phase's class only. RepeatingBlockPhase is
            // tested before BlockPhase; if one is a subtype of the other, swapping the tests would
            // change the result.
            if (correlate.phases[0] instanceof Phase.RepeatingBlockPhase)
               design = Design.BLOCK_REPEATING;
            else if (correlate.phases[0] instanceof Phase.BlockPhase)
               design = Design.BLOCK_IRREGULAR;
            else if (correlate.phases[0] instanceof Phase.FunctionPhase)
               design = Design.FUNCTION;
            else
               throw new InternalError("unimplemented correlate design type: "
                                       + correlate.phases[0].getClass().getName());
         }

         // create the correlate editor dialog
         CorrelateEditorDialog dialog = new CorrelateEditorDialog(this.parentPanel,
                                                                  this,
                                                                  this.correlate,
                                                                  design,
                                                                  this.correlateEditorName);
         // centre it on this panel
         FrameUtils.centreComponent(dialog, this);
         // Centring may push the dialog partly off screen; this brings it back into view.
         FrameUtils.makeFullyVisible(dialog);
         dialog.setVisible(true);
      } // editCorrelate()


      /**
       * Gets the Correlate for this DisplayPanel.
       *
       * @return the Correlate for this DisplayPanel.
       * @throws InvalidArgumentException if the correlate is not set.
       */
      Correlate getCorrelate()
              throws InvalidArgumentException
      {
         if (this.correlate == null)
            throw new InvalidArgumentException("correlate has not been set");
         return this.correlate;
      } // getCorrelate()


      /**
       * Sets the Correlate for this DisplayPanel.
       *
       * @param correlateName     the name of the correlate.
       * @param phases            the phases that this correlate is composed of.
       * @param produceTStatistics if true, a T-test statistic is to be produced for this correlate.
       * @param tUnits            the time units to be used for the specification of phases.
       * @throws InvalidArgumentException if the correlate is not set to anything valid.
       */
      void setCorrelate(final String correlateName,
                        final Phase[] phases,
                        final boolean produceTStatistics,
                        final GLMCorrelates.TUnits tUnits)
              throws InvalidArgumentException
      {
         // The Correlate is built first, so an invalid name or empty phase list throws before the
         // display changes.
         this.setCorrelate(new Correlate(correlateName, phases, produceTStatistics), tUnits);
         this.tStatCheckBox.setSelected(produceTStatistics);
      } // setCorrelate()


      /**
       * Sets the Correlate for this DisplayPanel.
       *
       * @param correlate the new Correlate to display.
       * @param tUnits    the time units to be used for the specification of phases.
       */
      void setCorrelate(final Correlate correlate, final GLMCorrelates.TUnits tUnits)
      {
         this.correlate = correlate;
         Integer nTimePoints = null;
         try
         {
            // The contrast count serves as the number of time points. If it is not set, this stays
            // null and the graph shows getDesign's error message.
            nTimePoints = this.parentPanel.parentFrame.getNContrasts();
         }
         catch (InvalidArgumentException e)
         { // the number of time points is not set
         }
         // Left null when the time between images is not set; it is passed on to the graph as is.
         Float timeBetweenImages = null;
         try
         {
            timeBetweenImages = this.parentPanel.parentFrame.getTimeBetweenImages();
         }
         catch (InvalidArgumentException e)
         { // the time between images is not set
         }
         // update the name label
         this.nameLabel.setText(correlate.getName());

         // update the T-test check box
         this.tStatCheckBox.setSelected(correlate.getProduceTStatistics());

         // plot the correlate
         this.graphPanel.setCorrelate(correlate, nTimePoints, timeBetweenImages, tUnits);
      } // setCorrelate()


      /**
       * Sets the timing used to compute the design.
       *
       * @param nTimePoints the number of time points.
       * @param timeBetweenImages the time between successive images in s.
       * @param tUnits      the time units to be used for the specification of phases.
       */
      public void setTiming(Integer nTimePoints, Float timeBetweenImages, GLMCorrelates.TUnits tUnits)
      {
         this.graphPanel.setTiming(nTimePoints, timeBetweenImages, tUnits);
      } // setTiming()


      /**
       * Gets the time units set for the correlates.
       *
       * @return the time units, measured either as images or seconds.
       */
      GLMCorrelates.TUnits getTUnits()
      {
         return this.parentPanel.correlatesPanel.getTUnits();
      } // getTUnits()

   } // DisplayPanel


   /**
    * A panel for displaying a Correlate as a graph (height of correlate vs. position in time series).
    */
   static class GraphPanel extends JPanel
   {
      /**
       * The Correlate to display, or null to show a blank panel.
       */
      private Correlate correlate;

      /**
       * The number of timepoints.
       */
      private Integer nTimePoints;

      /**
       * The time between successive images.
       */
      private Float timeBetweenImages;

      /**
       * The time units to be used.
       */
      private GLMCorrelates.TUnits tUnits;

      /**
       * Constructor.
       */
      GraphPanel(final Correlate correlate,
                 final Integer nTimePoints,
                 final Float timeBetweenImages,
                 final GLMCorrelates.TUnits tUnits)
      {
         super();
         // The constructor uses the same path as later updates, so the first paint already has
         // timing and units.
         this.setCorrelate(correlate, nTimePoints, timeBetweenImages, tUnits);

         this.setToolTipText("<html>Shows a plot of the function to be fitted to the " +
                             "time-series<br>&mdash; one column of the design matrix.");
      } // GraphPanel()

      /**
       * Sets the data to be displayed as a correlate panel.
       *
       * @param correlate the new Correlate to display.
       * @param nTimePoints the number of time points.
       * @param timeBetweenImages the time between successive images in s.
       */
      void setCorrelate(final Correlate correlate, final Integer nTimePoints, final Float timeBetweenImages, final GLMCorrelates.TUnits tUnits)
      {
         this.correlate = correlate;
         this.setTiming(nTimePoints, timeBetweenImages, tUnits);
      } // setCorrelate()


      /**
       * Sets the timing used to compute the design.
       *
       * @param nTimePoints the number of time points.
       * @param timeBetweenImages the time between successive images in s.
       */
      void setTiming(final Integer nTimePoints, final Float timeBetweenImages, final GLMCorrelates.TUnits tUnits)
      {
         this.nTimePoints = nTimePoints;
         this.timeBetweenImages = timeBetweenImages;
         this.tUnits = tUnits;
         this.repaint();
      } // setTiming()


      /*
       * Overridden JPanel method to provide our custom graphics.
       */
      protected void paintComponent(Graphics g)
      {
         super.paintComponent(g);

         Dimension panelSize = this.getSize();
         // Two pixels of margin at the bottom; the plot spans y = 2 to height - 2.
         int bottom = panelSize.height - 2;

         // get a Graphics2D context
         Graphics2D g2 = (Graphics2D) g;

         // get the text baseline to draw text
         g2.setColor(Color.BLACK);
         FontMetrics fontMetrics = g2.getFontMetrics();
         // Baseline just below the vertical middle of the text, so a one-line message fits the
         // 20-pixel panel.
         int textY = panelSize.height - fontMetrics.getAscent() / 2 + 1;

         // display the correlate as a line plot
         if (this.correlate != null)
         {
            try
            {
               // getDesign errors, such as unset time points or overlapping phases, are drawn as
               // text instead of a plot.
               float[] design = this.correlate.getDesign(this.nTimePoints, this.timeBetweenImages, this.tUnits, null);
               // find the highest and lowest values to be plotted
               float maxHeight = design[0];
               float minHeight = design[0];
               for (float d : design)
               {
                  if (d > maxHeight)
                     maxHeight = d;
                  if (d < minHeight)
                     minHeight = d;
               }

               int previousX = 0;
               int previousY = 0;
               for (int i = 0; i < design.length; i++)
               {
                  // Point i sits at i / n of the width. With 4 points and width 256, x = 0, 64,
                  // 128, 192, so the last point stops short of the right edge.
                  int x = Math.round((float) i / design.length * (float) panelSize.width);
                  // The minimum maps to the bottom and the maximum to y = 2. With height 20,
                  // values span 16 pixels. A constant design gives 0/0 = NaN, which Math.round
                  // turns into 0, so the line is drawn along the bottom.
                  int y = bottom - Math.round((design[i] - minHeight) / (maxHeight - minHeight) * (float) (panelSize.height - 4));
                  // No segment for the first point; it only sets the start of the line.
                  if (i != 0)
                     g2.drawLine(previousX, previousY, x, y);
                  previousX = x;
                  previousY = y;
               } // for
            }
            catch (InvalidArgumentException e)
            {
               g2.drawString("Cannot plot correlate: " + e.getMessage(), 4, textY);
            }
         } // if
         else // display a message saying the correlate is not set
            g2.drawString("Phases for correlate not set - please Edit", 4, textY);

      } // paintComponent


      /**
       * Overridden to return the preferred size of this GUI component.
       *
       * @return the preferred size of this component, namely (256x20).
       */
      public Dimension getPreferredSize()
      {
         // The 20-pixel height matches the margins used in paintComponent: 2 pixels at top and
         // bottom and a 16-pixel plot range.
         return new Dimension(256, 20);
      }

   } // GraphPanel

} // Correlate
