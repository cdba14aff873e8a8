package com.valbeza.ui;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The editable list of a project's files. Files that go into the layout without being listed
 * (such as classes found on the classpath) are kept apart; viewTreeLayout shows both as one tree.
 */
public class FilesList extends ListEditor {

    private List layoutOnlyItems = new Vector();

    /**
     * Replaces the files that are shown in the layout only. They are not among getItems().
     */
    public synchronized void setLayoutOnlyItems(List items) {
        layoutOnlyItems = new Vector(items);
    }

    /**
     * Shows the listed and the layout-only files as a directory tree in a modal dialog.
     */
    public void viewTreeLayout() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Layout");
        addToTree(root, getItems());
        synchronized (this) {
            addToTree(root, layoutOnlyItems);
        }
        JTree tree = new JTree(root);
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }

        JDialog dialog = new JDialog(UiLayoutUtilities.findJFrameParent(this), "Files layout", true);
        dialog.getContentPane().add(new JScrollPane(tree));
        dialog.setSize(450, 400);
        UiLayoutUtilities.centerOnScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Adds files and directories the user picks.
     */
    protected synchronized List addItems() {
        List paths = new Vector();
        File[] files = FileSelectionDialog.askForFilesOrDirectories();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                paths.add(files[i].getPath());
            }
        }
        return paths;
    }

    /**
     * Adds each path under root, one node per name in the path, sharing the nodes of common
     * parent directories.
     */
    private static void addToTree(DefaultMutableTreeNode root, List paths) {
        for (Iterator i = paths.iterator(); i.hasNext(); ) {
            DefaultMutableTreeNode node = root;
            String[] names = String.valueOf(i.next()).split("[/\\\\]");
            for (int n = 0; n < names.length; n++) {
                if (names[n].length() > 0) {
                    node = getChild(node, names[n]);
                }
            }
        }
    }

    private static DefaultMutableTreeNode getChild(DefaultMutableTreeNode parent, String name) {
        for (int c = 0; c < parent.getChildCount(); c++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(c);
            if (name.equals(child.getUserObject())) {
                return child;
            }
        }
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(name);
        parent.add(child);
        return child;
    }
}
