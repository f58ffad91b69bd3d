/*
 * Fills a ListView with one row per van type, showing type, weight, length, width, height and a
 * Picasso-loaded image. Each row's select button carries its position as a tag. On click, that
 * van's values and the route and quote data held in VanListActivity's static fields are packed
 * into an Intent. The Intent opens CustomerConfirmBookActivity with booktype "live". Those static
 * fields are read at click time, so they must already be filled when a button is pressed.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlebex.vanr.CustomerConfirmBookActivity;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.VanListActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class VanSelectAdapter extends BaseAdapter {
    private final Context context;

    /**
     * Each map needs the keys "type", "weight", "length", "width", "height", "van_image", "id",
     * "base_fare" and "rate_per_unit"; a missing key makes its toString call throw
     * NullPointerException.
     */
    ArrayList<HashMap> list;
    public VanSelectAdapter(Context context,ArrayList list){
        this.context = context;
        this.list=list;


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
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }
    /**
     * Filled afresh on every getView call and tagged onto the row; this class never reads the tag
     * back.
     */
    class ViewHolder {
        TextView vantxt,weighttxt,lengthtxt,widthtxt,heighttxt;
        ImageView vanimg;
        Button selectbtn;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row and looks up all its views
        // again.
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.vanrowview, null);
        holder.vantxt=(TextView)rowView.findViewById(R.id.vantxt);
        holder.weighttxt=(TextView)rowView.findViewById(R.id.weightval);
        holder.lengthtxt=(TextView)rowView.findViewById(R.id.lengthval);
        holder.widthtxt=(TextView)rowView.findViewById(R.id.widthval);
        holder.heighttxt=(TextView)rowView.findViewById(R.id.heightval);
        holder.vanimg=(ImageView)rowView.findViewById(R.id.vanimg);
        holder.selectbtn=(Button)rowView.findViewById(R.id.selectbtn);
        rowView.setTag(holder);
        // The position tag lets the click handler find which map in the list to read.
        holder.selectbtn.setTag(position);
        holder.vantxt.setText(list.get(position).get("type").toString());
        holder.weighttxt.setText(list.get(position).get("weight").toString());
        holder.lengthtxt.setText(list.get(position).get("length").toString());
        holder.widthtxt.setText(list.get(position).get("width").toString());
        holder.heighttxt.setText(list.get(position).get("height").toString());
        Picasso.with(context).load(list.get(position).get("van_image").toString()).into(holder.vanimg);
        holder.selectbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int poss = (Integer) v.getTag();
                System.out.println("vantype="+list.get(poss).get("type").toString());
                System.out.println("KEY_HEIGHT="+list.get(poss).get("height").toString());
                Intent intent = new Intent(context, CustomerConfirmBookActivity.class);
               // These static lists are passed as parcelable array lists, so each element must be
               // Parcelable.
               intent.putParcelableArrayListExtra("pickuplist", VanListActivity.pickuplist);
                 intent.putParcelableArrayListExtra("droplist", VanListActivity.droplist);
                intent.putParcelableArrayListExtra("pin", VanListActivity.pin);
                intent.putParcelableArrayListExtra("latitudelist", VanListActivity.latitudelist);

                  intent.putParcelableArrayListExtra("longitudelist", VanListActivity.longitudelist);

                intent.putExtra("deliveryQuoteModelArrayList", VanListActivity.deliveryQuoteModelArrayList);



                intent.putExtra("distance", VanListActivity.distance);
                // Dimensions and weight are cast to Integer, so the map must hold Integer values
                // there; any other boxed type throws ClassCastException at click time.
                intent.putExtra("height",(Integer)list.get(poss).get("height"));
                intent.putExtra("width",(Integer)list.get(poss).get("width"));
                intent.putExtra("weight", (Integer) list.get(poss).get("weight"));
                intent.putExtra("length", (Integer) list.get(poss).get("length"));
                intent.putExtra("type", list.get(poss).get("type").toString());
                intent.putExtra("id", list.get(poss).get("id").toString());
                // "vantype" carries the same id value as "id".
                intent.putExtra("vantype", list.get(poss).get("id").toString());
                // The confirm screen parses base_fare from text; rate_per_unit is parsed to float
                // here, so a non-numeric value throws NumberFormatException.
                intent.putExtra("base_fare", list.get(poss).get("base_fare").toString());
                intent.putExtra("rate_per_unit", Float.parseFloat(list.get(poss).get("rate_per_unit").toString()));
                intent.putExtra("booktype", "live");

                context.startActivity(intent);
            }
        });



        return rowView;
    }
}
