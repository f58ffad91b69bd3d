/*
 * Turns two parallel lists into menu rows for a list view, where row i takes its text from titles
 * and its icon resource id from images. Rows are reused when the list view hands one back.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlebex.vanr.R;

import java.util.ArrayList;

/**
 * Side-menu rows: row i shows images[i] beside titles[i].
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> titles;
    private final ArrayList<Integer> images;

    public MenuAdapter(Context context, ArrayList<String> titles, ArrayList<Integer> images) {
        this.context = context;
        this.titles = titles;
        this.images = images;
    }

    @Override
    public int getCount() {
        // The count comes from titles alone, so images needs at least as many entries, or getView
        // throws IndexOutOfBoundsException.
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A view is inflated only when none is offered for reuse, and with attach=false so the
        // list view adds it itself.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.menu_list_row, parent, false);
        }
        ((ImageView) view.findViewById(R.id.menu_row_icon)).setImageResource(images.get(position));
        ((TextView) view.findViewById(R.id.menu_row_title)).setText(titles.get(position));
        return view;
    }
}
