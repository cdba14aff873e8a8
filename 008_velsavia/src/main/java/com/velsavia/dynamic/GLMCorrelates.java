package com.velsavia.dynamic;

import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The predictors (see {@link Correlate}) for a General Linear Model
 * analysis of dynamic time series data.
 * <p>
 * In addition to the {@link Correlate}s, this class also collects those pieces of information that are required to
 * completely populate a design matrix; specifically, the stimulus durations ({@link TUnits}) and
 * haemodynamic response function parameters ({@link HRFPanel}).
 */
class GLMCorrelates {

    /**
     * The maximum number of correlates.
     */
    static final int MAX_CORRELATES = 10;

    /**
     * The correlates.
     */
    final Correlate[] correlates;

    /**
     * Time units in which the stimulus durations are specified in the correlates.
     */
    final TUnits tUnits;

    /**
     * The haemodynamic response function parameters, if they are used with these correlates.
     */
    final HRFParams hrfParams;

    /**
     * Constructor for the correlates.
     *
     * @param correlates the correlates.
     * @param tUnits     the time units of the stimulus durations in the correlates.
     * @param hrfParams  haemodynamic response function parameters to use, or null if no HRF is to be convolved.
     * @throws InvalidArgumentException if there are duplicate correlate names.
     */
    GLMCorrelates(final Correlate[] correlates,
                  final TUnits tUnits,
                  final HRFParams hrfParams) throws InvalidArgumentException {

        // make sure there are no duplicate names
        if (correlates != null) {
            // Each entry is compared only with the ones before it, so the first repeat found is
            // the one reported by name. Null entries, which getCorrelates produces for unreadable
            // panels, are skipped here and rejected later by getDesignMatrix.
            for (int i = 0; i < correlates.length; i++) {
                for (int j = 0; j < i; j++) {
                    if (correlates[i] != null &&
                            correlates[j] != null &&
                            correlates[i].getName().equals(correlates[j].getName())) {
                        throw new InvalidArgumentException("duplicate correlate names: " + correlates[i].getName());
                    }
                }
            }
        }

        // The array is stored by reference, so later changes to its entries by the caller are seen
        // by this object.
        this.correlates = correlates;
        this.tUnits = tUnits;
        this.hrfParams = hrfParams;
    }

    /**
     * Returns the correlates as a design matrix.
     *
     * @param nContrasts        the number of contrasts implied by the design.
     * @param timeBetweenImages the time between contrast baseline scans, in seconds.
     * @param offset            the offset in the timing at which the design is to start.
     * @return the correlates as a design matrix, with the first dimension being the scans, and the second dimension
     * being the correlate number, or null if there are no correlates.
     * @throws InvalidArgumentException if any sanity checks fail.
     */
    float[][] getDesignMatrix(final Integer nContrasts,
                              final Float timeBetweenImages,
                              final int offset) throws InvalidArgumentException {
        // Checked before nContrasts is used, so an empty design returns null without looking at
        // the timing.
        if (this.correlates == null || this.correlates.length < 1)
            return (float[][])null;

        // The matrix needs at least as many rows (scans after the offset) as columns (correlates).
        // With nContrasts 20 and offset 5 there are 15 rows, so at most 15 correlates are
        // accepted. When offset is not less than nContrasts, the row count is zero or negative and
        // any non-empty set throws here, which also keeps the allocation below from getting a
        // negative size.
        if (this.correlates.length > (nContrasts - offset))
            throw new InvalidArgumentException("ill-conditioned: not enough time points for this number of correlates");

        // Rows are the scans from offset onward, and columns follow the order of the correlates
        // array.
        final float[][] matrix = new float[nContrasts - offset][this.correlates.length];

        float[] hrf = null; // the haemodynamic response function
        // The time between images is checked only when an HRF is to be convolved. Otherwise it is
        // passed to getDesign as given, possibly null.
        if (this.hrfParams != null) {
            if (timeBetweenImages == null)
                throw new InvalidArgumentException("time between images is not set");
            if (timeBetweenImages <= 0)
                throw new InvalidArgumentException("invalid time between images (" +
                        timeBetweenImages +
                        "): must be positive in order to compute the " +
                        "haemodynamic reponse function");
            // The HRF is computed once and shared by every correlate's design.
            hrf = HRFPanel.getHRF(this.hrfParams, timeBetweenImages);
        }

        for (int i = 0; i < this.correlates.length; i++) {
            // A null entry is a correlate that could not be read from its panel. The message
            // numbers correlates from 1 to match the display.
            if (this.correlates[i] == null)
                throw new InvalidArgumentException("correlate " + (i + 1) + " has not been set");

            // getDesign is asked for the full nContrasts series, and the first offset scans are
            // then dropped, so the design must hold at least nContrasts values. With nContrasts 20
            // and offset 2, matrix row 0 takes design[2] and row 17 takes design[19].
            final float[] design = this.correlates[i].getDesign(nContrasts,
                    timeBetweenImages,
                    this.tUnits,
                    hrf);
            for (int scan = 0; scan < (nContrasts - offset); scan++) {
                matrix[scan][i] = design[scan + offset];
            }
        }

        return matrix;

    } // method getDesignMatrix()

