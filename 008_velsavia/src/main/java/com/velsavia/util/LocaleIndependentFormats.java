package com.velsavia.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats that give the same text in every locale (a '.' decimal point and no grouping),
 * for files and for output that programs read back.
 */
public final class LocaleIndependentFormats
{
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

    public static final DecimalFormat NO_DP_FORMAT = new DecimalFormat("0", SYMBOLS);
    public static final DecimalFormat FOUR_DP_FORMAT = new DecimalFormat("0.0000", SYMBOLS);
    public static final DecimalFormat FIVE_DP_FORMAT = new DecimalFormat("0.00000", SYMBOLS);
    public static final DecimalFormat SIX_DP_FORMAT = new DecimalFormat("0.000000", SYMBOLS);
    public static final DecimalFormat TWO_DP_EXP_FORMAT = new DecimalFormat("0.00E0", SYMBOLS);
    public static final DecimalFormat FOUR_DP_EXP_FORMAT = new DecimalFormat("0.0000E0", SYMBOLS);

    private LocaleIndependentFormats()
    {
    }

    /**
     * Formats a pixel value (as PixelDataType.getPixelValue() gives it): whole numbers for the
     * integer, binary and colour types, six decimal places otherwise; a complex value is reduced
     * to a real one by the complex mode.
     *
     * @param pixelValue the pixel value.
     * @param type the image data type.
     * @param mode the complex mode (for complex types).
     * @return the text.
     */
    public static String getPixelValueString(Object pixelValue, PixelDataType type, ComplexMode mode)
    {
        final double value = type.getDoubleValue(pixelValue, mode);
        if (pixelValue instanceof Long || pixelValue instanceof Boolean || pixelValue instanceof byte[])
            return NO_DP_FORMAT.format(value);
        return SIX_DP_FORMAT.format(value);
    }

    /**
     * Formats a value computed from pixel values (such as a mean), to six decimal places.
     *
     * @param value the value.
     * @param type the image data type.
     * @param mode the complex mode.
     * @return the text.
     */
    public static String getPixelValueString(double value, PixelDataType type, ComplexMode mode)
    {
        return SIX_DP_FORMAT.format(value);
    }
}
