/*
 * Shows one past booking, received as a serialized HistoryModel in the intent extra "historyObj".
 * init binds the views and creates sessionStorage, then onCreate fills them from the model. The
 * session user type decides whose name and picture appear and how the price is worked out: "3"
 * uses the driver's, "2" the customer's. The query button opens a rating dialog. Its submit
 * handler checks the booking, the rating and the connection, then calls giveReview, which posts
 * the review through the shared Volley queue. The dialog and the request share the ratingval and
 * commentedt fields: the dialog writes them and getParams reads them.
 */
package com.lanlebex.vanr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailsActivity extends BaseActivity {

    /**
     * Bound in init from the inflated layout, so they are usable only after setContentView and
     * init have run.
     */
    ImageView back, mapimg, vanimg, userimg;
    HistoryModel historyModel;
    TextView nametxt, created, advancetxt, bookingstatus, pricetxt, model, number, distance, details, fare, items, paymentmethod, droptxt, picktxt;

    SessionStorage sessionStorage;
    /**
     * Holds the last star rating picked in the query dialog, truncated to a whole number, and 0
     * means none. It is not cleared when the dialog is dismissed or reopened. Only onResponse sets
     * it back to 0.
     */
    int ratingval = 0;
    /**
     * Reassigned every time the query dialog opens, so getParams reads the comment box of the most
     * recent dialog.
     */
    EditText commentedt;
    /**
     * The pattern is read once, when the static formatter below is built. Assigning a new pattern
     * later does not change the formatter.
     */
    public static String dateFormat = "dd-MMM-yyyy";

    /**
     * One static SimpleDateFormat instance is shared by all callers of
     * ConvertSecondsToFormattedDate, and its time zone is overwritten on each call.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

    private LinearLayout llParcelImage;
    private ImageView imvPackage;

    // The value is in seconds
    public static String ConvertSecondsToFormattedDate(String seconds) {
        Calendar calendar = Calendar.getInstance();
        // The cast applies to the parsed double before the multiply, so fractional seconds are
        // dropped. For example, "1500.75" becomes 1500 and then 1500000 ms. Text that is not
        // numeric throws NumberFormatException.
        Date result = new Date((long) Double.parseDouble(seconds) * 1000);
        // A fixed zone makes the shown day independent of the device's time zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-4"));
        return simpleDateFormat.format(result);

    }

    public HistoryDetailsActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * Android creates activities through this no-argument constructor, which passes
     * R.string.title_bar_slide up as the title resource.
     */
    public HistoryDetailsActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_details);

        // Must run after setContentView, because every findViewById in init looks in that layout.
        // It must also run before the code below, which uses sessionStorage and the bound views.
        init();

        ((TextView) findViewById(R.id.headertxt)).setText("HISTORY DETAILS");

        // The caller must supply this extra. If it is absent, historyModel is null and the first
        // getter call below throws.
        historyModel = (HistoryModel) getIntent().getSerializableExtra("historyObj");

        ImageView thumbimg = (ImageView) findViewById(R.id.userthumbimg);

        // Each image is requested only when its URL is non-empty. Otherwise the view keeps its
        // layout image.
        if (!sessionStorage.getProfileTumnb72().isEmpty()) {
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(thumbimg);
        }

        if (!historyModel.getMaplink().isEmpty()) {
            Picasso.with(this).load(historyModel.getMaplink()).into(mapimg);
        }

        if (!historyModel.getVanimg().isEmpty()) {
            Picasso.with(this).load(historyModel.getVanimg()).into(vanimg);
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Every pickup entry must be a map with an "address" key. Each address is followed by a
        // blank line, so two stops A and B give "A\n\nB\n\n".
        for (int i = 0; i < historyModel.getPicklist().size(); i++) {
            stringBuilder.append(historyModel.getPicklist().get(i).get("address").toString());
            stringBuilder.append("\n\n");
        }

        picktxt.setText(stringBuilder);

        // Empties the same builder so it can be reused for the drop-off addresses.
        stringBuilder.setLength(0);

        for (int i = 0; i < historyModel.getDroplist().size(); i++) {
            stringBuilder.append(historyModel.getDroplist().get(i).get("address").toString());
            stringBuilder.append("\n\n");
        }

        droptxt.setText(stringBuilder);

        // Type "3" shows the booking's driver and type "2" its customer. Any other type leaves the
        // name and picture untouched.
        if (sessionStorage.getUserTypeId().equals("3")) {

            // Falls back to the placeholder when the name is empty or is the literal text "null".
            if (!historyModel.getDriverName().isEmpty() && !historyModel.getDriverName().equals("") && !historyModel.getDriverName().equals("null")) {
                nametxt.setText(historyModel.getDriverName());
            } else {
                nametxt.setText("No Driver Name");
            }

            if (!historyModel.getDriverimg().isEmpty()) {
                Picasso.with(this).load(historyModel.getDriverimg()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userimg);
            }

        } else if (sessionStorage.getUserTypeId().equals("2")) {

            nametxt.setText(historyModel.getCustomername());

            if ((!historyModel.getCustomerimg().isEmpty())) {
                Picasso.with(this).load(historyModel.getCustomerimg()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userimg);
            }
        }

        if (!historyModel.getParcel_image().isEmpty()) {
            // The row is shown before loading starts. The error callback below hides it again.
            llParcelImage.setVisibility(View.VISIBLE);
            // The whole parcel row is hidden if the parcel image fails to load.
            Picasso.with(this).load(historyModel.getParcel_image()).into(imvPackage, new Callback.EmptyCallback() {
                @Override
                public void onError() {
                    llParcelImage.setVisibility(View.GONE);
                }
            });
        } else {
            llParcelImage.setVisibility(View.GONE);
        }

        // Booking type "2" is scheduled: its stored date and time strings are shown as they are,
        // and the advance label is revealed. Other types treat the date field as epoch seconds.
        if (historyModel.getBookingtype().equals("2")) {
            created.setText(historyModel.getScheduled_date() + " " + historyModel.getScheduled_time());
            advancetxt.setVisibility(View.VISIBLE);
        } else {
            created.setText(ConvertSecondsToFormattedDate(historyModel.getDate()));
        }
        model.setText(historyModel.getModel());
        number.setText(historyModel.getNumber());

        fare.setText("\u00a3 " + historyModel.getFare());
        items.setText(historyModel.getItems());
        details.setText(historyModel.getDetails());

        // Maps codes "1" to "3" to payment names. Any other code clears the text.
        if (historyModel.getPaymentmethod().equals("1")) {
            paymentmethod.setText("Credit Card");
        } else if (historyModel.getPaymentmethod().equals("2")) {
            paymentmethod.setText("Debit Card");
        } else if (historyModel.getPaymentmethod().equals("3")) {
            paymentmethod.setText("Paypal");
        } else {
            paymentmethod.setText("");
        }

        // Keeps at most two fraction digits and drops trailing zeros, so 1.50 prints as "1.5". It
        // uses the default locale's symbols.
        DecimalFormat twoDigitDecimalFormat = new DecimalFormat();
        twoDigitDecimalFormat.setMaximumFractionDigits(2);

        if (!historyModel.getTotalDistance().isEmpty() && !historyModel.getTotalDistance().equals("")) {

            // metres to miles
            double miles = Float.parseFloat(historyModel.getTotalDistance()) * 0.000621371;
            // For example, 5000 metres times 0.000621371 gives 3.106855, shown as "3.11 miles". If
            // the distance is empty, the view keeps its layout text.
            distance.setText(twoDigitDecimalFormat.format(miles) + " miles");
        }

        // The price is skipped when it is empty or the text "null", in any letter case.
        if (!historyModel.getPrice().equalsIgnoreCase("null") && !historyModel.getPrice().equalsIgnoreCase("") && !historyModel.getPrice().isEmpty()) {

            double price = 0.0;

            // Type "2" sees a share of the price. For example, a price of 40 with drivers_percent
            // "80" gives 32.0, shown as "£32.00". This needs Const.settingsModel to be already
            // populated. Type "3" sees the price unchanged. Any other type shows "£0.00".
            if (sessionStorage.getUserTypeId().equals("2")) {
                price = (Double.valueOf(historyModel.getPrice()) * Float.parseFloat(Const.settingsModel.getDrivers_percent())) / 100;
            } else if (sessionStorage.getUserTypeId().equals("3")) {
                price = (Double.valueOf(historyModel.getPrice()) * 100) / 100;
            }
            pricetxt.setText("\u00a3" + String.format("%.2f", price));
        }

        // Status codes "1" to "6" map to labels. Any other code leaves the view's layout text.
        if (historyModel.getBookingstatus().equals("1")) {
            bookingstatus.setText("Booked");
        } else if (historyModel.getBookingstatus().equals("2")) {
            bookingstatus.setText("Accepted");
        } else if (historyModel.getBookingstatus().equals("3")) {
            bookingstatus.setText("Rejected");
        } else if (historyModel.getBookingstatus().equals("4")) {
            bookingstatus.setText("On Trip");
        } else if (historyModel.getBookingstatus().equals("5")) {
            bookingstatus.setText("Completed");
        } else if (historyModel.getBookingstatus().equals("6")) {
            bookingstatus.setText("Invoiced");
        }

        findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sm.showSecondaryMenu();
            }
        });

        findViewById(R.id.querybtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every click, so its views and listeners never carry
                // over from an earlier one.
                final Dialog dialog = new Dialog(HistoryDetailsActivity.this);

                Rect displayRectangle = new Rect();
                Window window = HistoryDetailsActivity.this.getWindow();
                // The visible window area sets the dialog's minimum size at 90% of its width and
                // 50% of its height. For example, a 1080x1920 frame gives 972x960.
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                LayoutInflater inflater = (LayoutInflater) HistoryDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(R.layout.submitquerydialog, null);

                // Must come before setContentView, because Android rejects window features once
                // content has been added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
                layout.setMinimumHeight((int) (displayRectangle.height() * 0.5f));

                dialog.setContentView(layout);

                final AppCompatRatingBar ratingBar = (AppCompatRatingBar) dialog.findViewById(R.id.ratingBar);
                Button submitbtn = (Button) dialog.findViewById(R.id.addreviewbtn);
                commentedt = (EditText) dialog.findViewById(R.id.commentedt);

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // The rating is truncated to a whole number, so 3.5 stars are stored as 3
                        // and half a star as 0, which counts as no rating.
                        ratingval = (int) rating;
                    }
                });

                dialog.show();

                // The checks run in order: a driver is assigned, the rating is non-zero, and the
                // device is online. Only when all pass is the dialog dismissed and the review
                // sent. Any failure shows an alert and leaves the dialog open.
                submitbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty driver id, or the text "null" in any case, means no driver was
                        // assigned.
                        if (!historyModel.getDriver_id().equalsIgnoreCase("") && !historyModel.getDriver_id().equalsIgnoreCase("null")) {
                            if (ratingval == 0) {
                                new AlertDialogManager().showAlertButton(HistoryDetailsActivity.this, "Please give any rating");
                            } else if (connectionDetector.isConnectingToInternet()) {
                                dialog.dismiss();
                                giveReview();
                            } else {
                                new AlertDialogManager().showAlertButton(HistoryDetailsActivity.this, getString(R.string.nointernetmsg));
                            }
                        } else {
                            new AlertDialogManager().showAlertButton(HistoryDetailsActivity.this, "No Driver assigned,can't give rating");
                        }
                    }
                });
            }
        });
    }

    private void init() {
        new CommonFunc(HistoryDetailsActivity.this).LollipopBackHandle();
        llParcelImage = (LinearLayout) findViewById(R.id.llParcelImage);
        imvPackage = (ImageView) findViewById(R.id.imvPackage);

        nametxt = (TextView) findViewById(R.id.nametxt);
        created = (TextView) findViewById(R.id.created);
        advancetxt = (TextView) findViewById(R.id.advancetxt);
        bookingstatus = (TextView) findViewById(R.id.bookingstatus);
        pricetxt = (TextView) findViewById(R.id.pricetxt);
        model = (TextView) findViewById(R.id.model);
        number = (TextView) findViewById(R.id.number);
        distance = (TextView) findViewById(R.id.distance);
        details = (TextView) findViewById(R.id.details);
        fare = (TextView) findViewById(R.id.fare);
        items = (TextView) findViewById(R.id.items);
        paymentmethod = (TextView) findViewById(R.id.paymentmethod);
        droptxt = (TextView) findViewById(R.id.droptxt);
        picktxt = (TextView) findViewById(R.id.picktxt);
        userimg = (ImageView) findViewById(R.id.userimg);
        vanimg = (ImageView) findViewById(R.id.vanimg);
        mapimg = (ImageView) findViewById(R.id.mapimg);
        back = (ImageView) findViewById(R.id.back);
        // Closing uses the separate backbtn view, so this back image stays hidden.
        back.setVisibility(View.GONE);
        // Created here so that onCreate's user-type checks and getParams can read the session.
        sessionStorage = new SessionStorage(HistoryDetailsActivity.this);

        imvPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full-screen viewer with the parcel URL as "extra_path". When there is
                // no parcel image, taps do nothing.
                if (!historyModel.getParcel_image().isEmpty()) {
                    Intent intent = new Intent(HistoryDetailsActivity.this, ImageFullViewScreenActivity.class);
                    intent.putExtra("extra_path", historyModel.getParcel_image());
                    startActivity(intent);
                }
            }
        });

    }

    private void giveReview() {

        // The progress dialog stays up until the success or the error listener hides it.
        final Progressdialog progressdialog = new Progressdialog(HistoryDetailsActivity.this, "Please Wait", true);

        progressdialog.showProgressDialog();

        // Volley delivers both listeners on the main thread, so they can touch views and dialogs
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/addReview.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressdialog.hideProgressDialog();

                try {
                    // ratingval is reset before parsing, so any response, even one that cannot be
                    // parsed, clears it. A network error does not.
                    ratingval = 0;
                    JSONObject jsonObjectResponse = new JSONObject(response);

                    // A flag of "s", in any case, counts as success. Any other flag, or JSON that
                    // cannot be parsed, shows the generic error toast.
                    if (JsonParse.FlagCheck(jsonObjectResponse).equalsIgnoreCase("s")) {
                        new AlertDialogManager().showToast(HistoryDetailsActivity.this, "Rating Sucessfully submitted");

                    } else {
                        new AlertDialogManager().showToast(HistoryDetailsActivity.this, getString(R.string.errormsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    new AlertDialogManager().showToast(HistoryDetailsActivity.this, getString(R.string.errormsg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressdialog.hideProgressDialog();
                // Reporting of network and HTTP failures is handed to VolleyResponseError.
                new VolleyResponseError(HistoryDetailsActivity.this, volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The current user's id fills the role that matches their type. For type "3" it is
                // the customer_id and the driver comes from the booking; otherwise it is the
                // driver_id and the customer comes from the booking.
                if (sessionStorage.getUserTypeId().equalsIgnoreCase("3")) {
                    params.put("customer_id", sessionStorage.getUserId());
                    params.put("driver_id", historyModel.getDriver_id());
                } else {
                    params.put("customer_id", historyModel.getCustomer_id());
                    params.put("driver_id", sessionStorage.getUserId());
                }
                params.put("booking_id", historyModel.getId());

                params.put("comment", commentedt.getText().toString());
                params.put("type", sessionStorage.getUserTypeId());

                // Sent as a decimal string, so a rating of 4 becomes "4".
                params.put("rate", "" + ratingval);

                return params;
            }

        };

        // The "string_req" tag is passed with the request to the app-wide queue.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared static Const.CURRENTCLASS each time this screen comes to the
        // foreground.
        Const.CURRENTCLASS = "";
    }
}
