/*
 * Shows GameItem rows in a RecyclerView and reports taps back to the caller. onCreateViewHolder
 * inflates and decorates one row view, and GameViewHolder caches its child views. onBindViewHolder
 * hands the item at a position to GameViewHolder.bind. bind fills the texts with fallback wording
 * for blank fields, styles three labels, loads both team logos with Glide and wires click and
 * focus listeners. The adapter reads its list on every count and bind, so it shows whatever that
 * list holds at that moment.
 */
package com.vellenix.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class GameListAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Held by reference, so getItemCount and bindViewHolder see any change the owner makes to this
     * list.
     */
    private final List items;
    /**
     * Called with the tapped GameItem; its return value is ignored.
     */
    private final Function1 onItemClick;

    public GameListAdapter(Activity activity, List items, Function1 onItemClick) {
        this.activity = activity;
        this.items = items;
        this.onItemClick = onItemClick;
    }

    public void bindViewHolder(GameViewHolder gameViewHolder, int position) {
        // position must lie within items, and the element there must be a GameItem.
        gameViewHolder.bind((GameItem) this.items.get(position));
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.itemGame, viewGroup, false);
        // Decoration happens once per created view, not per bind, since a recycled view keeps it.
        ViewDecorator.INSTANCE.decorate(view);
        return new GameViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((GameViewHolder) holder, position);
    }

    public final class GameViewHolder extends RecyclerView.ViewHolder {
        private final TextView channelView;
        private final TextView leagueView;
        private final TextView scheduleView;
        private final ImageView awayLogoView;
        private final TextView awayTeamView;
        private final TextView homeTeamView;
        private final ImageView homeLogoView;

        public GameViewHolder(View view) {
            super(view);
            this.leagueView = (TextView) view.findViewById(ViewIds.leagueText);
            this.scheduleView = (TextView) view.findViewById(ViewIds.scheduleText);
            this.homeTeamView = (TextView) view.findViewById(ViewIds.homeTeamText);
            this.awayTeamView = (TextView) view.findViewById(ViewIds.awayTeamText);
            this.channelView = (TextView) view.findViewById(ViewIds.channelText);
            this.homeLogoView = (ImageView) view.findViewById(ViewIds.homeLogo);
            this.awayLogoView = (ImageView) view.findViewById(ViewIds.awayLogo);
        }

        /**
         * Passes the item captured when the row was bound, not one looked up again by position.
         */
        private static final void handleItemClick(GameListAdapter gameListAdapter, GameItem gameItem, View view) {
            gameListAdapter.onItemClick.invoke(gameItem);
        }

        // Slightly enlarges the focused row (TV / D-pad navigation).
        private static final void animateFocus(View view, boolean hasFocus) {
            // Cancelling first stops a running scale from finishing after focus has moved on, so
            // quick D-pad moves end at the newest target size.
            view.animate().cancel();
            view.animate().scaleX(hasFocus ? 1.035f : 1.0f).scaleY(hasFocus ? 1.035f : 1.0f).setDuration(110L).start();
            if (hasFocus) {
                // Raises the enlarged row above its siblings, so its 3.5% growth is not drawn
                // under the neighbouring rows.
                view.bringToFront();
            }
        }

        // Returns the first listed channel that is neither blank nor "desconhecido", or "" if there is none.
        private final String pickChannel(String channelStr) {
            // Example: "Desconhecido / Canal 5, Canal 7" splits on comma, bullet, bar and slash
            // into three trimmed parts. The first is skipped by the case-insensitive check, so
            // "Canal 5" is returned.
            Iterator iterator = SequencesKt.map(CollectionsKt.asSequence(StringsKt.split(channelStr, new String[]{",", "•", "|", "/"}, false, 0)), part -> StringsKt.trim((String) part).toString()).iterator();
            while (iterator.hasNext()) {
                String channel = (String) iterator.next();
                if (!StringsKt.isBlank(channel) && !StringsKt.equals(channel, "desconhecido", true)) {
                    return channel;
                }
            }
            return "";
        }

        private final void applyRoundedBorder(TextView view) {
            // A new drawable is created for each view on each bind, so the three labels never
            // share one background instance.
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Shape 0 is GradientDrawable.RECTANGLE, and the 11 dp corner radius rounds it.
            gradientDrawable.setShape(0);
            gradientDrawable.setCornerRadius(ViewStyler.instance.dpToPx(activity, 11));
            gradientDrawable.setColor(Color.parseColor("#70101010"));
            gradientDrawable.setStroke(ViewStyler.instance.dpToPx(activity, 1), ViewStyler.instance.getAccentColor(activity));
            view.setBackground(gradientDrawable);
        }

        public final void bind(GameItem gameItem) {
            this.leagueView.setText(StringsKt.isBlank(gameItem.getLeague()) ? "Futebol" : gameItem.getLeague());
            Collection scheduleParts = new ArrayList<>();
            // A blank date or time is left out, so the separator appears only between two values.
            // Date "Sáb" with time "16:00" gives "Sáb • 16:00", time alone gives "16:00", and
            // neither gives "Em breve".
            for (Object part : CollectionsKt.listOf(new String[]{gameItem.getDate(), gameItem.getTime()})) {
                if (!StringsKt.isBlank((String) part)) {
                    scheduleParts.add(part);
                }
            }
            String schedule = CollectionsKt.joinToString(scheduleParts, " • ", "", "", -1, "...", null);
            if (StringsKt.isBlank(schedule)) {
                schedule = "Em breve";
            }
            this.scheduleView.setText(schedule);
            this.homeTeamView.setText(StringsKt.isBlank(gameItem.getHomeTeam()) ? "A definir" : gameItem.getHomeTeam());
            this.awayTeamView.setText(StringsKt.isBlank(gameItem.getAwayTeam()) ? "A definir" : gameItem.getAwayTeam());
            String channel = pickChannel(gameItem.getChannel());
            this.channelView.setText(StringsKt.isBlank(channel) ? "Canal a confirmar" : channel);
            applyRoundedBorder(this.leagueView);
            applyRoundedBorder(this.scheduleView);
            applyRoundedBorder(this.channelView);
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this.itemView)
                    .load(gameItem.getHomeLogo()).override(72, 72)).dontAnimate()).placeholder(DrawableResIds.logoPlaceholder))
                    .error(DrawableResIds.logoPlaceholder)).into(this.homeLogoView);
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this.itemView)
                    .load(gameItem.getAwayLogo()).override(72, 72)).dontAnimate()).placeholder(DrawableResIds.logoPlaceholder))
                    .error(DrawableResIds.logoPlaceholder)).into(this.awayLogoView);
            // Both listeners are set on every bind and replace those left from the item a recycled
            // view showed before, so a tap reports the item currently bound.
            this.itemView.setOnClickListener(view -> handleItemClick(GameListAdapter.this, gameItem, view));
            this.itemView.setOnFocusChangeListener((view, hasFocus) -> animateFocus(view, hasFocus));
        }

    }

}
