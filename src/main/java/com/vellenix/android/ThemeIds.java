package com.vellenix.android;

/**
 * Dialog theme (MoviesActivity dialogs).
 */
public abstract class ThemeIds {
    public static int dialog = R.style.AppDialogTheme;
}
