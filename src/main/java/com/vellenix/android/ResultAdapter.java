/*
 * Binds a list of GameItem rows into a RecyclerView. Each created row view is decorated once, and
 * on every bind the holder fills in texts, restyles the tag labels, and loads two logos with
 * Glide. Because row views are recycled, each bind restyles every label and replaces the click
 * listener, which passes the bound GameItem to the callback given to the constructor. The adapter
 * keeps the list it receives, so changes to that list need the usual notify calls to show.
 */
package com.vellenix.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {
    private final Context context;
    /**
     * Invoked with the GameItem of the tapped row, and its return value is ignored.
     */
    private final Function1 clickListener;
    private final List<GameItem> items;

    public ResultAdapter(Context context, List<GameItem> items, Function1 clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutResultItem, parent, false);
        // Runs once per created view, not on every bind.
        ViewDecorator.INSTANCE.decorate(v);
        return new ResultViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    public final class ResultViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextView metaText;
        private final TextView detailText;
        private final TextView channelText;
        private final ImageView posterImage;
        private final ImageView logoImage;

        public ResultViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(StringResIds.resultTitle);
            this.subtitleText = (TextView) itemView.findViewById(StringResIds.resultSubtitle);
            this.metaText = (TextView) itemView.findViewById(StringResIds.resultHomeTeam);
            this.detailText = (TextView) itemView.findViewById(StringResIds.resultAwayTeam);
            this.channelText = (TextView) itemView.findViewById(StringResIds.resultChannel);
            this.posterImage = (ImageView) itemView.findViewById(StringResIds.resultHomeLogo);
            this.logoImage = (ImageView) itemView.findViewById(StringResIds.resultAwayLogo);
        }

        // Returns the first channel segment that is neither blank nor unknown, or "" if there is none.
        private final String firstValidSegment(String value) {
            // Splits on any of the four separators, trims each piece, and skips blank pieces and
            // "Desconhecido" in any case. For example, "desconhecido / Canal A, Canal B" yields
            // "Canal A".
            Iterable segments = StringsKt.split(value, new String[]{",", "•", "|", "/"}, false, 0);
            ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
            for (String segment : (Iterable<String>) segments) {
                trimmed.add(StringsKt.trim(segment).toString());
            }
            for (String segment : trimmed) {
                if (!StringsKt.isBlank(segment) && !StringsKt.equals(segment, "Desconhecido", true)) {
                    return segment;
                }
            }
            return "";
        }

        public final void bind(final GameItem game) {
            this.titleText.setText(game.getLeague());
            this.subtitleText.setText(game.getDate() + " • " + game.getTime());
            this.metaText.setText(game.getHomeTeam());
            this.detailText.setText(game.getAwayTeam());
            TextView textView = this.channelText;
            StringBuilder stringBuilder = new StringBuilder().append("Onde assistir  •  ");
            String channel = firstValidSegment(game.getChannel());
            // When no usable segment exists, a fixed placeholder text is shown instead of an empty
            // label.
            textView.setText(stringBuilder.append(StringsKt.isBlank(channel) ? "Canal a confirmar" : channel).toString());
            // The title gets the accent-tinted style, while the subtitle and channel labels get
            // the neutral dark style.
            applyTagBackground(this.titleText, true);
            applyTagBackground(this.subtitleText, false);
            applyTagBackground(this.channelText, false);
            // These two labels are cleared on every bind, so a recycled view never keeps an
            // earlier background.
            clearTagStyle(this.metaText);
            clearTagStyle(this.detailText);
            // Both logos load at 96x96 without animation, and the same drawable shows while
            // loading and on failure.
            Glide.with(this.itemView).load(game.getHomeLogo()).override(96, 96).fitCenter().dontAnimate().placeholder(DrawableResIds.logoPlaceholder).error(DrawableResIds.logoPlaceholder).into(this.posterImage);
            Glide.with(this.itemView).load(game.getAwayLogo()).override(96, 96).fitCenter().dontAnimate().placeholder(DrawableResIds.logoPlaceholder).error(DrawableResIds.logoPlaceholder).into(this.logoImage);
            ViewStyler.instance.bindFocusOutline(this.itemView, context);
            this.itemView.setAlpha(0.99F);
            // The listener is replaced on every bind and captures this game, so a recycled row
            // reports the item it now shows.
            this.itemView.setOnClickListener(view -> clickListener.invoke(game));
        }
    }

    private final void applyTagBackground(TextView view, boolean forceFallbackWhiteAccent) {
        ViewStyler viewStyler = ViewStyler.instance;
        int accent = viewStyler.getAccentColor(this.context);
        GradientDrawable background = new GradientDrawable();
        // Shape 0 is GradientDrawable.RECTANGLE, and the corner radius rounds it.
        background.setShape(0);
        background.setCornerRadius(viewStyler.dpToPx(this.context, 12));
        if (forceFallbackWhiteAccent) {
            // The accent colour is reused at alpha 72 of 255 for the fill and at 190 for the 1dp
            // stroke.
            background.setColor(Color.argb(72, Color.red(accent), Color.green(accent), Color.blue(accent)));
            background.setStroke(viewStyler.dpToPx(this.context, 1), Color.argb(190, Color.red(accent), Color.green(accent), Color.blue(accent)));
        } else {
            background.setColor(Color.parseColor("#8A111521"));
            background.setStroke(viewStyler.dpToPx(this.context, 1), Color.parseColor("#2FFFFFFF"));
        }
        view.setBackground(background);
    }

    private final void clearTagStyle(TextView view) {
        view.setBackground(null);
        // -1 is 0xFFFFFFFF, which is opaque white.
        view.setTextColor(-1);
    }
}
