package com.vellenix.android;

/**
 * Placeholder drawables for posters (PosterLoader) and the download dialog (DownloadHelper).
 */
public abstract class PlaceholderRes {
    public static int posterDefault = R.drawable.placeholder_poster;
    public static int downloadPlaceholder = R.drawable.placeholder_poster;
}
