/*
 * Builds a modal Swing dialog for editing two tables that share one row count: gradient vectors
 * (Gx, Gy, Gz) and symmetric b-matrices (bxx, bxy, bxz, byy, byz, bzz). Each row holds text fields
 * that feed a shared caret listener, and that listener flags the dialog as modified. The count
 * spinner resizes both tables through setCount. The tables can be filled from plain text tables or
 * from an XML file, and getSpecification reads every enabled field back into a
 * GradientSpecification. When it does, b-values are multiplied by the factor of the units chosen
 * in the preferences-backed chooser. Hiding the dialog while the modified flag is set first asks
 * the user to confirm.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.util.Beep;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FileChooser;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.XMLFileChooser;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog for editing a table of gradient vectors and/or b-matrices.
 */
class GradientEditorDialog extends JDialog
{
	/**
	 * The default number of vectors in the editor.
	 */
	private final static int DEFAULT_COUNT = 10;
	/**
	 * Upper bound of the count spinner. RowLabel also uses it, sizing every row label to fit the
	 * widest label, "2000:".
	 */
	private final static int MAX_COUNT = 2000;
	private final JSpinner countSpinner;
	/**
	 * Units are always read back through getUnits with the preferences node rather than cached, so
	 * each read reflects the current selection.
	 */
	private final BUnits.BUnitsChooser unitsChooser;
	private final JScrollPane gradientScroll;
	private final JScrollPane bMatrixScroll;
	private final JTextField statusField;
	private final JPanel nominalPanel;
	private final JButton loadGradientsButton;
	private final JButton loadBMatricesButton;
	/**
	 * Read only when the gradients checkbox is selected; its panel is hidden together with the
	 * gradient table.
	 */
	private final JTextField nominalBValueField;
	private final JCheckBox gradientsCheckBox;
	private final JCheckBox bMatricesCheckBox;
	private final GradientPanel gradientEditor;
	private final BMatrixPanel bMatrixEditor;
	private final JLabel unitsLabel;

	/**
	 * Created on first use and then kept, so the next load opens in the last directory. It is
	 * replaced if that directory no longer exists. Both text-table loaders share it.
	 */
	private FileChooser loadChooser = null;
	/**
	 * Shared by XML load and save; setSave switches its mode on each reuse.
	 */
	private XMLFileChooser xmlChooser = null;

	/**
	 * Set by setCount and by any caret activity in a row field. Cleared after a successful XML
	 * save, after the user confirms closing, and at the end of construction.
	 */
	private boolean modified = false;

