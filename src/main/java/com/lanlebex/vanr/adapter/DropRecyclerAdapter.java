/*
 * Shows one numbered chip per drop entry in a RecyclerView and lets the user select or deselect
 * one of them. The selection lives in static fields of Const rather than in the adapter, and
 * onBindViewHolder reads it back to colour each chip. Each click updates those fields, sends the
 * chosen index as a local "sendpos" broadcast marked "drop", and rebinds every chip so the colours
 * follow.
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
import com.lanlebex.vanr.viewholder.PickViewHolder;

import java.util.ArrayList;

public class DropRecyclerAdapter extends RecyclerView.Adapter<PickViewHolder>  {

    private ArrayList list;
    private Context mContext;

    public DropRecyclerAdapter(Context mContext, ArrayList list) {
        this.list = list;
        this.mContext = mContext;
    }

    @Override
    public PickViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.dropcountview, null);


        return new PickViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(PickViewHolder holder, final int position) {

        // The holder is stored as the chip's tag so the single shared click listener can learn
        // which adapter position was tapped.
        holder.parentview.setTag(holder);
        holder.count_txt.setText(""+(position+1));
        holder.parentview.setOnClickListener(clickListener);

        // Only the chip whose index equals the stored selection turns gray; a selection of -1
        // matches no index, so then every chip stays light green.
        if (Const.getDropSelected_position == position) {
            holder.parentview.setBackgroundResource(R.drawable.grayroundcorner);
        } else {
            holder.parentview.setBackgroundResource(R.drawable.lightgreenroundcorner);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping the selected chip again clears it: a tap on index 2 sets selection and
            // previous to 2, a second tap on 2 equals previous so selection and previous become
            // -1, and a third tap selects 2 again.
            Const.getDropSelected_position = ((PickViewHolder) v.getTag()).getPosition();
            if (Const.getDropSelected_position == Const.getDropPrevSelected_position) {
                Const.getDropSelected_position = -1;
            }

            Const.getDropPrevSelected_position = Const.getDropSelected_position;
            Intent intent = new Intent("sendpos");
            intent.putExtra("pos", Const.getDropSelected_position);
            intent.putExtra("from", "drop");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Rebinding all items is needed so the previously selected chip loses its gray
            // background too.
            notifyDataSetChanged();

        }
    };



    @Override
    public int getItemCount() {
        int count=0;
        // A null list counts as zero items.
        if(list!=null) {
            count = list.size();
        }
        else {
            count=0;
        }
        return count;
    }


}
