/*
 * Shows one numbered chip per pick entry in a RecyclerView, working like the drop chips but with
 * its own pair of static Const fields. Unselected chips are deep blue and the selected one is
 * gray. Each click toggles the selection, sends the index as a local "sendpos" broadcast marked
 * "pick", and rebinds every chip.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlebex.vanr.R;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.viewholder.PickViewHolder;

import java.util.ArrayList;

public class PickRecyclerAdapter extends RecyclerView.Adapter<PickViewHolder>  {

    private ArrayList list;
    private Context mContext;
    Handler handler=new Handler();


    public PickRecyclerAdapter(Context mContext, ArrayList list) {
        this.list = list;
        this.mContext = mContext;
    }

    @Override
    public PickViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.pickcountview, null);

        return new PickViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(PickViewHolder holder, final int position) {

        // The holder is stored as the tag so the shared listener can learn the tapped position.
        holder.parentview.setTag(holder);
        holder.count_txt.setText(""+(position+1));
        holder.parentview.setOnClickListener(clickListener);

        // A selection of -1 matches no index, so every chip then stays deep blue.
        if (Const.getPickSelected_position == position) {
            holder.parentview.setBackgroundResource(R.drawable.grayroundcorner);
        } else {
            holder.parentview.setBackgroundResource(R.drawable.deepblueroundcorner);
        }


    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A second tap on the same chip clears it: tap 0 sets selection and previous to 0,
            // tapping 0 again finds it equal to previous and sets both to -1.
            Const.getPickSelected_position = ((PickViewHolder) v.getTag()).getPosition();
            if (Const.getPickSelected_position == Const.getPickPrevSelected_position) {
                Const.getPickSelected_position = -1;
            }

            // Previous is recorded after the toggle, so the next tap compares against the state
            // now shown.
            Const.getPickPrevSelected_position = Const.getPickSelected_position;
            Intent intent = new Intent("sendpos");
            intent.putExtra("pos", Const.getPickSelected_position);
            intent.putExtra("from", "pick");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Rebinding all items is needed so the chip that was selected before loses its gray
            // background.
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
