/*
 * Lists the drop-off addresses of a delivery being built, one row per map, taking the text from
 * each map's "address" entry. Each row's delete icon sends a local "sendpos" broadcast with the
 * row's index, and a receiver elsewhere decides what to remove. Rows are inflated anew on every
 * call.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DropAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Each map needs a non-null "address" value, or toString throws when the row is drawn.
     */
    ArrayList<HashMap> list;

    public DropAdapter(Context context, ArrayList list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is discarded, so every call inflates a new row.
        convertView = inflater.inflate(R.layout.deliverypickdrop, null);

        final TextView address = (TextView) convertView.findViewById(R.id.address);
        ImageView delete = (ImageView) convertView.findViewById(R.id.delete);

        address.setTag(position);
        address.setText(list.get(position).get("address").toString());

        // The index is stored as a tag and read back at click time, so it is the position from
        // when the row was last drawn.
        delete.setTag(position);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                System.out.println("position" + pos);
                // Uses the same "sendpos" action as the advance booking adapter; the "from" extra
                // tells the receiver which list sent it, and a delete apart from a chip's "drop".
                Intent intent = new Intent("sendpos");
                intent.putExtra("pos", pos);
                intent.putExtra("from", "dropdelete");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        return convertView;
    }
}
