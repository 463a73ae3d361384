/*
 * Holds layout resource ids in static fields, so code can name layouts through this class. For
 * example, FavoritesAdapter inflates gameListItem for each new row. The fields are not final: they
 * are set when the class is initialised, and any code can reassign them. A reader gets whatever
 * value a field holds when it inflates. The class is abstract and declares no other members, so it
 * is never used as an instance.
 */
package com.vellenix.android;

/**
 * Layout resource ids, read by the screens and adapters that inflate them.
 */
public abstract class LayoutIds {
    public static int activityCategoryContents = R.layout.activity_category_contents;
    public static int activityFavorites = R.layout.activity_favorites;
    public static int activityMovieDetails = R.layout.activity_movie_details;
    public static int activityMovies = R.layout.activity_movies;
    public static int activity_series = R.layout.activity_series;
    public static int categoryItem = R.layout.category_item;
    public static int categoryPickerDialog = R.layout.category_picker_dialog;
    public static int categoryPickerItem = R.layout.category_picker_item;
    public static int dialog_categories = R.layout.dialog_categories;
    public static int dialog_search = R.layout.dialog_search;
    public static int downloadDialog = R.layout.download_dialog;
    /**
     * FavoritesAdapter.getView inflates this only when it is given no recycled row.
     */
    public static int gameListItem = R.layout.game_list_item;
    public static int itemGame = R.layout.item_game;
    public static int itemMovieGrid = R.layout.item_movie_grid;
    public static int itemSeries = R.layout.item_series;
    public static int itemSeriesRanked = R.layout.item_series_ranked;
    public static int itemSportsHighlight = R.layout.item_sports_highlight;
    public static int item_category = R.layout.item_category;
    public static int item_spinner = R.layout.item_spinner;
    public static int item_spinner_dropdown = R.layout.item_spinner_dropdown;
    public static int layoutResultItem = R.layout.layout_result_item;
    public static int playerTv = R.layout.player_tv;
    public static int posterItem = R.layout.poster_item;
    public static int searchDialog = R.layout.search_dialog;
    public static int spinnerDropdownItem = R.layout.spinner_dropdown_item;
    public static int spinnerItem = R.layout.spinner_item;
}
