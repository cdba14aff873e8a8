/*
 * Shows server text in a read-only styled text pane. `append` inserts each line with an attribute
 * set built by `styleFor`, and `sendPicture` embeds a captioned label as a component in its own
 * paragraph. Both public entry points re-post themselves to the event thread when called from
 * another thread, so all document changes happen there. `loadStyles` fills one named Style per
 * `STYLE_NAMES` entry from the settings, then walks the runs already shown and uses the
 * `STYLE_KEY` mark that `styleFor` adds to reapply the new attributes. When a background image is
 * loaded, the pane is made non-opaque and `paintComponent` tiles the image before the normal text
 * painting.
 */
package wyvern.client;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import wyvern.client.core.Config;
import wyvern.client.core.IServerOutput;
import wyvern.client.dialogs.FontPane;
import wyvern.common.net.RPCConstants;

/**
 * The text the server sends, one style per text style byte (RPCConstants.TextStyle), taken from
 * the "style.&lt;name&gt;.font/size/style/fg/bg" settings, over the tiled "text.background" image.
 * Pictures the server sends are shown in the text with their caption.
 */
public class ServerOutput extends JTextPane implements IServerOutput {

    /** Setting names of the styles, indexed by the TextStyle byte. */
    static final String[] STYLE_NAMES = {
        "none", "info", "echo", "damage", "talk", "system", "hit", "wiz", "tell", "fixed"
    };

