/*
 * Holds dimension resource ids as public static, non-final ints. Named fields are read from the
 * generated R.dimen class, and a second group holds literal integers.
 */
package com.vellenix.android;

/**
 * Contains only static fields, so it is used without creating an instance.
 */
public abstract class DimenResIds {
    /**
     * These fields are not final, so any code can reassign them, and later readers in the same
     * process would then get the new value.
     */
    public static int cardSpacing = R.dimen.card_spacing;
    public static int gridBottomPadding = R.dimen.grid_bottom_padding;
    public static int gridSidePadding = R.dimen.grid_side_padding;
    public static int gridSpacing = R.dimen.grid_spacing;
    public static int gridTopPadding = R.dimen.grid_top_padding;
    public static int marginLarge = R.dimen.margin_large;
    public static int marginSmall = R.dimen.margin_small;
    public static int posterHeight = R.dimen.poster_height;
    public static int posterSpacing = R.dimen.poster_spacing;
    public static int posterWidth = R.dimen.poster_width;
    public static int rankedCardHeight = R.dimen.ranked_card_height;
    public static int rankedCardWidth = R.dimen.ranked_card_width;
    public static int spacingMedium = R.dimen.spacing_medium;

    /**
     * Unlike the fields above, these are literal integers rather than reads from R.dimen, so
     * nothing here updates them when the generated ids change.
     */
    public static int id7f070080 = 2131165312;
    public static int id7f070081 = 2131165313;
    public static int id7f0701cd = 2131165645;
    public static int id7f0701ce = 2131165646;
    public static int id7f0701cf = 2131165647;
    public static int id7f0701d0 = 2131165648;
    public static int id7f0701d1 = 2131165649;
    public static int id7f0701d2 = 2131165650;
    public static int id7f0701d3 = 2131165651;
    public static int id7f0701d4 = 2131165652;
    public static int id7f0701e5 = 2131165669;
    public static int id7f0701e6 = 2131165670;
}