    /**
     * Returns the DOM Element that gives the normalised haemodynamic response function parameters.
     *
     * @param doc the DOM document to which the returned element will belong.
     * @return the Element, or null if there are no HRF parameters.
     */
    Element getHRFElement(final Document doc) {
        // Without HRF parameters no HRF is applied, so there is no element to write.
        if (this.hrfParams == null)
            return (Element)null;

        return this.hrfParams.getHRFElement(doc);
    }

    /**
     * Class to display and modify the set of correlates.
     * <p>
     * This will normally be packed into a {@link GLM.Panel}.
     */
    static class Panel extends JPanel {

        /**
         * Preferences key for the number of correlates.
         */
        private static final String nCorrelatesKey = "nCorrelates";

        /**
         * The default number of correlates.
         */
        private static final int defaultCorrelateCount = 1;

        /**
         * Button to add another correlate.
         */
        private final JButton addButton = new JButton("Add a correlate");

        /**
         * Panel to specify the units that the correlates' stimulus durations are specified in.
         */
        private final TUnits.Panel tUnitsPanel;

        /**
         * The frame to which we belong.
         */
        final AbstractDynamicFrame parentFrame;

        /**
         * The model panel to which we belong.
         */
        private final GLM.Panel glmPanel;

        /**
         * The name of the Java preferences node.
         */
        private final String prefsNodeName;

        /**
         * The panel to contain the correlate panels. A GridBagLayout is used to ensure it expands as required
         */
        private final JPanel correlatesPanel = new JPanel();

        /**
         * The list of correlate panels.
         */
        private final List correlatePanels = new LinkedList();

        /**
         * The panel that allows the Haemodynamic Response Function to be optionally applied.
         */
        private final HRFPanel hrfPanel;

        /**
         * Our action listeners.
         */
        private final List actionListeners = new LinkedList();

