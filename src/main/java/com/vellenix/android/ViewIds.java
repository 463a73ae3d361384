/*
 * Holds R.id values in non-final static ints set when the class loads, so a later reassignment
 * changes the id every reader gets from then on.
 */
package com.vellenix.android;

/**
 * View ids of the item_game row (GameListAdapter).
 */
public abstract class ViewIds {
    public static int leagueText = R.id.leagueText;
    public static int scheduleText = R.id.scheduleText;
    public static int homeTeamText = R.id.homeTeamText;
    public static int awayTeamText = R.id.awayTeamText;
    public static int channelText = R.id.channelText;
    public static int homeLogo = R.id.homeLogo;
    public static int awayLogo = R.id.awayLogo;
}
