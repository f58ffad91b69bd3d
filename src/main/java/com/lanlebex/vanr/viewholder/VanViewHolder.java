/*
 * Caches one RecyclerView row's label, image and an extra view, each found by id once, so an
 * adapter can refill recycled rows without new lookups.
 */
package com.lanlebex.vanr.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlebex.vanr.R;

public class VanViewHolder extends RecyclerView.ViewHolder {

    public TextView vantxt;
    public ImageView vanimg;
    public View pipeline;

    public VanViewHolder(View itemView) {
        super(itemView);

        vantxt = (TextView) itemView.findViewById(R.id.vantxt);
        vanimg = (ImageView) itemView.findViewById(R.id.vanimg);
        // Kept as a plain View, so no cast is needed.
        pipeline = itemView.findViewById(R.id.pipeline);

    }
}
