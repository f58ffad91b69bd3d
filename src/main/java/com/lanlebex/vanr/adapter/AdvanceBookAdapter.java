/*
 * Adapts a list of HistoryModel advance bookings to a ListView. Each row is inflated anew and
 * filled with the booking's date, time, customer, van and images, the driver's share of the price,
 * and two nested lists of pickup and drop addresses drawn by DropListAdapter. Rows alternate
 * between two colour schemes. The accept button either sends a local "sendpos" broadcast carrying
 * the row's position or, when SessionStorage reports a driver already assigned, shows an alert
 * instead. A static helper turns epoch seconds into a formatted date string.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.ImageFullViewScreenActivity;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AdvanceBookAdapter extends BaseAdapter {

    /**
     * Read once, when simpleDateFormat is built. Changing it later does not change the formatter's
     * pattern.
     */
    public static String dateFormat = "dd-MMM-yyyy";
    /**
     * Shared by every instance; ConvertSecondsToFormattedDate changes its time zone on each
     * call.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
    private final Context context;
    /**
     * A single Intent reused for every accept click. Its "pos" and "from" extras are overwritten
     * on each click before sending.
     */
    Intent intent = new Intent("sendpos");
    ArrayList<HistoryModel> historyModels;
    /**
     * Queried on every click, so the assignment state is read at click time rather than when the
     * row is drawn.
     */
    SessionStorage sessionStorage;
    /**
     * The list arrives as a raw ArrayList. Any element that is not a HistoryModel fails with
     * ClassCastException when getView assigns it.
     */
    public AdvanceBookAdapter(Context context, ArrayList historyModels) {
        this.context = context;
        this.historyModels = historyModels;
        sessionStorage=new SessionStorage(context);
        System.out.println("driver assigned"+sessionStorage.getDriverAssigned());
    }

    @Override
    public int getCount() {
        return historyModels.size();
    }

    @Override
    public Object getItem(int i) {
        return historyModels.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder per call. It is stored as the row's tag but never read back; the final
        // local is what lets the click listeners reach the views.
        final ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is ignored and a new row is inflated on each call. With a null parent, the
        // layout's root attributes are not resolved against the list.
        convertView = inflater.inflate(R.layout.advancebookrowview, null);


        holder.nametxt = (TextView) convertView.findViewById(R.id.nametxt);
        holder.datetxt = (TextView) convertView.findViewById(R.id.datetxt);
        holder.timetxt = (TextView) convertView.findViewById(R.id.timetxt);
        holder.pricetxt = (TextView) convertView.findViewById(R.id.pricetxt);
        holder.specifictimetxt = (TextView) convertView.findViewById(R.id.specifictimetxt);
        holder.van_name = (TextView) convertView.findViewById(R.id.van_name);
        holder.bookingstatus = (TextView) convertView.findViewById(R.id.bookingstatus);
        holder.picklv = (ListView) convertView.findViewById(R.id.picklv);
        holder.droplv = (ListView) convertView.findViewById(R.id.droplv);
        holder.userimg = (ImageView) convertView.findViewById(R.id.userimg);
        holder.mapimg = (ImageView) convertView.findViewById(R.id.mapimg);
        holder.vanimg = (ImageView) convertView.findViewById(R.id.vanimg);
        holder.accept_button = (Button) convertView.findViewById(R.id.accept_button);
        holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.toplayout);
        holder.parentcv = (CardView) convertView.findViewById(R.id.parentcv);
        holder.llParcelImage = (LinearLayout) convertView.findViewById(R.id.llParcelImage);
        holder.imvPackage = (ImageView) convertView.findViewById(R.id.imvPackage);
        // Odd indexes get the blue scheme: index 0 gives (0+1)%2 = 1, so yellow background and app
        // colour; index 1 gives 2%2 = 0, so blue background and yellow text.
        if ((position + 1) % 2 == 0) {
            holder.toplayout.setBackgroundResource(R.drawable.deeptopblueroundcorner);
            holder.nametxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
            holder.pricetxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
            holder.datetxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
            holder.specifictimetxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
            holder.timetxt.setTextColor(context.getResources().getColor(R.color.yellowcolor));
            holder.van_name.setTextColor(context.getResources().getColor(R.color.yellowcolor));
        } else {
            holder.toplayout.setBackgroundResource(R.drawable.topyellowroundcorner);
            holder.nametxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.pricetxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.datetxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.timetxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.specifictimetxt.setTextColor(context.getResources().getColor(R.color.appcolor));
            holder.van_name.setTextColor(context.getResources().getColor(R.color.appcolor));
        }
        // The server sends the literal string "null" for an absent date or time. Such values leave
        // the layout's default text in place.
        if (!historyModels.get(position).getScheduled_date().equalsIgnoreCase("null")) {
            holder.datetxt.setText(historyModels.get(position).getScheduled_date());
        }
        if (!historyModels.get(position).getScheduled_time().equalsIgnoreCase("null")) {
            holder.timetxt.setText(historyModels.get(position).getScheduled_time());

        }

        // Type 1 draws pickups on a deep blue background and type 2 draws drops on light green.
        holder.picklv.setAdapter(new DropListAdapter(context, historyModels.get(position).getPicklist(), 1));
        holder.droplv.setAdapter(new DropListAdapter(context, historyModels.get(position).getDroplist(), 2));
        holder.van_name.setText(historyModels.get(position).getVanName());
        holder.nametxt.setText(historyModels.get(position).getCustomername());
        // An empty URL falls back to the bundled profile drawable instead of loading.
        if (!historyModels.get(position).getCustomerimg().isEmpty()) {
            Picasso.with(context).load(historyModels.get(position).getCustomerimg()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(holder.userimg);
        } else {
            holder.userimg.setImageResource(R.drawable.userprofimg);
        }
        holder.specifictimetxt.setText("Specific Delivery Time:" + historyModels.get(position).getSpecific_time());
        if (!historyModels.get(position).getPrice().equalsIgnoreCase("null") && !historyModels.get(position).getPrice().equalsIgnoreCase("") && !historyModels.get(position).getPrice().isEmpty()) {
            // Driver's share = price × drivers_percent / 100. For example, "50" and "80" give
            // 40.0, shown as "£40.00". A non-numeric string throws NumberFormatException, and
            // String.format uses the device locale's decimal separator.
            float price=Float.parseFloat(historyModels.get(position).getPrice())*Float.parseFloat(Const.settingsModel.getDrivers_percent())/100;
            holder.pricetxt.setText("\u00a3" + String.format("%.2f", price));
        }

        // The parcel block is shown only when a path exists, and is hidden again if loading fails.
        if (!historyModels.get(position).getParcel_image().isEmpty()) {
            holder.llParcelImage.setVisibility(View.VISIBLE);
            // A failed load hides the parcel image block.
            Picasso.with(context).load(historyModels.get(position).getParcel_image()).into(holder.imvPackage, new Callback.EmptyCallback() {
                @Override
                public void onError() {
                    holder.llParcelImage.setVisibility(View.GONE);
                }
            });
        }else{
            holder.llParcelImage.setVisibility(View.GONE);
        }
        holder.imvPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the path, so tapping an empty image opens nothing. position is the
                // final parameter captured for this row.
                if(!historyModels.get(position).getParcel_image().isEmpty()) {
                    Intent intent = new Intent(context, ImageFullViewScreenActivity.class);
                    intent.putExtra("extra_path", historyModels.get(position).getParcel_image());
                    context.startActivity(intent);
                }
            }
        });

        // Empty map or van URLs leave whatever the layout shows in those image views.
        if (!historyModels.get(position).getMaplink().isEmpty()) {
            Picasso.with(context).load(historyModels.get(position).getMaplink()).into(holder.mapimg);
        }
        if (!historyModels.get(position).getVanimg().isEmpty()) {
            Picasso.with(context).load(historyModels.get(position).getVanimg()).into(holder.vanimg);
        }
        holder.accept_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the Integer tag set below; it shadows the parameter but holds the same
                // index.
                int position = (int) holder.accept_button.getTag();
                if(!sessionStorage.getDriverAssigned()) {
                    intent.putExtra("pos", position);
                    intent.putExtra("from", "advancebook");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    new AlertDialogManager().showAlertButton(context,context.getString(R.string.endcurrentbooking));
                }
            }
        });
        // Must be an Integer for the cast in the click handler. It is set before any click can
        // happen.
        holder.accept_button.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Groups one row's views so the anonymous listeners can use them through the final holder.
     */
    class ViewHolder {
        TextView nametxt, datetxt, timetxt, pricetxt, specifictimetxt, van_name, bookingstatus;
        ListView picklv, droplv;
        ImageView userimg, mapimg, vanimg,imvPackage;
        Button accept_button;
        RelativeLayout toplayout;
        CardView parentcv;
        public LinearLayout llParcelImage;
    }

    /**
     * Parses the string as a double and truncates it to whole seconds before scaling to
     * milliseconds, so "90.7" becomes 90 000 ms. For "86400" the instant is 2 January 1970 00:00
     * GMT, which formats as "01-Jan-1970" at GMT-4. The month abbreviation follows the device's
     * default locale.
     */
    public static String ConvertSecondsToFormattedDate(String timestamp) {

        //Get instance of calendar
        Calendar calendar = Calendar.getInstance();

        //return formatted date
        Date d = new Date((long) Double.parseDouble(timestamp) * 1000L);
        // "GMT-4" is a fixed offset with no daylight saving. It is set on the shared formatter on
        // every call.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-4"));

        return simpleDateFormat.format(d);
    }
}
