package com.velsavia.image;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.MessageType;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The ColourMapping class provides colour mapping
 * of pixel images using a variety of built-in lookup tables,
 * or user-defined colour mappings read from a file.
 *
 */

public class ColourMapping implements Icon, Cloneable {
    /**
     * The maximum number of slots in a colour map.
     */
    private static final short MAX_ENTRIES = 256;
    /**
     * Used to turn natural logs into base-10 logs in luminanceToJndIndex.
     */
    private static final double LN_10 = StrictMath.log(10D);

    /* Coefficients of the rational function that converts a Barten JND index to a luminance.
     */
    private static final double BARTEN_NUMERATOR_CONST = -1.3011877D;

	// @formatter:off (disables Eclipse formatting)
	private static final double BARTEN_DENOMINATOR_LOG = -0.025840191D;
	private static final double BARTEN_NUMERATOR_LOG = 0.080242636D;
	private static final double BARTEN_DENOMINATOR_LOG_SQUARED = -0.10320229D;
	private static final double BARTEN_NUMERATOR_LOG_SQUARED = 0.13646699D;
	private static final double BARTEN_DENOMINATOR_LOG_CUBED = 0.02874562D;
	private static final double BARTEN_NUMERATOR_LOG_CUBED = -0.025468404D;
	private static final double BARTEN_DENOMINATOR_LOG_QUARTIC = -0.0031978977D;
	private static final double BARTEN_DENOMINATOR_LOG_QUINTIC = 0.00012992634D;
	private static final double BARTEN_NUMERATOR_LOG_QUARTIC = 0.0013635334D;

	/*
	 * Coefficients of the polynomial that converts a luminance in cd/m^2 to a Barten JND index.
	 */
	private static final double LUMINANCE_COEFF_0 = 71.498068D;
	private static final double LUMINANCE_COEFF_1 = 94.593053D;
	private static final double LUMINANCE_COEFF_2 = 41.912053D;
	private static final double LUMINANCE_COEFF_3 = 9.8247004D;
	private static final double LUMINANCE_COEFF_4 = 0.28175407D;
	private static final double LUMINANCE_COEFF_5 = -1.1878455D;
	private static final double LUMINANCE_COEFF_6 = -0.18014349D;
	private static final double LUMINANCE_COEFF_7 = 0.14710899D;
	private static final double LUMINANCE_COEFF_8 = -0.017046845D;
	// @formatter:on

    /**
     * Minimum allowable display luminance (cd/m2).
     */
    public static final float MIN_LUMINANCE = 0.1F;

    /**
     * Maximum allowable display luminance (cd/m2).
     */
    public static final float MAX_LUMINANCE = 3900F;

    /**
     * Minimum allowable gamma.
     */
    public static final float MIN_GAMMA = 1.0F;

    /**
     * Maximum allowable gamma.
     */
    public static final float MAX_GAMMA = 3.0F;

    /**
     * Default values for display.
     */
    public static final float DEFAULT_MIN_LUMINANCE = 1.0F;
    public static final float DEFAULT_MAX_LUMINANCE = 300.0F;
    public static final float DEFAULT_GAMMA = 2.6F;

    /**
     * Stored user mappings use keys made of this prefix and a number starting at 1. Every key with
     * the prefix is treated as a user mapping, both on loading and when clearing before a save.
     */
    private static final String USER_MAPPING_KEY_PREFIX = "userColourMapping";
    private static final String MIN_LUMINANCE_KEY;
    private static final String MAX_LUMINANCE_KEY;
    private static final String GAMMA_KEY;

    private static float currentMinLuminance = DEFAULT_MIN_LUMINANCE;
    private static float currentMaxLuminance = DEFAULT_MAX_LUMINANCE;
    private static float currentGamma = DEFAULT_GAMMA;

    /**
     * This separates a user mapping's name from its entries in the stored preference value.
     * parseUserMapping splits at the first occurrence, so names must not contain it.
     */
    private static final String NAME_SEPARATOR = ":";
    /**
     * These are the character codes StreamTokenizer returns for the ordinary characters '{', '}'
     * and ','.
     */
    private static final int OPEN_BRACE_TOKEN = 123;
    private static final int CLOSE_BRACE_TOKEN = 125;
    private static final int COMMA_TOKEN = 44;

    private static final String INVERTED_GREY_SCALE_NAME = "Inverted grey scale";
    private static final String GREY_SCALE_NAME = "Grey scale";
    private static final String HOT_BODY_SCALE_NAME = "Hot body scale";
    private static final String RAINBOW_SCALE_NAME = "Rainbow scale";
    private static final String RAINBOW_SCALE_2_NAME = "Rainbow scale 2";
    private static final String RED_NAME = "Red";
    private static final String GREEN_NAME = "Green";
    private static final String BLUE_NAME = "Blue";
    private static final String YELLOW_NAME = "Yellow";
    private static final String CYAN_NAME = "Cyan";
    private static final String MAGENTA_NAME = "Magenta";
    private static final String STEP_NAME = "Step";

    /**
     * The List of user colour mappings.
     */
    private static final List userMappings;

    static {
        // Static initialisers run in text order. The luminance and gamma read here must be in
        // place before the second static block builds MONOCHROME1 and MONOCHROME2 from them, so
        // this block has to stay above that one.
        Preferences myPrefs = Preferences.userRoot().node("com/velsavia/image");
        userMappings = loadUserMappings(myPrefs);

        // Display settings are keyed by the first host ID, so each host keeps its own settings. If
        // no ID can be obtained, the keys end in "@UnknownHostID", and every host without an ID
        // uses the same keys.
        String hostName = "UnknownHostID";
        try {
            List hnames = MessageType.getHostIDs();
            if (hnames != null && hnames.size() > 0)
                hostName = (String) hnames.get(0);
        } catch (IOException e) {
        } // leave hostname as unknown
        MIN_LUMINANCE_KEY = "minLuminance@" + hostName;
        MAX_LUMINANCE_KEY = "maxLuminance@" + hostName;
        GAMMA_KEY = "gamma@" + hostName;
        currentMinLuminance = myPrefs.getFloat(MIN_LUMINANCE_KEY, DEFAULT_MIN_LUMINANCE);
        // Stored values are forced into range: the minimum is raised to MIN_LUMINANCE and the
        // maximum lowered to MAX_LUMINANCE. If that leaves the minimum at or above the maximum,
        // for example a stored 500 and 300, both revert to the defaults. A stored minimum above
        // MAX_LUMINANCE is caught by the same test.
        if (ColourMapping.currentMinLuminance < MIN_LUMINANCE)
            ColourMapping.currentMinLuminance = MIN_LUMINANCE;
        currentMaxLuminance = myPrefs.getFloat(MAX_LUMINANCE_KEY, DEFAULT_MAX_LUMINANCE);
        if (ColourMapping.currentMaxLuminance > MAX_LUMINANCE)
            ColourMapping.currentMaxLuminance = MAX_LUMINANCE;
        if (ColourMapping.currentMinLuminance >= ColourMapping.currentMaxLuminance) {
            ColourMapping.currentMinLuminance = DEFAULT_MIN_LUMINANCE;
            ColourMapping.currentMaxLuminance = DEFAULT_MAX_LUMINANCE;
        }
        currentGamma = myPrefs.getFloat(GAMMA_KEY, DEFAULT_GAMMA);
        // Gamma is clamped into MIN_GAMMA..MAX_GAMMA rather than reset to the default.
        if (ColourMapping.currentGamma < MIN_GAMMA)
            ColourMapping.currentGamma = MIN_GAMMA;
        if (ColourMapping.currentGamma > MAX_GAMMA)
            ColourMapping.currentGamma = MAX_GAMMA;
    } // end static


    /**
     * The name of the lookup table.
     */
    private String name = "User colour map";

    /**
     * The colour model holding the table entries.
     */
    public IndexColorModel cm;

    /**
     * The number of slots and the maximum slot index of the colour map.
     */
    private final short nSlots, maxIndex;

    /**
     * True if this lookup is a grey-scale lookup.
     */
    private final boolean greyScale;

    /**
     * The built in colour maps.
     */
    public static final ColourMapping MONOCHROME1, MONOCHROME2, HOBS, RBOW1, RBOW2, RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA, STEP;
    private static final ColourMapping[] builtInMappings;

    /**
     * Create the built-in colour mappings.
     */
    static {
        // All built-in tables have 256 slots. MONOCHROME1 and MONOCHROME2 take their values from
        // the display settings loaded in the first static block.
        MONOCHROME1 = new ColourMapping(INVERTED_GREY_SCALE_NAME, MAX_ENTRIES);
        MONOCHROME2 = new ColourMapping(GREY_SCALE_NAME, MAX_ENTRIES);
        HOBS = new ColourMapping(HOT_BODY_SCALE_NAME, MAX_ENTRIES);
        RBOW1 = new ColourMapping(RAINBOW_SCALE_NAME, MAX_ENTRIES);
        RBOW2 = new ColourMapping(RAINBOW_SCALE_2_NAME, MAX_ENTRIES);
        RED = new ColourMapping(RED_NAME, MAX_ENTRIES);
        GREEN = new ColourMapping(GREEN_NAME, MAX_ENTRIES);
        BLUE = new ColourMapping(BLUE_NAME, MAX_ENTRIES);
        YELLOW = new ColourMapping(YELLOW_NAME, MAX_ENTRIES);
        CYAN = new ColourMapping(CYAN_NAME, MAX_ENTRIES);
        MAGENTA = new ColourMapping(MAGENTA_NAME, MAX_ENTRIES);
        STEP = new ColourMapping(STEP_NAME, MAX_ENTRIES);
        // This array fixes the order returned by getBuiltInMappings, with MONOCHROME2 first, and
        // is searched by both getInstance methods.
        builtInMappings = new ColourMapping[]{MONOCHROME2, MONOCHROME1, HOBS, RBOW1, RBOW2, RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA, STEP};
    }


    /**
     * Creates a ColourMapping with the given (ordered) red (R), green (G) and blue (B) concrete colour gun values.
     *
     * @param r R gun values, 0 - 255, must have the same length as g and b
     * @param g G gun values, 0 - 255, must have the same length as r and b
     * @param b B gun values, 0 - 255, must have the same length as r and g
     * @throws InvalidColourMappingException if the colour table data is invalid for any reason
     */
    public static ColourMapping getInstance(byte[] r, byte[] g, byte[] b) throws InvalidColourMappingException {
        ColourMapping cmap = new ColourMapping(r, g, b);

        // see if it's the same as a built-in, if so return that
        for (int i = 0; i < builtInMappings.length; i++) {
            if (cmap.equals(builtInMappings[i])) {
                return builtInMappings[i];
            }
        }

        // else return the new ColourMapping
        return cmap;
    }

    /**
     * Creates a ColourMapping with the given (ordered) red (R), green (G) and blue (B) concrete colour gun values.
     *
     * @param r R gun values, 0 - 255, must have the same length as g and b
     * @param g G gun values, 0 - 255, must have the same length as r and b
     * @param b B gun values, 0 - 255, must have the same length as r and g
     * @throws InvalidColourMappingException if the colour table data is invalid for any reason
     */
    private ColourMapping(byte[] r, byte[] g, byte[] b) throws InvalidColourMappingException {
        // r fixes the slot count, and g and b must match it. A null array throws
        // NullPointerException.
        this.nSlots = (short) r.length;
        this.maxIndex = (short) (this.nSlots - 1);
        boolean isGreyScale = true;

        if (this.nSlots == 0)
            throw new InvalidColourMappingException("no colour entries");

        if (this.nSlots > MAX_ENTRIES)
            throw new InvalidColourMappingException("request for ColourMapping with " +
                    this.nSlots + " slots is not supported; maximum is " + MAX_ENTRIES);

        if (g.length != this.nSlots)
            throw new InvalidColourMappingException("number of green gun entries (" + g.length +
                    ") does not match number of red gun entries (" + this.nSlots + ")");

        if (b.length != this.nSlots)
            throw new InvalidColourMappingException("number of blue gun entries (" + b.length +
                    ") does not match number of red gun entries (" + this.nSlots + ")");

        // The table counts as grey scale only if every slot has equal red, green and blue values.
        for (int i = 0; i < this.nSlots; i++)
            if (!(r[i] == g[i] && r[i] == b[i])) {
                isGreyScale = false;
                break;
            }
        this.greyScale = isGreyScale;
        // The colour model has 8 bits per index, which limits the table to 256 slots. The name
        // stays at the default "User colour map" until a caller sets it.
        this.cm = new IndexColorModel(8, this.nSlots, r, g, b);
    } // end Constructor


