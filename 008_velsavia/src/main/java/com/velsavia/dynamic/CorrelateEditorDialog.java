package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Dialog holding a Correlate.Panel to edit one correlate. When the dialog is hidden (Done), the
 * edited correlate goes to its display panel, unless discardChanges was called first (Cancel or
 * closing the window).
 */
class CorrelateEditorDialog extends JDialog
{
	private final GLM.Panel glmPanel;
	private final Correlate.DisplayPanel displayPanel;
	private final Correlate.Panel correlatePanel;
	private boolean discard = false;

	CorrelateEditorDialog(final GLM.Panel glmPanel, final Correlate.DisplayPanel displayPanel, final Correlate correlate,
						  final Correlate.Design design, final String name)
	{
		super(glmPanel.parentFrame, "Correlate editor", false);
		this.glmPanel = glmPanel;
		this.displayPanel = displayPanel;
		this.correlatePanel = new Correlate.Panel(this, name, correlate, displayPanel.getTUnits(), design);
		this.setContentPane(this.correlatePanel);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				CorrelateEditorDialog.this.discardChanges();
				CorrelateEditorDialog.this.setVisible(false);
			}
		});
		this.pack();
	}

	/**
	 * Makes the next hide leave the correlate as it was.
	 */
	void discardChanges()
	{
		this.discard = true;
	}

	/**
	 * Hiding applies the edits; if they are invalid, the error is shown and the dialog stays open.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		if (!visible && !this.discard)
		{
			try
			{
				this.displayPanel.setCorrelate(this.correlatePanel.getCorrelateName(), this.correlatePanel.getPhases(),
					this.correlatePanel.getProduceTStatistics(), this.displayPanel.getTUnits());
				this.glmPanel.contrastsPanel.setCorrelates(this.glmPanel.correlatesPanel.getCorrelates());
			}
			catch (InvalidArgumentException e)
			{
				JOptionPane.showMessageDialog(this, "Error: " + e.getMessage() + ".", "Invalid correlate",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			this.glmPanel.modelChangedListener.actionPerformed(new java.awt.event.ActionEvent(this,
				java.awt.event.ActionEvent.ACTION_PERFORMED, "CorrelateEdited"));
		}
		super.setVisible(visible);
	}
} // CorrelateEditorDialog class
