/*
 * The generated view ids are copied into non-final static int fields when the class is first
 * loaded. Code that finds views through these fields gets whatever value a field holds at that
 * moment.
 */
package com.vellenix.android;

/**
 * View ids of the download dialog (DownloadHelper) and the series cards (SeriesAdapter).
 */
public abstract class ResourceIds {
    public static int downloadPoster = R.id.downloadPoster;
    public static int downloadTitle = R.id.downloadTitle;
    public static int downloadSource = R.id.downloadSource;
    public static int downloadFileName = R.id.downloadFileName;
    public static int downloadFolder = R.id.downloadFolder;
    public static int downloadFreeSpace = R.id.downloadFreeSpace;
    public static int downloadReplace = R.id.downloadReplace;
    public static int downloadWifiOnly = R.id.downloadWifiOnly;
    public static int downloadCancel = R.id.downloadCancel;
    public static int downloadStart = R.id.downloadStart;
    /**
     * These four are the series card views. The ten fields above belong to the download dialog.
     */
    public static int posterCard = R.id.posterCard;
    public static int posterImage = R.id.posterImage;
    public static int rankText = R.id.rankText;
    public static int titleText = R.id.titleText;
}
