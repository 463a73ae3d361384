/*
 * Shows a list of SportsSpecialHighlight items as styled cards in a RecyclerView and reports taps
 * through a one-argument callback. onCreateViewHolder inflates the item layout into a
 * CardViewHolder. onBindViewHolder casts the holder and forwards to bindItem, which passes the
 * item at that position to CardViewHolder.bind. bind fills the text views, picks a label and a
 * three-colour gradient from the item's kind, loads two images with Glide, and installs click and
 * focus listeners.
 */
package com.vellenix.android;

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

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class CardAdapter extends RecyclerView.Adapter {
    /**
     * Read on every getItemCount and bind call; each element must be a SportsSpecialHighlight, or
     * the cast in bindItem throws ClassCastException.
     */
    private final List items;
    /**
     * Invoked with the tapped SportsSpecialHighlight; the holder reaches it through
     * getClickListener.
     */
    private final Function1 clickListener;

    public CardAdapter(List items, Function1 clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * Static accessor that lets the holder's static click helper read the private listener of a
     * given adapter.
     */
    public static final Function1 getClickListener(CardAdapter adapter) {
        return adapter.clickListener;
    }

    public void bindItem(CardViewHolder holder, int position) {
        holder.bind((SportsSpecialHighlight) items.get(position));
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView, not the inflater, adds the item view to
        // parent.
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemSportsHighlight, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView passes back holders created by onCreateViewHolder, so this cast to
        // CardViewHolder matches what was created.
        bindItem((CardViewHolder) holder, position);
    }

    /**
     * Looks up the card's views once per inflated layout, so bind only sets values. It is an inner
     * class so that bind's click lambda can reach the enclosing adapter.
     */
    public final class CardViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView dateView;
        private final TextView timeView;
        private final TextView sportLabel;
        private final ImageView leftImage;
        private final ImageView rightImage;

        public CardViewHolder(View itemView) {
            super(itemView);
            // The field names do not match the IDs they read; for example, titleView holds the
            // cardEyebrow view and shows item.getEyebrow().
            this.root = itemView.findViewById(StringResIds.cardRoot);
            this.titleView = (TextView) itemView.findViewById(StringResIds.cardEyebrow);
            this.subtitleView = (TextView) itemView.findViewById(StringResIds.cardTitle);
            this.dateView = (TextView) itemView.findViewById(StringResIds.cardSubtitle);
            this.timeView = (TextView) itemView.findViewById(StringResIds.cardMeta);
            this.sportLabel = (TextView) itemView.findViewById(StringResIds.cardKindLabel);
            this.leftImage = (ImageView) itemView.findViewById(StringResIds.cardLeftImage);
            this.rightImage = (ImageView) itemView.findViewById(StringResIds.cardRightImage);
        }

        private static final void onItemClick(CardAdapter adapter, SportsSpecialHighlight item, View view) {
            CardAdapter.getClickListener(adapter).invoke(item);
        }

        private static final void applyFocusScale(View view, boolean hasFocus) {
            // A focused card animates to 103.5% over 120 ms and animates back to 100% when it
            // loses focus; alpha changes at once without animation.
            view.animate().scaleX(hasFocus ? 1.035f : 1.0f).scaleY(hasFocus ? 1.035f : 1.0f).setDuration(120L).start();
            view.setAlpha(hasFocus ? 1.0f : 0.98f);
        }

        // Hides the image and cancels any pending load when there is no URL.
        private final void loadImage(ImageView imageView, String imageUrl) {
            if (StringsKt.isBlank(imageUrl)) {
                imageView.setVisibility(View.GONE);
                // Clearing matters for recycled holders, because a load started for an earlier
                // item could otherwise still finish into this view.
                Glide.with(imageView).clear(imageView);
                return;
            }
            // Visibility must be restored, because an earlier item bound to this holder may have
            // set the view to GONE.
            imageView.setVisibility(View.VISIBLE);
            ((RequestBuilder) ((RequestBuilder) Glide.with(imageView).load(imageUrl).fitCenter()).dontAnimate()).into(imageView);
        }

        public final void bind(SportsSpecialHighlight item) {
            this.titleView.setText(item.getEyebrow());
            this.subtitleView.setText(item.getTitle());
            this.dateView.setText(item.getSubtitle());
            this.timeView.setText(item.getMeta());
            // Any kind other than exactly "ufc" or "basketball", including null, falls through to
            // "F1"; the comparison is case-sensitive.
            this.sportLabel.setText(Intrinsics.areEqual(item.getKind(), "ufc") ? "UFC" : Intrinsics.areEqual(item.getKind(), "basketball") ? "NBA" : "F1");
            // The same kind test picks three colours, drawn from top-left to bottom-right; the
            // last branch covers every unrecognised kind.
            int[] colors = Intrinsics.areEqual(item.getKind(), "ufc")
                    ? new int[]{Color.parseColor("#B5161D"), Color.parseColor("#331016"), Color.parseColor("#151018")}
                    : Intrinsics.areEqual(item.getKind(), "basketball")
                    ? new int[]{Color.parseColor("#173D79"), Color.parseColor("#142844"), Color.parseColor("#11151D")}
                    : new int[]{Color.parseColor("#B10F18"), Color.parseColor("#351116"), Color.parseColor("#111318")};
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            // The radius is 18 dp converted to pixels; at density 2.0 it is 36 px.
            background.setCornerRadius(this.root.getResources().getDisplayMetrics().density * 18.0f);
            // Density is truncated to int before RangesKt.coerceAtLeast, so at density 1.5 the first argument is 1.
            background.setStroke(RangesKt.coerceAtLeast((int) this.root.getResources().getDisplayMetrics().density, 1), Color.parseColor("#35FFFFFF"));
            this.root.setBackground(background);
            loadImage(this.leftImage, item.getLeftImageUrl());
            loadImage(this.rightImage, item.getRightImageUrl());
            // Both listeners are replaced on every bind, so a recycled holder reports its current
            // item rather than the one it showed before.
            this.root.setOnClickListener(view -> onItemClick(CardAdapter.this, item, view));
            this.root.setOnFocusChangeListener((view, hasFocus) -> applyFocusScale(view, hasFocus));
        }
    }
}
