package com.velsavia.apps.diffusion;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens the gradient table / b-matrices editor on its own; the program ends when the editor is
 * closed.
 */
public final class GradientEditor
{
	private GradientEditor()
	{
	}

	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			final JFrame frame = new JFrame("Gradient editor");
			final GradientEditorDialog dialog = new GradientEditorDialog(frame);
			dialog.setVisible(true); // modal: returns when the editor is hidden
			dialog.dispose();
			frame.dispose();
		});
	}
} // GradientEditor class
