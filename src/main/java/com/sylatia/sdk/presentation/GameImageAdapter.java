/*
 * Shows one image per GameImage in a RecyclerView, loading each URL with Glide. onCreateViewHolder
 * inflates an item layout and keeps its ImageView in the holder, and onBindViewHolder loads that
 * position's URL into it, caching on disk. The list is kept by reference, so its size sets the
 * item count.
 */
package com.sylatia.sdk.presentation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sylatia.sdk.R;
import com.sylatia.sdk.model.GameImage;

import java.util.List;

public class GameImageAdapter extends RecyclerView.Adapter<GameImageAdapter.GameImageVH> {

    private List<GameImage> gameImageList;
    private RequestManager glide;

    /**
     * Package-private, so only classes in this package build it; the list must be non-null because
     * getItemCount calls size on it.
     */
    GameImageAdapter(RequestManager glide, List<GameImage> gameImageList) {
        this.glide = glide;
        this.gameImageList = gameImageList;
    }

    @Override
    public int getItemCount() {
        return gameImageList.size();
    }

    @Override
    public void onBindViewHolder(GameImageVH holder, int position) {
        String gameImageUrl = gameImageList.get(position).getGameImageUrl();
        glide
                .load(gameImageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.gameImageIV);
    }

    @Override
    public GameImageVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_adapter_item, parent, false);
        return new GameImageVH(view);
    }

    static class GameImageVH extends RecyclerView.ViewHolder {

        ImageView gameImageIV;

        GameImageVH(View view) {
            super(view);
            // Looking the ImageView up once here spares a findViewById on every bind.
            gameImageIV = view.findViewById(R.id.game_image_iv);
        }
    }

}
