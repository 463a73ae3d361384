/*
 * Holds drawable resource ids as public static, non-final ints for the UI to look up by name. The
 * first group is read from R.drawable, so it follows the generated resource table. The second
 * group holds literal integers with no link to R. Any class can reassign a field, and later
 * readers in the same process would see the change.
 */
package com.vellenix.android;

public abstract class DrawableResIds {
    /**
     * defaultBackdrop reads the drawable named background, so the field name and the resource name
     * differ.
     */
    public static int defaultBackdrop = R.drawable.background;
    public static int liveLogoPlaceholder = R.drawable.live_logo_placeholder;
    public static int categoryBackground = R.drawable.category_background;
    /**
     * The R.drawable names do not always match the field names, so search by resource name when
     * tracing where a drawable is used.
     */
    public static int icBack = R.drawable.ic_arrow_back;
    public static int icHeartFilled = R.drawable.ic_heart_filled;
    public static int icHeartOutline = R.drawable.ic_heart_outline;
    // loading animations, loaded with Glide asGif(): GIF files
    public static int loadingAnimation = R.drawable.loading_spinner;
    /**
     * pageLoader and page_loader hold the same id but are separate fields, so reassigning one
     * leaves the other unchanged.
     */
    public static int pageLoader = R.drawable.page_loader;
    public static int page_loader = R.drawable.page_loader;
    /**
     * logoPlaceholder and posterPlaceholder point to different drawables, so pick the field that
     * matches the image shape being shown.
     */
    public static int logoPlaceholder = R.drawable.logo_placeholder;
    public static int posterFrameBorder = R.drawable.poster_frame_border;
    public static int posterPlaceholder = R.drawable.placeholder_poster;
    public static int ratingBadgeBg = R.drawable.rating_badge_bg;
    public static int relatedGradient = R.drawable.related_gradient;
    public static int relatedPosterBg = R.drawable.related_poster_bg;

    /**
     * These fields are literal integers, so a change to the generated drawable ids is not
     * reflected here.
     */
    public static int id7f080058 = 2131230808;
    public static int id7f08016b = 2131231083;
    public static int id7f08018c = 2131231116;
    public static int id7f08018d = 2131231117;
    public static int id7f08018e = 2131231118;
    public static int id7f08018f = 2131231119;
    public static int id7f080190 = 2131231120;
    public static int id7f080197 = 2131231127;
    public static int id7f080198 = 2131231128;
    public static int id7f080199 = 2131231129;
    public static int id7f08019a = 2131231130;
    /**
     * The literal fields are not in numeric order, so look one up by name rather than expecting a
     * sorted run.
     */
    public static int id7f08005d = 2131230813;
    public static int id7f08005f = 2131230815;
    public static int id7f08021f = 2131231263;
    public static int id7f080220 = 2131231264;
    public static int id7f080221 = 2131231265;
    public static int id7f080222 = 2131231266;
    public static int id7f080223 = 2131231267;
    public static int id7f080224 = 2131231268;
    public static int id7f080225 = 2131231269;
    public static int id7f080226 = 2131231270;
    public static int id7f080227 = 2131231271;
    public static int id7f080228 = 2131231272;
    public static int id7f080229 = 2131231273;
    public static int id7f08022f = 2131231279;
    public static int id7f080230 = 2131231280;
    public static int id7f080231 = 2131231281;
    public static int id7f08026f = 2131231343;
    public static int id7f080272 = 2131231346;
    public static int id7f080276 = 2131231350;
    public static int id7f0802a2 = 2131231394;
    public static int id7f0802a3 = 2131231395;
    public static int id7f0802ad = 2131231405;
    public static int id7f0802d8 = 2131231448;
    public static int id7f0802d9 = 2131231449;
    public static int id7f080076 = 2131230838;
    public static int id7f080079 = 2131230841;
    public static int id7f080083 = 2131230851;
    public static int id7f080084 = 2131230852;
    public static int id7f080087 = 2131230855;
    public static int id7f080088 = 2131230856;
    public static int id7f080089 = 2131230857;
    public static int id7f08008a = 2131230858;
    public static int id7f0800a1 = 2131230881;
    public static int id7f080145 = 2131231045;
    public static int id7f08014a = 2131231050;
    public static int id7f08014e = 2131231054;
    public static int id7f08014f = 2131231055;
    public static int id7f080151 = 2131231057;
    public static int id7f080154 = 2131231060;
    public static int id7f08015c = 2131231068;
    public static int id7f08015e = 2131231070;
    public static int id7f080160 = 2131231072;
    public static int id7f080163 = 2131231075;
    public static int id7f08019b = 2131231131;
    public static int id7f080164 = 2131231076;
    public static int id7f080167 = 2131231079;
    public static int id7f080168 = 2131231080;
}
