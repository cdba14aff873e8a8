/*
 * A Swing front end for masking an image. The window lays out three file rows and four option rows
 * in a three-column grid, with a status line above them and buttons below. Clicking Mask parses
 * the background value and opens the input and the mask on the event thread, then hands them to a
 * MaskingWorker whose done() re-enables the button and shows the outcome. quitMe is written from
 * Swing listeners and is volatile so that another thread reading it sees the change.
 */
package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The Masker window: the input image, the mask (an ROI file or an image) and the output image,
 * the masking options, and the Mask and Quit buttons. Quit (or closing the window) sets quitMe,
 * for which Masker waits.
 */
public class MaskerWindow extends JFrame
{
    /**
     * Set when the user has quit.
     */
    volatile boolean quitMe = false;

    /**
     * Package-private so other classes in this package can read and set them.
     */
    final JTextField inputField = new JTextField(30);
    final JTextField maskField = new JTextField(30);
    final JTextField outputField = new JTextField(30);
    final JComboBox<CombineMode> combineBox = new JComboBox<CombineMode>(CombineMode.values());
    /**
     * Only these four actions are offered; MASK_OUTSIDE is first, so it is selected at start.
     */
    final JComboBox<MaskAction> actionBox = new JComboBox<MaskAction>(new MaskAction[]{
            MaskAction.MASK_OUTSIDE, MaskAction.MASK_INSIDE, MaskAction.MASK_OUTSIDE_SOFT, MaskAction.MASK_INSIDE_SOFT});
    final JComboBox<MaskMode> modeBox = new JComboBox<MaskMode>(MaskMode.values());
    /**
     * The background value starts as "0.0".
     */
    final JTextField backgroundField = new JTextField("0.0", 8);
    final JButton maskButton = new JButton("Mask");
    final JButton quitButton = new JButton("Quit");
    final JLabel statusLabel = new JLabel(" ");

    public MaskerWindow()
    {
        super(Masker.APP_NAME);
        // DISPOSE_ON_CLOSE makes closing the window dispose it, and that fires the windowClosed
        // event the listener below relies on.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // HALF is chosen explicitly, rather than the first MaskMode listed.
        this.modeBox.setSelectedItem(MaskMode.HALF);

        // Zero rows means as many rows as needed, three cells wide; each row must add exactly
        // three components to keep the columns aligned.
        final JPanel fields = new JPanel(new GridLayout(0, 3, 4, 4));
        this.addFileRow(fields, "Input image", this.inputField, false);
        this.addFileRow(fields, "Mask (ROI file or image)", this.maskField, false);
        this.addFileRow(fields, "Output image", this.outputField, true);
        final String[] labels = {"Combine ROIs by", "Set to background", "Mask mode", "Background value"};
        final JComponent[] options = {this.combineBox, this.actionBox, this.modeBox, this.backgroundField};
        for (int i = 0; i < labels.length; i++)
        {
            fields.add(new JLabel(labels[i]));
            fields.add(options[i]);
            // An empty filler fills the third cell, where the file rows have their Browse button.
            fields.add(new JLabel());
        }

        final JPanel buttons = new JPanel();
        buttons.add(this.maskButton);
        buttons.add(this.quitButton);
        this.maskButton.addActionListener(e -> this.mask());
        this.quitButton.addActionListener(e -> {
            // Quit sets the flag itself and then disposes; the windowClosed listener sets it
            // again, which changes nothing.
            this.quitMe = true;
            this.dispose();
        });
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                // Covers the window's own close button, which does not go through quitButton.
                MaskerWindow.this.quitMe = true;
            }
        });

        this.getContentPane().add(fields, BorderLayout.CENTER);
        this.getContentPane().add(buttons, BorderLayout.SOUTH);
        this.getContentPane().add(this.statusLabel, BorderLayout.NORTH);
        this.pack();
    }

    private void addFileRow(JPanel panel, String label, JTextField field, boolean save)
    {
        final JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            // The chooser opens in the process's working directory.
            final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
            // The output row uses a save dialog and the others an open dialog; cancelling leaves
            // the field's text as it was.
            if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) == JFileChooser.APPROVE_OPTION)
                field.setText(chooser.getSelectedFile().getPath());
        });
        panel.add(new JLabel(label));
        panel.add(field);
        panel.add(browse);
    }

    /**
     * Opens the input and the mask (first as ROIs, then as an image) and starts a worker that
     * writes the masked image; its result is shown in the status line.
     */
    private void mask()
    {
        final ReadableImage input;
        ReadableImage maskImage = null;
        List<ROI> rois = null;
        final double background;
        try
        {
            // The background is parsed first, so a bad value such as "abc" stops the run before
            // any file is opened.
            background = Double.parseDouble(this.backgroundField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            this.statusLabel.setText("Bad background value: " + this.backgroundField.getText());
            return;
        }
        try
        {
            input = ImageUtils.getReadableImage(this.inputField.getText().trim());
        }
        catch (InvalidImageException e)
        {
            this.statusLabel.setText("Could not open the input image: " + e.getMessage());
            return;
        }
        final String maskName = this.maskField.getText().trim();
        try
        {
            // The mask is read as ROIs first, using the input's pixel sizes and dimensions; on
            // success maskImage stays null.
            rois = ROI.getROIs(new File(maskName), input.getPixelXSize(), input.getPixelYSize(),
                               input.getNCols(), input.getNRows());
        }
        catch (ParameterNotSetException | IOException e)
        {
            // Only ParameterNotSetException or IOException leads to the image fallback; other
            // exceptions propagate. On fallback rois stays null, so exactly one of rois and
            // maskImage reaches the worker.
            try
            {
                maskImage = ImageUtils.getReadableImage(maskName);
            }
            catch (InvalidImageException e2)
            {
                // Only the image error is shown, not the ROI error that came before it.
                this.statusLabel.setText("Could not open the mask as ROIs or as an image: " + e2.getMessage());
                return;
            }
        }
        final MaskingWorker worker;
        try
        {
            // If the worker cannot be constructed, the error goes to the status line and no work
            // starts.
            worker = new MaskingWorker(input, maskImage, rois, maskName, background,
                                       (CombineMode) this.combineBox.getSelectedItem(),
                                       (MaskAction) this.actionBox.getSelectedItem(),
                                       (MaskMode) this.modeBox.getSelectedItem(),
                                       this.outputField.getText().trim(), false)
            {
                @Override
                protected void done()
                {
                    // The button is re-enabled before the result is read, so an exception from get
                    // still leaves it usable.
                    MaskerWindow.this.maskButton.setEnabled(true);
                    try
                    {
                        final ExitStatus status = (ExitStatus) this.get();
                        // Any status other than NORMAL shows the worker's errorMessage.
                        MaskerWindow.this.statusLabel.setText(status == ExitStatus.NORMAL
                                ? "Masked image written to " + MaskerWindow.this.outputField.getText().trim()
                                : "Masking failed: " + this.errorMessage);
                    }
                    catch (Exception e)
                    {
                        // Exceptions thrown by get, and a failed cast of its result, are shown as
                        // a failure.
                        MaskerWindow.this.statusLabel.setText("Masking failed: " + e.getMessage());
                    }
                }
            };
        }
        catch (InvalidArgumentException | IOException e)
        {
            this.statusLabel.setText(e.getMessage());
            return;
        }
        // Disabled before the worker starts so a second click cannot start another run while this
        // one is working; done() enables it again.
        this.maskButton.setEnabled(false);
        this.statusLabel.setText("Masking...");
        worker.execute();
    }
}