        /**
         * Constructor for general use.
         *
         * @param parentFrame  the parent frame.
         * @param glmPanel     the model panel to which we will belong.
         * @param prefsNodeRef the preferences node name.
         */
        Panel(final AbstractDynamicFrame parentFrame, final GLM.Panel glmPanel, final String prefsNodeRef) {
            super();

            this.parentFrame = parentFrame;
            this.glmPanel = glmPanel;
            this.prefsNodeName = prefsNodeRef;

            // we also need to listen for any model changes
            ChangeListener modelListener = new ModelChangeListener(this);

            // and for any timing updates
            ActionListener modelActionListener = new ModelActionListener(this);

            // ActionEvents are delivered when...
            // - the timeBetweenImages are changed using the timeBetweenImagesField
            parentFrame.imageInputPanel.addChangeListener(modelListener);
            // Editing the time between images re-times every correlate.
            parentFrame.timeBetweenImagesField.addActionListener(modelActionListener);

            // construct the time units panel and add listener,
            //  including this.setTiming to listener
            this.tUnitsPanel = new TUnits.Panel(prefsNodeRef);
            // Switching between scan and time units also re-times the correlates, because
            // setTiming hands the current units to each one.
            this.tUnitsPanel.addActionListener(modelActionListener);

            this.setLayout(new GridBagLayout());

            // get saved value from Preferences
            int nCorrelates = Preferences.userRoot().node(prefsNodeRef).getInt(nCorrelatesKey,
                    GLMCorrelates.Panel.defaultCorrelateCount);

            this.addButton.setMargin(new Insets(0, 0, 0, 0));
            this.addButton.setToolTipText("Add a correlate to the set of correlates");
            this.addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Panel.this.addCorrelate();
                }
            });

            JPanel p = new JPanel();
            p.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(p,
                    this.addButton,
                    0, 0,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0, 0, 0);
            // This filler takes all the spare width, which pushes the time units panel to the
            // right edge.
            GridBagConstrainer.constrain(p,
                    new JPanel(),
                    1, 0,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(p,
                    this.tUnitsPanel,
                    2, 0,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.EAST,
                    0.0, 0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(this,
                    p,
                    0, 0,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);


            // The layout must be set before addCorrelate places panels in correlatesPanel below.
            this.correlatesPanel.setLayout(new GridBagLayout());

            // add the requisite correlates
            for (int i = 0; i < nCorrelates; i++)
                this.addCorrelate();

            // The HRF panel is created only after the initial correlates have been added. While
            // those addCorrelate calls run, this.hrfPanel is still null, and getCorrelates tests
            // for that and passes no HRF parameters instead of failing.
            this.hrfPanel = new HRFPanel(parentFrame, prefsNodeRef);
            this.hrfPanel.addActionListener(modelActionListener);
            this.hrfPanel.addChangeListener(modelListener);

            // add the correlatesPanel
            GridBagConstrainer.constrain(this,
                    this.correlatesPanel,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.NORTH,
                    1.0, 0.0,
                    0, 0, 0, 0);

            // add the HRF panel
            GridBagConstrainer.constrain(this,
                    this.hrfPanel,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.SOUTH,
                    1.0, 0.0,
                    0, 0, 0, 0);

            // add blank space
            GridBagConstrainer.constrain(this,
                    new JPanel(),
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0, 0, 0);

            return;

        } // constructor


        /**
         * Listener to ensure that the timing for the correlates is updated when the time between images, the time
         * units or the HRF settings change.
         */
        static class ModelActionListener implements ActionListener {

            private final Panel panel;

            /**
             * Constructor, so we have access to parent panel.
             *
             * @param p the parent model panel.
             */
            ModelActionListener(Panel p) {
                this.panel = p;
            }

            /**
             * Invoked when an action occurs.
             *
             * @param e the action event.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                // The getters, not setTiming, throw when the image count or time between images is
                // not valid. The correlates keep their previous timing until a later event brings
                // valid values.
                try {
                    this.panel.setTiming(this.panel.parentFrame.getNContrasts(),
                            this.panel.parentFrame.getTimeBetweenImages());
                } catch (InvalidArgumentException ex) {

                    // set the timing when it becomes valid
                    this.panel.parentFrame.showStatus("invalid timing");
                    return;
                }

            }
        }


        /**
         * Listener to ensure that the timing for the correlates is updated when the image set or the HRF settings
         * change.
         */
        static class ModelChangeListener implements ChangeListener {
            private final Panel panel;

            ModelChangeListener(Panel p) {
                this.panel = p;
            }

            /**
             * Sets the timing for the correlates.  Masks exceptions from invalid timing
             * and just shows the invalid timing in the status bar on the parent frame if
             * the timing is invalid.
             */
            @Override
            public void stateChanged(ChangeEvent e) {
                // Invalid timing is shown in the status bar and otherwise ignored, the same as in
                // ModelActionListener.
                try {
                    this.panel.setTiming(this.panel.parentFrame.getNContrasts(),
                            this.panel.parentFrame.getTimeBetweenImages());
                } catch (InvalidArgumentException ex) {
                    this.panel.parentFrame.showStatus("invalid timing");
                    return;
                }

            }
        }


        /**
         * Adds a correlate to the set of correlates.
         */
        void addCorrelate() {
            // The current count also serves as the zero-based index and grid row of the new panel.
            int correlateNo = correlatePanels.size();
            // correlateNo + 1 is the count after this add, so the button is disabled once the
            // tenth correlate (MAX_CORRELATES) is added. deleteCorrelate re-enables it.
            this.addButton.setEnabled(correlateNo + 1 < MAX_CORRELATES);
            // Timing that cannot yet be read is passed as null. The panel is still created, and
            // the model listeners set its timing once valid values arrive.
            Integer nContrasts = null;
            try {
                nContrasts = this.parentFrame.getNContrasts();
            } catch (InvalidArgumentException e) {
            }
            Float timeBetweenImages = null;
            try {
                timeBetweenImages = this.parentFrame.getTimeBetweenImages();
            } catch (InvalidArgumentException e) {
            }

            Correlate.DisplayPanel co = new Correlate.DisplayPanel(this.glmPanel, // must be the GLM, not us
                    null,
                    nContrasts,
                    timeBetweenImages,
                    this.prefsNodeName);

            this.correlatePanels.add(co);

            GridBagConstrainer.constrain(this.correlatesPanel,
                    co,
                    0, correlateNo,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0, 0, 0);

            // tell actionlIsteners that a correlate has been added
            for (ActionListener actionListener : (List<ActionListener>)this.actionListeners)
                actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CorrelateAdded"));

            // update the contrasts panel with the new set of correlates
            try {
                // The update is skipped while there is no contrasts panel.
                if (this.glmPanel.contrastsPanel != null)
                    this.glmPanel.contrastsPanel.setCorrelates(this.getCorrelates());
            } catch (InvalidArgumentException e) {
                this.parentFrame.showError(e.getMessage());
            }

            FrameUtils.packContainingWindow(this);
        }


        /**
         * Deletes a correlate from the set.
         *
         * @param delCorrelate the correlate to be removed.
         */
        void deleteCorrelate(Correlate.DisplayPanel delCorrelate) {
            // The panel is removed both from the list that getCorrelates reads and from the
            // layout, before listeners and the contrasts panel are told.
            this.correlatePanels.remove(delCorrelate);
            this.correlatesPanel.remove(delCorrelate);

            // tell actionListeners that a correlate has been deleted
            for (ActionListener actionListener : (List<ActionListener>)this.actionListeners)
                actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CorrelateDeleted"));

            FrameUtils.packContainingWindow(this);

            try {
                this.glmPanel.contrastsPanel.setCorrelates(this.getCorrelates());
            } catch (InvalidArgumentException e) {
                this.parentFrame.showError(e.getMessage());
            }

            // After any deletion the count is below MAX_CORRELATES, so adding is allowed again.
            this.addButton.setEnabled(true);
        }


        /**
         * Adds an ActionListener for when correlates are added or removed.
         */
        public void addActionListener(ActionListener actionListener) {
            this.actionListeners.add(actionListener);
        }


        /**
         * Removes an ActionListener for when correlates are added or removed.
         */
        public void removeActionListener(ActionListener actionListener) {
            this.actionListeners.remove(actionListener);
        }


        /**
         * Returns the set of correlates.
         *
         * @return the correlates for this analysis; a correlate that cannot be read from its panel is null.
         */
        GLMCorrelates getCorrelates() throws InvalidArgumentException {

            // A correlate that cannot be read is left null and reported in the status bar instead
            // of aborting. This keeps one slot per panel.
            final Correlate[] correlates = new Correlate[this.correlatePanels.size()];

            for (int i = 0; i < this.correlatePanels.size(); i++) {
                try {
                    correlates[i] = ((Correlate.DisplayPanel)this.correlatePanels.get(i)).getCorrelate();
                } catch (InvalidArgumentException ex) {
                    this.parentFrame.showStatus("for correlate " + (i + 1) + ": " + ex.getMessage());
                    correlates[i] = null;
                }
            }

            // hrfPanel is null only during construction, when addCorrelate runs before the HRF
            // panel exists.
            return new GLMCorrelates(correlates,
                    this.tUnitsPanel.getTUnits(),
                    this.hrfPanel == null ? null : this.hrfPanel.getHRFParams());
        }


        /**
         * Sets the contents of the panel according to the given correlates.
         *
         * @param glmCorrelates the correlates.
         */
        void setCorrelates(final GLMCorrelates glmCorrelates) {

            if (glmCorrelates == null)
                return;

            // set the time units
            this.tUnitsPanel.setTUnits(glmCorrelates.tUnits);

            // set the HRF parameters
            this.hrfPanel.setHRFParams(glmCorrelates.hrfParams);

            // pad the correlate list, if necessary
            final int nPanels = glmCorrelates.correlates.length;
            // Each addCorrelate or deleteCorrelate call notifies listeners and pushes the
            // correlates to the contrasts panel. The intermediate counts are therefore published
            // before the contents below are set.
            while (this.correlatePanels.size() < nPanels)
                this.addCorrelate();
            // Surplus panels are removed from the end, so the first nPanels panels keep their
            // positions before being overwritten.
            while (this.correlatePanels.size() > nPanels)
                this.deleteCorrelate((Correlate.DisplayPanel)this.correlatePanels.get(this.correlatePanels.size() - 1));

            // now set the contents
            for (int i = 0; i < nPanels; i++) {
                ((Correlate.DisplayPanel)this.correlatePanels.get(i)).setCorrelate(glmCorrelates.correlates[i],
                        glmCorrelates.tUnits);
            }

            return;
        }


        /**
         * Returns the time units for the correlates stimulus schedules, chosen in this panel.
         *
         * @return the time units.
         */
        TUnits getTUnits() {

            return this.tUnitsPanel.getTUnits();
        }


        /**
         * Sets the correlate timing according to the set timing.
         */
        void setTiming(Integer nContrasts, Float timeBetweenImages) {
            // The time units are read from the units panel on each call, so a change of units
            // takes effect on the next timing update.
            for (Correlate.DisplayPanel cor : (List<Correlate.DisplayPanel>)this.correlatePanels)
                cor.setTiming(nContrasts, timeBetweenImages, this.tUnitsPanel.getTUnits());
            return;
        }

    } // class Panel


    /**
     * Enumerated list of time units used in the specification of scheduling times in a Design Matrix panel.
     */
    enum TUnits {

        /**
         * getInstance matches saved strings against these names, so renaming a constant makes
         * stored preference values fall back to the default.
         */
        SCAN,
        TIME;

        /**
         * Preferences key for time units.
         */
        private static final String tUnitsKey = "tUnits";

        /**
         * Default time units.
         */
        final static TUnits DEFAULT_TUNITS = SCAN;

        /**
         * Gets a TUnit instance from a string representation.
         *
         * @param ref a String giving the TUnit name - trailing and leading whitespace are ignored.
         * @return the appropriate TUnit instance.
         * @throws InvalidArgumentException if the string is unrecognized.
         */
        static TUnits getInstance(final String ref) throws InvalidArgumentException {
            // Letter case and leading and trailing whitespace are ignored, so " time " gives TIME.
            for (final TUnits tUnits : TUnits.values()) {
                if (ref.trim().equalsIgnoreCase(tUnits.toString()))
                    return tUnits;
            }
            throw new InvalidArgumentException("unrecongized time units: " + ref);
        }


        /**
         * Panel to allow the time units to be specified.
         */
        static class Panel extends JPanel {

            /**
             * Radio button for scan units.
             */
            private final JRadioButton scanButton = new JRadioButton("scan number units");

            /**
             * Radio button for time units.
             */
            private final JRadioButton timeButton = new JRadioButton("time units");

            /**
             * Creates the panel, initialised from the given preferences node.
             */
            Panel(final String prefsRefRaw) {
                final String prefsRef = prefsRefRaw;

                // get saved time units from Preferences, if possible
                Preferences node = Preferences.userRoot().node(prefsRef);
                TUnits savedTUnits = TUnits.DEFAULT_TUNITS;
                try {
                    // An unrecognised stored value leaves savedTUnits at the default.
                    savedTUnits = TUnits.getInstance(node.get(tUnitsKey,
                            TUnits.DEFAULT_TUNITS.toString()));
                } catch (InvalidArgumentException ex) {
                    // drop through to default
                }

                // construct GUI
                final ButtonGroup tUnitsButtonGroup = new ButtonGroup();
                tUnitsButtonGroup.add(this.scanButton);
                tUnitsButtonGroup.add(this.timeButton);
                this.scanButton.setToolTipText("Select to specify the design periods in scan number units");
                this.timeButton.setToolTipText("Select to specify the design periods in units of seconds");

                // Exactly one button starts selected, and getTUnits relies on this.
                switch (savedTUnits) {
                    case SCAN:
                        this.scanButton.setSelected(true);
                        break;
                    case TIME:
                        this.timeButton.setSelected(true);
                        break;
                }

                // The radio button's event is forwarded unchanged, so listeners see the button as
                // the source.
                this.scanButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // tell action listeners
                        for (ActionListener al : (List<ActionListener>)Panel.this.actionListeners)
                            al.actionPerformed(e);
                    }
                });

                this.timeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // tell action listeners
                        for (ActionListener al : (List<ActionListener>)Panel.this.actionListeners)
                            al.actionPerformed(e);
                    }
                });

                this.setLayout(new GridBagLayout());
                GridBagConstrainer.constrain(this,
                        new JLabel("Specify design in "),
                        0, 0, // xPos, yPos
                        1, 1,   // width, height
                        GridBagConstraints.NONE,
                        GridBagConstraints.CENTER,
                        0.0, 0.0,   // xWeight, yWeight
                        0, 0, 0, 0);  // insets
                GridBagConstrainer.constrain(this,
                        this.scanButton,
                        GridBagConstraints.RELATIVE, 0, // xPos, yPos
                        1, 1,   // width, height
                        GridBagConstraints.NONE,
                        GridBagConstraints.CENTER,
                        0.0, 0.0,   // xWeight, yWeight
                        0, 0, 0, 0);  // insets
                GridBagConstrainer.constrain(this,
                        this.timeButton,
                        GridBagConstraints.RELATIVE, 0, // xPos, yPos
                        1, 1,   // width, height
                        GridBagConstraints.NONE,
                        GridBagConstraints.CENTER,
                        0.0, 0.0,   // xWeight, yWeight
                        0, 0, 0, 0);  // insets
                // The filler takes the spare width so the label and buttons stay at the left.
                GridBagConstrainer.constrain(this,
                        new JPanel(),
                        GridBagConstraints.RELATIVE, 0, // xPos, yPos
                        1, 1,   // width, height
                        GridBagConstraints.HORIZONTAL,
                        GridBagConstraints.CENTER,
                        1.0, 0.0,   // xWeight, yWeight
                        0, 0, 0, 0);  // insets
            }


            /**
             * Returns the time units chosen.
             *
             * @return a TUnits instance, giving the time units chosen in this panel.
             */
            TUnits getTUnits() {
                // Any state other than the scan button being selected is read as TIME. The button
                // group and the initial selection keep one of the two chosen.
                if (this.scanButton.isSelected())
                    return TUnits.SCAN;
                else
                    return TUnits.TIME;
            }


            /**
             * Sets the time units chosen for this panel. Makes the appropriate radio button selected.
             *
             * @param tUnits the time units.
             */
            void setTUnits(TUnits tUnits) {
                switch (tUnits) {
                    case SCAN:
                        this.scanButton.setSelected(true);
                        break;
                    case TIME:
                        this.timeButton.setSelected(true);
                        break;
                    default:
                        // Reached only if a constant is added to TUnits without a case here.
                        throw new InternalError("unimplemented time units: " + tUnits);
                }
                return;
            }


            /**
             * Our action listeners.
             */
            private final List actionListeners = new LinkedList();


            /**
             * Adds an ActionListener.
             *
             * @param listener The listener to receive events.
             */
            void addActionListener(ActionListener listener) {
                this.actionListeners.add(listener);
                return;
            }

        } // class Panel

    }; // enum TUnits


} // class GLMCorrelates
