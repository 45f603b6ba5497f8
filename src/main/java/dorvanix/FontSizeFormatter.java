/*
 * Formats a scale as a rounded percentage: 1.25 gives "125%" and 0.333 gives "33%".
 */
package dorvanix;

/**
 * The label of a font scale, as a percentage.
 */
public class FontSizeFormatter {

    public static String format(float scale) {
        return Math.round(scale * 100) + "%";
    }
}
