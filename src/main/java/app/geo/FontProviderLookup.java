package app.geo;

import java.util.Locale;

/**
 * Unit settings copied from the preferences in AppManager.attachActivity, and the conversions and
 * texts that follow them. Area units: 0 automatic, 1 cm²/in², 2 dm²/ft², 3 m²/yd², 4 ha/ac,
 * 5 km²/mi². Distance units: 0 automatic, 1 cm/in, 2 dm/ft, 3 m/yd, 5 km/mi.
 */
public final class FontProviderLookup {
    public static boolean imperialUnits = false;
    public static int areaUnit = 0;
    public static int distanceUnit = 0;

    private static final double[] METRIC_AREA = {1, 0.0001, 0.01, 1, 10000, 1000000};
    private static final double[] IMPERIAL_AREA = {1, 0.00064516, 0.09290304, 0.83612736, 4046.8564224, 2589988.110336};
    private static final String[] METRIC_AREA_UNITS = {"m\u00B2", "cm\u00B2", "dm\u00B2", "m\u00B2", "ha", "km\u00B2"};
    private static final String[] IMPERIAL_AREA_UNITS = {"yd\u00B2", "in\u00B2", "ft\u00B2", "yd\u00B2", "ac", "mi\u00B2"};
    private static final double[] METRIC_LENGTH = {1, 0.01, 0.1, 1, 1, 1000};
    private static final double[] IMPERIAL_LENGTH = {1, 0.0254, 0.3048, 0.9144, 0.9144, 1609.344};
    private static final String[] METRIC_LENGTH_UNITS = {"m", "cm", "dm", "m", "m", "km"};
    private static final String[] IMPERIAL_LENGTH_UNITS = {"yd", "in", "ft", "yd", "yd", "mi"};

    // The automatic choice uses hectares or acres from one of them up, else square metres or yards.
    private static int areaIndex(double squareMeters) {
        if (areaUnit > 0 && areaUnit < METRIC_AREA.length) return areaUnit;
        double big = imperialUnits ? IMPERIAL_AREA[4] : METRIC_AREA[4];
        return Math.abs(squareMeters) >= big ? 4 : 3;
    }

    // The automatic choice uses kilometres or miles from one of them up, else metres or yards.
    private static int lengthIndex(double meters) {
        if (distanceUnit > 0 && distanceUnit < METRIC_LENGTH.length) return distanceUnit;
        double big = imperialUnits ? IMPERIAL_LENGTH[5] : METRIC_LENGTH[5];
        return Math.abs(meters) >= big ? 5 : 3;
    }

    public static double convertArea(double squareMeters) {
        int i = areaIndex(squareMeters);
        return squareMeters / (imperialUnits ? IMPERIAL_AREA[i] : METRIC_AREA[i]);
    }

    public static double convertLength(double meters) {
        int i = lengthIndex(meters);
        return meters / (imperialUnits ? IMPERIAL_LENGTH[i] : METRIC_LENGTH[i]);
    }

    public static String areaUnitName(double squareMeters) {
        int i = areaIndex(squareMeters);
        return imperialUnits ? IMPERIAL_AREA_UNITS[i] : METRIC_AREA_UNITS[i];
    }

    public static String lengthUnitName(double meters) {
        int i = lengthIndex(meters);
        return imperialUnits ? IMPERIAL_LENGTH_UNITS[i] : METRIC_LENGTH_UNITS[i];
    }

    /** An area in square metres as text in the chosen unit, with the given number of decimals. */
    public static String formatArea(int decimals, double squareMeters) {
        return String.format(Locale.US, "%." + decimals + "f %s", convertArea(squareMeters), areaUnitName(squareMeters));
    }

    /** A length in metres as text in the chosen unit, with two decimals. */
    public static String formatLength(double meters) {
        return String.format(Locale.US, "%.2f %s", convertLength(meters), lengthUnitName(meters));
    }
}
