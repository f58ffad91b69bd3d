/*
 * Caches a RecyclerView row's text view and parent layout, looked up once at creation so the
 * adapter can rebind recycled rows without searching the view tree again.
 */
package com.lanlebex.vanr.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlebex.vanr.R;

public class PickViewHolder extends RecyclerView.ViewHolder {

    public TextView count_txt;
    public RelativeLayout parentview;

    public PickViewHolder(View itemView) {
        super(itemView);

        count_txt = (TextView) itemView.findViewById(R.id.count_txt);
        parentview = (RelativeLayout) itemView.findViewById(R.id.parentview);
    }
}