	/**
	 * Constructor.
	 */
	GradientEditorDialog(final JFrame frame)
	{
		// The third argument makes the dialog modal, so the owner frame is blocked while it is
		// shown.
		super(frame, "Gradient table / b-matrices editor", true);

		// The spinner allows only 1 to MAX_COUNT in steps of 1, so user edits never reach setCount
		// with zero or a negative count.
		this.countSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_COUNT, 1, MAX_COUNT, 1));
		this.statusField = new JTextField();
		this.gradientsCheckBox = new JCheckBox("Specify gradient vectors");
		this.bMatricesCheckBox = new JCheckBox("Specify b-matrices");
		this.loadGradientsButton = new JButton("Load Gradients from File");
		this.loadBMatricesButton = new JButton("Load b-Matrices from File");
		this.nominalPanel = new JPanel();
		this.unitsChooser = new BUnits.BUnitsChooser(Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti"));
		this.unitsLabel = new JLabel(this.unitsChooser.getUnits(Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti")).toString());
		this.nominalBValueField = new JTextField(10);
		this.gradientEditor = new GradientPanel(this);
		this.bMatrixEditor = new BMatrixPanel(this);
		this.gradientScroll = new JScrollPane(gradientEditor,
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.bMatrixScroll = new JScrollPane(bMatrixEditor,
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		Insets insets = new Insets(0, 0, 0, 0);

		loadGradientsButton.setMargin(insets);
		loadGradientsButton.setToolTipText("<html>Click to load a set of gradient vectors from a<br>" +
						"text file containing 3 columns of numbers: G<sub>x</sub> G<sub>y</sub> G<sub>z</sub>");
		loadGradientsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				GradientEditorDialog.this.loadGradientTable();
			}
		});

		loadBMatricesButton.setMargin(insets);
		loadBMatricesButton.setToolTipText("<html>Click to load a set of b-matrices from a<br>" +
						"text file containing 6 columns of numbers: b<sub>xx</sub> b<sub>xy</sub> b<sub>xz</sub> b<sub>yy</sub> b<sub>yz</sub> b<sub>zz</sub> ");
		loadBMatricesButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				GradientEditorDialog.this.loadBMatrixTable();
			}
		});

		countSpinner.setToolTipText("Set the number of gradient vectors and/or b-matrices");
		// Creates the initial 10 rows in both tables before the change listener is attached. The
		// call sets modified, which the end of the constructor clears again.
		this.setCount(DEFAULT_COUNT);
		countSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(final ChangeEvent e)
			{
				// resize the gradient and b-matrix tables to the chosen count
				GradientEditorDialog.this.setCount(((Integer) countSpinner.getValue()).intValue());
			}
		});

		gradientsCheckBox.setSelected(true);
		gradientsCheckBox.setToolTipText("<html>Select if you want to set the gradient vectors.<br>" +
						"Gradient vectors are needed for warp correction.");
		gradientsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The nominal b-value panel follows the gradients checkbox because
				// getNominalBValue reads the field only while gradients are selected.
				nominalPanel.setVisible(gradientsCheckBox.isSelected());
				gradientScroll.setVisible(gradientsCheckBox.isSelected());
				loadGradientsButton.setEnabled(gradientsCheckBox.isSelected());
				// Re-packs so the dialog shrinks or grows to fit the shown or hidden table.
				GradientEditorDialog.this.pack();
			}
		});

		bMatricesCheckBox.setSelected(true);
		bMatricesCheckBox.setToolTipText("<html>Select if you want to set the b-matrices directly.<br>" +
						"b-matrices are needed for tensor analysis, but can also be calculated<br>" +
						"from a set of gradient-vectors.");
		bMatricesCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bMatrixScroll.setVisible(bMatricesCheckBox.isSelected());
				loadBMatricesButton.setEnabled(bMatricesCheckBox.isSelected());
				GradientEditorDialog.this.pack();
			}
		});

		nominalBValueField.setToolTipText("<html>Enter the nominal b-factor here. This is needed if<br>" +
						"you want to calculate the b-matrices from the gradient vectors.<br>" +
						"It is normally the maximum b-factor for your pulse sequence.");

		nominalPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(nominalPanel,
						new JLabel("Nominal b-value:"),
						0, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST,
						0.0, 0.0,
						0, 2, 0, 4);
		GridBagConstrainer.constrain(nominalPanel,
						nominalBValueField,
						1, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(nominalPanel,
						unitsLabel,
						2, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST,
						0.0, 0.0,
						0, 2, 0, 0);
		// An empty panel with horizontal weight 1.0 takes the spare width, keeping the label,
		// field and units label packed to the left.
		GridBagConstrainer.constrain(nominalPanel,
						new JPanel(),
						3, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);

		final JButton saveButton = new JButton("Save to XML File");
		saveButton.setMargin(insets);
		saveButton.setToolTipText("<html>Click to save the current gradient vectors and/or b-matrices to disk");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				GradientEditorDialog.this.saveXml();
			}
		});

		final JButton loadButton = new JButton("Load from XML File");
		loadButton.setMargin(insets);
		loadButton.setToolTipText("<html>Click to load a set of gradient vectors and/or b-matrices from a disk<br>" +
						"previously saved from here");
		loadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				GradientEditorDialog.this.loadXml();
			}
		});

		final JPanel xmlPanel = new JPanel();
		xmlPanel.setLayout(new GridBagLayout());
		// The fillers with weights 1.0, 0.5 and 1.0 around the two buttons center them as a pair
		// with a smaller gap between them.
		GridBagConstrainer.constrain(xmlPanel,
						new JPanel(),
						0, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(xmlPanel,
						loadButton,
						GridBagConstraints.RELATIVE, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(xmlPanel,
						new JPanel(),
						GridBagConstraints.RELATIVE, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						0.5, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(xmlPanel,
						saveButton,
						GridBagConstraints.RELATIVE, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(xmlPanel,
						new JPanel(),
						GridBagConstraints.RELATIVE, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);

		// The status field is for display only; setStatus and showError write to it.
		statusField.setEditable(false);
		statusField.setBackground(Color.white);

		final DoneButton doneButton = new DoneButton(this, "Done", "Finish with gradient/b-matrix editor");

		// now make the status / done panel
		final JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(statusPanel,
						this.statusField,
						0, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(statusPanel,
						doneButton,
						1, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 2);

		this.unitsChooser.setToolTipText("<html>Select the units for b-values you have entered");
		this.unitsChooser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the labels change here. Numbers already typed are not rescaled; the new
				// unit's factor is applied when the values are read in getBMatrices and
				// getNominalBValue.
				final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
				GradientEditorDialog.this.unitsLabel.setText(GradientEditorDialog.this.unitsChooser.getUnits(prefs).toString());
				// Relabels every existing b-matrix row; rows added later get the units passed to
				// setRowCount.
				GradientEditorDialog.this.bMatrixEditor.updateUnits(GradientEditorDialog.this.unitsChooser.getUnits(prefs));
			}
		});

		// Content rows, top to bottom: count spinner; units chooser; gradients checkbox with load
		// button; nominal b-value; gradient table; b-matrices checkbox with load button; then the
		// b-matrix table, XML buttons and status bar, each placed on the next free row.
		GridBagConstrainer.constrain(contentPane,
						new JLabel("Number of gradient vectors/b-matrices"),
						0, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST,
						0.0, 0.0,
						2, 2, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						countSpinner,
						1, 0,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						new JPanel(),
						2, 0,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);

		GridBagConstrainer.constrain(contentPane,
						new JLabel("b-factor units:"),
						0, 1,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 2, 0, 4);
		GridBagConstrainer.constrain(contentPane,
						this.unitsChooser,
						1, 1,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						new JPanel(),
						0, 1,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						gradientsCheckBox,
						0, 2,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						new JPanel(),
						1, 2,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						loadGradientsButton,
						2, 2,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.EAST,
						0.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						nominalPanel,
						0, 3,
						GridBagConstraints.REMAINDER, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		// The gradient table has vertical weight 1.0 and the b-matrix table 3.0, so extra height
		// is split 1:3 between them when both are visible.
		GridBagConstrainer.constrain(contentPane,
						gradientScroll,
						0, 4,
						GridBagConstraints.REMAINDER, 1,
						GridBagConstraints.BOTH, GridBagConstraints.WEST,
						1.0, 1.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						bMatricesCheckBox,
						0, 5,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						new JPanel(),
						1, 5,
						1, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						loadBMatricesButton,
						2, 5,
						1, 1,
						GridBagConstraints.NONE, GridBagConstraints.EAST,
						0.0, 0.0,
						0, 0, 0, 0);
		// A RELATIVE y places this just below the last row placed so far, which is row 5. The XML
		// and status panels stack after it the same way.
		GridBagConstrainer.constrain(contentPane,
						bMatrixScroll,
						0, GridBagConstraints.RELATIVE,
						GridBagConstraints.REMAINDER, 1,
						GridBagConstraints.BOTH, GridBagConstraints.WEST,
						1.0, 3.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						xmlPanel,
						0, GridBagConstraints.RELATIVE,
						GridBagConstraints.REMAINDER, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
						statusPanel,
						0, GridBagConstraints.RELATIVE,
						GridBagConstraints.REMAINDER, 1,
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);

		// The setCount call made during construction set modified, so the flag is cleared here for
		// a freshly opened editor.
		this.modified = false;
		this.resetStatus();

		this.pack();
	}

	private int getCount()
	{
		// The spinner model only ever holds Integer values here, so the cast and unboxing are safe
		// for this model.
		return (Integer) this.countSpinner.getValue();
	}

	/**
	 * Resizes both tables to count rows and marks the dialog modified. A wait cursor is shown
	 * until the finally block restores the default cursor.
	 */
	private void setCount(final int count)
	{
		try
		{
			// If count differs from the spinner value, this fires the spinner's change listener,
			// which calls setCount again with the same value. The inner call resizes both tables,
			// and the outer call then finds them already at that size.
			this.countSpinner.setValue(count);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// The gradient table is resized before the b-matrix table, and each scroll pane is
			// revalidated so its viewport picks up the new rows.
			gradientEditor.setRowCount(count);
			this.gradientScroll.revalidate();
			this.gradientScroll.repaint();

			Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");

			// New b-matrix rows are labelled with the units currently chosen.
			bMatrixEditor.setRowCount(count, this.unitsChooser.getUnits(prefs));
			this.bMatrixScroll.revalidate();
			this.bMatrixScroll.repaint();
			this.modified = true;
		}
		finally
		{
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Get a gradient specification object relating to the current state of this panel.
	 *
	 * @return a GradientSpecification object.
	 * @throws InvalidArgumentException if some of the data has not been filled in.
	 */
	GradientSpecification getSpecification()
					throws InvalidArgumentException
	{
		// Each getter throws on the first missing or unparsable field, so no specification is
		// built from partial data. A disabled section is passed as null.
		return new GradientSpecification(this.getGradients(), this.getBMatrices(), this.getNominalBValue());
	}

	/**
	 * @return the gradient table.
	 */
	private float[][] getGradients()
					throws InvalidArgumentException
	{
		// Returns null when gradients are disabled. Otherwise it builds one 3-element row per
		// table row, in display order; the row at index 0 is labelled 1.
		if (this.gradientsCheckBox.isSelected())
		{
			int count = this.getCount();
			float[][] gradients = new float[count][];
			for (int i = 0; i < count; i++)
				gradients[i] = gradientEditor.getRow(i);

			return gradients;
		}
		else
			return null;
	}

	/**
	 * @return the b-matrix table.
	 */
	private float[][] getBMatrices()
					throws InvalidArgumentException
	{
		if (this.bMatricesCheckBox.isSelected())
		{
			int count = this.getCount();
			float[][] bMatrices = new float[count][];
			final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
			// Values are converted from the displayed units by the chooser's factor. For example,
			// a typed bxx of 2.5 with factor F is stored as 2.5 × F.
			final float factor = this.unitsChooser.getUnits(prefs).getFactor();
			for (int i = 0; i < count; i++)
			{
				// getMatrix returns a freshly allocated array from BMatrixRow.getValues, so
				// scaling it in place leaves the text fields unchanged.
				bMatrices[i] = bMatrixEditor.getMatrix(i);
				for (int j = 0; j < bMatrices[i].length; j++)
					bMatrices[i][j] *= factor;
			}

			return bMatrices;
		}
		else
			return null;
	}

	/**
	 * @return the nominal b-value.
	 */
	private Float getNominalBValue()
					throws InvalidArgumentException
	{
		// Returns null when gradients are disabled or the field is blank; only non-empty text that
		// fails to parse is an error. For example, "1000" with factor F yields 1000 × F.
		if (this.gradientsCheckBox.isSelected())
		{
			String bValueAsString = this.nominalBValueField.getText().trim();
			if (bValueAsString != null && bValueAsString.length() > 0)
			{
				try
				{
					final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
					final float factor = this.unitsChooser.getUnits(prefs).getFactor();
					return Float.parseFloat(bValueAsString) * factor;
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-value: " + bValueAsString);
				}
			}
		}

		return null;
	}

	/**
	 * Loads a gradient table from a file.
	 */
	private void loadGradientTable()
	{
		// If the remembered directory was deleted, the chooser is dropped and a new one is
		// created.
		if (this.loadChooser != null)
			if (!this.loadChooser.getCurrentDirectory().exists())
				this.loadChooser = null;
		if (this.loadChooser == null)
			this.loadChooser = new FileChooser.LoadChooser();

		this.loadChooser.setDialogTitle("Select gradient table");

		int status = this.loadChooser.showOpenDialog(this);
		if (status == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = this.loadChooser.getSelectedFile();
			// A selected directory is reported as an error and nothing is read.
			if (selectedFile.isDirectory())
				this.showError("bad file: directory selected");
			else
			{
				try
				{
					this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Reads the file expecting 3 columns per line. The table is never resized to
					// fit the file: on a count mismatch an error is shown and the existing rows
					// stay as they were.
					float[][] table = TableReader.readTable(selectedFile, 3);
					if (table.length != this.getCount())
						this.showError("number of entries in table (" + table.length +
										") does not match the number in this editor (" + this.getCount() + ")");
					else
						gradientEditor.setRows(table);
				}
				catch (IOException e)
				{
					this.showError(e.getMessage());
				}
				finally
				{
					this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
	}

	/**
	 * Loads a b-matrix table from a file.
	 */
	private void loadBMatrixTable()
	{
		// Uses the same chooser-recreation rule as loadGradientTable, with the same shared
		// chooser.
		if (this.loadChooser != null)
			if (!this.loadChooser.getCurrentDirectory().exists())
				this.loadChooser = null;
		if (this.loadChooser == null)
			this.loadChooser = new FileChooser.LoadChooser();

		this.loadChooser.setDialogTitle("Select b-matrices table");

		final int status = this.loadChooser.showOpenDialog(this);
		if (status == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = this.loadChooser.getSelectedFile();
			if (selectedFile.isDirectory())
				this.showError("bad file: directory selected");
			else
			{
				try
				{
					// Reads the file expecting 6 columns in the order bxx, bxy, bxz, byy, byz,
					// bzz. Values are placed into the fields as read, in the displayed units, and
					// only when the row count matches. Unlike the gradient loader, it shows no
					// wait cursor.
					float[][] table = TableReader.readTable(selectedFile, 6);
					if (table.length != this.getCount())
						this.showError("number of entries in table (" + table.length +
										") does not match the number in this editor (" + this.getCount() + ")");
					else
						bMatrixEditor.setMatrices(table);
				}
				catch (IOException e)
				{
					this.showError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Saves gradient / b-Matrix information to an XML disk file.
	 */
	private void saveXml()
	{
		try
		{
			// The specification is built first, so incomplete or bad fields produce an error
			// before any file dialog appears.
			final GradientSpecification spec = this.getSpecification();
			if (this.xmlChooser != null)
				if (!this.xmlChooser.getCurrentDirectory().exists())
					this.xmlChooser = null;
			// A new chooser starts in save mode; a reused one is switched to save mode because
			// loadXml may have left it in open mode.
			if (this.xmlChooser == null)
				this.xmlChooser = new XMLFileChooser(true, (String) null);
			else
				xmlChooser.setSave(true);

			if (this.xmlChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				File selectedFile = this.xmlChooser.getSelectedFile();
				if (selectedFile.isDirectory())
					this.showError("bad XML file: directory selected");
				else
				{
					try
					{
						// The stream is closed in the finally block even if writing throws. The
						// modified flag is cleared and the status set only after write returns
						// normally.
						FileOutputStream outputStream = null;
						try
						{
							outputStream = new FileOutputStream(selectedFile);
							spec.write(outputStream);
							this.modified = false;
							this.setStatus("gradient specification saved");
						}
						finally
						{
							if (outputStream != null)
								outputStream.close();
						}
					}
					catch (IOException e)
					{
						this.showError(e.getMessage());
					}
				}
			}
		}
		catch (InvalidArgumentException e)
		{
			// The InvalidArgumentException message names the first bad field, such as "no Gy value
			// for gradient vector 3".
			this.showError(e.getMessage());
		}
	}

	/**
	 * Loads gradient / b-Matrix information from an XML disk file.
	 */
	private void loadXml()
	{
		// Drops a chooser whose directory has gone, then creates one in open mode or switches the
		// existing one to open mode.
		if (this.xmlChooser != null)
			if (!this.xmlChooser.getCurrentDirectory().exists())
				this.xmlChooser = null;
		if (this.xmlChooser == null)
			this.xmlChooser = new XMLFileChooser(false, (String) null);
		else
			xmlChooser.setSave(false);

		int status = this.xmlChooser.showOpenDialog(this);
		if (status == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = this.xmlChooser.getSelectedFile();
			if (selectedFile.isDirectory())
				this.showError("bad XML file: directory selected");
			else
			{
				try
				{
					final GradientSpecification spec = new GradientSpecification(new FileInputStream(selectedFile));
					// extract details from the spec, if there are any
					float[][] gradients = spec.getGradients();
					if (gradients != null)
					{
						// The table is resized to the file's row count before filling. If the file
						// also holds b-matrices, their count is applied second and becomes the
						// final count.
						this.setCount(gradients.length);
						if (!gradientsCheckBox.isSelected())
							gradientsCheckBox.doClick(); // select checkbox if it isn't selected
						gradientEditor.setRows(gradients);
					}
					Float nominalBValue = spec.getNominalBValue();
					// The nominal field is cleared when the file holds no nominal b-value, so a
					// value from an earlier session does not remain.
					if (nominalBValue != null)
						nominalBValueField.setText(nominalBValue.toString());
					else
						nominalBValueField.setText("");

					float[][] bMatrices = spec.getBMatrices();
					if (bMatrices != null)
					{
						this.setCount(bMatrices.length);
						if (!bMatricesCheckBox.isSelected())
							bMatricesCheckBox.doClick(); // select checkbox if it isn't selected
						bMatrixEditor.setMatrices(bMatrices);
					}
					// Loaded numbers are shown as stored in the file. The chooser is switched to
					// BUnits.S_PER_MM2 so that later reads apply that unit's factor to them.
					this.unitsChooser.setUnits(BUnits.S_PER_MM2);
					setStatus("gradient specification read");
				}
				catch (IOException e)
				{
					this.showError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Show an error event.
	 * <p/>
	 * This method beeps, and pops up a modal dialog.
	 */
	public void showError(String message)
	{
		// Gives an audible cue, a modal error box, and an "ERROR:" status line, in that order. The
		// status line is updated only after the box is dismissed.
		Beep.boop();
		JOptionPane.showMessageDialog(this,
						"Error: " + message + ".",
						"Error!",
						JOptionPane.ERROR_MESSAGE);
		this.setStatus("ERROR: " + message);
	}

	/**
	 * Reset the status label.
	 */
	public void resetStatus()
	{
		this.setStatus("");
	}

	/**
	 * Set the status label text.
	 */
	public void setStatus(final String message)
	{
		// Every status message gets the same prefix; resetStatus passes an empty string, leaving
		// only the prefix.
		this.statusField.setText("Grad editor: " + message);
	}

	/**
	 * Set the visibility of this component.
	 * <p>Warns if there are unsaved changes.
	 */
	public void setVisible(boolean visible)
	{
		// Only hiding the dialog while it is modified asks for confirmation; showing it, or hiding
		// an unmodified one, goes straight to the superclass.
		if (!visible && this.modified)
		{
			Beep.boop();
			switch (JOptionPane.showConfirmDialog(this,
							"<html>You may have unsaved changes.<br>" +
											"Do you really want to quit?",
							"Unsaved changes",
							JOptionPane.YES_NO_OPTION))
			{
				// Choosing No cancels the hide and keeps the modified flag. Yes, or closing the
				// prompt (which returns neither option), clears the flag and lets the dialog hide.
				case JOptionPane.NO_OPTION:
					return; // do nothing
				default:
					this.modified = false; // pretend no unsaved changes now
			}
		}
		super.setVisible(visible);

	} // setVisible

	/**
	 * A label for a particular row in the editor.
	 */
	private static class RowLabel
					extends JLabel
	{
		/**
		 * Measured once from the label for MAX_COUNT, so every row label has the same width and
		 * the value columns line up across rows.
		 */
		private final static Dimension PREFERRED_SIZE = new JLabel(Integer.toString(MAX_COUNT) + ":").getPreferredSize();

		RowLabel(int i)
		{
			// Row numbers shown to the user start at 1 and come from the callers' index counters.
			super(Integer.toString(i) + ":");
		}

		public Dimension getPreferredSize()
		{
			return PREFERRED_SIZE;
		}
	}

	/**
	 * Listener which marks the editor as 'modified' if anything is changed.
	 */
	private static class EditMarkListener
					implements CaretListener
	{
		private final GradientEditorDialog owner;

		EditMarkListener(final GradientEditorDialog owner)
		{
			this.owner = owner;
		}

		/**
		 * Caret events fire on any caret movement, including a click into a field without typing,
		 * so focusing a field is enough to mark the dialog modified.
		 */
		public void caretUpdate(final CaretEvent e)
		{
			this.owner.modified = true;
		}
	}

	/**
	 * This class displays the gradient table.
	 */
	static class GradientPanel
					extends JPanel
	{
		private final JPanel gridPanel;
		/**
		 * Holds the GradientRow objects in the same order as gridPanel's children; both
		 * setRowCount and getRow depend on that order.
		 */
		private final List rows;
		private final transient CaretListener caretListener;

		/**
		 * Constructor.
		 */
		GradientPanel(final GradientEditorDialog owner)
		{
			this.gridPanel = new JPanel();
			this.rows = new LinkedList();
			// One listener instance is shared by every field in every row of this panel.
			this.caretListener = new EditMarkListener(owner);

			this.setLayout(new GridBagLayout());
			this.gridPanel.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this,
							this.gridPanel,
							0, 0,
							1, 1,
							GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
							1.0, 0.0,
							0, 0, 0, 0);
			// A filler with vertical weight 1.0 below the grid takes the spare height, so the rows
			// stay packed at the top of the scroll view.
			GridBagConstrainer.constrain(this,
							new JPanel(),
							0, 1,
							1, 1,
							GridBagConstraints.BOTH, GridBagConstraints.CENTER,
							1.0, 1.0,
							0, 0, 0, 0);
		}

		/**
		 * Set the number of rows to use.
		 *
		 * @param numberOfRows the number of rows to set
		 */
		void setRowCount(final int numberOfRows)
		{
			// Numbering continues from the current size. For example, growing from 10 to 12 rows
			// adds rows labelled 11 and 12, and existing rows keep their values.
			int index = this.rows.size() + 1;
			while (numberOfRows > this.rows.size())
			{
				GradientRow newRow = new GradientRow(index, this.caretListener);
				GridBagConstrainer.constrain(this.gridPanel,
								newRow,
								0, GridBagConstraints.RELATIVE,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
								1.0, 0.0,
								2, 0, 2, 0);
				this.rows.add(newRow);
				index++;
			}
			while (numberOfRows < this.rows.size())
			{
				// Removes the last row from both gridPanel and the list. This relies on gridPanel
				// holding only rows, added in list order.
				this.gridPanel.remove(this.rows.size() - 1);
				this.rows.remove(this.rows.size() - 1);
			}
		}

		/**
		 * Get the vector values for a particular row.
		 */
		private float[] getRow(final int rowIndex)
						throws InvalidArgumentException
		{
			// rowIndex is 0-based, while the row's label and error messages use index + 1.
			final GradientRow gradientRow = (GradientRow) this.rows.get(rowIndex);
			return gradientRow.getValues();
		}

		/**
		 * Set the rows to a specified table of gradients.
		 *
		 * @param gradients a gradient table. The number of rows of the table must
		 *                  be equal to the row count of this GradientPanel.
		 * @see #setRowCount
		 */
		private void setRows(final float[][] gradients)
		{
			for (int i = 0; i < gradients.length; i++)
			{
				// Rows are filled by position, so the table must not have more rows than the
				// panel; the count checks in the callers and setCount in loadXml ensure this.
				final GradientRow row = (GradientRow) this.rows.get(i);
				row.setValues(gradients[i]);
			}
		}

		static class GradientRow
						extends JPanel
		{
			private final JTextField gxField = new JTextField(4),
							gyField = new JTextField(4),
							gzField = new JTextField(4);
			/**
			 * The 1-based row number shown on the label and used in error messages.
			 */
			private final int index;

			GradientRow(int i, CaretListener listener)
			{
				this.index = i;
				gxField.addCaretListener(listener);
				gyField.addCaretListener(listener);
				gzField.addCaretListener(listener);

				this.setLayout(new GridBagLayout());
				GridBagConstrainer.constrain(this,
								new RowLabel(i),
								0, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 2, 0, 2);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>G<sub>x</sub>"),
								1, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								gxField,
								2, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>G<sub>y</sub>"),
								3, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								gyField,
								4, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>G<sub>z</sub>"),
								5, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								gzField,
								6, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
			}

			/**
			 * Set values for this row.
			 */
			void setValues(final float[] values)
			{
				// Expects at least 3 values, in Gx, Gy, Gz order.
				this.gxField.setText(Float.toString(values[0]));
				this.gyField.setText(Float.toString(values[1]));
				this.gzField.setText(Float.toString(values[2]));
			}

			/**
			 * Get the current values for this row.
			 */
			float[] getValues()
							throws InvalidArgumentException
			{
				// Fields are checked in x, y, z order, and the first blank or unparsable one
				// throws. For example, Gy text "abc" in row 3 gives "bad Gy value for gradient
				// vector 3: abc".
				float[] values = new float[3];

				String s = this.gxField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no Gx value for gradient vector " + this.index);
				try
				{
					values[0] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad Gx value for gradient vector " + this.index + ": " + s);
				}

				s = this.gyField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no Gy value for gradient vector " + this.index);
				try
				{
					values[1] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad Gy value for gradient vector " + this.index + ": " + s);
				}

				s = this.gzField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no Gz value for gradient vector " + this.index);
				try
				{
					values[2] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad Gz value for gradient vector " + this.index + ": " + s);
				}

				return values;
			}
		}
	}

	/**
	 * This class displays the b-Matrix table.
	 */
	static class BMatrixPanel
					extends JPanel
	{
		private final JPanel gridPanel;
		private final List rows;
		private final transient CaretListener caretListener;

		/**
		 * Constructor.
		 */
		BMatrixPanel(final GradientEditorDialog owner)
		{
			this.gridPanel = new JPanel();
			this.rows = new LinkedList();
			this.caretListener = new EditMarkListener(owner);

			this.setLayout(new GridBagLayout());
			this.gridPanel.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this,
							this.gridPanel,
							0, 0,
							1, 1,
							GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
							1.0, 0.0,
							0, 0, 0, 0);
			GridBagConstrainer.constrain(this,
							new JPanel(),
							0, 1,
							1, 1,
							GridBagConstraints.BOTH, GridBagConstraints.CENTER,
							1.0, 1.0,
							0, 0, 0, 0);
		}

		/**
		 * Set the number of rows to use.
		 *
		 * @param numberOfRows the number of rows to set
		 */
		void setRowCount(final int numberOfRows, final BUnits units)
		{
			// Grows and shrinks the same way as GradientPanel.setRowCount; new rows also get the
			// units label passed in.
			int index = this.rows.size() + 1;
			while (numberOfRows > this.rows.size())
			{
				BMatrixRow newRow = new BMatrixRow(index, units, this.caretListener);
				GridBagConstrainer.constrain(this.gridPanel,
								newRow,
								0, GridBagConstraints.RELATIVE,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
								1.0, 0.0,
								2, 0, 0, 2);
				this.rows.add(newRow);
				index++;
			}
			while (numberOfRows < this.rows.size())
			{
				// Like the gradient panel, this keeps gridPanel's children and the rows list in
				// step by removing from the end of both.
				this.gridPanel.remove(this.rows.size() - 1);
				this.rows.remove(this.rows.size() - 1);
			}
		}

		/**
		 * Update the units label.
		 */
		void updateUnits(final BUnits units)
		{
			// Looks rows up through gridPanel's children rather than the list, which relies on the
			// two holding the same rows in the same order.
			for (int i = 0; i < this.rows.size(); i++)
				((BMatrixRow) this.gridPanel.getComponent(i)).setUnits(units);
		}

		/**
		 * Get the value of a b-matrix for a particular gradient direction.
		 *
		 * @param matrixIndex the gradient direction to get the matrix for.
		 * @return a 3x3 symmetric matrix in the form [bxx, bxy, bxz, byy, byz, bzz]
		 */
		float[] getMatrix(final int matrixIndex)
						throws InvalidArgumentException
		{
			// matrixIndex is 0-based; the returned array is freshly allocated, so callers may
			// modify it.
			BMatrixRow entries = (BMatrixRow) this.rows.get(matrixIndex);
			return entries.getValues();
		}

		/**
		 * Set the rows to a specified table of b-Matrices.
		 *
		 * @param matrices a b-matrix table. The number of rows of the table must
		 *                 be equal to the row count of this BMatrixPanel.
		 * @see #setRowCount
		 */
		private void setMatrices(final float[][] matrices)
		{
			for (int i = 0; i < matrices.length; i++)
			{
				// Fills rows by position; the callers make the table length match the row count
				// first.
				final BMatrixRow row = (BMatrixRow) this.rows.get(i);
				row.setValues(matrices[i]);
			}
		}

		static class BMatrixRow
						extends JPanel
		{
			private final int index;
			private final JTextField xxField = new JTextField(4),
							xyField = new JTextField(4),
							xzField = new JTextField(4),
							yyField = new JTextField(4),
							yzField = new JTextField(4),
							zzField = new JTextField(4);
			/**
			 * Shows the units for this row and is updated by setUnits when the chooser changes.
			 */
			private final JLabel unitsLabel;

			BMatrixRow(int index, final BUnits units, final CaretListener listener)
			{
				this.index = index;
				this.unitsLabel = new JLabel(units.toString());

				this.xxField.addCaretListener(listener);
				this.xyField.addCaretListener(listener);
				this.xzField.addCaretListener(listener);
				this.yyField.addCaretListener(listener);
				this.yzField.addCaretListener(listener);
				this.zzField.addCaretListener(listener);

				this.setLayout(new GridBagLayout());
				// The fields form the upper triangle of the symmetric matrix. Grid row 0 holds xx,
				// xy, xz and the units label; row 1 holds yy and yz under xy and xz; row 2 holds
				// zz under yz.
				GridBagConstrainer.constrain(this,
								new RowLabel(index),
								0, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 2, 0, 2);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>b<sub>xx</sub>"),
								1, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								xxField,
								2, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>b<sub>xy</sub>"),
								3, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								xyField,
								4, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>b<sub>xz</sub>"),
								5, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								xzField,
								6, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
				GridBagConstrainer.constrain(this,
								this.unitsLabel,
								7, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 2, 0, 2);

				GridBagConstrainer.constrain(this,
								new JLabel("<html>b<sub>yy</sub>"),
								3, 1,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								yyField,
								4, 1,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
				GridBagConstrainer.constrain(this,
								new JLabel("<html>b<sub>yz</sub>"),
								5, 1,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								yzField,
								6, 1,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);

				GridBagConstrainer.constrain(this,
								new JLabel("<html>b<sub>zz</sub>"),
								5, 2,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0, 0.0,
								0, 4, 0, 2);
				GridBagConstrainer.constrain(this,
								zzField,
								6, 2,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0, 0.0,
								0, 0, 0, 0);
			}

			/**
			 * Set the units label.
			 */
			void setUnits(final BUnits units)
			{
				this.unitsLabel.setText(units.toString());
			}

			/**
			 * Set values for this row.
			 */
			void setValues(final float[] matrix)
			{
				// Array order is bxx, bxy, bxz, byy, byz, bzz. This matches the 6-column text
				// table and the array returned by getValues.
				this.xxField.setText(Float.toString(matrix[0]));
				this.xyField.setText(Float.toString(matrix[1]));
				this.xzField.setText(Float.toString(matrix[2]));
				this.yyField.setText(Float.toString(matrix[3]));
				this.yzField.setText(Float.toString(matrix[4]));
				this.zzField.setText(Float.toString(matrix[5]));
			}

			/**
			 * Get the matrix values for this row.
			 */
			float[] getValues()
							throws InvalidArgumentException
			{
				// Same validation as GradientRow.getValues, over six fields in array order. The
				// first blank or bad entry throws with this row's 1-based number, for example "no
				// b-yz value for b-matrix 4".
				float[] values = new float[6];

				String s = this.xxField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no b-xx value for b-matrix " + this.index);
				try
				{
					values[0] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-xx value for b-matrix " + this.index + ": " + s);
				}

				s = this.xyField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no b-xy value for b-matrix " + this.index);
				try
				{
					values[1] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-xy value for b-matrix " + this.index + ": " + s);
				}

				s = this.xzField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no b-xz value for b-matrix " + this.index);
				try
				{
					values[2] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-xz value for b-matrix " + this.index + ": " + s);
				}

				s = this.yyField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no b-yy value for b-matrix " + this.index);
				try
				{
					values[3] = Float.parseFloat(s);
				}
				catch (final NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-yy value for b-matrix " + this.index + ": " + s);
				}

				s = this.yzField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no b-yz value for b-matrix " + this.index);
				try
				{
					values[4] = Float.parseFloat(s);
				}
				catch (final NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-yz value for b-matrix " + this.index + ": " + s);
				}

				s = this.zzField.getText().trim();
				if (s == null || s.length() == 0)
					throw new InvalidArgumentException("no b-zz value for b-matrix " + this.index);
				try
				{
					values[5] = Float.parseFloat(s);
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("bad b-zz value for b-matrix " + this.index + ": " + s);
				}

				return values;
			}
		}
	}

} // GradientEditorDialog class
