package fi.melvotra.ta.android.util;

/**
 * One chart segment; percent is on a 0–100 scale and colorRes is the colour resource to draw it in.
 */
public class GraphItem {
    public float percent;
    public int colorRes;
}
