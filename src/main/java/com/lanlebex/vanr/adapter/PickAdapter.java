/*
 * Lists pick addresses in a plain ListView, one inflated row per map, and each map must hold an
 * "address" entry. Every row has a delete icon tagged with its row position. Tapping the icon only
 * sends a local broadcast carrying that position; the adapter itself never removes anything from
 * its list.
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

public class PickAdapter extends BaseAdapter {
    private final Context context;
    ArrayList<HashMap> list;


    public PickAdapter(Context context, ArrayList list) {
        this.context = context;
        this.list = list;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so the tags and the
        // listener are always set for this position.
        View rowView = inflater.inflate(R.layout.deliverypickdrop, null);

        TextView addresstxt = (TextView) rowView.findViewById(R.id.address);
        ImageView deleteimg = (ImageView) rowView.findViewById(R.id.delete);
        // This adapter never reads the address view's tag back.
        addresstxt.setTag(position);
        addresstxt.setText(list.get(position).get("address").toString());

        deleteimg.setTag(position);
        deleteimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the icon's tag; this local variable hides the getView
                // parameter of the same name.
                int position = (int) v.getTag();
                System.out.println("position" + position);

                Intent intent = new Intent("sendpos");
                // broadcast the clicked pick position
                intent.putExtra("pos", position);
                intent.putExtra("from", "pickdelete");
                // Sent as "sendpos", the same action the chip adapters use; "from" set to
                // "pickdelete" tells a delete apart from a chip's "pick" selection.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


            }
        });

        return rowView;
    }

}