    /**
     * Tries to parse the given String into a colour mapping <code>{r,g,b}{r,g,b} ...</code>,
     * where <code>r</code>, <code>g</code> and <code>b</code> are <code>int</code>s in the range 0 - 255
     * representing colour-gun values.
     * <p>
     * Alternatively, MONOCHROME1 or MONOCHROME2 may be used.
     *
     * @param s the String containing the colour mapping info.
     * @throws InvalidColourMappingException if the String did not contain valid colour mapping information.
     */
    public static ColourMapping newInstance(String s) throws InvalidColourMappingException {
        // The keywords are matched ignoring case and return the shared grey-scale instances, which
        // follow the current display settings. This is the reverse of getEntriesString.
        if (s.equalsIgnoreCase("MONOCHROME1")) {
            return MONOCHROME1;
        } else if (s.equalsIgnoreCase("MONOCHROME2")) {
            return MONOCHROME2;
        }

        List entries = new ArrayList(MAX_ENTRIES);

        // Numbers are parsed as double and truncated by the int cast, so 12.7 reads as 12. A
        // leading minus sign produces a negative number, which the range checks reject. Whitespace
        // between tokens is skipped.
        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(s));
        tokenizer.parseNumbers();
        try {
            // read in the entries
            int token = tokenizer.nextToken();
            // Each pass consumes exactly one {r,g,b} group, and anything else between groups is
            // rejected. An empty string never enters the loop and fails the empty check below.
            while (token != StreamTokenizer.TT_EOF) {
                if (token != OPEN_BRACE_TOKEN)
                    throw new InvalidColourMappingException("expected \"{\"; got \"" + tokenizer.toString() + '\"');

                // get the next token; should be a number
                if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER)
                    throw new InvalidColourMappingException(
                            "expected numerical value got \"" + tokenizer.toString() + '\"');
                int r = (int) tokenizer.nval;
                if (r < 0 || r > 255)
                    throw new InvalidColourMappingException("invalid red gun value: " + r);

                // get the next token; should be a comma
                token = tokenizer.nextToken();
                if (token != COMMA_TOKEN)
                    throw new InvalidColourMappingException(
                            "expected \",\" got \"" + tokenizer.toString() + '\"');

                // get the next token; should be a number
                token = tokenizer.nextToken();
                if (token != StreamTokenizer.TT_NUMBER)
                    throw new InvalidColourMappingException(
                            "expected numerical value got \"" + tokenizer.toString() + '\"');
                int g = (int) tokenizer.nval;
                if (g < 0 || g > 255)
                    throw new InvalidColourMappingException("invalid green gun value: " + g);

                // get the next token; should be a comma
                token = tokenizer.nextToken();
                if (token != COMMA_TOKEN)
                    throw new InvalidColourMappingException(
                            "expected \",\" got \"" + tokenizer.toString() + '\"');

                // get the next token; should be a number
                token = tokenizer.nextToken();
                if (token != StreamTokenizer.TT_NUMBER)
                    throw new InvalidColourMappingException(
                            "expected numerical value got \"" + tokenizer.toString() + '\"');
                int b = (int) tokenizer.nval;
                if (b < 0 || b > 255)
                    throw new InvalidColourMappingException("invalid blue gun value: " + b);

                entries.add(new Color(r, g, b));

                // get the next token; should be a close brace
                token = tokenizer.nextToken();
                if (token != CLOSE_BRACE_TOKEN)
                    throw new InvalidColourMappingException(
                            "expected \"}\" got \"" + tokenizer.toString() + '\"');

                // get the next token
                token = tokenizer.nextToken();

            } // end while
        } // end try
        catch (IOException e) {
            throw new InvalidColourMappingException("could not read colour map: " + e.getMessage());
        }

        // Too many groups are rejected only after the whole string has been parsed.
        short nSlots = (short) entries.size();
        if (nSlots == 0)
            throw new InvalidColourMappingException("no colour entries");

        if (nSlots > MAX_ENTRIES)
            throw new InvalidColourMappingException("request for ColourMapping with " +
                    nSlots + " slots is not supported; maximum is " + MAX_ENTRIES);

        byte[] r = new byte[nSlots];
        byte[] g = new byte[nSlots];
        byte[] b = new byte[nSlots];
        for (int i = 0; i < nSlots; i++) {
            Color colour = (Color) entries.get(i);
            r[i] = (byte) colour.getRed();
            g[i] = (byte) colour.getGreen();
            b[i] = (byte) colour.getBlue();
        }

        return new ColourMapping(r, g, b);
    } // end newInstance()


    /**
     * Factory method for creating a new instance of a ColourMapping
     *
     * @param name the name of the ColourMapping.
     * @throws InvalidArgumentException if the name is not a known colour mapping.
     */
    public static ColourMapping getInstance(String name) throws InvalidArgumentException {
        // Names match ignoring case against the display names, so "grey scale" finds MONOCHROME2.
        // The returned instances are shared, not copies.
        for (int i = 0; i < builtInMappings.length; i++) {
            if (name.equalsIgnoreCase(builtInMappings[i].name)) {
                return builtInMappings[i];
            }
        }
        throw new InvalidArgumentException("unknown colour mapping: " + name);
    }


    /**
     * Constructor.
     *
     * @param name   the name of the ColourMapping.
     * @param nSlots the number of colour slots to use.
     * @throws IllegalArgumentException if an unrecognized name is given
     */
    private ColourMapping(String name, short nSlots) throws IllegalArgumentException {
        // Slot values are computed from a = i / (nSlots - 1), which runs from 0 to 1, so nSlots
        // must be at least 2. Every call in this class passes MAX_ENTRIES.
        this.nSlots = nSlots;
        this.maxIndex = (short) (this.nSlots - 1);
        this.name = name;
        byte r[] = new byte[this.nSlots]; // red gun values
        byte g[] = new byte[this.nSlots]; // green gun values
        byte b[] = new byte[this.nSlots]; // blue gun values

        // -------------------------------------------------------------------------------------------

        if (name.equals(INVERTED_GREY_SCALE_NAME)) {
            // The grey scales use the settings current at construction. setDisplaySettings later
            // replaces cm on these same instances.
            this.cm = ColourMapping.createGreyScaleModel(ColourMapping.currentMinLuminance, ColourMapping.currentMaxLuminance, ColourMapping.currentGamma, true);
            this.greyScale = true;
        } else if (name.equals(GREY_SCALE_NAME)) {
            this.cm = ColourMapping.createGreyScaleModel(ColourMapping.currentMinLuminance, ColourMapping.currentMaxLuminance, ColourMapping.currentGamma, false);
            this.greyScale = true;
        } else {
            if (name.equals(HOT_BODY_SCALE_NAME)) {

                // polynomial fits for each gun, with thresholds below/above which the gun is off/full

                float rMinT = 0.0f;
                float rMaxT = 0.71f;
                float gMinT = 0.0118f;
                float gMaxT = 0.95f;
                float bMinT = 0.815f;
                float bMaxT = 1.0f;

                // Each gun is a polynomial in a clamped to 0..255, then forced to 0 below its
                // lower threshold and to 255 at or above its upper one. With 256 slots, slot 0 is
                // (47, 0, 0): red comes from the constant term, green is off for slots 0-3, and
                // blue is off up to slot 207. Red is full from slot 182 and green from slot 243.
                float a, xx;
                for (int i = 0; i < this.nSlots; i++) {
                    a = (float) i / (float) (this.nSlots - 1);

                    xx = (float) (47.8632076 + 7.71203699e+2 * a
                            - 2.26122994e+3 * a * a
                            + 3.59922681e+3 * a * a * a
                            - 1.93419592e+3 * a * a * a * a);
                    if (xx < 0) xx = 0;
                    if (xx > 255) xx = 255;
                    // The value is truncated and stored as its low 8 bits, so 200 is kept as the
                    // byte -56, which IndexColorModel reads as 200.
                    r[i] = (byte) ((int) xx & 0xFF);
                    if (a < rMinT) r[i] = (byte) 0x00;
                    if (a >= rMaxT) r[i] = (byte) 0xFF;

                    xx = (float) (-11.6348943 + 6.92277698e+2 * a
                            - 2.57198715e+3 * a * a
                            + 5.81995829e+3 * a * a * a
                            - 6.17794365e+3 * a * a * a * a
                            + 2.55034041e+3 * a * a * a * a * a);
                    if (xx < 0) xx = 0;
                    if (xx > 255) xx = 255;
                    g[i] = (byte) ((int) xx & 0xFF);
                    if (a < gMinT) g[i] = (byte) 0x00;
                    if (a >= gMaxT) g[i] = (byte) 0xFF;

                    xx = (float) (50599.2995 - 1.89460896e+5 * a
                            + 2.52455775e+5 * a * a
                            - 1.38442621e+5 * a * a * a
                            + 2.50978687e+4 * a * a * a * a);
                    if (xx < 0) xx = 0;
                    if (xx > 255) xx = 255;
                    b[i] = (byte) ((int) xx & 0xFF);
                    if (a < bMinT) b[i] = (byte) 0x00;
                    if (a >= bMaxT) b[i] = (byte) 0xFF;
                } //
                // -------------------------------------------------------------------------------------------

            } // Hot body scale
            else if (name.equals(RAINBOW_SCALE_NAME)) {

                // polynomial fits for each gun, with thresholds below/above which the gun is off/full

                float rMinT = 0.0f;
                float rMaxT = 0.765f;
                float gMinT = 0.0f;
                float gMaxT = 1.0f;
                float bMinT = 0.0f;
                float bMaxT = 1.0f;

                // The lower thresholds of 0 never apply. With gMaxT and bMaxT at 1.0, only the
                // last slot is forced to full green and blue, while red is full from slot 196.
                float a, xx;
                for (int i = 0; i < this.nSlots; i++) {
                    a = (float) i / (float) (this.nSlots - 1);

                    xx = (float) (46.2765985 + 1.79100175e+3 * a
                            - 4.14567664e+4 * a * a
                            + 3.39119525e+5 * a * a * a
                            - 1.40107870e+6 * a * a * a * a
                            + 3.28715764e+6 * a * a * a * a * a
                            - 4.57259706e+6 * a * a * a * a * a * a
                            + 3.80908521e+6 * a * a * a * a * a * a * a
                            - 1.87184964e+6 * a * a * a * a * a * a * a * a
                            + 5.21789044e+5 * a * a * a * a * a * a * a * a * a
                            - 7.17559099e+4 * a * a * a * a * a * a * a * a * a * a);
                    if (xx < 0) xx = 0;
                    if (xx > 255) xx = 255;
                    r[i] = (byte) ((int) xx & 0xFF);
                    if (a < rMinT) r[i] = (byte) 0x00;
                    if (a >= rMaxT) r[i] = (byte) 0xFF;

                    xx = (float) (14.4887772 - 1.70380553e+3 * a
                            + 4.52301795e+4 * a * a
                            - 4.10785147e+5 * a * a * a
                            + 2.10258595e+6 * a * a * a * a
                            - 6.73003559e+6 * a * a * a * a * a
                            + 1.39421662e+7 * a * a * a * a * a * a
                            - 1.86319782e+7 * a * a * a * a * a * a * a
                            + 1.54471124e+7 * a * a * a * a * a * a * a * a
                            - 7.20217173e+6 * a * a * a * a * a * a * a * a * a
                            + 1.43982576e+6 * a * a * a * a * a * a * a * a * a * a);
                    if (xx < 0) xx = 0;
                    if (xx > 255) xx = 255;
                    g[i] = (byte) ((int) xx & 0xFF);
                    if (a < gMinT) g[i] = (byte) 0x00;
                    if (a >= gMaxT) g[i] = (byte) 0xFF;

                    xx = (float) (31.3957541 + 1.38094144e+3 * a
                            + 1.69007176e+3 * a * a
                            - 1.08107146e+5 * a * a * a
                            + 7.40430456e+5 * a * a * a * a
                            - 2.51784230e+6 * a * a * a * a * a
                            + 4.96526728e+6 * a * a * a * a * a * a
                            - 5.91359471e+6 * a * a * a * a * a * a * a
                            + 4.20619028e+6 * a * a * a * a * a * a * a * a
                            - 1.65408925e+6 * a * a * a * a * a * a * a * a * a
                            + 2.78903235e+5 * a * a * a * a * a * a * a * a * a * a);
                    if (xx < 0) xx = 0;
                    if (xx > 255) xx = 255;
                    b[i] = (byte) ((int) xx & 0xFF);
                    if (a < bMinT) b[i] = (byte) 0x00;
                    if (a >= bMaxT) b[i] = (byte) 0xFF;
                } //
                // -------------------------------------------------------------------------------------------
            }   // Rainbow Scale
            else if (name.equals(RAINBOW_SCALE_2_NAME)) {

                // These are piecewise-linear ramps with a slope of 768 per unit of a, about 3
                // levels per slot with 256 slots. Slot 0 is (0, 0, 127): red starts rising at a =
                // 0.333, green rises from 0, and blue starts at 127. The last slot has red about
                // 127 and no green or blue.
                float a, xx;
                for (int i = 0; i < this.nSlots; i++) {
                    a = (float) i / (float) (this.nSlots - 1);

                    if (a < 0.8333333f) xx = (a - 0.333f) * 768f;
                    else xx = 255 - ((a - 0.8333333f) * 768f);
                    if (xx > 255) xx = 255f;
                    if (xx < 0) xx = 0f;
                    r[i] = (byte) ((int) xx & 0xFF);

                    if (a < 0.666f) xx = a * 768f;
                    else xx = 255 - ((a - 0.666f) * 768f);
                    if (xx > 255) xx = 255f;
                    if (xx < 0) xx = 0f;
                    g[i] = (byte) ((int) xx & 0xFF);

                    if (a < 0.333f) xx = 127 + a * 768f;
                    else xx = 255 - ((a - 0.333f) * 768f);
                    if (xx < 0) xx = 0f;
                    if (xx > 255) xx = 255f;
                    b[i] = (byte) ((int) xx & 0xFF);

                } //
            }   // Rainbow Scale 2

            // -------------------------------------------------------------------------------------------
            else if (name.equals(RED_NAME)) {
                // The integer division gives a linear ramp, so with 256 slots slot i gets exactly
                // i. The Green to Magenta tables use the same ramp on other guns.
                for (int i = 0; i < this.nSlots; i++) {
                    b[i] = g[i] = (byte) 0;
                    r[i] = (byte) (i * 255 / (this.nSlots - 1) & 0xff);
                }
            } // Red
            else if (name.equals(GREEN_NAME)) {
                for (int i = 0; i < this.nSlots; i++) {
                    b[i] = r[i] = (byte) 0;
                    g[i] = (byte) (i * 255 / (this.nSlots - 1) & 0xff);
                }
            } // Green
            else if (name.equals(BLUE_NAME)) {
                for (int i = 0; i < this.nSlots; i++) {
                    r[i] = g[i] = (byte) 0;
                    b[i] = (byte) (i * 255 / (this.nSlots - 1) & 0xff);
                }
            } // Blue
            else if (name.equals(YELLOW_NAME)) {
                for (int i = 0; i < this.nSlots; i++) {
                    b[i] = (byte) 0;
                    r[i] = g[i] = (byte) (i * 255 / (this.nSlots - 1) & 0xff);
                }
            } // Yellow
            else if (name.equals(CYAN_NAME)) {
                for (int i = 0; i < this.nSlots; i++) {
                    r[i] = (byte) 0;
                    b[i] = g[i] = (byte) (i * 255 / (this.nSlots - 1) & 0xff);
                }
            } // Cyan
            else if (name.equals(MAGENTA_NAME)) {
                for (int i = 0; i < this.nSlots; i++) {
                    g[i] = (byte) 0;
                    b[i] = r[i] = (byte) (i * 255 / (this.nSlots - 1) & 0xff);
                }
            } // Magenta
            else if (name.equals(STEP_NAME)) {
                // 0 => 127 black, 128 => 255 white
                for (int i = 0; i < this.nSlots; i++) {
                    byte x = (i < this.nSlots / 2) ? (byte) 0 : (byte) 255;
                    b[i] = g[i] = r[i] = x;
                }
            } // Step
            else {
                throw new IllegalArgumentException("invalid colour map name: " + name);
            }
            // -------------------------------------------------------------------------------------------


            // -------------------------------------------------------------------------------------------
            // work out whether the table is a grey scale from the gun values
            boolean color = false;
            // Any slot whose guns differ makes the table a colour table. Of the tables built in
            // this branch, only Step passes as grey scale.
            for (int i = 0; i < this.nSlots; i++) {
                if (!(b[i] == g[i] && b[i] == r[i])) {
                    color = true;
                }
            }
            this.greyScale = !color;
            this.cm = new IndexColorModel(8, this.nSlots, r, g, b);
        }

    } // end Constructor


    /**
     * Returns an inverted version of the ColourMapping.
     */
    public ColourMapping invert() {
        // The copy reverses slot order, so slot i becomes slot nSlots - 1 - i. It carries neither
        // the name, which reverts to the default, nor any alpha, because getColour returns opaque
        // colours.
        byte[] r = new byte[nSlots];
        byte[] g = new byte[nSlots];
        byte[] b = new byte[nSlots];
        for (short i = 0; i < this.nSlots; i++) {
            Color col = this.getColour(i);
            r[nSlots - 1 - i] = (byte) col.getRed();
            g[nSlots - 1 - i] = (byte) col.getGreen();
            b[nSlots - 1 - i] = (byte) col.getBlue();
        }
        try {
            return new ColourMapping(r, g, b);
        } catch (InvalidColourMappingException e) {
            // The arrays have this table's slot count, between 1 and 256, so the constructor's
            // checks pass.
            throw new InternalError(e.getMessage());
        }
    } // end invert()


    /**
     * Makes a transparent version of the ColourMapping, with the alpha values set according to the alpha argument.
     * </br>
     * If the zeroTransparent argument is true, the first table entry will be transparent, regardless of the
     * alpha value specified in the alpha argument.
     *
     * @param alpha           the alpha value to set for each table slot.
     * @param zeroTransparent if true, the alpha value for the first table slot is transparent (0), regardless
     *                        of the value specified in the alpha argument.
     * @return a transparent version of the ColourMapping.
     */
    public ColourMapping makeTransparent(byte alpha, boolean zeroTransparent) {
        byte[] a = new byte[nSlots];
        byte[] r = new byte[nSlots];
        byte[] g = new byte[nSlots];
        byte[] b = new byte[nSlots];
        for (int i = 0; i < this.nSlots; i++) {
            // getRGB returns packed ARGB. The shifts below take blue from bits 0-7, green from
            // 8-15 and red from 16-23, and the old alpha is discarded.
            int col = this.cm.getRGB(i);

            if (i == 0 && zeroTransparent) {
                a[i] = (byte) 0;
            } else {
                a[i] = alpha;
            }
            b[i] = (byte) (col & 0xff);
            g[i] = (byte) ((col >> 8) & 0xff);
            r[i] = (byte) ((col >> 8 >> 8) & 0xff);
        }
        // The private constructor skips the checks of the public path and keeps the grey-scale
        // flag. The name is left at the default.
        return new ColourMapping(this.nSlots, new IndexColorModel(8, nSlots, r, g, b, a), this.greyScale);
    } // end makeTransparent()


    /**
     * Private constructor - used by makeTransparent.
     *
     * @param nSlots    the number of colour slots
     * @param cm        the IndexColorModel
     * @param greyScale true if this ColourMapping is a grey scale
     */
    private ColourMapping(short nSlots, IndexColorModel cm, boolean greyScale) {
        this.nSlots = nSlots;
        this.maxIndex = (short) (this.nSlots - 1);
        this.cm = cm;
        this.greyScale = greyScale;
    } // end Constructor


    /**
     * A helper method to read the lookup and create the ColourMapping.
     *
     * @param file the file to read from.
     * @throws InvalidColourMappingException if the colour mapping table cannot be parsed
     * @throws IOException                   if there was a problem reading the file.
     * @throws FileNotFoundException         if the file was not found.
     */
    private static ColourMapping readMappingFile(File file)
            throws InvalidColourMappingException, IOException, FileNotFoundException {

        if (!file.exists())
            throw new FileNotFoundException("colour mapping file " + file.toString() + " not found");

        // The stream is opened before the try, so a failure to open propagates unchanged. Once
        // open, the stream is closed in the finally block, and a failure to close is ignored.
        FileInputStream stream = new FileInputStream(file);

        byte[] r = new byte[MAX_ENTRIES];
        byte[] g = new byte[MAX_ENTRIES];
        byte[] b = new byte[MAX_ENTRIES];

        try {

            // check length for binary file format (must be 3 * MAX_ENTRIES bytes, because
            // the binary format always has 256 slots).
            if (file.length() == 3 * MAX_ENTRIES) {

                // read the red gun bytes
                for (int i = 0; i < MAX_ENTRIES; i++) {
                    // The binary layout is planar: all 256 red bytes, then 256 green, then 256
                    // blue.
                    int result = stream.read();
                    if (result < 0)
                        throw new IOException("unexpected end of input while reading colour mapping");
                    r[i] = (byte) result;
                }

                // read the green gun bytes
                for (int i = 0; i < MAX_ENTRIES; i++) {
                    int result = stream.read();
                    if (result < 0)
                        throw new IOException("unexpected end of input while reading colour mapping");
                    g[i] = (byte) result;
                }

                // read the blue gun bytes
                for (int i = 0; i < MAX_ENTRIES; i++) {
                    int result = stream.read();
                    if (result < 0)
                        throw new IOException("unexpected end of input while reading colour mapping");
                    b[i] = (byte) result;
                }
            } // end binary file

            // must be a text format file
            else {
                // read in the contents of the file
                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                // Only the first 768 numbers are read, in R, G, B order per slot, and anything
                // after them is ignored. Line breaks carry no meaning, and a non-numeric token
                // such as a comma fails the read. A file of exactly 768 bytes is always taken as
                // binary, even if it holds text.
                StreamTokenizer st = new StreamTokenizer(br);
                for (int i = 0; i < MAX_ENTRIES; i++) {
                    for (int j = 0; j < 3; j++) {
                        int token = st.nextToken();
                        if (token == StreamTokenizer.TT_EOF)
                            throw new IOException("premature end of lookup");
                        if (token == StreamTokenizer.TT_NUMBER) {
                            // Values are truncated to int, so 12.5 reads as 12.
                            int value = (int) st.nval;
                            if (value < 0 || value > 255)
                                throw new InvalidColourMappingException("invalid colour map entry: " + value);
                            switch (j) {
                                case 0:
                                    r[i] = (byte) (value & 0xff);
                                    break;
                                case 1:
                                    g[i] = (byte) (value & 0xff);
                                    break;
                                case 2:
                                    b[i] = (byte) (value & 0xff);
                                    break;
                                default:
                                    throw new InternalError("invalid colour table index: " + j);
                            }
                        } else {
                            throw new IOException("couldn't parse colour entry value: " + st.toString());
                        }
                    }
                }
                // OK, file processed
            } // end else

            // Tables read from a file always have 256 slots.
            return new ColourMapping(r, g, b);
        } catch (IOException e) {
            // IOExceptions, including a premature end of input, are rethrown with a prefix to the
            // message. The original exception type is not kept.
            throw new IOException("error reading colour mapping: " + e.getMessage());
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

    } // end readMappingFile()


    /**
     * Adds a ColourMapping to the user ColourMappings,
     * from a colour mapping table stored on disk.
     * <p>
     * The actual file formats supported are:
     * <ul>
     * <li>Colour mapping files with 256 lines of 3 numbers in the range 0 - 255, per line,
     * separated by one or more whitespace characters (e.g. space,
     * single TAB characters, whitespace, CR, NL). The order of components is Red, Green, Blue.
     * <li>Colour mapping files of exactly 256 * 3 bytes: 256 red entries, 256 green entries, 256 blue entries.
     * </ul>
     * </p>
     * <p>
     * The colour lookup tables read from file always have 256 slots.
     * </p>
     *
     * @param parent the parent Component to use as a parent for modal dialogs.
     * @throws InvalidColourMappingException if the colour mapping table cannot be parsed
     * @throws IOException                   if there was a problem reading the file.
     * @throws FileNotFoundException         if the file was not found.
     * @throws CancelledException            if the operation was cancelled
     */
    public static ColourMapping addUserColourMapping(Component parent)
            throws InvalidColourMappingException, FileNotFoundException, IOException, CancelledException {

        // get the input file name
        JFileChooser fd = new JFileChooser();
        fd.setDialogTitle("Choose colour mapping file");
        fd.setDialogType(JFileChooser.OPEN_DIALOG);
        // The file is read and validated before the user is asked for a name, so an invalid file
        // fails without a prompt.
        int result = fd.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            ColourMapping cmap = ColourMapping.readMappingFile(fd.getSelectedFile());  // may throw InvalidColourMappingException

            // get a name for this colour mapping
            String mappingName = null;
            // The first pass has no name yet and goes straight to the prompt. An empty or
            // all-blank name prompts again, and Cancel (null) ends the loop with
            // CancelledException.
            do {
                if (mappingName != null && mappingName.length() != 0) {
                    // make sure mappingName hasn't been used
                    synchronized (userMappings) {
                        // The ':' check, duplicate check, add and save all run under the
                        // userMappings lock, so two callers cannot both claim one name.
                        // saveUserMappings relies on the caller holding this lock. A ':' in a name
                        // would be split there by parseUserMapping on reload.
                        if (mappingName.indexOf(':') > -1) {
                            throw new InvalidColourMappingException("colour map name contains illegal character \":\"");
                        }
                        for (Iterator it = userMappings.iterator(); it.hasNext(); ) {
                            ColourMapping aCmap = (ColourMapping) it.next();
                            // Names are compared case-sensitively. A duplicate raises an exception
                            // rather than prompting again.
                            if (mappingName.equals(aCmap.name)) {
                                throw new InvalidColourMappingException("colour map name is already in use");
                            }
                        }
                        // mappingName not used - OK
                        // install the ColourMapping
                        cmap.name = mappingName;
                        userMappings.add(cmap);
                        saveUserMappings();
                    } // end synchronized userMaps
                    return cmap;
                }
                mappingName = JOptionPane.showInputDialog(parent,
                        "Please enter a name for this colour mapping:");
                if (mappingName != null)
                    mappingName = mappingName.trim();
            }
            while (mappingName != null);
            throw new CancelledException("cancelled");
        } else {
            throw new CancelledException("cancelled");
        }
    } // end addUserColourMapping()


    /**
     * Removes a ColourMapping from the List of user colour mappings.
     *
     * @param cmap the ColourMapping to remove.
     */
    public static void deleteUserColourMapping(ColourMapping cmap) {
        synchronized (userMappings) {
            // List.remove uses equals, which compares colours only, so this removes the first user
            // mapping with identical entries, whatever its name. Saving under the same lock keeps
            // the stored copy in step.
            userMappings.remove(cmap);
            ColourMapping.saveUserMappings();
        }
    } // deleteUserColourMapping


    /**
     * Forms a colour image with a given ColourMapping.
     * <p>
     * If the contrast is zero, all pixels in the image will be given the highest colour table index (if the invert
     * flag is false).
     * </p>
     *
     * @param w            the width of the image.
     * @param h            the height of the image.
     * @param a            the image pixels. For the <code>BYTE</code> data types, values are signed and the full range
     *                     (-128 to 127) is used in conjunction with the min parameter.
     * @param offset       The offset from index 0 of the array to the first pixel of the image
     * @param t            the pixel data type
     * @param pix          the array of pixel intensities (0 - 255) to fill
     * @param min          the minimum value to use for the colour map.
     * @param max          the maximum value to use for the colour map.
     * @param invert       if true the colour table will be inverted
     * @param m            if not null, only build colour table entries for pixels set in the mask
     * @param interpolate  if true quadruple the image size using the second F.A.S.T. interpolation algorithm
     * @param complexMode  the complex mode to use, if appropriate
     * @throws IllegalArgumentException if the pixel data type is not supported.
     */
    public void colourLookup(int w, int h, Object a, int offset, PixelDataType t, byte pix[],
                             double min, double max, boolean invert, BitSet m,
                             boolean interpolate, ComplexMode complexMode)
            throws IllegalArgumentException {
        double range;

        // work out the range and make sure it is in bounds
        range = max - min;
        // A window with max below min is treated as zero width.
        if (range < 0)
            range = 0;

        // A zero-width window fills every entry of pix with maxIndex, at either output size, and
        // returns before the mask and inversion steps. So invert and m have no effect in this
        // case.
        if (range == 0) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // imSize counts source pixels. With interpolation, pix must hold 4 * imSize entries.
        final int imSize = w * h;

        if (t == PixelDataType.BINARY) {
            // Integer types get min and range rounded to the nearest whole number. A window of
            // width 0.4 therefore reaches the helper as 0, and the helper fills pix with maxIndex.
            // BINARY, BYTE and UBYTE also narrow both values to short.
            this.lookupBinaryPixels(w, h, (BitSet) a, offset, pix, (short) StrictMath.round(min), (short) StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.BYTE) {
            this.lookupSignedBytes(w, h, (byte[]) a, offset, pix, (short) StrictMath.round(min), (short) StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.UBYTE) {
            this.lookupUnsignedBytes(w, h, (byte[]) a, offset, pix, (short) StrictMath.round(min), (short) StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.SHORT) {
            this.lookupSignedShorts(w, h, (short[]) a, offset, pix, (short) StrictMath.round(min), (int) StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.USHORT) {
            this.lookupUnsignedShorts(w, h, (short[]) a, offset, pix, (int) StrictMath.round(min), (int) StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.INT) {
            this.lookupInts(w, h, (int[]) a, offset, pix, (int) StrictMath.round(min), StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.UINT) {
            this.lookupUnsignedInts(w, h, (int[]) a, offset, pix, StrictMath.round(min), StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.LONG) {
            this.lookupLongs(w, h, (long[]) a, offset, pix, StrictMath.round(min), StrictMath.round(range), interpolate);
        } else if (t == PixelDataType.FLOAT) {
            this.lookupFloats(w, h, (float[]) a, offset, pix, (float) min, (float) range, interpolate);
        } else if (t == PixelDataType.DOUBLE) {
            this.lookupDoubles(w, h, (double[]) a, offset, pix, min, range, interpolate);
        } else if (t == PixelDataType.COMPLEX) {
            // COMPLEX data holds interleaved real and imaginary floats, so pixel k sits at z[2k]
            // and z[2k + 1]. The offset is counted in complex pixels and is therefore doubled.
            float[] z = (float[]) a; // the complex values

            // Only imSize values are extracted, starting at the first image pixel, so the lookup
            // below is given offset 0 and never reads z directly.
            float[] pixFloats = new float[imSize]; // the magnitude, phase, real or imaginary values
            if (complexMode == ComplexMode.REAL) {
                int j = 2 * offset;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixFloats[i] = z[j];
            } else if (complexMode == ComplexMode.IMAGINARY) {
                int j = 2 * offset + 1;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixFloats[i] = z[j];
            } else if (complexMode == ComplexMode.MAGNITUDE) {
                int j = 2 * offset;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixFloats[i] = (float) StrictMath.sqrt(z[j] * z[j] + z[j + 1] * z[j + 1]);
            } else { // PHASE
                // Any other mode, null included, gives the phase atan2(imaginary, real), in
                // radians between -pi and pi.
                int j = 2 * offset;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixFloats[i] = (float) StrictMath.atan2(z[j + 1], z[j]);
            }

            // now do the lookup
            lookupFloats(w, h, pixFloats, 0, pix, (float) min, (float) range, interpolate);
        } else if (t == PixelDataType.DOUBLECOMPLEX) {
            double[] z = (double[]) a; // the complex values

            double[] pixDoubles = new double[imSize]; // the magnitude, phase, real or imaginary values
            if (complexMode == ComplexMode.REAL) {
                int j = 2 * offset;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixDoubles[i] = z[j];
            } else if (complexMode == ComplexMode.IMAGINARY) {
                int j = 2 * offset + 1;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixDoubles[i] = z[j];
            } else if (complexMode == ComplexMode.MAGNITUDE) {
                int j = 2 * offset;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixDoubles[i] = StrictMath.sqrt(z[j] * z[j] + z[j + 1] * z[j + 1]);
            } else { // PHASE
                int j = 2 * offset;
                for (int i = 0; i < imSize; i++, j += 2)
                    pixDoubles[i] = StrictMath.atan2(z[j + 1], z[j]);
            }

            // now do the lookup
            lookupDoubles(w, h, pixDoubles, 0, pix, min, range, interpolate);
        } else {
            throw new IllegalArgumentException("cannot lookup colour of " + t.toString() + " pixels");
        }

        if (m != null) {
            // mask is passed - ensure that masked-out areas get the level of a zero-valued pixel
            short nullLevel = (short) (0d - (min * maxIndex) / range);
            // nullLevel is the index a pixel of value 0 would get under this window, computed in
            // double and truncated toward zero. For example, min = -100, range = 400 and maxIndex
            // = 255 give 100 * 255 / 400 = 63.75, so 63. The clamps keep it in 0..maxIndex when
            // zero lies outside the window.
            if (nullLevel < 0) nullLevel = 0;
            if (nullLevel > maxIndex) nullLevel = maxIndex;
            byte nullByte = (byte) (nullLevel & 0xff);

            if (interpolate) {
                final int twiceW = 2 * w;
                for (int y = 0; y < h; y++) {
                    final int wy = w * y;
                    for (int x = 0; x < w; x++) {
                        if (!m.get(wy + x)) {
                            // In the interpolated output, which is 2w wide, source pixel (x, y)
                            // owns the 2 x 2 block whose top-left corner is row 2y, column 2x, and
                            // 4 * w * y is the start of output row 2y. The mask is indexed from 0
                            // for the first image pixel, independent of offset.
                            final int wyXTimes4 = 4 * wy + 2 * x;
                            pix[wyXTimes4] = nullByte;
                            pix[wyXTimes4 + 1] = nullByte;
                            pix[wyXTimes4 + twiceW] = nullByte;
                            pix[wyXTimes4 + twiceW + 1] = nullByte;
                        } // end if
                    } // end for x
                } // end for y
            } // end if
            else {
                for (int i = 0; i < imSize; i++)
                    if (!m.get(i)) {
                        pix[i] = nullByte;
                    } // end if
            } // end else
        } // end if


        if (invert) {
            // invert colour table
            for (int i = 0; i < pix.length; i++) {
                // Bitwise NOT of the index byte gives 255 minus the index, so with a 256-slot
                // table index 10 becomes 245 and 0 becomes 255. Inversion runs after the mask
                // step, so masked-out pixels are inverted along with the rest. It covers every
                // entry of pix, interpolated or not.
                pix[i] = (byte) ((~pix[i]) & 0xFFFFFFFF);
            } // end for i
        } // end if

    } // end colourLookup()


    /**
     * A helper method to lookup the colours of a BINARY image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image pixels.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupBinaryPixels(int w, int h, BitSet a, int offset, byte pix[], short min, short range,
                                    boolean interpolate) {

        int i, x, y;

        // set the colour values for minimum and maximum entries
        byte minEntry = min > 0 ? (byte) (maxIndex & 0xff) : (byte) 0;   // 1-bit image
        // A clear bit is treated as 0 and a set bit as 1. A clear bit gets maxIndex (minEntry
        // above) only when min is above 0, and a set bit gets maxIndex when min + range is at
        // least 1; otherwise each gets 0.
        byte maxEntry = (min + range) >= 1 ? (byte) (maxIndex & 0xff) : (byte) 0;

        if (interpolate) {
            // each pixel is replicated into a 2 x 2 block
            int indexPix = 0;
            for (y = 0; y < h; y++) {
                // Each source pixel is copied unweighted into the 2 x 2 block at output row 2y,
                // column 2x. Unlike the other types there is no edge copying, because all 4 * w *
                // h entries are written here.
                i = y * w * 4;
                for (x = 0; x < w; x++, indexPix++, i += 2) {
                    pix[i] = (a.get(offset + indexPix)) ? maxEntry : minEntry;
                    pix[i + 1] = pix[i];
                    pix[i + w * 2] = pix[i];
                    pix[i + w * 2 + 1] = pix[i];
                } // end for x loop
            }
        } // end if interpolate

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                pix[i++] = (a.get(indexPix++)) ? maxEntry : minEntry;
            } // end while
        } // end else

    } // end lookupBinaryPixels()


    /**
     * A helper method to lookup the colours of a BYTE (signed byte) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupSignedBytes(int w, int h, byte[] a, int offset, byte pix[], short min, short range,
                                   boolean interpolate) {
        int i, x, y;
        short value;

        // colourLookup already returns for a zero window, but range here has been rounded. A
        // positive window narrower than 0.5 arrives as 0 and is handled here instead.
        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the max value from the min and range
        short max = (short) (min + range);

        if (interpolate) {
            final int w2 = w * 2;
            byte v1, v2, v3, v4;
            // The interpolated output is 2w x 2h, so pix must hold 4 * w * h entries. Each pass
            // reads source rows y and y + 1, which is why the loop stops one row short. The source
            // needs at least two rows and two columns for any value to be computed.
            for (y = 0; y < h - 1; y++) {
                // This is output row 2y + 1, column 1. The four values derived from source pixels
                // (x, y), (x + 1, y), (x, y + 1) and (x + 1, y + 1) land at rows 2y + 1 and 2y +
                // 2, columns 2x + 1 and 2x + 2. Column 0, column 2w - 1, row 0 and row 2h - 1 are
                // not reached here; they are copied from their neighbours afterwards.
                i = (2 * y + 1) * w2 + 1;
                byte y1, y2;
                int indexPix = offset + y * w;
                // y1 and y2 hold the left-hand pair of the 2 x 2 neighbourhood. They are shifted
                // right at the end of each step, so each source pixel is read once per row pair.
                y1 = a[indexPix];
                y2 = a[indexPix + w];
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    v2 = a[indexPix + w];
                    v3 = a[indexPix + 1];
                    v4 = a[indexPix + w + 1];

                    // copy first pixel
                    v1 = (byte) ((9 * y1 + 3 * (v2 + v3) + v4) / 16);
                    // The weights 9, 3, 3, 1 over 16 place each output value a quarter of the way
                    // from its nearest source pixel towards the others. For example, y1 = 0, v2 =
                    // v3 = 0 and v4 = 16 give 1 for the first value and 9 for the fourth. The
                    // weighted sum is formed in int, and the average of byte values fits back into
                    // a byte.
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((short) (v1 - min) * maxIndex / range);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (byte) ((9 * v3 + 3 * (y1 + v4) + v2) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((short) (v1 - min) * maxIndex / range);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (byte) ((9 * y2 + 3 * (y1 + v4) + v3) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((short) (v1 - min) * maxIndex / range);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (byte) ((9 * v4 + 3 * (v2 + v3) + y1) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((short) (v1 - min) * maxIndex / range);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                // (2y + 2) * w2 - 1 is the last entry of row 2y + 1, and (2y + 3) * w2 - 1 the
                // last of row 2y + 2. Each copies its left neighbour, just as column 0 copies
                // column 1 above.
                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                // Row 0 copies row 1, and row 2h - 1 copies row 2h - 2, both rows the loop wrote.
                // This must run after the row loop has finished.
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = (short) a[indexPix++];
                // Signed data is compared as -128 to 127. At or below min gives index 0, and at or
                // above min + range gives maxIndex. Between them the index is (value - min) *
                // maxIndex / range; for example, min = 100, range = 200 and value 200 give 100 *
                // 255 / 200 = 127.
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    pix[i++] = (byte) ((((short) (value - min) * maxIndex / range)) & 0xff);
                }
            } // end while
        } // end else

    } // end lookupSignedBytes()


    /**
     * A helper method to lookup the colours of a UBYTE (unsigned byte) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupUnsignedBytes(int w, int h, byte[] a, int offset, byte pix[], short min, short range,
                                     boolean interpolate) {
        int i, x, y;
        short value;

        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the max value from the min and range
        short max = (short) (min + range);

        if (interpolate) {
            final int w2 = w * 2;
            short v1, v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;
                y1 = (short) (a[indexPix] & 0xff);
                y2 = (short) (a[indexPix + w] & 0xff);
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    // & 0xff reads each byte as 0 to 255, so (byte) -1 becomes 255. The layout and
                    // weights are the same as in lookupSignedBytes.
                    v2 = (short) (a[indexPix + w] & 0xff);
                    v3 = (short) (a[indexPix + 1] & 0xff);
                    v4 = (short) (a[indexPix + w + 1] & 0xff);

                    // copy first pixel
                    v1 = (short) ((9 * y1 + 3 * (v2 + v3) + v4) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (short) ((9 * v3 + 3 * (y1 + v4) + v2) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (short) ((9 * y2 + 3 * (y1 + v4) + v3) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (short) ((9 * v4 + 3 * (v2 + v3) + y1) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = (short) (a[indexPix++] & 0xff);
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    pix[i++] = (byte) ((((value - min) * maxIndex / range)) & 0xff);
                }
            } // end while
        } // end else

    } // end lookupUnsignedBytes()


    /**
     * Lookup the colours of a SHORT (signed short) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupSignedShorts(int w, int h, short[] a, int offset, byte pix[], short min, int range,
                                    boolean interpolate) {
        int i, x, y;
        short value;

        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the max value from the min and range
        short max = (short) (min + range);

        if (interpolate) {
            final int w2 = w * 2;
            short v1, v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;
                // Neighbours are held as short, but the 9-3-3-1 sum is formed in int, so 16 *
                // 32767 cannot overflow before the division by 16.
                y1 = a[indexPix];
                y2 = a[indexPix + w];
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    v2 = a[indexPix + w];
                    v3 = a[indexPix + 1];
                    v4 = a[indexPix + w + 1];

                    // copy first pixel
                    v1 = (short) ((9 * y1 + 3 * (v2 + v3) + v4) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (short) ((9 * v3 + 3 * (y1 + v4) + v2) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (short) ((9 * y2 + 3 * (y1 + v4) + v3) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (short) ((9 * v4 + 3 * (v2 + v3) + y1) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = a[indexPix++];
                // Signed shorts are compared as -32768 to 32767, with the same window rule as the
                // byte case.
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    pix[i++] = (byte) ((((value - min) * maxIndex / range)) & 0xff);
                }
            } // end while
        } // end else

    } // end lookupSignedShorts()


    /**
     * Lookup the colours of a USHORT (unsigned short) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupUnsignedShorts(int w, int h, short[] a, int offset, byte pix[], int min, int range,
                                      boolean interpolate) {
        int i, x, y;
        int value;

        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the max value from the min and range
        int max = min + range;

        if (interpolate) {
            final int w2 = w * 2;
            int v1, v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;
                // & 0xffff reads each element as 0 to 65535, so (short) -1 becomes 65535. int
                // arithmetic holds 16 * 65535 without overflow.
                y1 = a[indexPix] & 0xffff;
                y2 = a[indexPix + w] & 0xffff;
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    v2 = a[indexPix + w] & 0xffff;
                    v3 = a[indexPix + 1] & 0xffff;
                    v4 = a[indexPix + w + 1] & 0xffff;

                    // copy first pixel
                    v1 = (9 * y1 + 3 * (v2 + v3) + v4) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (9 * v3 + 3 * (y1 + v4) + v2) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (9 * y2 + 3 * (y1 + v4) + v3) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (9 * v4 + 3 * (v2 + v3) + y1) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = a[indexPix++] & 0xffff;
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    pix[i++] = (byte) ((((value - min) * maxIndex / range)) & 0xff);
                }
            } // end while
        } // end else

    } // end lookupUnsignedShorts()


    /**
     * Lookup the colours of a INT (signed integer) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupInts(int w, int h, int[] a, int offset, byte pix[], int min, long range,
                            boolean interpolate) {
        int i, x, y;
        int value;

        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the max value from the min and range
        long max = min + range;

        if (interpolate) {
            final int w2 = w * 2;
            long v1, v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;
                // Neighbours are widened to long because the weighted sum can reach 16 times
                // Integer.MAX_VALUE, beyond int. The average itself fits in an int again.
                y1 = a[indexPix];
                y2 = a[indexPix + w];
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    v2 = a[indexPix + w];
                    v3 = a[indexPix + 1];
                    v4 = a[indexPix + w + 1];

                    // copy first pixel
                    v1 = (int) ((9 * y1 + 3 * (v2 + v3) + v4) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((long) ((int) v1 - min) * maxIndex / range);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (int) ((9 * v3 + 3 * (y1 + v4) + v2) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((long) ((int) v1 - min) * maxIndex / range);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (int) ((9 * y2 + 3 * (y1 + v4) + v3) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((long) ((int) v1 - min) * maxIndex / range);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (int) ((9 * v4 + 3 * (v2 + v3) + y1) / 16);
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((long) ((int) v1 - min) * maxIndex / range);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = a[indexPix++];
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    // The multiplication by maxIndex is done in long. A difference of 10,000,000
                    // times 255 is 2,550,000,000, past Integer.MAX_VALUE.
                    pix[i++] = (byte) (((int) ((long) (value - min) * maxIndex / range)) & 0xff);
                }
            } // end while
        } // end else

    } // end lookupInts()


    /**
     * Lookup the colours of a UINT (unsigned integer) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupUnsignedInts(int w, int h, int[] a, int offset, byte pix[], long min, long range,
                                    boolean interpolate) {
        int i, x, y;
        long maxIndexLong = maxIndex;
        long value;

        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the max value from the min and range
        long max = min + range;

        if (interpolate) {
            final int w2 = w * 2;
            long v1, v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;
                // & 0xffffffffL reads each element as 0 to 4294967295, so -1 becomes 4294967295,
                // and all window arithmetic stays in long.
                y1 = a[indexPix] & 0xffffffffl;
                y2 = a[indexPix + w] & 0xffffffffl;
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    v2 = a[indexPix + w] & 0xffffffffl;
                    v3 = a[indexPix + 1] & 0xffffffffl;
                    v4 = a[indexPix + w + 1] & 0xffffffffl;

                    // copy first pixel
                    v1 = (9 * y1 + 3 * (v2 + v3) + v4) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (9 * v3 + 3 * (y1 + v4) + v2) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (9 * y2 + 3 * (y1 + v4) + v3) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (9 * v4 + 3 * (v2 + v3) + y1) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * maxIndex / range);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = a[indexPix++] & 0xffffffffl;
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    pix[i++] = (byte) ((((value - min) * maxIndexLong / range)) & 0xff);
                }
            } // end while
        } // end else

    } // end lookupUnsignedInts()


    /**
     * Lookup the colours of a LONG (signed long) image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupLongs(int w, int h, long[] a, int offset, byte pix[], long min, long range,
                             boolean interpolate) {
        int i, x, y;
        long value;

        if (range == 0d) {
            Arrays.fill(pix, (byte) (this.maxIndex & 0xff));
            return;
        }

        // work out the scale and the max value from the min and range
        float scale = (float) this.maxIndex / (float) range;
        // A float scale replaces integer division because (value - min) * maxIndex could overflow
        // a long for very wide windows. For example, range 1e18 gives a scale of 2.55e-16. Results
        // are truncated toward zero when narrowed.
        long max = min + range;

        if (interpolate) {
            final int w2 = w * 2;
            long v1, v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;
                y1 = a[indexPix];
                y2 = a[indexPix + w];
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    short nullValue;

                    v2 = a[indexPix + w];
                    v3 = a[indexPix + 1];
                    v4 = a[indexPix + w + 1];

                    // copy first pixel
                    v1 = (9 * y1 + 3 * (v2 + v3) + v4) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * scale);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    v1 = (9 * v3 + 3 * (y1 + v4) + v2) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * scale);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    v1 = (9 * y2 + 3 * (y1 + v4) + v3) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * scale);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    v1 = (9 * v4 + 3 * (v2 + v3) + y1) / 16;
                    if (v1 <= min) nullValue = (short) 0;
                    else if (v1 >= max) nullValue = maxIndex;
                    else nullValue = (short) ((v1 - min) * scale);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = a[indexPix++];
                if (value <= min) {
                    pix[i++] = (byte) 0;
                } else if (value >= max) {
                    pix[i++] = (byte) (maxIndex & 0xff);
                } else {
                    pix[i++] = (byte) ((((int) ((value - min) * scale)) & 0xff));
                }
            } // end while
        } // end else

    } // end lookupLongs()


    /**
     * Lookup the colours of a FLOAT image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the pixels of the image.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels of the ColourImage to fill.
     * @param min         the minimum value in the image (from which scaling is done).
     * @param range       the range of the image (max - min).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupFloats(int w, int h, float[] a, int offset, byte pix[], float min, float range,
                              boolean interpolate) {
        int i, x, y;
        float value;

        // work out the scale from the range
        float scale = this.maxIndex / range;

        // Precondition: range must be nonzero, since scale would otherwise be infinite.
        // colourLookup returns early for a zero window.
        if (interpolate) {
            final int w2 = w * 2;
            float v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                short nullValue;

                int indexPix = offset + y * w;
                y1 = a[indexPix];
                y2 = a[indexPix + w];
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    v2 = a[indexPix + w];
                    v3 = a[indexPix + 1];
                    v4 = a[indexPix + w + 1];

                    // copy first pixel
                    value = ((9F * y1 + 3F * (v2 + v3) + v4) / 16F - min) * scale;
                    // Values are clamped to 0..maxIndex before narrowing. (short) truncates toward
                    // zero, so 254.9 gives 254. NaN fails both tests and narrows to 0, so NaN
                    // pixels get index 0.
                    if (value < 0) value = 0F;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    value = ((9F * v3 + 3F * (y1 + v4) + v2) / 16F - min) * scale;
                    if (value < 0) value = 0F;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    value = ((9F * y2 + 3F * (y1 + v4) + v3) / 16F - min) * scale;
                    if (value < 0) value = 0F;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    value = ((9F * v4 + 3F * (v2 + v3) + y1) / 16F - min) * scale;
                    if (value < 0) value = 0F;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                // The rule is the same without interpolation: negative gives 0, above maxIndex
                // gives maxIndex, and anything else is truncated. A NaN pixel fails both tests and
                // ends up at index 0.
                value = (a[indexPix++] - min) * scale;
                if (value < 0F) {
                    pix[i++] = 0;
                } else if (value > maxIndex) {
                    pix[i++] = (byte) (maxIndex & 0xFF);
                } else {
                    pix[i++] = (byte) ((short) (value) & 0xFF);
                }

            } // end while
        } // end else

    } // end lookupFloats()


    /**
     * Lookup the colours of a DOUBLE image.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image data.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the pixels to fill.
     * @param min         the minimum value to use for the colour map.
     * @param range       the contrast (window).
     * @param interpolate if true then to the F.A.S.T. 2X interpolation to the pixels.
     */
    private void lookupDoubles(int w, int h, double[] a, int offset, byte pix[], double min, double range,
                               boolean interpolate) {
        int i, x, y;
        double value;

        // work out the scale from the range
        double scale = this.maxIndex / range;

        // As in lookupFloats, range must be nonzero, the layout is 2w x 2h, and NaN values end up
        // at index 0.
        if (interpolate) {
            final int w2 = w * 2;
            double v2, v3, v4, y1, y2;
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                short nullValue;

                int indexPix = offset + y * w;
                y1 = a[indexPix];
                y2 = a[indexPix + w];
                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    v2 = a[indexPix + w];
                    v3 = a[indexPix + 1];
                    v4 = a[indexPix + w + 1];

                    // copy first pixel
                    value = ((9D * y1 + 3D * (v2 + v3) + v4) / 16D - min) * scale;
                    if (value < 0) value = 0D;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i] = (byte) (nullValue & 0xff);

                    // Copy second pixel
                    value = ((9D * v3 + 3D * (y1 + v4) + v2) / 16D - min) * scale;
                    if (value < 0) value = 0D;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i + 1] = (byte) (nullValue & 0xff);

                    // Copy third pixel
                    value = ((9D * y2 + 3D * (y1 + v4) + v3) / 16D - min) * scale;
                    if (value < 0) value = 0D;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i + w2] = (byte) (nullValue & 0xff);

                    // Copy fourth pixel
                    value = ((9D * v4 + 3D * (v2 + v3) + y1) / 16D - min) * scale;
                    if (value < 0) value = 0D;
                    if (value > maxIndex) value = maxIndex;
                    nullValue = (short) (value);
                    pix[i + w2 + 1] = (byte) (nullValue & 0xff);

                    y1 = v3;
                    y2 = v4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            int indexPix = offset;
            while (i < w * h) {
                value = (a[indexPix++] - min) * scale;
                if (value < 0D) {
                    pix[i++] = 0;
                } else if (value > maxIndex) {
                    pix[i++] = (byte) (maxIndex & 0xFF);
                } else {
                    pix[i++] = (byte) ((short) (value) & 0xFF);
                }

            } // end while
        } // end else

    } // end lookupDoubles()


    /**
     * Lookup an array of byte RGB pixels and return RGB pixels as packed integers.
     * <p>
     * The input data must be band-interlaced R,G,B.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image pixels.
     * @param offset      The offset from index 0 of the array to the first pixel of the image
     * @param pix         the array of pixel values packed as ARGB into integers. Cannot be null.
     * @param min         the minimum value to use for the colour map.
     * @param max         the max value to use for the colour map.
     * @param invert      if true the colour table will be inverted
     * @param m           if not null, only build colour table entries for pixels set in the mask
     * @param interpolate if true quadruple the image size using the second F.A.S.T. interpolation algorithm
     * @param alpha       the alpha value to apply to every pixel.
     * @param clearBlack  if true, clear RGB pixel values 0 to completely transparent.
     */
    public static void colourLookupRGBInterlaced(int w, int h, byte a[], int offset, int pix[],
                                                 short min, short max, boolean invert, BitSet m,
                                                 boolean interpolate, byte alpha, boolean clearBlack) {
        int i, x, y; // counters

        // the alpha value shifted into the most significant byte
        int alphaShifter = alpha;
        // alpha is sign-extended when widened to int, but the shift moves the extra bits out. For
        // example, (byte) 0x80 becomes 0x80000000.
        alphaShifter <<= 24;

        // work out range from the min and max values
        short range = (short) (max - min);
        // A window of zero or negative width becomes 1, so the divisions by range cannot divide by
        // zero. For example, min 100 and max 50 give range 1: 100 maps to 0 and 101 or more
        // saturates at 255.
        if (range < 1) range = 1;

        // if the inversion flag is true, invert the range
        // and reset the minimum value
        if (invert) {
            // With the range negated and min moved to max, (v - max) * 255 / -range sends max to 0
            // and the old min to 255. For example, min 0, max 255 and v 55 give (55 - 255) * 255 /
            // -255 = 200. The negative range also keeps an inverted request off the
            // straight-through path below.
            range = (short) (range * -1);
            min = max;
        }

        if (interpolate) {
            final int w2 = w * 2;

            int red1, green1, blue1;  // top-left neighbour
            int red2, green2, blue2;  // bottom-left neighbour
            int red3, green3, blue3;  // top-right neighbour
            int red4, green4, blue4;  // bottom-right neighbour
            int red5, green5, blue5;  // interpolated values
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;

                // Pixel k occupies a[3k], a[3k + 1] and a[3k + 2] as red, green and blue. The
                // offset is counted in pixels.
                red1 = a[3 * indexPix + 0] & 0xff;
                green1 = a[3 * indexPix + 1] & 0xff;
                blue1 = a[3 * indexPix + 2] & 0xff;

                red2 = a[3 * (indexPix + w) + 0] & 0xff;
                green2 = a[3 * (indexPix + w) + 1] & 0xff;
                blue2 = a[3 * (indexPix + w) + 2] & 0xff;

                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    red3 = a[3 * (indexPix + 1) + 0] & 0xff;
                    green3 = a[3 * (indexPix + 1) + 1] & 0xff;
                    blue3 = a[3 * (indexPix + 1) + 2] & 0xff;

                    red4 = a[3 * (indexPix + w + 1) + 0] & 0xff;
                    green4 = a[3 * (indexPix + w + 1) + 1] & 0xff;
                    blue4 = a[3 * (indexPix + w + 1) + 2] & 0xff;

                    // Copy first pixel
                    red5 = ((9 * red1 + 3 * (red3 + red2) + red4) / 16 - min) * 255 / range;
                    green5 = ((9 * green1 + 3 * (green3 + green2) + green4) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue1 + 3 * (blue3 + blue2) + blue4) / 16 - min) * 255 / range;
                    // Each channel is windowed and clamped to 0..255 on its own before packing, so
                    // no channel can spill into a neighbouring byte of the packed int.
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // Copy second pixel
                    red5 = ((9 * red3 + 3 * (red1 + red4) + red2) / 16 - min) * 255 / range;
                    green5 = ((9 * green3 + 3 * (green1 + green4) + green2) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue3 + 3 * (blue1 + blue4) + blue2) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + 1] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // Copy third pixel
                    red5 = ((9 * red2 + 3 * (red1 + red4) + red3) / 16 - min) * 255 / range;
                    green5 = ((9 * green2 + 3 * (green1 + green4) + green3) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue2 + 3 * (blue1 + blue4) + blue3) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + w2] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // Copy fourth pixel
                    red5 = ((9 * red4 + 3 * (red3 + red2) + red1) / 16 - min) * 255 / range;
                    green5 = ((9 * green4 + 3 * (green3 + green2) + green1) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue4 + 3 * (blue3 + blue2) + blue1) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + w2 + 1] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // prepare for next iteration
                    red1 = red3;
                    green1 = green3;
                    blue1 = blue3;

                    red2 = red4;
                    green2 = green4;
                    blue2 = blue4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            // min 0 with range 255 is the identity window, so the bytes are packed unchanged. An
            // inverted window has a negative range and never takes this path.
            if (min == 0 && range == 255) {
                // straight through RGB lookup, no arithmetic needed
                for (; i < w * h; i++) {
                    pix[i] = alphaShifter | (a[3 * (offset + i) + 0] & 0xff) << 16
                            | (a[3 * (offset + i) + 1] & 0xff) << 8
                            | a[3 * (offset + i) + 2] & 0xff;
                }
            } else {
                // need arithmetic
                while (i < w * h) {
                    // For example, min 50, max 150 and v 100 give (100 - 50) * 255 / 100 = 127.
                    // Integer division truncates toward zero, and the clamps below catch values
                    // outside 0..255.
                    int red = ((a[3 * (offset + i) + 0] & 0xff) - min) * 255 / range;
                    int green = ((a[3 * (offset + i) + 1] & 0xff) - min) * 255 / range;
                    int blue = ((a[3 * (offset + i) + 2] & 0xff) - min) * 255 / range;
                    if (red > 255) red = 255;
                    if (red < 0) red = 0;
                    if (green > 255) green = 255;
                    if (green < 0) green = 0;
                    if (blue > 255) blue = 255;
                    if (blue < 0) blue = 0;
                    pix[i++] = alphaShifter | red << 16 | green << 8 | blue;
                } // end while
            } // end need arithmetic
        } // end non-interpolated version

        // Masked-out pixels become black carrying the requested alpha. The mask is indexed from 0
        // for the first image pixel, independent of offset. In interpolated output it covers the 2
        // x 2 block at row 2y, column 2x.
        if (m != null) {
            // mask is passed - ensure that masked-out areas are transparent
            if (interpolate) {
                final int twiceW = 2 * w;
                for (y = 0; y < h; y++) {
                    final int wy = w * y;
                    for (x = 0; x < w; x++) {
                        if (!m.get(wy + x)) {
                            final int wyXTimes4 = 4 * wy + 2 * x;
                            pix[wyXTimes4] = alphaShifter;
                            pix[wyXTimes4 + 1] = alphaShifter;
                            pix[wyXTimes4 + twiceW] = alphaShifter;
                            pix[wyXTimes4 + twiceW + 1] = alphaShifter;
                        } // end if
                    } // end for x
                } // end for y
            } // end if
            else {
                for (i = 0; i < w * h; i++) {
                    if (!m.get(i)) pix[i] = alphaShifter;
                } // end if

            } // end else
        } // end if doing mask stuff

        // This runs after the mask step, so masked-out pixels, whose RGB is zero, become fully
        // transparent too. So does any pixel whose three channels all windowed to 0. It scans the
        // whole pix array, including every entry of the enlarged interpolated image.
        if (clearBlack)
            clearTransparentBlack(pix);

    } // end colourLookupRGBInterlaced()


    /**
     * Lookup an array of byte RGB pixels and return RGB pixels as packed integers.
     * <p>
     * The input data must be band-separated R,G,B, with each plane occupying one third of the input array.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image pixels.
     * @param offset      The offset from the start of each plane to the first pixel of the image
     * @param pix         the array of pixel values packed as ARGB into integers. Cannot be null.
     * @param min         the minimum value to use for the colour map.
     * @param max         the max value to use for the colour map.
     * @param invert      if true the colour table will be inverted
     * @param m           if not null, only build colour table entries for pixels set in the mask
     * @param interpolate if true quadruple the image size using the second F.A.S.T. interpolation algorithm
     * @param alpha       the alpha value to apply to every pixel.
     * @param clearBlack  if true, clear RGB pixel values 0 to completely transparent.
     */
    public static void colourLookupRGBByPlane(int w, int h, byte a[], int offset, int pix[],
                                              short min, short max, boolean invert, BitSet m,
                                              boolean interpolate, byte alpha, boolean clearBlack) {
        int i, x, y; // counters

        // the alpha value shifted into the most significant byte
        int alphaShifter = alpha;
        alphaShifter <<= 24;

        // each colour plane takes one third of the input array
        int planeSize = a.length / 3;
        // Each plane is one third of a, and offset is added within every plane. For example,
        // a.length 300 puts red at offset, green at offset + 100 and blue at offset + 200. Any
        // remainder of a.length / 3 is ignored.
        int offsetRed = offset;
        int offsetGreen = offset + planeSize;
        int offsetBlue = offset + planeSize * 2;

        // work out range from the min and max values
        short range = (short) (max - min);
        // The window and inversion rules are the same as in colourLookupRGBInterlaced.
        if (range < 1) range = 1;

        // if the inversion flag is true, invert the range
        // and reset the minimum value
        if (invert) {
            range = (short) (range * -1);
            min = max;
        }

        if (interpolate) {
            final int w2 = w * 2;

            int red1, green1, blue1;  // top-left neighbour
            int red2, green2, blue2;  // bottom-left neighbour
            int red3, green3, blue3;  // top-right neighbour
            int red4, green4, blue4;  // bottom-right neighbour
            int red5, green5, blue5;  // interpolated values
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                // indexPix starts without offset because the plane starts already include it.
                int indexPix = y * w;

                red1 = a[offsetRed + indexPix] & 0xff;
                green1 = a[offsetGreen + indexPix] & 0xff;
                blue1 = a[offsetBlue + indexPix] & 0xff;

                red2 = a[offsetRed + indexPix + w] & 0xff;
                green2 = a[offsetGreen + indexPix + w] & 0xff;
                blue2 = a[offsetBlue + indexPix + w] & 0xff;

                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    red3 = a[offsetRed + indexPix + 1] & 0xff;
                    green3 = a[offsetGreen + indexPix + 1] & 0xff;
                    blue3 = a[offsetBlue + indexPix + 1] & 0xff;

                    red4 = a[offsetRed + indexPix + w + 1] & 0xff;
                    green4 = a[offsetGreen + indexPix + w + 1] & 0xff;
                    blue4 = a[offsetBlue + indexPix + w + 1] & 0xff;

                    // Copy first pixel
                    red5 = ((9 * red1 + 3 * (red3 + red2) + red4) / 16 - min) * 255 / range;
                    green5 = ((9 * green1 + 3 * (green3 + green2) + green4) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue1 + 3 * (blue3 + blue2) + blue4) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i] = (alphaShifter | (red5 << 16) | (green5 << 8) | blue5);

                    // Copy second pixel
                    red5 = ((9 * red3 + 3 * (red1 + red4) + red2) / 16 - min) * 255 / range;
                    green5 = ((9 * green3 + 3 * (green1 + green4) + green2) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue3 + 3 * (blue1 + blue4) + blue2) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + 1] = (alphaShifter | (red5 << 16) | (green5 << 8) | blue5);

                    // Copy third pixel
                    red5 = ((9 * red2 + 3 * (red1 + red4) + red3) / 16 - min) * 255 / range;
                    green5 = ((9 * green2 + 3 * (green1 + green4) + green3) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue2 + 3 * (blue1 + blue4) + blue3) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + w2] = (alphaShifter | (red5 << 16) | (green5 << 8) | blue5);

                    // Copy fourth pixel
                    red5 = ((9 * red4 + 3 * (red3 + red2) + red1) / 16 - min) * 255 / range;
                    green5 = ((9 * green4 + 3 * (green3 + green2) + green1) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue4 + 3 * (blue3 + blue2) + blue1) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + w2 + 1] = (alphaShifter | (red5 << 16) | (green5 << 8) | blue5);

                    // prepare for next iteration
                    red1 = red3;
                    green1 = green3;
                    blue1 = blue3;

                    red2 = red4;
                    green2 = green4;
                    blue2 = blue4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            if (min == 0 && range == 255) {
                // straight through RGB lookup, no arithmetic needed
                for (; i < w * h; i++) {
                    pix[i] = alphaShifter | (a[offsetRed + i] & 0xff) << 16
                            | (a[offsetGreen + i] & 0xff) << 8
                            | a[offsetBlue + i] & 0xff;
                }
            } else {
                // need arithmetic
                while (i < w * h) {
                    int red = ((a[offsetRed + i] & 0xff) - min) * 255 / range;
                    int green = ((a[offsetGreen + i] & 0xff) - min) * 255 / range;
                    int blue = ((a[offsetBlue + i] & 0xff) - min) * 255 / range;
                    if (red > 255) red = 255;
                    if (red < 0) red = 0;
                    if (green > 255) green = 255;
                    if (green < 0) green = 0;
                    if (blue > 255) blue = 255;
                    if (blue < 0) blue = 0;
                    pix[i++] = alphaShifter | red << 16 | green << 8 | blue;
                } // end while
            } // end need arithmetic
        } // end non-interpolated version

        if (m != null) {
            // mask is passed - ensure that masked-out areas are transparent
            if (interpolate) {
                final int twiceW = 2 * w;
                for (y = 0; y < h; y++) {
                    final int wy = w * y;
                    for (x = 0; x < w; x++) {
                        if (!m.get(wy + x)) {
                            final int wyXTimes4 = 4 * wy + 2 * x;
                            pix[wyXTimes4] = alphaShifter;
                            pix[wyXTimes4 + 1] = alphaShifter;
                            pix[wyXTimes4 + twiceW] = alphaShifter;
                            pix[wyXTimes4 + twiceW + 1] = alphaShifter;
                        } // end if
                    } // end for x
                } // end for y
            } // end if
            else {
                for (i = 0; i < w * h; i++) {
                    if (!m.get(i)) pix[i] = alphaShifter;
                } // end if

            } // end else
        } // end if doing mask stuff

        if (clearBlack)
            clearTransparentBlack(pix);

    } // end colourLookupRGBByPlane()


    /**
     * Lookup an array of byte pixels and return RGB pixels as packed integers.
     * <p>
     * The input data must be packed as RGBx, four bytes per pixel.
     *
     * @param w           the width of the image.
     * @param h           the height of the image.
     * @param a           the image pixels.
     * @param offset      The offset (in pixels) from the start of the array to the first pixel of the image
     * @param pix         the array of pixel values packed as ARGB into integers. Cannot be null.
     * @param min         the minimum value to use for the colour map.
     * @param max         the max value to use for the colour map.
     * @param invert      if true the colour table will be inverted
     * @param m           if not null, only build colour table entries for pixels set in the mask
     * @param interpolate if true quadruple the image size using the second F.A.S.T. interpolation algorithm
     * @param alpha       the alpha value to apply to every pixel.
     * @param clearBlack  if true, clear RGB pixel values 0 to completely transparent.
     */
    public static void colourLookupColourPacked(int w, int h, byte a[], int offset, int pix[],
                                                short min, short max, boolean invert, BitSet m,
                                                boolean interpolate, byte alpha, boolean clearBlack) {
        int i, x, y; // counters

        // the alpha value shifted into the most significant byte
        int alphaShifter = alpha;
        alphaShifter <<= 24;

        // work out range from the min and max values
        short range = (short) (max - min);
        // The window and inversion rules are the same as in colourLookupRGBInterlaced.
        if (range < 1) range = 1;

        // if the inversion flag is true, invert the range
        // and reset the minimum value
        if (invert) {
            range = (short) (range * -1);
            min = max;
        }

        if (interpolate) {
            final int w2 = w * 2;

            int red1, green1, blue1;  // top-left neighbour
            int red2, green2, blue2;  // bottom-left neighbour
            int red3, green3, blue3;  // top-right neighbour
            int red4, green4, blue4;  // bottom-right neighbour
            int red5, green5, blue5;  // interpolated values
            for (y = 0; y < h - 1; y++) {
                i = (2 * y + 1) * w2 + 1;
                int indexPix = offset + y * w;

                // Each pixel occupies four bytes: red, green, blue and a fourth that is never
                // read. The offset is counted in pixels, so the image starts at byte 4 * offset.
                red1 = a[4 * indexPix + 0] & 0xff;
                green1 = a[4 * indexPix + 1] & 0xff;
                blue1 = a[4 * indexPix + 2] & 0xff;

                red2 = a[4 * (indexPix + w) + 0] & 0xff;
                green2 = a[4 * (indexPix + w) + 1] & 0xff;
                blue2 = a[4 * (indexPix + w) + 2] & 0xff;

                for (x = 0; x < w - 1; x++, indexPix++, i += 2) {
                    red3 = a[4 * (indexPix + 1) + 0] & 0xff;
                    green3 = a[4 * (indexPix + 1) + 1] & 0xff;
                    blue3 = a[4 * (indexPix + 1) + 2] & 0xff;

                    red4 = a[4 * (indexPix + w + 1) + 0] & 0xff;
                    green4 = a[4 * (indexPix + w + 1) + 1] & 0xff;
                    blue4 = a[4 * (indexPix + w + 1) + 2] & 0xff;

                    // Copy first pixel
                    red5 = ((9 * red1 + 3 * (red3 + red2) + red4) / 16 - min) * 255 / range;
                    green5 = ((9 * green1 + 3 * (green3 + green2) + green4) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue1 + 3 * (blue3 + blue2) + blue4) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // Copy second pixel
                    red5 = ((9 * red3 + 3 * (red1 + red4) + red2) / 16 - min) * 255 / range;
                    green5 = ((9 * green3 + 3 * (green1 + green4) + green2) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue3 + 3 * (blue1 + blue4) + blue2) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + 1] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // Copy third pixel
                    red5 = ((9 * red2 + 3 * (red1 + red4) + red3) / 16 - min) * 255 / range;
                    green5 = ((9 * green2 + 3 * (green1 + green4) + green3) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue2 + 3 * (blue1 + blue4) + blue3) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + w2] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // Copy fourth pixel
                    red5 = ((9 * red4 + 3 * (red3 + red2) + red1) / 16 - min) * 255 / range;
                    green5 = ((9 * green4 + 3 * (green3 + green2) + green1) / 16 - min) * 255 / range;
                    blue5 = ((9 * blue4 + 3 * (blue3 + blue2) + blue1) / 16 - min) * 255 / range;
                    if (red5 > 255) red5 = 255;
                    if (red5 < 0) red5 = 0;
                    if (green5 > 255) green5 = 255;
                    if (green5 < 0) green5 = 0;
                    if (blue5 > 255) blue5 = 255;
                    if (blue5 < 0) blue5 = 0;
                    pix[i + w2 + 1] = (alphaShifter | (red5 << 16) | (green5 << 8) | (blue5));

                    // prepare for next iteration
                    red1 = red3;
                    green1 = green3;
                    blue1 = blue3;

                    red2 = red4;
                    green2 = green4;
                    blue2 = blue4;
                } // endfor x

                // Set first and last pixels of two added lines
                pix[(2 * y + 1) * w2] = pix[(2 * y + 1) * w2 + 1];
                pix[(2 * y + 2) * w2] = pix[(2 * y + 2) * w2 + 1];

                pix[(2 * y + 2) * w2 - 1] = pix[(2 * y + 2) * w2 - 2];
                pix[(2 * y + 3) * w2 - 1] = pix[(2 * y + 3) * w2 - 2];


            } // endfor y

            // Set first and last lines of whole image
            for (x = 0; x < w2; x++) {
                pix[x] = pix[x + w2];
                pix[(2 * h - 1) * w2 + x] = pix[(2 * (h - 1)) * w2 + x];
            }
        }

        else { // no interpolation
            i = 0;
            if (min == 0 && range == 255) {
                // straight through RGB lookup, no arithmetic needed
                for (; i < w * h; i++) {
                    pix[i] = alphaShifter | (a[4 * (offset + i) + 0] & 0xff) << 16
                            | (a[4 * (offset + i) + 1] & 0xff) << 8
                            | a[4 * (offset + i) + 2] & 0xff;
                }
            } else {
                // need arithmetic
                while (i < w * h) {
                    int red = ((a[4 * (offset + i) + 0] & 0xff) - min) * 255 / range;
                    int green = ((a[4 * (offset + i) + 1] & 0xff) - min) * 255 / range;
                    int blue = ((a[4 * (offset + i) + 2] & 0xff) - min) * 255 / range;
                    if (red > 255) red = 255;
                    if (red < 0) red = 0;
                    if (green > 255) green = 255;
                    if (green < 0) green = 0;
                    if (blue > 255) blue = 255;
                    if (blue < 0) blue = 0;
                    pix[i++] = alphaShifter | red << 16 | green << 8 | blue;
                } // end while
            } // end need arithmetic
        } // end non-interpolated version

        if (m != null) {
            // mask is passed - ensure that masked-out areas are transparent
            if (interpolate) {
                final int twiceW = 2 * w;
                for (y = 0; y < h; y++) {
                    final int wy = w * y;
                    for (x = 0; x < w; x++) {
                        if (!m.get(wy + x)) {
                            final int wyXTimes4 = 4 * wy + 2 * x;
                            pix[wyXTimes4] = alphaShifter;
                            pix[wyXTimes4 + 1] = alphaShifter;
                            pix[wyXTimes4 + twiceW] = alphaShifter;
                            pix[wyXTimes4 + twiceW + 1] = alphaShifter;
                        } // end if
                    } // end for x
                } // end for y
            } // end if
            else {
                for (i = 0; i < w * h; i++) {
                    if (!m.get(i)) pix[i] = alphaShifter;
                } // end if

            } // end else
        } // end if doing mask stuff

        if (clearBlack)
            clearTransparentBlack(pix);

    } // end colourLookupColourPacked()


    /**
     * Helper method to clear any pixels which are completely black from an array of pixels in TYPE_INT_ARGB format
     * (i.e. alpha in most significant byte). Such pixels are made transparent.
     *
     * @param pix the array of pixel data.
     */
    private static void clearTransparentBlack(int[] pix) {
        int i, n = pix.length; // counters

        for (i = 0; i < n; i++) {
            // Only the low 24 bits are tested, so black pixels become 0 whatever their alpha.
            int rgb = pix[i] & 0x00ffffff;
            if (rgb == 0) {
                pix[i] = 0;
            }
        }
    } // end clearTransparentBlack

    /**
     * Returns the number of slots in a table.
     *
     * @return the number of slots in the table.
     */
    public int getNSlots() {
        return this.nSlots;
    } // end getNSlots()


    /**
     * Return the colour for a given table slot.
     *
     * @param slot the slot number, from 0 to getNSlots - 1.
     * @return the Color for that slot.
     */
    public Color getColour(short slot) {
        // check range of slot and truncate if necessary
        if (slot < 0) slot = 0;
        if (slot >= this.nSlots) slot = (short) (this.nSlots - 1);
        // new Color(int) builds an opaque colour, so alpha set by makeTransparent is not visible
        // here or through equals, which uses this method.
        return new Color(this.cm.getRGB(slot));
    } // end getColour()


    /**
     * Returns true if this colour table is a grey scale table.
     *
     * @return true if a grey scale table, false if not.
     */
    public boolean isGreyScale() {
        return this.greyScale;
    } // end isGreyScale()


    /**
     * Gets the height of the icon. Returns 16 always.
     *
     * @return the Icon's height.
     */
    @Override
    public int getIconHeight() {
        return DEFAULT_ICON_SIZE;
    } // end getIconHeight()


    /**
     * Gets the width of the icon. Returns 16 always.
     *
     * @return the Icon's width.
     */
    @Override
    public int getIconWidth() {
        return DEFAULT_ICON_SIZE;
    } // end getIconWidth()


    private static final int ICON_WIDTH = 16;
    private static final int DEFAULT_ICON_SIZE = 16;


    /**
     * Paints the lookup table icon onto the given Graphics.
     *
     * @param parent the parent Component to which the icon is painted.
     * @param g      the Graphics into which the icon is painted.
     * @param x      the x coordinate where the icon is to be painted.
     * @param y      the y coordinate where the icon is to be painted.
     */
    @Override
    public void paintIcon(Component parent, Graphics g, int x, int y) {

        // display the colour mapping as a graded bar
        for (short j = 0; j < 16; j++) {

            // from top to bottom, the index goes from the highest slot to the lowest
            short index = (short) ((DEFAULT_ICON_SIZE - j - 1) * this.maxIndex / (DEFAULT_ICON_SIZE - 1));

            // retrieve the colour of this entry of the colour lookup
            Color cmapColor = new Color(this.cm.getRGB(index));

            // and draw that colour onto the graphics argument
            g.setPaintMode();
            // Row j shows slot (15 - j) * maxIndex / 15. With 256 slots, row 0 shows slot 255, row
            // 1 slot 238 and row 15 slot 0.
            g.setColor(cmapColor);
            g.drawLine(x, y + j, x + ICON_WIDTH, y + j);
        } // end for
    } // end paintIcon()


    /**
     * Gets a String that represents the table entries, suitable for reinstantiation with newInstance.
     *
     * @return a String representation of the table entries.
     */
    public String getEntriesString() {
        // The grey scales are written as keywords rather than entries, so a reload follows the
        // display settings current then. Any table equal in colour to a current grey scale is
        // written this way too.
        if (this.equals(ColourMapping.MONOCHROME1)) {
            return "MONOCHROME1";
        }
        if (this.equals(ColourMapping.MONOCHROME2)) {
            return "MONOCHROME2";
        }
        Color colour;
        StringBuilder sb = new StringBuilder();
        for (short i = 0; i < this.nSlots; i++) {
            colour = new Color(this.cm.getRGB(i));
            // Each slot is written as {r,g,b} with no spaces, the format newInstance reads back.
            // For example, a two-slot black-to-white table gives {0,0,0}{255,255,255}.
            sb.append('{' + Integer.toString(colour.getRed()) + ',' +
                    Integer.toString(colour.getGreen()) + ',' +
                    Integer.toString(colour.getBlue()) + '}');
        } // end for i
        return sb.toString();
    } // end getEntriesString()


    /**
     * Returns the name of the ColourMapping.
     * <p>
     * This method is used by JComboBox to display text for the item.
     *
     * @return the name of the ColourMapping.
     */
    @Override
    public String toString() {
        return this.name;
    } // end toString()


    /**
     * Returns a clone of this ColourMapping.
     *
     * @return a clone of this ColourMapping.
     */
    @Override
    public ColourMapping clone() {
        try {
            // super.clone copies the name, slot count and grey-scale flag. The rebuilt colour
            // model holds opaque RGB only, so alpha from makeTransparent is not carried over.
            ColourMapping clone = (ColourMapping) super.clone();

            byte r[] = new byte[this.nSlots];
            byte g[] = new byte[this.nSlots];
            byte b[] = new byte[this.nSlots];

            for (short s = 0; s < this.nSlots; s++) {
                Color c = this.getColour(s);
                r[s] = (byte) (c.getRed() & 0xff);
                g[s] = (byte) (c.getGreen() & 0xff);
                b[s] = (byte) (c.getBlue() & 0xff);
            }

            clone.cm = new IndexColorModel(8, this.nSlots, r, g, b);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    } // end clone()


    /**
     * Modifies the luminance response function in the grey scale colour mapping.
     *
     * @param minLuminance the desired minimum luminance of the display, in cd/m2 or nits. This must lie between MIN_LUMINANCE and MAX_LUMINANCE.
     * @param maxLuminance the desired maximum luminance of the display, in cd/m2 or nits. This must lie between MIN_LUMINANCE and MAX_LUMINANCE.
     * @param gamma        the display gamma.
     * @throws IllegalArgumentException      if the parameters are outside the allowable range.
     * @throws InvalidColourMappingException if the colour mapping table cannot be parsed
     */
    public static void setDisplaySettings(float minLuminance, float maxLuminance, float gamma)
            throws IllegalArgumentException, InvalidColourMappingException {
        if (minLuminance < ColourMapping.MIN_LUMINANCE)
            throw new IllegalArgumentException("min. luminance is below minimum allowed (" +
                    ColourMapping.MIN_LUMINANCE + ')');
        if (maxLuminance > ColourMapping.MAX_LUMINANCE)
            throw new IllegalArgumentException("max. luminance is above maximum allowed (" +
                    ColourMapping.MAX_LUMINANCE + ')');
        if (maxLuminance <= minLuminance)
            throw new IllegalArgumentException("max. luminance must be greater than min. luminance");
        if (gamma < MIN_GAMMA)
            throw new IllegalArgumentException("gamma is below minimum allowed (" + MIN_GAMMA + ')');
        if (gamma > MAX_GAMMA)
            throw new IllegalArgumentException("gamma is above maximum allowed (" + MAX_GAMMA + ')');

        // All checks run before anything changes, so invalid arguments leave the state untouched.
        // The new models are swapped into the shared MONOCHROME1 and MONOCHROME2 instances, so
        // every holder sees the new table. Nothing is stored until savePreferences is called.
        ColourMapping.MONOCHROME1.cm = ColourMapping.createGreyScaleModel(minLuminance, maxLuminance, gamma, true);
        ColourMapping.MONOCHROME2.cm = ColourMapping.createGreyScaleModel(minLuminance, maxLuminance, gamma, false);
        ColourMapping.currentMinLuminance = minLuminance;
        ColourMapping.currentMaxLuminance = maxLuminance;
        ColourMapping.currentGamma = gamma;
    } // end setDisplaySettings()


    /**
     * Saves the display settings using the Java Preferences class.
     */
    public static void savePreferences() {
        // write the config stuff to the Java Preferences object
        Preferences myPrefs = Preferences.userRoot().node("com/velsavia/image");
        // Writes go to the host-specific keys built in the static initialiser.
        myPrefs.putFloat(MIN_LUMINANCE_KEY, ColourMapping.currentMinLuminance);
        myPrefs.putFloat(MAX_LUMINANCE_KEY, ColourMapping.currentMaxLuminance);
        myPrefs.putFloat(GAMMA_KEY, ColourMapping.currentGamma);
    } // end savePreferences()


    /**
     * Accessor method for the current minimum luminance for the display.
     */
    public static float getMinLuminance() {
        return ColourMapping.currentMinLuminance;
    }


    /**
     * Accessor method for the current maximum luminance for the display.
     */
    public static float getMaxLuminance() {
        return ColourMapping.currentMaxLuminance;
    }


    /**
     * Accessor method for the current display gamma.
     */
    public static float getGamma() {
        return ColourMapping.currentGamma;
    }


    /**
     * Private helper method to create an IndexColorModel for grey-scale image lookup using Barten's response
     * function to simulate a display, using the given minimum and maximum luminance and gamma.
     * <p>
     * Note that a minimum luminance of zero is not allowed, and the maximum luminance must be greater than
     * the minimum luminance.
     *
     * @param minLuminance the minimum luminance in cd/m2 or nits, must not be less than MIN_LUMINANCE.
     * @param maxLuminance the maximum luminance in cd/m2 or nits, must not be greater than MAX_LUMINANCE and
     *                     must be greater than the minimum luminance.
     * @param gamma        the gamma factor, must be in the range MIN_GAMMA to MAX_GAMMA.
     * @param invert       if true the 0 end will be represented by white.
     * @throws IllegalArgumentException if the parameters are outside the allowable range.
     */
    private static final IndexColorModel createGreyScaleModel(final float minLuminance,
                                                              final float maxLuminance,
                                                              final float gamma,
                                                              final boolean invert)
            throws IllegalArgumentException {
        if (minLuminance < MIN_LUMINANCE)
            throw new IllegalArgumentException("invalid minimum luminance - must be greater than " + MIN_LUMINANCE);
        if (maxLuminance > MAX_LUMINANCE)
            throw new IllegalArgumentException("invalid maximum luminance - must be less than " + MAX_LUMINANCE);
        if (maxLuminance <= minLuminance)
            throw new IllegalArgumentException("invalid min/max luminanceL min must be less than max");
        if (gamma < MIN_GAMMA || gamma > MAX_GAMMA)
            throw new IllegalArgumentException("invalid gamma");

        // Slots are spaced evenly in JND index between the two luminances, with 255 steps from
        // slot 0 to slot 255. For the default 1 cd/m2 minimum, the lower index is
        // LUMINANCE_COEFF_0, 71.498, since log10(1) is 0.
        double minJND = luminanceToJndIndex(minLuminance);
        double maxJND = luminanceToJndIndex(maxLuminance);
        double jndStep = (maxJND - minJND) / 255D;

        byte[] r = new byte[MAX_ENTRIES];
        byte[] g = new byte[MAX_ENTRIES];
        byte[] b = new byte[MAX_ENTRIES];

        double jnd = minJND;
        for (int i = 0; i < MAX_ENTRIES; i++, jnd += jndStep) {
            // Each slot's luminance is normalised to 0..1 over the min to max span, raised to 1 /
            // gamma and scaled to 255. For example, a normalised 0.5 with gamma 2.6 gives
            // 0.5^0.385 = 0.766, so grey 195. A slightly negative ratio makes pow return NaN,
            // which Math.round turns into 0.
            byte grey = (byte) ((int) Math.round(Math.pow((jndIndexToLuminance(jnd) - minLuminance) / (maxLuminance - minLuminance), 1D / gamma) * 255D) & 0xff);
            // Inverted tables fill from slot 255 down, so slot 0 is the brightest.
            if (invert) {
                b[255 - i] = grey;
                g[255 - i] = grey;
                r[255 - i] = grey;
            } else {
                b[i] = grey;
                g[i] = grey;
                r[i] = grey;
            }
        }
        return new IndexColorModel(8, MAX_ENTRIES, r, g, b);

    } // end createGreyScaleModel()


    /**
     * A helper method to convert between Barten Just Noticeable Difference-spaced index and luminance.
     *
     * @param index the JND index to convert.
     * @return the corresponding luminance (cd/m^2).
     * @throws IllegalArgumentException if the index lay outside the allowable range (1.0 to 1023.0)
     */
    private static double jndIndexToLuminance(double index) throws IllegalArgumentException {
        if (index < 1D || index > 1023D)
            throw new IllegalArgumentException("invalid Barten JND index (" + index + ')');
        // The rational function is in the natural log of the index and yields log10 of the
        // luminance. For example, index 1 gives a log of 0, so the result is 10^-1.3011877, about
        // 0.05 cd/m2.
        double logIndex = StrictMath.log(index);
        double logSquared = logIndex * logIndex;
        double response = (BARTEN_NUMERATOR_CONST +
                BARTEN_NUMERATOR_LOG * logIndex +
                BARTEN_NUMERATOR_LOG_SQUARED * logSquared +
                BARTEN_NUMERATOR_LOG_CUBED * logSquared * logIndex +
                BARTEN_NUMERATOR_LOG_QUARTIC * logSquared * logSquared) /
                (1D +
                        BARTEN_DENOMINATOR_LOG * logIndex +
                        BARTEN_DENOMINATOR_LOG_SQUARED * logSquared +
                        BARTEN_DENOMINATOR_LOG_CUBED * logSquared * logIndex +
                        BARTEN_DENOMINATOR_LOG_QUARTIC * logSquared * logSquared +
                        BARTEN_DENOMINATOR_LOG_QUINTIC * logSquared * logSquared * logIndex);
        return Math.pow(10D, response);

    } // end jndIndexToLuminance()


    /**
     * A helper method to convert between luminance and Barten Just Noticeable Difference-spaced index.
     *
     * @param luminance the luminance index to convert (cd/m^2)
     * @return the corresponding grey-level index..
     * @throws IllegalArgumentException if the luminance lies outside the allowable range (MIN_LUMINANCE to MAX_LUMINANCE)
     */
    private static double luminanceToJndIndex(double luminance) throws IllegalArgumentException {
        if (luminance < MIN_LUMINANCE || luminance > MAX_LUMINANCE)
            throw new IllegalArgumentException("invalid luminance (" + luminance + ')');
        // Dividing by ln 10 gives log10 of the luminance, and the polynomial is in that base-10
        // log, unlike jndIndexToLuminance. For example, 1 cd/m2 gives LUMINANCE_COEFF_0, 71.498,
        // and MIN_LUMINANCE, 0.1, gives about 10.1.
        double logLuminance = StrictMath.log(luminance) / LN_10;
        double logSquared = logLuminance * logLuminance;
        double logQuartic = logSquared * logSquared;
        return (LUMINANCE_COEFF_0 +
                LUMINANCE_COEFF_1 * logLuminance +
                LUMINANCE_COEFF_2 * logSquared +
                LUMINANCE_COEFF_3 * logLuminance * logSquared +
                LUMINANCE_COEFF_4 * logQuartic +
                LUMINANCE_COEFF_5 * logLuminance * logQuartic +
                LUMINANCE_COEFF_6 * logSquared * logQuartic +
                LUMINANCE_COEFF_7 * logLuminance * logSquared * logQuartic +
                LUMINANCE_COEFF_8 * logQuartic * logQuartic);

    } // end luminanceToJndIndex()


    /**
     * Returns a new List of the built-in ColourMaps
     *
     * @return a new List of the built-in ColourMaps
     */
    public static List getBuiltInMappings() {
        // A fresh list is built on each call, so callers may modify it. The mappings in it are the
        // shared instances.
        List list = new ArrayList(ColourMapping.builtInMappings.length);
        for (int i = 0; i < builtInMappings.length; i++) {
            list.add(builtInMappings[i]);
        }
        return list;
    }


    /**
     * Returns a copy of the List of user ColourMaps
     *
     * @return a copy of the List of user ColourMaps
     */
    public static List getUserMappings() {
        synchronized (ColourMapping.userMappings) {
            // The list is copied under the lock so callers can iterate without holding it. The
            // entries are the live mapping objects.
            return new LinkedList(ColourMapping.userMappings);
        }
    }


    /**
     * Returns a List of built-in colour mappings, followed by the user colour mappings.
     *
     * @return a List of all ColourMaps
     */
    public static List getAllColourMappings() {
        List list = new LinkedList();
        list.addAll(ColourMapping.getBuiltInMappings());
        list.addAll(ColourMapping.getUserMappings());
        return list;
    }

    /*------------------------------------------------------*
     * P R I V A T E   S T A T I C   S T U F F              *
     *------------------------------------------------------*/

    /**
     * Loads any user colour mappings from the given Preferences object.
     *
     * @param myPrefs the Preferences object.
     * @return the List of user colour mappings.
     */
    private static List loadUserMappings(Preferences myPrefs) {
        List list = new LinkedList();
        try {
            String[] previousUserMappings = myPrefs.keys();
            for (int i = 0; i < previousUserMappings.length; i++) {
                String key = previousUserMappings[i];
                // Every key with the prefix is parsed, and entries that fail to parse are skipped.
                // The resulting order follows keys(), not the number in the key.
                if (key.startsWith(ColourMapping.USER_MAPPING_KEY_PREFIX)) {
                    try {
                        ColourMapping mapping = parseUserMapping(myPrefs.get(key, ""));
                        list.add(mapping);
                    } catch (InvalidColourMappingException mE) {
                    } // don't add mapping
                }
            } // end for
        }
        catch (BackingStoreException e) {
        }
        catch (IllegalStateException i) {
            // the preferences node is not available - start with no user mappings
        }
        return list;
    }


    /**
     * Save the user colour mappings to the Preferences.
     */
    private static void saveUserMappings() {
        Preferences myPrefs = Preferences.userRoot().node("com/velsavia/image");
        // first, remove any keys in the Preferences object which start with ColourMapping.USER_MAPPING_KEY_PREFIX
        try {
            // All prefixed keys are removed first so no stale higher-numbered key survives a
            // deletion. For example, three mappings stored as 1-3, one deleted, leaves keys 1 and
            // 2.
            String[] previousUserMappings = myPrefs.keys();
            for (int i = 0; i < previousUserMappings.length; i++)
                if (previousUserMappings[i].startsWith(ColourMapping.USER_MAPPING_KEY_PREFIX))
                    myPrefs.remove(previousUserMappings[i]);
        } catch (BackingStoreException e) {
        }

        // now store each user mapping under a numbered key
        int count = 1;
        // userMappings is iterated without locking here, because both callers already hold its
        // lock.
        for (Iterator it = ColourMapping.userMappings.iterator(); it.hasNext(); ) {
            ColourMapping aMapping = (ColourMapping) it.next();
            // Each value is the name, ':' and the entries string, which parseUserMapping splits at
            // the first ':'.
            myPrefs.put(ColourMapping.USER_MAPPING_KEY_PREFIX + Integer.toString(count),
                    aMapping.name + ColourMapping.NAME_SEPARATOR + aMapping.getEntriesString());
            count++;
        }

    } // end saveUserMappings()


    /**
     * Parses a string representation of a user colour mapping.
     * <p>
     * The string should be of the form <code>name:{r,g,b}{r,g,b} ... {r,g,b}</code>,
     * where <code>name</code> is the name of the colour mapping, and each <code>{r,g,b}</code>
     * represents the red, green, and blue values of a colour map entry.
     *
     * @param str the user colour mapping String.
     * @throws InvalidColourMappingException if <code>str</code> was not in the correct format.
     */
    private static ColourMapping parseUserMapping(String str) throws InvalidColourMappingException {
        str = str.trim();
        // Splitting at the first ':' leaves any later colon in the entries part. For example,
        // "Mine:{0,0,0}{255,255,255}" gives the name "Mine" and a two-slot table.
        int colonIndex = str.indexOf(ColourMapping.NAME_SEPARATOR);
        if (colonIndex < 0)
            throw new InvalidColourMappingException("could not get colour mapping from \"" + str + '\"');
        String entries = str.substring(colonIndex + NAME_SEPARATOR.length()).trim();
        ColourMapping mapping = ColourMapping.newInstance(entries);
        if (mapping == null) // the shared grey scales are not built yet during class initialisation
            mapping = new ColourMapping(entries.equalsIgnoreCase("MONOCHROME1") ? INVERTED_GREY_SCALE_NAME : GREY_SCALE_NAME, MAX_ENTRIES);
        mapping.name = str.substring(0, colonIndex).trim();
        return mapping;
    } // end parseUserMapping()

    /*------------------------------------*
     * E Q U A L S                        *
     *------------------------------------*/

    /**
     * Equality test method. Two ColourMappings are equal if they have the same number of entries, and each
     * of the R, G, B values are equal for every entry.
     *
     * @param o the Object to test for equality to this ColourMapping.
     * @return true if and only if o is a ColourMapping with the same number of entries as this one, and
     * all RGB entries are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ColourMapping) {
            ColourMapping mapping = (ColourMapping) o;
            // Only the slot count and opaque RGB values take part. Names, alpha and the grey-scale
            // flag are ignored.
            if (this.nSlots == mapping.nSlots) {
                for (short i = 0; i < this.nSlots; i++) {
                    if (!this.getColour(i).equals(mapping.getColour(i)))
                        return false;
                } // end for
                return true;
            } // end if
        } // end if
        return false;
    } // end equals()


    /**
     * For testing only.
     *
     * @param args command line arguments - should be empty.
     */
    public static void main(String[] args) {
        System.out.println("Testing " + ColourMapping.class.getName() + ':');

        System.out.println("Built-in ColourMappings are:");
        for (Iterator it = ColourMapping.getBuiltInMappings().iterator(); it.hasNext(); ) {
            System.out.println("  " + it.next());
        }

        System.out.println("User ColourMappings are:");
        for (Iterator it = ColourMapping.getUserMappings().iterator(); it.hasNext(); ) {
            System.out.println("  " + it.next());
        }

        // test newInstance(String) method
        String testString = "{0,0,0}{1,2,3}{4,5,6}{7,8,9}";
        System.out.println("Getting ColourMapping from String " + testString);

        // get a ColourMapping from the String
        try {
            ColourMapping mapping = ColourMapping.newInstance(testString);
            mapping.name = "TestMapping";
            System.out.println("Got ColourMapping \"" + mapping + "\".");
            System.out.println("Entries string for " + mapping + " is " + mapping.getEntriesString());
            // This checks the round trip: getEntriesString must reproduce exactly the string
            // newInstance parsed.
            if (!mapping.getEntriesString().equals(testString)) {
                System.err.println(ColourMapping.class.getName() + ": ERROR: bad entries string.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }

            // retrieve the built-in ColourMappings using their names
            System.out.println("Retrieving built-in ColourMappings using their names:");
            for (Iterator it = ColourMapping.getBuiltInMappings().iterator(); it.hasNext(); ) {
                ColourMapping aMapping = (ColourMapping) it.next();
                System.out.println(aMapping.toString() + " -> " + ColourMapping.getInstance(aMapping.toString()));
            }
        } catch (Exception e) {
            System.err.println(ColourMapping.class.getName() + ": ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.exit(0);
    } // end main()


} // end ColourMapping class
