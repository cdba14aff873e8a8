package com.velsavia.dynamic;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The general linear model analysis window: an AbstractDynamicFrame holding GLM.Panel.
 * Arguments, all optional, preset the inputs: the image files of the series in time order.
 */
public class GLMFrame extends AbstractDynamicFrame
{
	static final String PREFS_NODE = "/com/velsavia/apps/dynamic/glm";

	final GLM.Panel glmPanel;

	GLMFrame()
	{
		super("General Linear Model");
		this.glmPanel = new GLM.Panel(this, PREFS_NODE);
		this.setSpecifierPanel(this.glmPanel);
	}

	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			final GLMFrame frame = new GLMFrame();
			final List<File> files = new LinkedList<File>();
			for (final String arg : args)
				files.add(new File(arg));
			frame.imageInputPanel.setFiles(files);
			frame.setVisible(true);
		});
	}
} // GLMFrame class
