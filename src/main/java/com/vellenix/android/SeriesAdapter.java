/*
 * Shows a filtered list of series as poster cards in a RecyclerView, either as a regular layout
 * with titles or as a compact ranked layout with rank numbers, capped at ten rows. The constructor
 * filters the input once and prefetches posters for the first twelve kept items. It uses the same
 * cache key that binding later uses. onCreateViewHolder sizes and styles each card, and
 * onBindViewHolder fills it and wires a click that resolves a series id and opens the details
 * screen.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder> {
    /** The short subtitle markers count only as whole words, so "Lego" or "Submarino" stay. */
    static final Pattern SHORT_SUBTITLE_MARKER = Pattern.compile("(?<![\\p{L}\\p{N}])(leg|sub)(?![\\p{L}\\p{N}])");

    /**
     * Holds the adapter's own filtered list, built once in the constructor.
     */
    private final List items;
    private final Activity activity;
    private final boolean compact;

    /**
     * Mask bit 4 makes compact false; marker is not read.
     */
    public SeriesAdapter(Activity activity, List items, boolean compact, int mask, DefaultConstructorMarker marker) {
        this(activity, items, (mask & 4) != 0 ? false : compact);
    }

    public SeriesAdapter(Activity activity, List items, boolean compact) {
        this.activity = activity;
        this.compact = compact;
        // Drops adult entries and subtitled titles
        ArrayList filtered = new ArrayList();
        for (Object item : items) {
            SeriesItem it = (SeriesItem) item;
            // Lowercased with Locale.ROOT so the regex and contains checks, which expect
            // lowercase, do not vary with the device locale. "Lego Ninjago" is kept, while "Show
            // (Leg)" and "Show Legendado" are dropped.
            String n = it.getName().toLowerCase(Locale.ROOT);
            if (AdultContentFilter.INSTANCE.isAdultEntry(it)
                    || SHORT_SUBTITLE_MARKER.matcher(n).find()
                    || StringsKt.contains(n, "legendado", false)
                    || StringsKt.contains(n, "subtitled", false)) continue;
            filtered.add(item);
        }
        this.items = filtered;
        // Posters for up to twelve leading items are queued as (logo, key) pairs; the key comes
        // from buildSeriesKey so later binds can find the prefetched image.
        Iterable firstItems = CollectionsKt.take(this.items, 12);
        ArrayList posters = new ArrayList(CollectionsKt.collectionSizeOrDefault(firstItems, 10));
        for (Object item : firstItems) {
            SeriesItem series = (SeriesItem) item;
            posters.add(TuplesKt.to(series.getLogo(), buildSeriesKey(series)));
        }
        PosterLoader.INSTANCE.prefetchPosters(activity, posters);
    }

    @Override
    public SeriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The compact mode uses the ranked layout and its own card dimensions below.
        int layoutRes = compact ? LayoutIds.itemSeriesRanked : LayoutIds.itemSeries;
        View view = LayoutInflater.from(activity)
            .inflate(layoutRes, parent, false);
        View posterView = view.findViewById(ResourceIds.posterCard);
        // The instanceof check skips styling when the layout has no CardView under that id.
        if (posterView instanceof CardView) {
            CardView posterCard = (CardView) posterView;
            posterCard.setRadius(PosterLoader.INSTANCE.getSpacingMedium(activity));
            posterCard.setPreventCornerOverlap(false);
            posterCard.setUseCompatPadding(false);
        }
        int cardWidth = compact ? activity.getResources().getDimensionPixelSize(DimenResIds.rankedCardWidth) : PosterLoader.INSTANCE.getPosterWidth(activity);
        int cardHeight = compact ? activity.getResources().getDimensionPixelSize(DimenResIds.rankedCardHeight) : PosterLoader.INSTANCE.getPosterHeight(activity);
        int cardSpacing = activity.getResources().getDimensionPixelSize(DimenResIds.cardSpacing);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(cardWidth, cardHeight);
        // Only a right margin is set, which separates each card from the next one.
        params.setMargins(0, 0, cardSpacing, 0);
        view.setLayoutParams(params);
        ViewDecorator.INSTANCE.decorate(view);
        return new SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SeriesViewHolder holder, int position) {
        // getOrNull returns null past the end of the list, so the bind is skipped rather than
        // throwing.
        SeriesItem item = (SeriesItem) CollectionsKt.getOrNull(items, position);
        if (item == null) return;
        String name = item.getName();
        holder.getRank().setVisibility(compact ? View.VISIBLE : View.GONE);
        // Rank is the 1-based position, set even when the rank view is hidden.
        holder.getRank().setText(String.valueOf(position + 1));
        holder.getTitle().setVisibility(compact ? View.GONE : View.VISIBLE);
        PosterLoader.INSTANCE.setTitleText(holder.getTitle(), name);
        PosterLoader.INSTANCE.loadPoster(activity, holder.getPoster(), item.getLogo(), buildSeriesKey(item));
        // Resets scale so a recycled view does not keep a scale set on it earlier.
        holder.itemView.setScaleX(1.0f);
        holder.itemView.setScaleY(1.0f);
        holder.itemView.setOnClickListener(v -> SeriesAdapter.openSeriesDetails(this, item, name, v));
    }

    private String buildSeriesKey(SeriesItem item) {
        return PosterLoader.INSTANCE.buildCacheKey("series", item.getSeriesId(), item.getName(), item.getCategory());
    }

    @Override
    public int getItemCount() {
        // Compact mode shows only the first ten filtered items, although more are kept.
        return compact ? Math.min(10, items.size()) : items.size();
    }

    @Override
    public void onViewRecycled(SeriesViewHolder holder) {
        // Clears the poster's tag so a recycled view carries nothing from its previous item into
        // the next bind.
        holder.getPoster().setTag(null);
        super.onViewRecycled(holder);
    }

    /**
     * Returns early when the activity is finishing or destroyed. A blank id is looked up by name
     * through the repository, and the series_id extra is left out if it is still blank. Any
     * exception ends the click silently.
     */
    private static void openSeriesDetails(SeriesAdapter sc, SeriesItem item, String name, View v) {
        try {
            if (sc.activity.isFinishing() || sc.activity.isDestroyed()) return;
            IptvRepository repo = new IptvRepository(sc.activity);
            String seriesId = item.getSeriesId();
            if (StringsKt.isBlank(seriesId)) {
                seriesId = repo.findSeriesId(name);
            }
            Intent intent = new Intent(sc.activity, SeriesDetailsActivity.class);
            if (!StringsKt.isBlank(seriesId)) {
                intent.putExtra("series_id", seriesId);
            }
            intent.putExtra("serie", name);
            intent.putExtra("poster", item.getLogo());
            intent.putExtra("category", item.getCategory());
            GuestAccess.startIfAllowed(sc.activity, intent);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the three child views once per inflated card so binding does not repeat
     * findViewById.
     */
    public static final class SeriesViewHolder extends RecyclerView.ViewHolder {
        private final ImageView poster;
        private final TextView rank;
        private final TextView title;

        public SeriesViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(ResourceIds.posterImage);
            rank = itemView.findViewById(ResourceIds.rankText);
            title = itemView.findViewById(ResourceIds.titleText);
        }

        public final ImageView getPoster() {
            return poster;
        }

        public final TextView getTitle() {
            return title;
        }

        public final TextView getRank() {
            return rank;
        }
    }
}
