/*
 * Binds a list of MovieItem objects to poster cards in a RecyclerView, each with a poster image, a
 * title, a watch-progress bar and a badge button. The constructor prefetches posters for the first
 * 12 items. onCreateViewHolder inflates and sizes each card. Binding loads the poster through
 * PosterLoader and computes progress from the PlayerPrefs and series_cache preferences. A card tap
 * goes to the one-argument listener with the item, and a badge tap goes to the two-argument
 * listener with the item and its position.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PosterAdapter extends RecyclerView.Adapter {

   /**
    * Looks up the card's child views once so each bind reuses them; field names differ from the
    * ids they read, e.g. the badge reads actionButton and the container reads progressFill.
    */
   public static final class PosterViewHolder extends RecyclerView.ViewHolder {
      private final ImageView poster;
      private final ImageView badge;
      private final View container;
      private final FrameLayout progressHolder;
      private final TextView titleView;

      public PosterViewHolder(final View view) {
         super(view);

         this.poster = (ImageView) view.findViewById(StringResIds.posterImage);
         this.badge = (ImageView) view.findViewById(StringResIds.actionButton);
         this.container = view.findViewById(StringResIds.progressFill);
         this.progressHolder = (FrameLayout) view.findViewById(StringResIds.progressTrack);
         this.titleView = (TextView) view.findViewById(StringResIds.titleText);
      }

      public final ImageView getBadge() {
            return this.badge;
      }

      public final ImageView getPoster() {
            return this.poster;
      }

      public final View getContainer() {
            return this.container;
      }

      public final FrameLayout getProgressHolder() {
            return this.progressHolder;
      }

      public final TextView getTitleView() {
            return this.titleView;
      }
   }

   private final Activity activity;
   private final List items;
   private final Function1 clickListener;

   private final Function2 actionListener;

   public PosterAdapter(Activity activity, List items, Function1 clickListener, Function2 actionListener) {
    this.activity = activity;
    this.items = items;
    this.clickListener = clickListener;
    this.actionListener = actionListener;
    PosterLoader loader = PosterLoader.INSTANCE;
    // Each prefetched entry pairs the logo URL with the same cache key that bindItem later passes
    // to loadPoster.
    Iterable firstItems = CollectionsKt.take(this.items, 12);
    ArrayList posters = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(firstItems, 10));
    for (MovieItem item : (Iterable<MovieItem>) firstItems) {
      posters.add(TuplesKt.to(item.getLogo(), this.buildDetailUrl(item)));
    }
    loader.prefetchPosters(activity, posters);
   }

   private final String buildDetailUrl(MovieItem item) {
    // Gives "movie" only when the category lacks "serie" (ignoring case) and the URL is not blank,
    // so category "Series HD" or an empty URL gives "series"; bindItem uses the same test to
    // decide whether to read series progress.
    String mediaType = !StringsKt.contains(item.getCategory(), "serie", true) && !StringsKt.isBlank(item.getUrl()) ? "movie" : "series";
    return PosterLoader.INSTANCE.buildCacheKey(mediaType, item.getUrl(), item.getNome(), item.getCategory());
   }

   public void bindItem(PosterViewHolder holder, final int position) {
    final MovieItem item = (MovieItem) this.items.get(position);
    try {
      // Styling errors are swallowed, so the poster, title, progress and listeners below are still
      // bound.
      int color = ViewStyler.instance.getAccentColor(this.activity);

      View view = holder.getContainer();
      GradientDrawable drawable = new GradientDrawable();
      drawable.setShape(0);
      // Shape 0 with a very large corner radius draws the fill as a pill in the accent color, over
      // a white track at alpha 52 of 255.
      drawable.setCornerRadius(999.0F);
      drawable.setColor(color);
      view.setBackground(drawable);
      holder.getProgressHolder().setBackgroundColor(Color.argb(52, 255, 255, 255));
    } catch (Throwable th) {
    }

    PosterLoader loader = PosterLoader.INSTANCE;
    loader.loadPoster(this.activity, holder.getPoster(), item.getLogo(), this.buildDetailUrl(item), PlaceholderRes.posterDefault,
        loader.getMarginSmall(this.activity), loader.getMarginLarge(this.activity));

    loader.setTitleText(holder.getTitleView(), item.getNome());

    SharedPreferences player = this.activity.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
    SharedPreferences series = this.activity.getSharedPreferences("series_cache", Context.MODE_PRIVATE);
    // Held in a FloatRef so the posted lambda can read it; it stays 0 when no progress is found.
    Ref.FloatRef progress = new Ref.FloatRef();

    long pos = player.getLong("movie_pos_" + item.getUrl(), 0L);
    long dur = player.getLong("movie_dur_" + item.getUrl(), 0L);
    // Both saved values must be positive: 1800 of 3600 gives 0.5, and a position past the duration
    // is clamped to 1.
    if (dur > 0L && pos > 0L) {
      progress.element = RangesKt.coerceIn((float) pos / dur, 0.0F, 1.0F);
    } else if (StringsKt.isBlank(item.getUrl()) || StringsKt.contains(item.getCategory(), "serie", true)) {
      progress.element = getWatchProgress(item.getNome(), series);
    }

    ViewGroup.LayoutParams params = holder.getContainer().getLayoutParams();
    // The fill width is reset to zero on every bind, so a recycled card doesn't show the previous
    // item's bar before the posted resize runs.
    params.width = 0;
    holder.getContainer().setLayoutParams(params);
    if (progress.element > 0.0F) {
      holder.getProgressHolder().setVisibility(View.VISIBLE);
      // The track's width is only known after layout, so the resize is posted to run afterwards.
      holder.getProgressHolder().post(() -> applyPosterWidth(holder, progress));
    } else {
      holder.getProgressHolder().setVisibility(View.GONE);
    }

    holder.itemView.setOnClickListener(v -> onItemClick(PosterAdapter.this, item, v));
    // The position passed to the action listener is the one captured at bind time.
    holder.getBadge().setOnClickListener(v -> onRemoveClick(PosterAdapter.this, item, position, v));
   }

   @Override
   public int getItemCount() {
    return this.items.size();
   }

   @Override
   public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(this.activity).inflate(LayoutIds.posterItem, parent, false);
    PosterLoader loader = PosterLoader.INSTANCE;
    int width = loader.getMarginSmall(this.activity);
    int height = loader.getMarginLarge(this.activity);
    // Half the spacing on each side puts one full spacing between neighbouring cards; the card
    // uses the same getMarginSmall by getMarginLarge pair that is given to loadPoster.
    int margin = this.activity.getResources().getDimensionPixelSize(DimenResIds.posterSpacing) / 2;
    ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(width, height);
    params.setMargins(margin, 0, margin, 0);
    view.setLayoutParams(params);
    ViewDecorator.INSTANCE.decorate(view);
    return new PosterViewHolder(view);
   }

   public void resetItem(PosterViewHolder holder) {
    holder.getPoster().setTag(null);
    super.onViewRecycled(holder);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((PosterViewHolder) holder, position);
   }

   @Override
   public void onViewRecycled(RecyclerView.ViewHolder holder) {
    resetItem((PosterViewHolder) holder);
   }

   private static final void applyPosterWidth(PosterViewHolder holder, Ref.FloatRef progress) {
    // Fill width is track width times progress, at least 3 pixels: a 300 px track at 0.25 gives
    // 75, and at 0.005 it gives 1, which is raised to 3.
    int width = RangesKt.coerceAtLeast((int) (holder.getProgressHolder().getWidth() * progress.element), 3);
    ViewGroup.LayoutParams params = holder.getContainer().getLayoutParams();
    params.width = width;
    holder.getContainer().setLayoutParams(params);
   }

   private static final void onItemClick(PosterAdapter adapter, MovieItem item, View view) {
    adapter.clickListener.invoke(item);
   }

   private static final void onRemoveClick(PosterAdapter adapter, MovieItem item, int position, View view) {
    adapter.actionListener.invoke(item, position);
   }

   /**
    * Averages per-episode progress over the episodes loaded for the series name: a done episode
    * counts 1, otherwise it counts pos/dur clamped to 0..1, or 0. For three episodes (one done,
    * one at 30 of 60, one unseen) the result is (1 + 0.5 + 0) / 3 = 0.5. No episodes, or any
    * exception, gives 0.
    */
   private final float getWatchProgress(String name, SharedPreferences prefs) {
    try {
      IptvRepository repository = new IptvRepository(this.activity);
      List<EpisodeItem> episodes = repository.loadEpisodes(name);
      if (episodes.isEmpty()) {
        return 0.0F;
      }

      float total = 0.0F;
      int count = 0;
      Iterator iterator = episodes.iterator();
      while (iterator.hasNext()) {
        // The series player keeps its progress under the episode's url.
        String url = ((EpisodeItem) iterator.next()).getUrl();
        if (prefs.getBoolean("series_done_" + url, false)) {
          total += 1.0F;
        } else {
          long pos = prefs.getLong("series_pos_" + url, 0L);
          long dur = prefs.getLong("series_dur_" + url, 0L);
          if (dur > 0L && pos > 0L) {
            total += RangesKt.coerceIn((float) pos / dur, 0.0F, 1.0F);
          }
        }
        ++count;
      }

      if (count == 0) {
        return 0.0F;
      }
      return RangesKt.coerceIn(total / count, 0.0F, 1.0F);
    } catch (Exception ignored) {
      return 0.0F;
    }
   }
}
