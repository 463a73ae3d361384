/*
 * RecyclerView adapter that shows a list of StreamingEntry items, each as an icon and provider
 * name on an inflated category row. onCreateViewHolder inflates and decorates the row, and
 * onBindViewHolder hands the item at that position to ItemViewHolder.bind. A click on a row passes
 * its entry to the onItemClick callback.
 */
package com.vellenix.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.jvm.functions.Function1;

// Lista de proveedores con icono y nombre; el clic se delega en onItemClick.
public final class ProviderAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Held as given and read by position; every element must be a StreamingEntry or binding fails
     * with a cast exception.
     */
    private final List items;
    private final Function1 onItemClick;

    public ProviderAdapter(Activity activity, List items, Function1 onItemClick) {
        this.activity = activity;
        this.items = items;
        this.onItemClick = onItemClick;
    }

    /**
     * These static accessors let the inner holder reach the activity and the callback.
     */
    public static final Activity getActivity(ProviderAdapter adapter) {
        return adapter.activity;
    }

    public static final Function1 getOnItemClick(ProviderAdapter adapter) {
        return adapter.onItemClick;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        holder.bind((StreamingEntry) this.items.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching so RecyclerView can add the row itself;
        // ViewDecorator.decorate runs once per created row, not once per bind.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.categoryItem, parent, false);
        ViewDecorator.instance.decorate(view);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((ItemViewHolder) holder, i);
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView titleView;

        public ItemViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(StringResIds.categoryIcon);
            this.titleView = (TextView) view.findViewById(StringResIds.categoryTitle);
        }

        private static final void onItemClicked(ProviderAdapter adapter, StreamingEntry item, View view) {
            getOnItemClick(adapter).invoke(item);
        }

        public final void bind(StreamingEntry item) {
            this.imageView.setImageResource(item.getIconRes());
            this.titleView.setText(item.getProvider());
            View view = this.itemView;
            // Background and alpha are set again on each bind, so a recycled row does not keep
            // values from another item.
            view.setBackground(getActivity(ProviderAdapter.this).getDrawable(DrawableResIds.categoryBackground));
            this.itemView.setAlpha(0.96f);
            View view2 = this.itemView;
            ProviderAdapter providerAdapter = ProviderAdapter.this;
            // Sets a new listener on every bind so a recycled row reports the item it currently
            // shows.
            view2.setOnClickListener(clicked -> onItemClicked(providerAdapter, item, clicked));
        }
    }
}
