package fi.melvotra.ta.android.util;

/**
 * One chart segment; percent is on a 0–100 scale and colorIndex is passed to the colour lookup.
 */
public class GraphItem {
    public float percent;
    public int colorIndex;
}
