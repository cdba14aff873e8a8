package com.valbeza.ui;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows a web page or a local HTML file in a dialog. Links in the page are followed in the same
 * dialog. A page that can't be read is replaced by a line saying so.
 */
public class ShowUrlDialog extends JDialog {

    private final JEditorPane page = new JEditorPane();

    public ShowUrlDialog() {
        super();
        createPanel();
    }

    public ShowUrlDialog(Dialog owner) {
        super(owner);
        createPanel();
    }

    public void showUrl(String url) {
        try {
            showPage(new URL(url));
        } catch (IOException e) {
            showError(url, e);
        }
    }

    /**
     * Shows a file, given by its path.
     */
    public void showFileUrl(String path) {
        try {
            showPage(new File(path).getAbsoluteFile().toURI().toURL());
        } catch (IOException e) {
            showError(path, e);
        }
    }

    private void showPage(URL url) throws IOException {
        setTitle(url.toString());
        page.setPage(url);
    }

    private void showError(String name, Exception e) {
        setTitle(name);
        page.setContentType("text/plain");
        page.setText("Unable to show " + name + ": " + e.getMessage());
    }

    private void createPanel() {
        page.setEditable(false);
        page.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                    try {
                        showPage(e.getURL());
                    } catch (IOException x) {
                        showError(e.getURL().toString(), x);
                    }
                }
            }
        });
        getContentPane().add(new JScrollPane(page));
        setSize(700, 500);
        UiLayoutUtilities.centerOnScreen(this);
    }
}
