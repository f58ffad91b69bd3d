/*
 * Shows van types as selectable tiles, each with a type label and an image loaded by Picasso. The
 * static Const.selected_position decides which tile is highlighted. Tapping an image stores that
 * row's position there, sends a local broadcast "sendpos" carrying the position and "from" =
 * "van", then redraws every row so the highlight moves. The divider view named pipeline is hidden
 * on the last row only.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlebex.vanr.R;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.viewholder.VanViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class VanRecyclerAdapter extends RecyclerView.Adapter<VanViewHolder> {

  /**
   * Each map must hold "type" and "van_image"; if either key is missing, toString throws during
   * binding.
   */
  private ArrayList<HashMap>list;
  private Context mContext;
  public VanRecyclerAdapter(Context context, ArrayList<HashMap> list)
  {
      this.list=list;
      this.mContext=context;
      System.out.println("size="+list.size());
  }

    @Override
    public VanViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // RecyclerView.
        View itemLayoutView = inflater.inflate(R.layout.vanpager, null);
        return new VanViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(VanViewHolder viewHolder, final int position) {

        // The holder is stored as a tag so the shared click listener can get the row position back
        // from the tapped view.
        viewHolder.vantxt.setTag(viewHolder);
        viewHolder.vanimg.setTag(viewHolder);
        viewHolder.pipeline.setTag(viewHolder);
        viewHolder.vanimg.setOnClickListener(clickListener);
        viewHolder.vantxt.setText(list.get(position).get("type").toString());
        Picasso.with(mContext).load(list.get(position).get("van_image").toString()).into(viewHolder.vanimg);
        // The selected tile gets full opacity 255 and the others 50; for example, with
        // selected_position 1, row 1 is opaque and rows 0 and 2 are faded.
        if(Const.selected_position==position){
            viewHolder.vantxt.setTextColor(mContext.getResources().getColor(R.color.appcolor));
            viewHolder.vanimg.setAlpha(255);
        }
        else{
            viewHolder.vantxt.setTextColor(mContext.getResources().getColor(R.color.lightgraycolor));
            viewHolder.vanimg.setAlpha(50);
        }
        // For example, with 4 vans only position 3 hides its divider.
        if(position==(list.size()-1)){
            viewHolder.pipeline.setVisibility(View.INVISIBLE);
        }
        else{
            viewHolder.pipeline.setVisibility(View.VISIBLE);
        }
    }
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VanViewHolder holder = (VanViewHolder) v.getTag();
            int position = holder.getPosition();
            Const.selected_position=position;
            Intent intent = new Intent("sendpos");
            intent.putExtra("pos", Const.selected_position);
            intent.putExtra("from","van");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Rebinds all rows because the previously highlighted row also has to be repainted.
            notifyDataSetChanged();
        }
    };

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != list ? list.size() : 0);
    }
}
