/*
 * Shows a user's saved payment cards, each with its number and a brand icon chosen from the card
 * type. A row's delete button sends a GET to the card's delete URL through the shared Volley queue
 * while a progress dialog is shown. On a success flag, the card is removed from the backing list
 * and the list is redrawn. The server's message is shown as a toast whenever the response parses.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.CardListModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.VolleyResponseError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAdapter extends BaseAdapter{

	ArrayList<CardListModel> list;
	private final Context context;
	Boolean showdelbool;

	/**
	 * The list arrives as a raw ArrayList whose elements must be CardListModel. The adapter holds
	 * the caller's list, so removals in delete change it too.
	 */
	public CardAdapter(Context context, ArrayList list, Boolean showdelbool) {
		this.context = context;
		this.list = list;
		this.showdelbool=showdelbool;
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
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call instead of reusing the recycled view.
		view = inflater.inflate(R.layout.cardrowview, null);
		holder.cardnumber = (TextView) view.findViewById(R.id.cardnumber);
		holder.cardtype = (ImageView) view.findViewById(R.id.cardtype);
		holder.delbtn = (Button) view.findViewById(R.id.delbtn);
		holder.parentdelrow = (RelativeLayout) view.findViewById(R.id.parentdelrow);

		view.setTag(holder);

		// The tag carries the row index into the click handler below.
		holder.delbtn.setTag(position);
		holder.cardnumber.setText(list.get(position).getCardnumber());

		// Brand names are compared case-insensitively. A type matching none of the seven names
		// keeps the layout's default icon.
		if(list.get(position).getCardtype().equalsIgnoreCase("mastercard")) {
			holder.cardtype.setImageResource(R.drawable.mc);
		}else if(list.get(position).getCardtype().equalsIgnoreCase("visa")){
			holder.cardtype.setImageResource(R.drawable.visa);
		}else if(list.get(position).getCardtype().equalsIgnoreCase("americanexpress")){
			holder.cardtype.setImageResource(R.drawable.ae);
		}else if(list.get(position).getCardtype().equalsIgnoreCase("maestro")){
			holder.cardtype.setImageResource(R.drawable.icon_1);
		}
		else if(list.get(position).getCardtype().equalsIgnoreCase("discover"))
		{
			holder.cardtype.setImageResource(R.drawable.discover);
		}
		else if(list.get(position).getCardtype().equalsIgnoreCase("jcb"))
		{
			holder.cardtype.setImageResource(R.drawable.jcb);
		}
		else if(list.get(position).getCardtype().equalsIgnoreCase("ach")) {
			holder.cardtype.setImageResource(R.drawable.ach);
		}

		holder.delbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Index as it was when the row was last drawn. The card lookup below happens at
				// click time.
				int position = (int) view.getTag();
				delete(position, Const.getDeleteUrl(list.get(position).getCardid()));
			}
		});

		return view;

	}

	class ViewHolder
	{
		TextView cardnumber;
		ImageView cardtype;
		Button delbtn;
		RelativeLayout parentdelrow;
	}

	/**
	 * Captures the card object before the request, so the response acts on that card even if the
	 * list changes meanwhile.
	 */
	private void delete(final int pos,String url) {
		final CardListModel card = list.get(pos);
		final Progressdialog progressdialog=new Progressdialog(context,"Deleting Card",true);
		progressdialog.showProgressDialog();
		// Tag used to cancel the request
		String tag_json_obj = "jobj_req";
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Hidden before parsing, so a malformed response still dismisses the
						// dialog.
						progressdialog.hideProgressDialog();


						System.out.println("resp=" + response);
						try {
							JSONObject jsonObject = response.getJSONObject("response");
							// Any flag other than "s" (any case) leaves the list unchanged, but
							// its message is still shown below.
							if (jsonObject.getString("flag").equalsIgnoreCase("s")) {
								// The card itself is removed, since an earlier deletion may
								// have shifted the index it was drawn at.
								list.remove(card);
								notifyDataSetChanged();
							}
							new AlertDialogManager().showToast(context, jsonObject.getString("msg"));
						}
						catch (JSONException e) {
							e.printStackTrace();

						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network or HTTP error the list is left intact and VolleyResponseError
				// reports the failure.
				progressdialog.hideProgressDialog();
				new VolleyResponseError(context, error);

			}
		}) {
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
	}
}
