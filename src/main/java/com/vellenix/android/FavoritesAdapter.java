/*
 * Binds a list of FavoriteItem entries to recycled list rows that show a poster, a title and a
 * rating string. getView inflates or reuses a row, fills it through PosterLoader, and sends clicks
 * to the callback given at construction. The rating is not read from the item; it is drawn from a
 * random generator seeded by the title and then cached per title. notifyDataSetChanged asks
 * PosterLoader to prefetch posters for the first twelve items before the list redraws, keyed the
 * same way getView keys them.
 */
package com.vellenix.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.RandomKt;
import kotlin.text.StringsKt;

/**
 * Adapter over FavoriteItem entries. A row click passes that row's item to onItemClick.
 */
public final class FavoritesAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Held by reference as passed in; changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private final List items;
    private final Function1 onItemClick;
    /**
     * Maps title to formatted rating; entries are never removed, so a title keeps its first rating
     * for the adapter's lifetime.
     */
    private final HashMap ratingCache = new HashMap();

    public FavoritesAdapter(Activity activity, List items, Function1 onItemClick) {
        this.activity = activity;
        this.items = items;
        this.onItemClick = onItemClick;
    }

    @Override
    public FavoriteItem getItem(int position) {
        return (FavoriteItem) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row comes back with the previous item's content, so every view below is reset
        // on each bind.
        View convertView = view == null
                ? LayoutInflater.from(activity).inflate(LayoutIds.gameListItem, parent, false)
                : view;
        ViewDecorator.INSTANCE.decorate(convertView);
        ImageView icon = convertView.findViewById(StringResIds.posterImage);
        TextView name = convertView.findViewById(StringResIds.titleText);
        TextView rating = convertView.findViewById(StringResIds.ratingText);

        FavoriteItem item = (FavoriteItem) items.get(position);
        PosterLoader.INSTANCE.setTitleText(name, item.getName());
        rating.setText(ratingFor(item.getName()));
        String key = buildItemKey(item);
        PosterLoader.INSTANCE.loadPoster(activity, icon,
                item.getLogo(), key);
        // The listener is replaced on every bind so a recycled row never reports the item it
        // showed before.
        convertView.setOnClickListener(v -> handleItemClick(this, item, v));
        return convertView;
    }

    private static final void handleItemClick(FavoritesAdapter adapter, FavoriteItem item, View view) {
        adapter.onItemClick.invoke(item);
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            // Only the first 12 items are prefetched; a shorter list is taken whole, and an empty
            // list sends an empty batch.
            Iterable batch = CollectionsKt.take(items, 12);
            Iterable<FavoriteItem> source = batch;
            ArrayList target = new ArrayList(
                    CollectionsKt.collectionSizeOrDefault(source, 10));
            for (FavoriteItem item : source) {
                target.add(TuplesKt.to(item.getLogo(), buildItemKey(item)));
            }
            PosterLoader.INSTANCE.prefetchPosters(
                    activity, target);
        } catch (Exception ignored) {
        }
        // Reached even when the prefetch throws, because that exception is swallowed, so the
        // redraw always happens.
        super.notifyDataSetChanged();
    }

    private final String ratingFor(String title) {
        Object existing = ratingCache.get(title);
        if (existing != null) {
            return (String) existing;
        }
        // Example: one title always hashes to the same seed and so the same value in [6.0, 9.5),
        // formatted in the default locale to one decimal such as "⭐ 7.3"; 9.46 would show as "⭐
        // 9.5".
        int score = title.hashCode();
        // Stable pseudo-rating seeded by the title
        double rating = RandomKt.Random(score).nextDouble(6.0, 9.5);
        String formatted = String.format("⭐ %.1f", Arrays.copyOf(new Object[]{Double.valueOf(rating)}, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        ratingCache.put(title, formatted);
        return formatted;
    }

    /**
     * Only a type that StringsKt.equals matches to "series" gets the series prefix. Every other type,
     * including unknown ones, is keyed as movie.
     */
    private final String buildItemKey(FavoriteItem item) {
        // The match ignores case, so "Series" and "SERIES" also get the series prefix.
        String prefix = !StringsKt.equals(item.getType(), "series", true)
                ? "movie"
                : "series";
        return PosterLoader.INSTANCE.buildCacheKey(prefix, item.getUrl(), item.getName(), item.getType());
    }
}
