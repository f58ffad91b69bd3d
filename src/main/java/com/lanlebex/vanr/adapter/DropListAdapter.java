/*
 * Renders a read-only, numbered list of addresses from maps with an "address" entry, used for the
 * pickup and drop lists nested in booking rows. The type passed in picks the row background: 1
 * gives deep blue, 2 gives light green, and any other value keeps the layout's own background.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlebex.vanr.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DropListAdapter extends BaseAdapter {

  private final Context context;
  ArrayList<HashMap> list;
  /**
   * Set once in the constructor and applied to every row.
   */
  int type;

  public DropListAdapter(Context context, ArrayList list,int type) {
    this.context = context;
    this.list = list;
    this.type=type;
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
  public View getView(int position, View view, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    view = inflater.inflate(R.layout.droplistrow, null);

    TextView srno = (TextView) view.findViewById(R.id.srno);
    final TextView droptxt = (TextView) view.findViewById(R.id.droptxt);
   RelativeLayout parentview=(RelativeLayout) view.findViewById(R.id.parentview);

    if(type==2)
    {
      parentview.setBackgroundResource(R.drawable.lightgreenroundcorner);
    }
    else if(type==1)
    {
      parentview.setBackgroundResource(R.drawable.deepblueroundcorner);
    }
    // One-based serial number: position 0 shows "1". The empty string forces string concatenation
    // instead of setText's resource-id overload.
    srno.setText(""+ (position+ 1));
    // A map with no "address" entry throws NullPointerException here.
    droptxt.setText(list.get(position).get("address").toString());
    return view;
  }
}
