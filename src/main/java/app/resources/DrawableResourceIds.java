/*
 * Holds nine public, non-final static int resource identifiers; since none is final, any code can
 * reassign them, and they are not compile-time constants.
 */
package app.resources;

public abstract class DrawableResourceIds {
    public static int resourceId1 = 2131624053;
    public static int resourceId2 = 2131624054;
    public static int resourceId3 = 2131624055;
    public static int resourceId4 = 2131624056;
    public static int resourceId5 = 2131624061;
    public static int resourceId6 = 2131624069;
    public static int resourceId7 = 2131624071;
    public static int resourceId8 = 2131624074;
    public static int resourceId9 = 2131624075;
}
