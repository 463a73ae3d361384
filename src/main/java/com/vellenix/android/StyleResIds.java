package com.vellenix.android;

/**
 * Dialog themes (SeriesActivity dialogs, DownloadHelper).
 */
public abstract class StyleResIds {
    public static int dialog_theme = R.style.AppDialogTheme;
    public static int dialogTheme = R.style.AppDialogTheme;
}
