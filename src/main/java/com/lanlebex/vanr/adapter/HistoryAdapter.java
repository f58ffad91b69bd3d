/*
 * Renders booking history rows as cards with a status label, a date, nested pick and drop address
 * lists, parcel, map and profile images, and a price. What a row shows depends on the signed-in
 * user type read from SessionStorage (3 or 2) and on the list type given to the constructor;
 * together they decide whether cancel and call buttons appear. Cancelling posts a status change to
 * the bookings API through Volley and, when the reply carries a success flag, removes that row and
 * refreshes the list. One Progressdialog per adapter is shown before the request and hidden on
 * every response path.
 */
package com.lanlebex.vanr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.HistoryDetailsActivity;
import com.lanlebex.vanr.ImageFullViewScreenActivity;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.Call;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {

    /**
     * List type 0 is the only value for which getView shows the cancel and call buttons, and then
     * only for user type 3.
     */
    int type;
    ArrayList<HistoryModel> historyModels;
    SessionStorage sessionStorage;
    private final Context context;

    Progressdialog pd;

    public HistoryAdapter(final Context context, ArrayList historyModels, int type) {

        this.context = context;
        this.historyModels = historyModels;
        sessionStorage = new SessionStorage(context);
        this.type = type;
        // Created once and reused by every cancel request this adapter sends.
        pd = new Progressdialog(context, "Please Wait..", true);

    }

    @Override
    public int getCount() {
        return historyModels.size();
    }

    @Override
    public Object getItem(int position) {
        return historyModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * getView fills a new ViewHolder for each row and stores it as the row tag, but never reads it
     * back, so nothing is reused between calls.
     */
    class ViewHolder {
        TextView nametxt, advancetxt, bookingstatus, created, pricetxt, number_plate_txt;
        ListView picklv, droplv;
        ImageView userimg, mapimg, call_driver, imvPackage;
        Button cancel_button;
        RelativeLayout toplayout;
        CardView parentcv;
        public LinearLayout llParcelImage;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored; each call inflates a new row, so no colours, visibility or
        // listeners carry over from an earlier position.
        View rowView = inflater.inflate(R.layout.historyrowview, null);

        holder.nametxt = (TextView) rowView.findViewById(R.id.nametxt);
        holder.number_plate_txt = (TextView) rowView.findViewById(R.id.number_plate_txt);
        holder.advancetxt = (TextView) rowView.findViewById(R.id.advancetxt);
        holder.created = (TextView) rowView.findViewById(R.id.created);
        holder.pricetxt = (TextView) rowView.findViewById(R.id.pricetxt);
        holder.bookingstatus = (TextView) rowView.findViewById(R.id.bookingstatus);

        holder.picklv = (ListView) rowView.findViewById(R.id.picklv);
        holder.droplv = (ListView) rowView.findViewById(R.id.droplv);
        holder.userimg = (ImageView) rowView.findViewById(R.id.userimg);
        holder.mapimg = (ImageView) rowView.findViewById(R.id.mapimg);
        holder.call_driver = (ImageView) rowView.findViewById(R.id.call_driver);
        holder.imvPackage = (ImageView) rowView.findViewById(R.id.imvPackage);
        holder.cancel_button = (Button) rowView.findViewById(R.id.cancel_button);
        holder.toplayout = (RelativeLayout) rowView.findViewById(R.id.toplayout);
        holder.llParcelImage = (LinearLayout) rowView.findViewById(R.id.llParcelImage);
        holder.parentcv = (CardView) rowView.findViewById(R.id.parentcv);

        // (position + 1) % 2 == 0 picks every second row: position 1 gives 2 % 2 = 0 and gets the
        // alternate colours, position 0 gives 1 and gets the default ones. Booking type "2" rows
        // get the light gray header in both cases.
        if (((position + 1) % 2) == 0) {
            if (historyModels.get(position).getBookingtype().equals("2")) {
                holder.toplayout.setBackgroundResource(R.drawable.lightgrayroundcorner);
                holder.nametxt.setTextColor(context.getResources().getColor(R.color.appcolor));
                holder.pricetxt.setTextColor(context.getResources().getColor(R.color.appcolor));
                holder.created.setTextColor(context.getResources().getColor(R.color.appcolor));
                holder.number_plate_txt.setTextColor(context.getResources().getColor(R.color.appcolor));
            } else {
                holder.toplayout.setBackgroundResource(R.drawable.deeptopblueroundcorner);
                holder.nametxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
                holder.pricetxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
                holder.created.setTextColor(context.getResources().getColor(R.color.yellowcolor));
                holder.number_plate_txt.setTextColor(context.getResources().getColor(R.color.yellowcolor));

            }
        } else {
            if (historyModels.get(position).getBookingtype().equals("2")) {
                holder.toplayout.setBackgroundResource(R.drawable.lightgrayroundcorner);
            } else {
                holder.toplayout.setBackgroundResource(R.drawable.topyellowroundcorner);
            }

            holder.nametxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.pricetxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.created.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.number_plate_txt.setTextColor(context.getResources().getColor(R.color.appcolor));

        }

        // Status codes "1" to "6" map to labels; any other code leaves the layout's default text.
        if (historyModels.get(position).getBookingstatus().equals("1")) {
            holder.bookingstatus.setText("Booked");
        } else if (historyModels.get(position).getBookingstatus().equals("2")) {
            holder.bookingstatus.setText("Accepted");
        } else if (historyModels.get(position).getBookingstatus().equals("3")) {
            holder.bookingstatus.setText("Rejected");
        } else if (historyModels.get(position).getBookingstatus().equals("4")) {
            holder.bookingstatus.setText("On Trip");
        } else if (historyModels.get(position).getBookingstatus().equals("5")) {
            holder.bookingstatus.setText("Completed");
        } else if (historyModels.get(position).getBookingstatus().equals("6")) {
            holder.bookingstatus.setText("Invoiced");
        }

        // show the parcel image, hiding its area again if loading fails
        if (!historyModels.get(position).getParcel_image().isEmpty()) {
            holder.llParcelImage.setVisibility(View.VISIBLE);
            // onError runs asynchronously once Picasso fails to load the URL and hides the parcel
            // area; holder is final so the callback can reach it.
            Picasso.with(context).load(historyModels.get(position).getParcel_image()).into(holder.imvPackage, new Callback.EmptyCallback() {
                @Override
                public void onError() {
                    holder.llParcelImage.setVisibility(View.GONE);
                }
            });
        } else
            holder.llParcelImage.setVisibility(View.GONE);

        holder.imvPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click re-checks the path so a row without a parcel image never opens the
                // full-screen viewer.
                if (!historyModels.get(position).getParcel_image().isEmpty()) {
                    Intent intent = new Intent(context, ImageFullViewScreenActivity.class);
                    intent.putExtra("extra_path", historyModels.get(position).getParcel_image());
                    context.startActivity(intent);
                }
            }
        });

        // Booking type "2" rows show the scheduled date and time joined by a space and reveal
        // advancetxt; other rows convert their date through HistoryDetailsActivity unless it is
        // the literal string "null".
        if (historyModels.get(position).getBookingtype().equals("2")) {
            holder.created.setText(historyModels.get(position).getScheduled_date() + " " + historyModels.get(position).getScheduled_time());
            holder.advancetxt.setVisibility(View.VISIBLE);

        } else {
            if (!historyModels.get(position).getDate().equalsIgnoreCase("null")) {

                holder.created.setText(HistoryDetailsActivity.ConvertSecondsToFormattedDate(historyModels.get(position).getDate()));
            }

        }

        // Each row gets its own nested adapters, type 1 for the pick list and type 2 for the drop
        // list.
        holder.picklv.setAdapter(new DropListAdapter(context, historyModels.get(position).getPicklist(), 1));
        holder.droplv.setAdapter(new DropListAdapter(context, historyModels.get(position).getDroplist(), 2));


        // The user type id must be a numeric string; otherwise parseInt throws
        // NumberFormatException out of getView.
        if (Integer.parseInt(sessionStorage.getUserTypeId()) == 3) {

            // Cancel and call appear only for list type 0 and status "1" or "2" (Booked or
            // Accepted); in every other case they keep the layout's visibility.
            if (type == 0 && (historyModels.get(position).getBookingstatus().equals("1") || historyModels.get(position).getBookingstatus().equals("2"))) {
                holder.cancel_button.setVisibility(View.VISIBLE);
                holder.call_driver.setVisibility(View.VISIBLE);
            }

            // An empty driver name shows the placeholder text instead.
            if (!historyModels.get(position).getDriverName().equals("")) {
                holder.nametxt.setText(historyModels.get(position).getDriverName());
            } else {
                holder.nametxt.setText("No Driver Name");
            }

            if (!historyModels.get(position).getNumber().isEmpty()) {
                holder.number_plate_txt.setVisibility(View.VISIBLE);
                holder.number_plate_txt.setText("Number: " + historyModels.get(position).getNumber());
            } else {
                holder.number_plate_txt.setVisibility(View.GONE);
            }

            if (!historyModels.get(position).getDriverimg().isEmpty()) {
                // The driver photo is loaded by Picasso through a white
                // BitmapBorderTransformation; with no URL the default profile drawable is shown.
                Picasso.with(context).load(historyModels.get(position).getDriverimg()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE))
                        .into(holder.userimg);
            } else {
                holder.userimg.setImageResource(R.drawable.userprofimg);
            }

            try {
                // A price of "null" or empty leaves pricetxt as it is; otherwise it is formatted
                // to two decimals, e.g. "12.5" shows as £12.50, and a value Double.valueOf cannot
                // parse falls to the catch and shows £ 0.
                if (!historyModels.get(position).getPrice().equalsIgnoreCase("null") && !historyModels.get(position).getPrice().equalsIgnoreCase("") && !historyModels.get(position).getPrice().isEmpty()) {

                    String s = String.format("%.2f", Double.valueOf(historyModels.get(position).getPrice()));

                    holder.pricetxt.setText("\u00a3" + s);
                }
            } catch (Exception e) {
                holder.pricetxt.setText("\u00a3" + " 0");
            }
        } else if (Integer.parseInt(sessionStorage.getUserTypeId()) == 2) {
            // User type 2 sees the customer's name and photo in place of the driver's.
            holder.nametxt.setText(historyModels.get(position).getCustomername());

            if (!historyModels.get(position).getCustomerimg().isEmpty()) {
                Picasso.with(context).load(historyModels.get(position).getCustomerimg()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE))
                        .into(holder.userimg);
            } else {
                holder.userimg.setImageResource(R.drawable.userprofimg);
            }

            try {
                // The guard tests the price string, but the figure shown is drivers_com; if
                // Double.valueOf cannot parse it, the catch shows £ 0.
                if (!historyModels.get(position).getPrice().equalsIgnoreCase("null") && !historyModels.get(position).getPrice().equalsIgnoreCase("") && !historyModels.get(position).getPrice().isEmpty()) {

                    String s = String.format("%.2f", Double.valueOf(historyModels.get(position).getDrivers_com()));

                    holder.pricetxt.setText("\u00a3" + s);
                }
            } catch (Exception e) {
                holder.pricetxt.setText("\u00a3" + " 0");
            }
        }

        // With an empty map link no load is started and the layout's image stays.
        if (!historyModels.get(position).getMaplink().isEmpty()) {
            Picasso.with(context).load(historyModels.get(position).getMaplink()).into(holder.mapimg);
        }

        holder.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes back from the tag set below; it is set in the same getView
                // call, before any click can arrive.
                int pos = (int) holder.cancel_button.getTag();
                updateBookingStatus(historyModels.get(position).getId(), pos);
            }
        });
        holder.call_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) holder.call_driver.getTag();
                // Call receives the phone number of the row at the tagged position.
                new Call(context, historyModels.get(pos).getDriverPhoneNumber());
            }

        });
        holder.cancel_button.setTag(position);
        holder.call_driver.setTag(position);
        rowView.setTag(holder);

        return rowView;
    }

    /**
     * Posts the booking id with booking_status "3", the code that getView labels "Rejected"; pos
     * is the list index removed when the server reports success.
     */
    private void updateBookingStatus(final String bookingid, final int pos) {
        // Every branch of both listeners hides this dialog again, so it cannot stay on screen
        // after a reply or an error.
        pd.showProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/updateBookingStatus.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        try {
                            pd.hideProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The reply must be a JSON object whose "response" object holds "flag"
                            // and "msg"; a flag of "s", in any case, means success.
                            JSONObject jobj = new JSONObject(response);
                            jobj = jobj.getJSONObject("response");
                            String flag = jobj.getString("flag");
                            String msg = jobj.getString("msg");
                            if (flag.equalsIgnoreCase("s")) {
                                // Removing by index shifts every later row down by one, and
                                // notifyDataSetChanged redraws the list so new tags match the new
                                // positions.
                                historyModels.remove(pos);
                                notifyDataSetChanged();
                                new AlertDialogManager().showToast(context, "Booking Cancelled");
                            } else {
                                // Any other flag shows the server's own message.
                                new AlertDialogManager().showToast(context, msg);
                            }
                        } catch (JSONException e) {
                            // Unparseable JSON hides the dialog and shows the app's generic error
                            // message.
                            try {
                                pd.hideProgressDialog();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            e.printStackTrace();
                            new AlertDialogManager().showToast(context, context.getString(R.string.errormsg));

                        } catch (Exception e) {
                            // Any other exception only hides the dialog; no message is shown.
                            try {
                                pd.hideProgressDialog();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            pd.hideProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Network and HTTP errors are handed to VolleyResponseError.
                        new VolleyResponseError(context, error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", bookingid);
                params.put("booking_status", "3");
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }
}
