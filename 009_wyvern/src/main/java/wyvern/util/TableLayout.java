package wyvern.util;

/**
 * The table layout of info.clearthought, under the name the dialogs use.
 */
public class TableLayout extends info.clearthought.layout.TableLayout {
    public TableLayout(double[][] size) {
        super(size);
    }
}
