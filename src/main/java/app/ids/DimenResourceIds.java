/*
 * Holds one public, non-final static int resource identifier.
 */
package app.ids;

public abstract class DimenResourceIds {

    public static int resourceId = 2131428202;
}
