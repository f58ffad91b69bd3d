/*
 * Lists addresses as numbered rows in a plain ListView, one row per map in the list. Each map must
 * hold "pd_status" as an integer string and an "address" entry. A status of 1 strikes the address
 * through, and the type given to the constructor picks the row background.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlebex.vanr.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsOnboardAdapter extends BaseAdapter {
    private final Context context;
    ArrayList<HashMap> list;
    int type;


    public GoodsOnboardAdapter(Context context, ArrayList list, int type) {
        this.context = context;
        this.list = list;
        this.type=type;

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
        // A fresh row is inflated on every call and convertView is ignored, so the strike-through
        // flag set for one position never carries over into another row.
        View rowView = inflater.inflate(R.layout.droplistrow, null);

        TextView srnotxt = (TextView) rowView.findViewById(R.id.srno);
        TextView droptxt = (TextView) rowView.findViewById(R.id.droptxt);
        RelativeLayout parentv = (RelativeLayout) rowView.findViewById(R.id.parentview);


        // strike through addresses whose status is done
        if(Integer.parseInt(list.get(position).get("pd_status").toString())==1){
            droptxt.setPaintFlags(droptxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Type 2 gives a light green background and type 1 deep blue; any other value keeps the
        // layout's own background.
        if(type==2) {

            parentv.setBackgroundResource(R.drawable.lightgreenroundcorner);
        }
        else if(type==1) {
            parentv.setBackgroundResource(R.drawable.deepblueroundcorner);

        }

        // Numbering is one-based, so position 0 shows "1".
        srnotxt.setText(""+(position+1));
        droptxt.setText(list.get(position).get("address").toString());


        return rowView;
    }

    public void setTextBold(int position) {

    }

}