    /** Parses an "R G B" color; null if it is missing or not three numbers from 0 to 255. */
    public static Color parseColor(String rgb) {
        if (rgb == null) return null;
        try {
            StringTokenizer st = new StringTokenizer(rgb);
            // Only the first three tokens are read. A missing token, a non-number or a value
            // outside 0..255 (which the Color constructor rejects) throws, and the catch below
            // turns that into null. Extra tokens are ignored, so "10 20 30 40" gives (10, 20, 30).
            return new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                             Integer.parseInt(st.nextToken()));
        }
        catch (Exception x) {
            return null;
        }
    }

    public void loadStyles() {
        for (int i = 0; i < STYLE_NAMES.length; i++) {
            String prefix = "style." + STYLE_NAMES[i];
            Style style = getStyle(prefix);
            // Styles are created once under the name "style.<name>" and reused on later calls, so
            // reloading changes the existing Style objects.
            if (style == null) style = addStyle(prefix, null);
            int size = Config.getIntProperty(prefix + ".size");
            // The family, size, bold and italic flags are read back from the created Font rather
            // than from the settings, so the style uses whatever `FontPane.createFont` settles on.
            java.awt.Font font = FontPane.createFont(Config.getProperty(prefix + ".font"),
                                                     Config.getProperty(prefix + ".style"), size);
            StyleConstants.setFontFamily(style, font.getFamily());
            StyleConstants.setFontSize(style, font.getSize());
            StyleConstants.setBold(style, font.isBold());
            StyleConstants.setItalic(style, font.isItalic());
            Color fg = parseColor(Config.getProperty(prefix + ".fg"));
            // A missing or unreadable foreground falls back to black. A missing background removes
            // the attribute, so the pane's own background or tiled image shows through.
            StyleConstants.setForeground(style, (fg == null) ? Color.black : fg);
            Color bg = parseColor(Config.getProperty(prefix + ".bg"));
            if (bg != null) StyleConstants.setBackground(style, bg);
            else style.removeAttribute(StyleConstants.Background);
        }
        // restyle what is shown already
        StyledDocument doc = getStyledDocument();
        int pos = 0;
        // Walks the text run by run: each character element covers [pos, end), so pos jumps to its
        // end offset. Only runs carrying `STYLE_KEY` are replaced, and the true flag replaces all
        // their attributes. Picture runs and the plain newline after them carry no key and are
        // left alone.
        while (pos < doc.getLength()) {
            Element run = doc.getCharacterElement(pos);
            Object index = run.getAttributes().getAttribute(STYLE_KEY);
            if (index != null) {
                doc.setCharacterAttributes(pos, run.getEndOffset() - pos, styleFor((Integer) index), true);
            }
            pos = run.getEndOffset();
        }
        repaint();
    }

    /** The attributes of a style, marked with its index. */
    AttributeSet styleFor(int index) {
        // Copies the named Style into a plain set and drops its name, so the inserted run carries
        // only the values plus the index under `STYLE_KEY` that `loadStyles` reads back.
        SimpleAttributeSet attrs = new SimpleAttributeSet(getStyle("style." + STYLE_NAMES[index]));
        attrs.removeAttribute(StyleConstants.NameAttribute);
        attrs.addAttribute(STYLE_KEY, Integer.valueOf(index));
        return attrs;
    }

    /** Adds a line of text in the given style (a TextStyle byte). Any thread may call this. */
    public void append(final String text, final byte style) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() { append(text, style); }
            });
            return;
        }
        // Out-of-range bytes, negatives included, fall back to style 0 ("none"); for example,
        // style 12 uses index 0.
        int index = (style >= 0 && style < STYLE_NAMES.length) ? style : 0;
        // Each call ends with exactly one newline, so separate calls never share a line.
        String line = text.endsWith("\n") ? text : text + "\n";
        StyledDocument doc = getStyledDocument();
        try {
            doc.insertString(doc.getLength(), line, styleFor(index));
        }
        catch (BadLocationException x) {
            x.printStackTrace();
        }
        scrollToEnd();
    }

    /** Shows a picture (GIF, PNG or JPG bytes) with its caption, aligned left, center or right. */
    public void sendPicture(final byte[] bytes, final String caption, final byte format, final byte align) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() { sendPicture(bytes, caption, format, align); }
            });
            return;
        }
        Image img = Toolkit.getDefaultToolkit().createImage(bytes);
        JLabel picture = new JLabel(caption, new ImageIcon(img), JLabel.CENTER);
        picture.setVerticalTextPosition(JLabel.BOTTOM);
        picture.setHorizontalTextPosition(JLabel.CENTER);
        picture.setOpaque(false);
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setComponent(attrs, picture);
        StyleConstants.setAlignment(attrs, (align == RPCConstants.ImageAlign.CENTER)
                                    ? StyleConstants.ALIGN_CENTER
                                    : (align == RPCConstants.ImageAlign.RIGHT)
                                      ? StyleConstants.ALIGN_RIGHT : StyleConstants.ALIGN_LEFT);
        StyledDocument doc = getStyledDocument();
        try {
            int start = doc.getLength();
            // The single space carries the component attribute, so the label is shown in its
            // place. The paragraph attributes give that paragraph its alignment.
            doc.insertString(start, " ", attrs);
            doc.setParagraphAttributes(start, 1, attrs, false);
            // The newline is inserted with no attributes and ends the picture's paragraph, so
            // later text starts below it.
            doc.insertString(doc.getLength(), "\n", null);
        }
        catch (BadLocationException x) {
            x.printStackTrace();
        }
        scrollToEnd();
    }

    public void copy() {
        super.copy();
    }

    public void setAutoScroll(boolean autoscroll) {
        autoScroll_ = autoscroll;
        scrollToEnd();
    }

    void scrollToEnd() {
        // With auto-scroll off, the caret, and so the view, stays where the user left it.
        if (autoScroll_) setCaretPosition(getDocument().getLength());
    }

    public Image getBackgroundImage() {
        return background_;
    }

    protected void paintComponent(Graphics g) {
        if (background_ != null) {
            int w = background_.getWidth(null);
            int h = background_.getHeight(null);
            Rectangle r = getVisibleRect();
            // Starts at the tile boundary at or before the visible top-left. For example, r.y =
            // 250 with h = 100 starts at 200, so tiles stay aligned to the component origin while
            // scrolling.
            for (int j = r.y - (r.y % h); j < r.y + r.height; j += h)
                for (int i = r.x - (r.x % w); i < r.x + r.width; i += w)
                    g.drawImage(background_, i, j, null);
        }
        // The text is painted over the tiles; the constructor's `setOpaque(false)` keeps the pane
        // from filling its own background over them.
        super.paintComponent(g);
    }

    public ServerOutput() {
        setEditable(false);
        String bg = Config.getProperty("text.background");
        if (bg != null) background_ = ImageLoader.loadClientImage(bg);
        // The pane paints its own background only when there is no image to tile.
        setOpaque(background_ == null);
        loadStyles();
    }

    protected Image background_;
    /**
     * Starts on, so new text keeps the end in view until `setAutoScroll(false)`.
     */
    protected boolean autoScroll_ = true;
    /** Marks each run of text with the index of its style, so a style change restyles it. */
    static final Object STYLE_KEY = "wyvern.textstyle";
}
