/*
 * Holds twenty-two public, non-final static int resource identifiers for layouts.
 */
package app.resources;

/**
 * Declared abstract so it is never instantiated; callers read the fields through the class name.
 * Since no field is final, any code can overwrite one, and every later reader sees the new value.
 */
public abstract class LayoutResourceIds {
    /**
     * Suffix numbers follow ascending identifier order, so resourceId1 holds the smallest value
     * and resourceId22 the largest.
     */
    public static int resourceId1 = 2131427423;
    public static int resourceId2 = 2131427424;
    public static int resourceId3 = 2131427425;
    public static int resourceId4 = 2131427678;
    public static int resourceId5 = 2131427680;
    public static int resourceId6 = 2131427681;
    public static int resourceId7 = 2131427682;
    public static int resourceId8 = 2131427699;
    public static int resourceId9 = 2131427722;
    public static int resourceId10 = 2131427790;
    public static int resourceId11 = 2131427794;
    public static int resourceId12 = 2131427795;
    public static int resourceId13 = 2131427796;
    public static int resourceId14 = 2131427798;
    public static int resourceId15 = 2131427802;
    public static int resourceId16 = 2131427935;
    public static int resourceId17 = 2131427939;
    public static int resourceId18 = 2131428004;
    public static int resourceId19 = 2131428090;
    public static int resourceId20 = 2131428091;
    public static int resourceId21 = 2131428093;
    public static int resourceId22 = 2131428102;
}
