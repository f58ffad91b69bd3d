/*
 * Final step of a van booking: it shows the chosen van, the pickup and drop lists and a running
 * price, then books the job and takes payment. The price is held in the shared Const.quote, and
 * quoteCalculate rebuilds it whenever settings, job type, floor, promo code, specific time or van
 * change. Confirming checks the item size against the van and then opens a card screen. A local
 * "getcardid" broadcast carries the flow on through confirm, confirmApicall and alertdrivers. A
 * Handler then polls bookAccepted every three seconds until a driver accepts, which starts card or
 * PayPal settlement, or until the user cancels or the rounds run out.
 */
package com.lanlebex.vanr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.DropListAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.model.JobModel;
import com.lanlebex.vanr.model.SettingsModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.GifDataDownloader;
import com.lanlebex.vanr.utils.ImageUtils;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.felipecsl.gifimageview.library.GifImageView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-selected listener for both the job spinner and the floor spinner;
 * onItemSelected tells them apart by the view id of the spinner that fired.
 */
public class CustomerConfirmBookActivity extends BaseActivity implements OnItemSelectedListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so a
     * camera capture and a gallery pick are handled by different branches.
     */
    public static final int INTENT_CAMERA = 1000;
    public static final int INTENT_GALLERY = 1001;
    public static final int INTENT_CROP = 1002;
    SlidingMenu sm;
    public float job_rate = 0f;
    public float base_fare = 0f;
    SessionStorage sessionStorage;
    ImageView back;
    TextView weighttxt, widthtxt, heighttxt, lengthtxt, vantype, chargetxt, delpricetxt, congestiontxt,
            deliverytimetxt, decimaltxt, adjust, livetxt, advancetxt, advancetimetxt, advancedatetxt, vansuggestTxt;
    ListView picklv, droplv;
    Spinner spinner, floor;
    ArrayList pickuplist, droplist;
    /**
     * hour and minute seed the time picker and keep the last time chosen. timecheck records which
     * label the picker fills: 1 is the delivery time, 2 is the advance booking time. totalDistance
     * and totalDuration are zeroed and rebuilt by confirm before each booking request.
     */
    private int hour, minute, timecheck, totalDistance, totalDuration;
    CheckBox specifictimecb;
    CardView deliverytimecv;
    EditText comment, promocode, itemtype, itemdetails, widthedit, weightedit, heightedit, lengthedit;
    private String booktype;
    RelativeLayout advancelayout;
    RelativeLayout livelayout, sugestionlayout;
    Progressdialog pd, processingdialog;
    JobModel jobModel;
    private String bookingId, bookingacceptedApi, getProofOfPayment;
    String height, width, length, weight, vanname, vanimgstr;
    private ImageView imvPackage;
    ArrayList<DeliveryQuoteModel> deliveryQuoteModelArrayList;
    Handler handler = new Handler();
    Dialog dialog;
    Button canclbtn;
    GifImageView loader;
    /**
     * bookingstatus stays true while the driver search may go on; the cancel button clears it so
     * that a poll reply still in flight stops rescheduling. floorspinnerfirstcall starts false so
     * that the floor spinner's first, automatic selection does not trigger a quote.
     */
    Boolean conifrmcheck = true, spinnerfirstcall = true, floorspinnerfirstcall = false, bookingstatus = true;
    /**
     * threadcount counts the poll rounds in bookAccepted. specificdel is 1 when a specific
     * delivery time is requested and 0 otherwise. applycode is 1 while a promo code is applied;
     * isflat then picks the discount kind, with 1 subtracting discount as an amount and 2 taking
     * it as a percentage.
     */
    int threadcount = 0, specificdel = 0, applycode = 0, isflat = 0, discount = 0;
    /**
     * distance_rad, rounded to a whole number in quoteCalculate, is the mileage that adds nothing
     * per mile; each mile beyond it costs rate_per_unit. temprate holds the suggested van's rate
     * until the user accepts the suggestion.
     */
    float book_wait_time, distance_rad, rate_per_unit = 1f, temprate;
    /**
     * Charges read from the settings call: exdl_chargeval for a specific delivery time,
     * pd_chargeval for each extra pickup or drop, congestion_charge when the intent flags it.
     * main_quote keeps the price before any promo discount and is sent as main_price.
     */
    float exdl_chargeval = 0, main_quote = 0.0f, pd_chargeval = 0, congestion_charge = 0;
    private ImageView vansuggestimg, vanimg;
    /**
     * The temp fields hold the van proposed by getNextVan; they replace the active van fields only
     * when the suggestion layout is tapped.
     */
    String tempvanname, tempheight, tempwidth, templength, tempweight, tempvanid, van_type_id;
    private String tempvanimage, codeid = "";
    LinearLayout moredetail_layout;
    Boolean morebool = true;
    Button codeapply;
    /**
     * itemval is the selected job title, sent as numbers with the booking; floorval is the numeric
     * floor value, sent as floor and tested in quoteCalculate.
     */
    String itemval = "", floorval = "0", prevfloorval = "0";
    /**
     * flooritems are the labels the floor spinner shows and flooritemsval the values used for the
     * same positions, so both lists must keep the same length and order; the label 10+ maps to the
     * value 10.
     */
    ArrayList<String> flooritems = new ArrayList<String>();
    ArrayList<String> flooritemsval = new ArrayList<String>();
    LinearLayout specifictiemlayout;
    private int cardidcheck = -1;

    /**
     * Both constructors hand a title string resource to BaseActivity; the system creates the
     * activity through the no-argument one.
     */
    public CustomerConfirmBookActivity(int titleRes) {
        super(titleRes);
    }

    public CustomerConfirmBookActivity() {
        super(R.string.title_bar_slide);
    }

    public static final String TAG = CustomerConfirmBookActivity.class.getSimpleName();

    /**
     * Static handle to the current instance, set in onCreate and cleared in onDestroy only while
     * it still points to this instance, so an older instance being destroyed does not wipe a newer
     * one.
     */
    public static CustomerConfirmBookActivity customerConfirmBookActivity;

    /**
     * Weak reference that supplies the context for progress dialogs, alerts and toasts; get
     * returns null once the activity has been collected.
     */
    private WeakReference<CustomerConfirmBookActivity> mainActivityWeakRef;

    /**
     * Wires every view, reads the booking data from the launching intent, starts the settings and
     * job requests and registers the card-id receiver. Both requests run at the same time and each
     * path ends in quoteCalculate, so the first price shown can change once both have answered.
     */
    @SuppressLint({"InflateParams", "ResourceType"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_confirm_book);
        CommonFunc commonFunc = new CommonFunc(CustomerConfirmBookActivity.this);
        commonFunc.LollipopBackHandle();
        customerConfirmBookActivity = this;
        setSlidingActionBarEnabled(true);
        sm = getSlidingMenu();
        sessionStorage = new SessionStorage(this);
        mainActivityWeakRef = new WeakReference<CustomerConfirmBookActivity>(this);
        // Two progress dialogs: pd covers ordinary requests and processingdialog is shown while a
        // payment call is running.
        pd = new Progressdialog(mainActivityWeakRef.get(), "Please Wait...", false);
        processingdialog = new Progressdialog(mainActivityWeakRef.get(), "Processing Payment...", false);
        codeapply = (Button) findViewById(R.id.codeapply);
        // The searching dialog is built once here and reused for every driver search. It is not
        // cancelable, so only its cancel button or the code paths that dismiss it close it. Its
        // layout gets a minimum of 90% of the visible width and 50% of the visible height, e.g.
        // 972 by 900 px on a 1080 by 1800 frame.
        dialog = new Dialog(mainActivityWeakRef.get());
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.searchingdialog, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        canclbtn = (Button) layout.findViewById(R.id.canclbtn);
        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        layout.setMinimumHeight((int) (displayRectangle.height() * 0.5f));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        loader = (GifImageView) dialog.findViewById(R.id.loader);

        moredetail_layout = (LinearLayout) findViewById(R.id.moredetail_layout);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.advancelinearlayout);
        specifictiemlayout = (LinearLayout) findViewById(R.id.specifictiemlayout);
        sugestionlayout = (RelativeLayout) findViewById(R.id.sugestionlayout);
        livetxt = (TextView) findViewById(R.id.livetxt);
        advancetxt = (TextView) findViewById(R.id.advancetxt);
        advancetimetxt = (TextView) findViewById(R.id.advancetimetxt);
        advancedatetxt = (TextView) findViewById(R.id.advancedatetxt);
        weighttxt = (TextView) findViewById(R.id.weighttxt);
        widthtxt = (TextView) findViewById(R.id.widthtxt);
        heighttxt = (TextView) findViewById(R.id.heighttxt);
        lengthtxt = (TextView) findViewById(R.id.lengthtxt);
        adjust = (TextView) findViewById(R.id.adjust);
        vantype = (TextView) findViewById(R.id.vantype);
        chargetxt = (TextView) findViewById(R.id.chargetxt);
        delpricetxt = (TextView) findViewById(R.id.delpricetxt);
        congestiontxt = (TextView) findViewById(R.id.congestiontxt);
        deliverytimetxt = (TextView) findViewById(R.id.deliverytimetxt);
        decimaltxt = (TextView) findViewById(R.id.decimaltxt);
        vansuggestTxt = (TextView) findViewById(R.id.vansuggestTxt);
        vansuggestimg = (ImageView) findViewById(R.id.vansuggestimg);
        vanimg = (ImageView) findViewById(R.id.vanimg);
        comment = (EditText) findViewById(R.id.comment);
        itemtype = (EditText) findViewById(R.id.itemtype);
        promocode = (EditText) findViewById(R.id.promocode);
        itemdetails = (EditText) findViewById(R.id.itemdetails);
        widthedit = (EditText) findViewById(R.id.widthedit);
        weightedit = (EditText) findViewById(R.id.weightedit);
        heightedit = (EditText) findViewById(R.id.heightedit);
        lengthedit = (EditText) findViewById(R.id.lengthedit);
        picklv = (ListView) findViewById(R.id.picklv);
        droplv = (ListView) findViewById(R.id.droplv);
        specifictimecb = (CheckBox) findViewById(R.id.specifictime);
        deliverytimecv = (CardView) findViewById(R.id.deliverytimecv);
        spinner = (Spinner) findViewById(R.id.spinner);
        floor = (Spinner) findViewById(R.id.floor);
        back = (ImageView) findViewById(R.id.back);
        imvPackage = (ImageView) findViewById(R.id.imvPackage);
        back.setVisibility(View.GONE);
        // Pickup and drop lists come from the launching intent; quoteCalculate reads their sizes,
        // so the intent has to supply both.
        pickuplist = getIntent().getParcelableArrayListExtra("pickuplist");
        droplist = getIntent().getParcelableArrayListExtra("droplist");
        van_type_id = getIntent().getStringExtra("vantype");
        picklv.setAdapter(new DropListAdapter(this, pickuplist, 1));
        droplv.setAdapter(new DropListAdapter(this, droplist, 2));
        // Van limits arrive as int extras but are kept as strings for the labels and for the size
        // check on confirm; a missing extra becomes "0".
        height = "" + getIntent().getIntExtra("height", 0);
        width = "" + getIntent().getIntExtra("width", 0);
        length = "" + getIntent().getIntExtra("length", 0);
        weight = "" + getIntent().getIntExtra("weight", 0);
        vanname = getIntent().getStringExtra("type");
        vanimgstr = getIntent().getStringExtra("van_image");
        // base_fare must be passed as a string extra. It is only a starting value, because
        // callquote replaces it with the rate of the selected job once the job list has loaded and
        // holds rates.
        base_fare = Float.parseFloat(getIntent().getStringExtra("base_fare"));
        // rate_per_unit falls back to 1 when the extra is absent, so each extra mile then costs 1.
        rate_per_unit = getIntent().getFloatExtra("rate_per_unit", 1.0f);
        final ImageView userthumbimg = (ImageView) findViewById(R.id.userthumbimg);
        // The profile thumbnail is loaded only when the session holds a non-empty URL, drawn
        // through BitmapBorderTransformation.
        if (!sessionStorage.getProfileTumnb72().isEmpty()) {
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE))
                    .into(userthumbimg);
        }

        // Floor choices from 0 to 10+; each index matches the value list filled just below.
        flooritems.add("0");
        flooritems.add("1");
        flooritems.add("2");
        flooritems.add("3");
        flooritems.add("4");
        flooritems.add("5");
        flooritems.add("6");
        flooritems.add("7");
        flooritems.add("8");
        flooritems.add("9");
        flooritems.add("10+");

        flooritemsval.add("0");
        flooritemsval.add("1");
        flooritemsval.add("2");
        flooritemsval.add("3");
        flooritemsval.add("4");
        flooritemsval.add("5");
        flooritemsval.add("6");
        flooritemsval.add("7");
        flooritemsval.add("8");
        flooritemsval.add("9");
        flooritemsval.add("10");

        ArrayAdapter<String> floordata = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, flooritems);
        floordata.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        floor.setAdapter(floordata);


        // One listener serves both spinners; onItemSelected checks the view id.
        spinner.setOnItemSelectedListener(this);
        floor.setOnItemSelectedListener(this);
        // setVanText fills the van labels from the fields set above; specificTime fetches the
        // charge settings and finishes with a quote.
        setVanText();
        specificTime();
        // Seeds the time picker with the current hour and minute.
        final Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        // Both time cards open the same dialog id 1111; timecheck tells updateTime which label
        // gets the result. showDialog keeps one dialog per id, so the picker keeps the last time
        // chosen from either card.
        findViewById(R.id.deliverytimecv).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                timecheck = 1;
                showDialog(1111);
            }
        });
        findViewById(R.id.menu).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sm.showSecondaryMenu();
            }
        });
        findViewById(R.id.advancetimecv).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                timecheck = 2;
                showDialog(1111);
            }
        });

        findViewById(R.id.uploadPic).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openProfileImageDialog();
            }
        });

        // Dates are shown as two-digit day, three-letter English month and four-digit year, and
        // this text is sent as scheduled_date.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

        final Calendar newCalendar = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                advancedatetxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // The minimum date sits one second before now, so today stays selectable while earlier
        // days are blocked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        findViewById(R.id.advancedatecv).setOnClickListener(new OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        // booktype is "live" or "advance". A live booking hides the schedule section and the
        // specific-time option, and quoteCalculate then adds no specific-time charge.
        booktype = getIntent().getStringExtra("booktype");
        if (booktype.equalsIgnoreCase("live")) {
            linearLayout.setVisibility(View.GONE);
            specifictiemlayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            specifictiemlayout.setVisibility(View.VISIBLE);
        }

        // Route legs with coordinates, distance and duration; confirm builds the location array
        // from them and alertdrivers reads the first leg.
        deliveryQuoteModelArrayList = (ArrayList<DeliveryQuoteModel>) getIntent().getSerializableExtra("deliveryQuoteModelArrayList");
        canclbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // bookingstatus is cleared first so that a poll reply still in flight stops
                // scheduling rounds; the booking is then set to status 3 on the server and any
                // queued round is removed.
                bookingstatus = false;
                updateBookingStatus(bookingId);
                handler.removeCallbacks(runnable);

            }

        });
        codeapply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles. With no code applied it checks for a connection and a
                // non-empty field and calls checkcode; with a code applied (label RESET) it clears
                // the field and the code id and recomputes the full price.
                if (applycode == 0) {
                    if (connectionDetector.isConnectingToInternet()) {
                        if (promocode.getText().toString().isEmpty()) {
                            new AlertDialogManager().showAlertButton(CustomerConfirmBookActivity.this,
                                    "Please enter your promo code");

                        } else {
                            checkcode();
                        }
                    } else {
                        new AlertDialogManager().showAlertButton(CustomerConfirmBookActivity.this,
                                "No internet connection, cannot apply promo code");
                    }

                } else if (applycode == 1) {
                    codeapply.setText("APPLY");
                    promocode.getText().clear();
                    applycode = 0;
                    codeid = "";
                    quoteCalculate();
                }

            }
        });

        findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Size fields are all or nothing: all four empty skip the size check, all four
                // filled are compared with the van limits, and anything in between is rejected
                // with a toast. When the item fits or no size was given, an advance booking also
                // needs the date and time labels changed from their placeholders before
                // checkcardadded runs.
                if (connectionDetector.isConnectingToInternet()) {
                    if (!(lengthedit.getText().toString().length() > 0)
                            && !(heightedit.getText().toString().length() > 0)
                            && !(weightedit.getText().toString().length() > 0)
                            && !(widthedit.getText().toString().length() > 0)) {
                        sugestionlayout.setVisibility(View.GONE);
                        adjust.setVisibility(View.GONE);
                        if (booktype.equalsIgnoreCase("advance")) {
                            if (advancedatetxt.getText().toString().equalsIgnoreCase("Date")) {
                                new AlertDialogManager().showToast(CustomerConfirmBookActivity.this, "Please select date");
                            } else if (advancetimetxt.getText().toString().equalsIgnoreCase("Time")) {
                                new AlertDialogManager().showToast(CustomerConfirmBookActivity.this, "Please select time");

                            } else {
                                checkcardadded(Const.checkforcard(sessionStorage.getUserId()));
                            }
                        } else {
                            checkcardadded(Const.checkforcard(sessionStorage.getUserId()));
                        }
                    } else if (lengthedit.getText().toString().length() != 0
                            && heightedit.getText().toString().length() != 0
                            && weightedit.getText().toString().length() != 0
                            && widthedit.getText().toString().length() != 0) {
                        // Each dimension must be at most the van limit; e.g. length 120 against a
                        // limit of 150 passes, but weight 900 against 800 fails and asks the
                        // server for a larger van through getNextVan.
                        if (Float.parseFloat(lengthedit.getText().toString()) <= Float.parseFloat(length)
                                && Float.parseFloat(widthedit.getText().toString()) <= Float.parseFloat(width)
                                && Float.parseFloat(heightedit.getText().toString()) <= Float.parseFloat(height)
                                && Float.parseFloat(weightedit.getText().toString()) <= Float.parseFloat(weight)) {
                            sugestionlayout.setVisibility(View.GONE);
                            adjust.setVisibility(View.GONE);
                            if (booktype.equalsIgnoreCase("advance")) {
                                if (advancedatetxt.getText().toString().equalsIgnoreCase("Date")) {
                                    new AlertDialogManager().showToast(CustomerConfirmBookActivity.this, "Please select date");
                                } else if (advancetimetxt.getText().toString().equalsIgnoreCase("Time")) {
                                    new AlertDialogManager().showToast(CustomerConfirmBookActivity.this, "Please select time");
                                } else {
                                    checkcardadded(Const.checkforcard(sessionStorage.getUserId()));
                                }
                            } else {
                                checkcardadded(Const.checkforcard(sessionStorage.getUserId()));
                            }
                        } else {
                            getNextVan();
                        }
                    } else {
                        new AlertDialogManager().showToast(CustomerConfirmBookActivity.this, "Please Enter All Fields Of Item Size");
                    }

                } else {
                    new AlertDialogManager().showAlertButton(CustomerConfirmBookActivity.this,
                            getString(R.string.nointernetmsg));
                }
                conifrmcheck = true;
            }
        });

        TextView moredetailtxt = (TextView) findViewById(R.id.moredetailtxt);
        // Adds the underline flag to the label's existing paint flags.
        moredetailtxt.setPaintFlags(moredetailtxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        moredetailtxt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // morebool true means the detail section is hidden; each tap flips the section and
                // the flag together.
                if (morebool) {
                    moredetail_layout.setVisibility(View.VISIBLE);
                    morebool = false;
                } else {
                    moredetail_layout.setVisibility(View.GONE);
                    morebool = true;
                }
            }
        });
        findViewById(R.id.backbtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loads the job list for the current van_type_id; its arrival fills the job spinner and,
        // through the selection callback, the base fare.
        getJobs();
        specifictimecb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticking sets specificdel and shows the time card; unticking clears it, hides the
                // card and puts the label back to its placeholder. The quote is recomputed in both
                // cases.
                if (((CheckBox) v).isChecked()) {
                    specificdel = 1;
                    deliverytimecv.setVisibility(View.VISIBLE);
                } else {
                    specificdel = 0;
                    deliverytimecv.setVisibility(View.GONE);
                    deliverytimetxt.setText("Delivery Time");
                }

                quoteCalculate();
            }
        });
        sugestionlayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Accepting the suggestion copies every temp field into the active van fields,
                // hides the suggestion, refreshes the labels, reloads jobs for the new van type
                // (which resets base_fare through callquote) and recomputes the quote.
                height = tempheight;
                width = tempwidth;
                length = templength;
                weight = tempweight;
                vanimgstr = tempvanimage;
                vanname = tempvanname;
                van_type_id = tempvanid;
                rate_per_unit = temprate;
                sugestionlayout.setVisibility(View.GONE);
                setVanText();
                getJobs();
                quoteCalculate();
            }
        });
        imvPackage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerConfirmBookActivity.this, ImageFullViewScreenActivity.class);
                // mOutputFilePath is empty until an image has been picked or captured.
                intent.putExtra("extra_path", mOutputFilePath);
                startActivity(intent);
            }
        });
        // After the card screens are opened the activity waits for a local "getcardid" broadcast;
        // the receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("getcardid"));

    }

    /**
     * Handles the card choice. It stores the card id and, when present, the PayPal proof that
     * savePaypalPaymentDetails sends later, starts loading the searching animation, and books with
     * confirm. The GIF download runs in the background and its bytes reach the loader only if it
     * finishes; confirm does not wait for it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cardidcheck becomes -1 when the broadcast carries no cardid.
            cardidcheck = intent.getIntExtra("cardid", -1);
            if (intent.hasExtra("getProofOfPayment")) {
                getProofOfPayment = intent.getStringExtra("getProofOfPayment");
            }
            if (connectionDetector.isConnectingToInternet()) {
                try {
                    new GifDataDownloader() {
                        @Override
                        protected void onPostExecute(byte[] bytes) {
                            if (bytes != null) {
                                loader.setBytes(bytes);

                            }
                        }
                    }.execute(Const.BASE_URL + "img/482.gif");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                confirm();
            } else {
                new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                        "Internet Connection Lost, Please Try Again...");
            }
        }
    };

    /**
     * Turns each route leg into a JSON object for the booking request and sums distance and
     * duration as it goes. Coordinates are a "lat,lng" string split on the comma, e.g.
     * "12.5,-3.25" gives latitude "12.5" and longitude "-3.25". The distance sum is cast to int
     * after every addition, so legs of 1.6 and 2.7 give 1 and then 3. A leg whose JSON put throws
     * is left out of the array.
     */
    public void confirm() {
        JSONArray jsonArray = new JSONArray();
        totalDistance = totalDuration = 0;
        for (int i = 0; i < deliveryQuoteModelArrayList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                System.out.println("getCoordinates=" + deliveryQuoteModelArrayList.get(i).getCoordinates());

                System.out.println("getLatitude=" + deliveryQuoteModelArrayList.get(i).getLatitude());
                totalDistance = (int) (totalDistance + deliveryQuoteModelArrayList.get(i).getDistance());
                totalDuration = totalDuration + deliveryQuoteModelArrayList.get(i).getDuration();
                String coordinates = deliveryQuoteModelArrayList.get(i).getCoordinates();

                String[] parts = coordinates.split(",");
                jsonObject.put("address", deliveryQuoteModelArrayList.get(i).getAddress().toString());
                jsonObject.put("latitude", parts[0]);
                jsonObject.put("longitude", parts[1]);
                jsonObject.put("location_type", deliveryQuoteModelArrayList.get(i).getPin());
                jsonObject.put("distance", deliveryQuoteModelArrayList.get(i).getDistance());
                jsonObject.put("duration", deliveryQuoteModelArrayList.get(i).getDuration());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Switches polling back on, since an earlier search may have been cancelled.
        bookingstatus = true;
        confirmApicall(jsonArray);
    }

    /**
     * Posts the van type id and parses the reply into jobModel. Its title list fills the job
     * spinner, and callquote reads the rate list by the same position, so both lists must share
     * one order. Setting the adapter makes the spinner report its first item, which runs
     * onItemSelected and so callquote with position 0.
     */
    private void getJobs() {
        StringRequest strReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/jobs.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                jobModel = JsonParse.getJobs(response);
                ArrayAdapter<String> jobsdata = new ArrayAdapter<String>(CustomerConfirmBookActivity.this,
                        android.R.layout.simple_spinner_item, jobModel.getTitlelist());
                jobsdata.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(jobsdata);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("vantype", van_type_id);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Asks the server whether the user already has a saved card. Flag "s" opens the card list and
     * anything else opens the add-card screen with PayPal shown; both get confirm=true. The
     * booking goes on in mMessageReceiver once the card choice is broadcast.
     */
    private void checkcardadded(String url) {
        pd.showProgressDialog();
        JsonObjectRequest jnameArrayRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.hideProgressDialog();
                        if (JsonParse.FlagCheck(response).equalsIgnoreCase("s")) {
                            Intent in = new Intent(CustomerConfirmBookActivity.this, CardsActivity.class);
                            in.putExtra("confirm", true);
                            startActivity(in);
                        } else {
                            Intent addcard = new Intent(CustomerConfirmBookActivity.this, AddCardActivity.class);
                            addcard.putExtra("paypalshow", true);
                            addcard.putExtra("confirm", true);
                            startActivity(addcard);
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {

        };

        AppController.getInstance().addToRequestQueue(jnameArrayRequest, "jobj_req");
    }

    /**
     * Builds the price in Const.quote: base fare, pd_chargeval for each pickup and each drop
     * beyond the first of each, and rate_per_unit for each mile beyond the rounded distance_rad,
     * plus the congestion, specific-time and floor extras. Example: base 20, 2 pickups, 3 drops,
     * pd 5, 12.4 miles, distance_rad 4.6 rounded to 5, rate 1.5 gives 20 + 5 + 10 + 11.1 = 46.1.
     */
    private void quoteCalculate() {
        // The integer distance extra is scaled by the metres-to-miles factor, e.g. 20000 becomes
        // about 12.43 miles; a missing extra gives 0.
        float miles = (float) (getIntent().getIntExtra("distance", 0) * 0.000621371);
        Const.quote = base_fare
                + Math.max(0, pickuplist.size() - 1) * pd_chargeval
                + Math.max(0, droplist.size() - 1) * pd_chargeval
                + Math.max(0, miles - Math.round(distance_rad)) * rate_per_unit;
        // The congestion charge is added only when the launching intent sets checkcharge.
        if (getIntent().getBooleanExtra("checkcharge", false)) {
            Const.quote += congestion_charge;
        }
        // The specific-time charge needs an advance booking, the box ticked and its section
        // visible; the job spinner hides that section for position 2, which drops the charge even
        // while the box stays ticked.
        if (booktype.equalsIgnoreCase("advance")
                && specifictimecb.isChecked() && specifictiemlayout.getVisibility() == View.VISIBLE) {
            Const.quote += exdl_chargeval;
        }
        // Any floor above 0 adds a flat 10, whatever the floor number.
        if (Float.parseFloat(floorval) > 0) {
            Const.quote += 10.0f;
        }
        // main_quote keeps the price before the promo step; it is sent as main_price next to the
        // discounted price.
        main_quote = Const.quote;
        // A flat discount is floored at 0, e.g. 46.1 minus 50 gives 0; a percentage discount takes
        // that share off, e.g. 20 percent of 46.1 leaves 36.88.
        if (applycode == 1) {
            if (isflat == 1) {
                Const.quote = Math.max(0, Const.quote - discount);
            } else if (isflat == 2) {
                float dicountamt = Const.quote * discount / 100;
                Const.quote = Const.quote - dicountamt;
            }
        }
        showquote();
    }

    /**
     * Splits the float text at the dot into a whole label and a fraction label. The fraction is
     * cut, not rounded, to two digits, or padded with a 0 when it has one. Examples: "46.1" shows
     * 46 and .10, "36.88" shows 36 and .88, "12.349" shows 12 and .34.
     */
    @SuppressLint("DefaultLocale")
    private void showquote() {
        String price = String.valueOf(Const.quote);
        System.out.print("quote==" + Const.quote);
        if (price.contains(".")) {
            String[] pricearr = price.split("\\.");
            delpricetxt.setText(pricearr[0]);
            if (pricearr[1].length() > 2)
                decimaltxt.setText("." + pricearr[1].substring(0, 2));
            else if (pricearr[1].length() == 2)
                decimaltxt.setText("." + pricearr[1]);
            else
                decimaltxt.setText("." + pricearr[1] + "0");
        } else {
            delpricetxt.setText(Const.quote + "");
            decimaltxt.setText(".00");
        }

    }

    /**
     * Shows the active van limits, name and image; it runs at start and again when a suggested van
     * is accepted.
     */
    private void setVanText() {
        weighttxt.setText("MAX WEIGHT: " + weight);
        widthtxt.setText("MAX WIDTH: " + width);
        heighttxt.setText("MAX HEIGHT: " + height);
        lengthtxt.setText("MAX LENGTH: " + length);
        vantype.setText(vanname);
        Picasso.with(CustomerConfirmBookActivity.this).load(vanimgstr).into(vanimg);
    }

    /**
     * Loads the settings and fills the charge fields used by quoteCalculate, then shows the
     * specific-time price and computes the quote. On a network error only the specific-time and
     * pickup/drop charges are zeroed; the quote is still computed from whatever the other fields
     * hold, and a toast explains the failure.
     */
    private void specificTime() {
        StringRequest strReq = new StringRequest(Request.Method.GET, Const.BASE_URL + "api/settings.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                SettingsModel settingsModel = JsonParse.getSettings(response);
                // Each charge falls back to 0 when the settings omit it, so quoteCalculate then
                // adds nothing for that item.
                if (settingsModel.getExdl_charge() != null) {
                    exdl_chargeval = Float.parseFloat(settingsModel.getExdl_charge());
                } else {
                    exdl_chargeval = 0;
                }
                if (settingsModel.getPd_charge() != null) {
                    pd_chargeval = Float.parseFloat(settingsModel.getPd_charge());
                } else {
                    pd_chargeval = 0;
                }
                distance_rad = Float.parseFloat(settingsModel.getDistance_rad());
                if (settingsModel.getCongestion_change() != null) {
                    congestion_charge = Float.parseFloat(settingsModel.getCongestion_change());
                } else {
                    congestion_charge = 0;
                }
                chargetxt.setText("add specific delivery time + £" + exdl_chargeval);
                book_wait_time = Float.valueOf(settingsModel.getBook_wait_time());
                // book_wait_time is multiplied by 60 and divided by 3, e.g. 5 becomes 100; in this
                // class it is only printed while polling.
                book_wait_time = book_wait_time * 60 / 3;
                // The congestion label shows the raw settings string, while the quote adds the
                // parsed float.
                if (getIntent().getBooleanExtra("checkcharge", false)) {
                    congestiontxt.setText("congestion charge added £ " + settingsModel.getCongestion_change());
                    congestiontxt.setVisibility(View.VISIBLE);
                }
                quoteCalculate();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                exdl_chargeval = 0;
                pd_chargeval = 0;
                chargetxt.setText("add specific delivery time + £" + exdl_chargeval);
                quoteCalculate();
                new AlertDialogManager().showToast(CustomerConfirmBookActivity.this,
                        "Couldnt't get specific delivery time, Please check your internet connection");
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Posts the typed code. On flag "s" it stores the code id (sent later as promocode), the
     * discount kind and amount, switches the button to RESET and recomputes; otherwise it shows
     * the server message. The progress dialog is local to this call and is hidden on every path,
     * including parse and network failures.
     */
    private void checkcode() {
        final Progressdialog pd = new Progressdialog(this, "Please Wait", true);
        pd.showProgressDialog();
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/promotionals/checkCode.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pd.hideProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String flag = jsonObject.getJSONObject("response").getString("flag");
                            if (flag.equalsIgnoreCase("s")) {
                                codeapply.setText("RESET");
                                applycode = 1;
                                codeid = jsonObject.getJSONObject("response").getJSONObject("documents")
                                        .getJSONObject("PromotionalCode").getString("id");
                                isflat = jsonObject.getJSONObject("response").getJSONObject("documents")
                                        .getJSONObject("PromotionalCode").getInt("is_flat");
                                discount = jsonObject.getJSONObject("response").getJSONObject("documents")
                                        .getJSONObject("PromotionalCode").getInt("discount");
                                quoteCalculate();
                            } else {
                                new AlertDialogManager().showAlertButton(CustomerConfirmBookActivity.this,
                                        jsonObject.getJSONObject("response").getString("msg"));
                            }
                        } catch (JSONException e) {
                            pd.hideProgressDialog();
                            e.printStackTrace();
                        } catch (Exception e) {
                            pd.hideProgressDialog();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();

            }
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", promocode.getText().toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }

    /**
     * Sends the entered item size and takes the first van type in the reply as a suggestion, kept
     * in the temp fields with its name and image shown. An empty list shows the adjust hint
     * instead. Any other flag, a parse error or a network error leaves both views hidden, since
     * they are cleared before the request.
     */
    private void getNextVan() {
        adjust.setVisibility(View.GONE);
        sugestionlayout.setVisibility(View.GONE);
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/vantypes/getNextVan.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String flag = jsonObject.getJSONObject("response").getString("flag");
                            if (flag.equalsIgnoreCase("s")) {
                                if (jsonObject.getJSONObject("response").getJSONArray("documents").length() > 0) {


                                    sugestionlayout.setVisibility(View.VISIBLE);
                                    tempvanid = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("id");
                                    tempvanname = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("type");
                                    tempheight = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("height");
                                    tempwidth = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("width");
                                    templength = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("length");
                                    tempweight = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("weight");
                                    tempvanimage = jsonObject.getJSONObject("response").getJSONArray("documents")
                                            .getJSONObject(0).getJSONObject("VanType").getString("van_image");
                                    temprate = Float.parseFloat(jsonObject.getJSONObject("response")
                                            .getJSONArray("documents").getJSONObject(0).getJSONObject("VanType")
                                            .getString("rate_per_unit"));
                                    vansuggestTxt.setText("WE SUGGEST TO CHOOSE " + tempvanname);

                                    Picasso.with(CustomerConfirmBookActivity.this).load(tempvanimage).into(vansuggestimg);
                                } else {
                                    adjust.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("width", widthedit.getText().toString());
                params.put("height", heightedit.getText().toString());
                params.put("length", lengthedit.getText().toString());
                params.put("weight", weightedit.getText().toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }

    /**
     * Creates the booking. On flag "s" it stores bookingId, opens the searching dialog with its
     * animation, builds the accepted-check URL used by every poll round and calls alertdrivers.
     * Any other flag shows the server message; a parse or network failure closes the searching
     * dialog and shows a generic error.
     */
    private void confirmApicall(final JSONArray locarr) {
        try {
            pd.showProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/book.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pd.hideProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("response");
                            if (jsonObject.getString("flag").equalsIgnoreCase("s")) {
                                // threadcount restarts at 0 for each new booking, so every search
                                // gets its full set of poll rounds.
                                threadcount = 0;
                                JSONObject object = jsonObject.getJSONObject("documents");
                                bookingId = object.getString("bookingId");
                                loader.startAnimation();
                                try {
                                    dialog.show();
                                } catch (WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                }
                                bookingacceptedApi = Const.bookingaccepted(bookingId);
                                if (connectionDetector.isConnectingToInternet()) {
                                    alertdrivers(Const.alertdrivers(bookingId));
                                } else {
                                    new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                                            "Internet Connection Lost, Please Try Again...");
                                }
                            } else {
                                new AlertDialogManager().showToast(mainActivityWeakRef.get(), jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            dialog.dismiss();
                            dialog.cancel();
                            dialog.hide();
                            new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                                    getString(R.string.errormsg));
                            e.printStackTrace();
                        } catch (Exception e) {
                            dialog.dismiss();
                            dialog.cancel();
                            dialog.hide();
                            new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                                    getString(R.string.errormsg));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                dialog.dismiss();
                dialog.cancel();
                dialog.hide();
                new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                        getString(R.string.errormsg));

            }
        }) {

            // Booking type maps to 1 for live and 2 for advance. scheduled_date and scheduled_time
            // are put again below for every type, so a live booking sends whatever those labels
            // hold. price is the discounted Const.quote and location the array built by confirm;
            // promocode is sent only while a code is applied.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                if (booktype.equalsIgnoreCase("live")) {
                    params.put("booking_type", "1");
                } else if (booktype.equalsIgnoreCase("advance")) {
                    params.put("booking_type", "2");
                    params.put("scheduled_date", advancedatetxt.getText().toString());
                    params.put("scheduled_time", advancetimetxt.getText().toString());
                }
                params.put("card_id", Const.KEY_CARDID);
                params.put("status", "1");
                params.put("booking_status", "1");
                // specific_delivery_time carries the label text when specificdel is 1 and an empty
                // string otherwise.
                if (specificdel == 1) {
                    params.put("specific_delivery_time", deliverytimetxt.getText().toString());
                } else {
                    params.put("specific_delivery_time", "");
                }
                params.put("specific_delivery", String.valueOf(specificdel));
                params.put("scheduled_date", advancedatetxt.getText().toString());
                params.put("scheduled_time", advancetimetxt.getText().toString());
                params.put("floor", floorval);
                params.put("details", itemdetails.getText().toString());
                params.put("comments", comment.getText().toString());
                params.put("price", String.valueOf(Const.quote));
                params.put("main_price", String.valueOf(main_quote));
                params.put("location", locarr.toString());
                params.put("width", widthedit.getText().toString());
                params.put("height", heightedit.getText().toString());
                params.put("length", lengthedit.getText().toString());
                params.put("weight", weightedit.getText().toString());
                params.put("type", itemtype.getText().toString());
                // The chosen package image is sent as base64 text after an image/png;base64,
                // prefix.
                params.put("parcel_image", "image/png;base64,"+ImageUtils.getBase64FromImageUri(mOutputFilePath));

                params.put("numbers", itemval);
                params.put("customer_id", sessionStorage.getUserId());
                params.put("van_type_id", van_type_id);
                params.put("totalDistance", totalDistance + "");
                params.put("totalDuration", totalDuration + "");
                if (!codeid.isEmpty()) {
                    params.put("promocode", codeid);
                }
                return params;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }

    /**
     * Posted with a 5 second delay after a failed card payment or a failed PayPal save, to set the
     * booking to status 3 through updateBookingStatus.
     */
    Runnable updateBookingRunnable = new Runnable() {

        @Override
        public void run() {
            updateBookingStatus(bookingId);

        }

    };

    // Polls the booking until a driver accepts it
    Runnable runnable = new Runnable() {

        // Each round sends one bookAccepted request; the next round is queued from that reply, not
        // here. Without a connection the searching dialog and its animation are closed and no
        // further round is queued.
        @Override
        public void run() {
            if (connectionDetector.isConnectingToInternet()) {
                bookAccepted(bookingacceptedApi);
            } else {
                dialog.dismiss();
                dialog.cancel();
                dialog.hide();
                loader.stopAnimation();
                new AlertDialogManager().showAlertButton(mainActivityWeakRef.get(),
                        "Internet Connection Lost, Please Try Again..");
            }
        }

    };

    /**
     * Posts booking_status 3 for the given id; the cancel button and the failed-payment paths use
     * it. On a parsed reply it closes the searching dialog, stops the animation, restores the
     * button label and removes queued polls, then toasts Booking Cancelled or the server message.
     * Until a reply arrives the button reads CANCELLING REQUEST, and a network error only shows
     * the Volley error.
     */
    private void updateBookingStatus(final String bookingid) {
        canclbtn.setText("CANCELLING REQUEST");
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/updateBookingStatus.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("response");
                            String flag = jsonObject.getString("flag");
                            String msg = jsonObject.getString("msg");
                            dialog.cancel();
                            dialog.dismiss();
                            dialog.hide();
                            loader.stopAnimation();
                            canclbtn.setText("CANCEL");
                            handler.removeCallbacks(runnable);
                            if (flag.equalsIgnoreCase("s")) {
                                new AlertDialogManager().showToast(CustomerConfirmBookActivity.this,
                                        "Booking Cancelled");


                            } else {
                                new AlertDialogManager().showToast(CustomerConfirmBookActivity.this,
                                        msg);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", bookingid);
                params.put("booking_status", "3");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }

    /**
     * Handles one poll reply. Below 20 rounds, flag "s" closes the search and pays according to
     * Const.PAYMENT_REQUEST, by card through makePayment or by PayPal through
     * savePaypalPaymentDetails; any other flag queues the next round in 3 seconds while
     * bookingstatus holds. threadcount goes up once per queued round, so the reply that finds it
     * at 20 ends the search, after 21 requests and about a minute of waiting.
     */
    private void bookAccepted(String url) {
        StringRequest jsonReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                System.out.println("threadcount=" + threadcount);
                System.out.println("book_wait_time=" + book_wait_time);
                if (threadcount < 20) {
                    try {
                        JSONObject responseObject = new JSONObject(response);

                        if (JsonParse.FlagCheck(responseObject).equalsIgnoreCase("s")) {
                            dialog.dismiss();
                            dialog.cancel();
                            dialog.hide();
                            loader.stopAnimation();
                            handler.removeCallbacks(runnable);
                            // A PAYMENT_REQUEST other than card or paypal closes the search
                            // without any payment call.
                            if (Const.PAYMENT_REQUEST.equalsIgnoreCase("card")) {
                                makePayment();
                            } else if (Const.PAYMENT_REQUEST.equalsIgnoreCase("paypal")) {
                                savePaypalPaymentDetails();
                            }
                        } else {

                            // bookingstatus is false once the user cancels; a reply that arrives
                            // after that removes queued rounds instead of adding one.
                            if (bookingstatus) {
                                handler.postDelayed(runnable, 3 * 1000);
                                threadcount++;
                            } else {
                                handler.removeCallbacks(runnable);
                            }
                        }
                    } catch (Exception e) {
                        dialog.dismiss();
                        dialog.cancel();
                        dialog.hide();
                        new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                                "Something went wrong, Please Try Again...");
                        e.printStackTrace();
                        handler.removeCallbacks(runnable);
                    }
                } else {
                    // Reached on the reply after the 20th queued round; the search closes with No
                    // Driver Available.
                    dialog.dismiss();
                    dialog.cancel();
                    dialog.hide();
                    handler.removeCallbacks(runnable);
                    try {
                        new AlertDialogManager().showAlertButton(mainActivityWeakRef.get(),
                                "No Driver Available Now!!");
                    } catch (Exception e) {
                        dialog.dismiss();
                        dialog.cancel();
                        dialog.hide();
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialog.dismiss();
                dialog.cancel();
                dialog.hide();
                handler.removeCallbacks(runnable);
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {

        };

        // Enqueueing is wrapped for OutOfMemoryError, so such a failure shows a toast and the poll
        // chain stops there.
        try {
            AppController.getInstance().addToRequestQueue(jsonReq, "string_req");

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            new AlertDialogManager().showToast(mainActivityWeakRef.get(),
                    "Something went wrong,Please Try Again...");
        }
    }

    /**
     * Alerts drivers about the booking, sending the first leg's coordinates split from its
     * "lat,lng" string, the booking type text and the van type id. Flag "s" starts polling; any
     * other flag closes the searching dialog and reports that no driver is available. A network
     * error only shows the Volley error.
     */
    private void alertdrivers(String url) {
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        try {
                            JSONObject responseobj = new JSONObject(response);
                            responseobj = responseobj.getJSONObject("response");
                            String flag = responseobj.getString("flag");
                            if (flag.equalsIgnoreCase("s")) {
                                // post runs the first round at once; later rounds come from
                                // bookAccepted with a 3 second delay.
                                handler.post(runnable);
                            } else {
                                dialog.dismiss();
                                dialog.cancel();
                                dialog.hide();
                                loader.stopAnimation();
                                new AlertDialogManager().showAlertButton(mainActivityWeakRef.get(),
                                        "No Driver Available Now!!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {
            protected Map<String, String> getParams() {
                // deliveryQuoteModelArrayList must hold at least one leg, because get(0) is read
                // here.
                System.out.println("size="+deliveryQuoteModelArrayList.size());
                String coordinates = deliveryQuoteModelArrayList.get(0).getCoordinates();

                String[] parts = coordinates.split(",");
                Map<String, String> params = new HashMap<String, String>();
                params.put("lat", parts[0]);
                params.put("lng", parts[1]);
                params.put("booking_type", booktype);
                params.put("vantype_id", van_type_id);
                System.out.print("params=" + params);

                return params;
            }

        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }
    /**
     * Charges the card in Const.KEY_CARDID for bookingId. Flag "s" moves on to the bookings
     * screen. A failed flag shows the server message, and it, a parse error and a network error
     * each schedule updateBookingRunnable in 5 seconds, which sets the booking to status 3.
     */
    private void makePayment() {
        try {
            processingdialog.showProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/payments/makeBookingPayment.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        processingdialog.hideProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String flag = jsonObject.getJSONObject("response").getString("flag");
                            if (flag.equalsIgnoreCase("s")) {
                                sendToNextAcitivty();


                            } else {
                                handler.postDelayed(updateBookingRunnable, 5 * 1000);
                                new AlertDialogManager().showAlertButton(mainActivityWeakRef.get(),
                                        jsonObject.getJSONObject("response").getString("msg"));
                            }
                        } catch (JSONException e) {
                            processingdialog.hideProgressDialog();
                            handler.postDelayed(updateBookingRunnable, 5 * 1000);
                            e.printStackTrace();
                        } catch (Exception e) {
                            processingdialog.hideProgressDialog();
                            handler.postDelayed(updateBookingRunnable, 5 * 1000);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                processingdialog.hideProgressDialog();
                handler.postDelayed(updateBookingRunnable, 5 * 1000);
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", Const.KEY_CARDID);
                params.put("booking_id", bookingId);
                return params;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }
    /**
     * Sends the PayPal proof from the card broadcast with the booking id, user id and Const.quote
     * as the amount. Flag "s" moves on; a failed flag shows the server message and schedules the
     * status-3 update in 5 seconds, while parse and network errors only close the processing
     * dialog.
     */
    private void savePaypalPaymentDetails() {
        try {
            processingdialog.showProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/savePaypalDetails.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        processingdialog.hideProgressDialog();
                        try {
                            System.out.println("response=" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String flag = jsonObject.getJSONObject("response").getString("flag");
                            if (flag.equalsIgnoreCase("s")) {
                                sendToNextAcitivty();

                            } else {
                                handler.postDelayed(updateBookingRunnable, 5 * 1000);
                                new AlertDialogManager().showAlertButton(mainActivityWeakRef.get(),
                                        jsonObject.getJSONObject("response").getString("msg"));
                            }
                        } catch (JSONException e) {
                            processingdialog.hideProgressDialog();
                            e.printStackTrace();
                        } catch (Exception e) {
                            processingdialog.hideProgressDialog();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                processingdialog.hideProgressDialog();
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("booking_id", bookingId);
                params.put("payment", getProofOfPayment);
                params.put("user_id", sessionStorage.getUserId());
                params.put("amount", String.valueOf(Const.quote));
                return params;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }
    private void makePaypalPayment() {
        try {
            processingdialog.showProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringRequest jsonReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/payments/authpayment.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        processingdialog.hideProgressDialog();
                        try {
                            System.out.println("response=" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String flag = jsonObject.getJSONObject("response").getString("flag");
                            if (flag.equalsIgnoreCase("s")) {
                                sessionStorage.setRefreshToken("1");
                                sendToNextAcitivty();

                            } else {
                                updateBookingStatus(bookingId);
                                new AlertDialogManager().showAlertButton(mainActivityWeakRef.get(),
                                        jsonObject.getJSONObject("response").getString("msg"));
                            }
                        } catch (JSONException e) {
                            processingdialog.hideProgressDialog();
                            updateBookingStatus(bookingId);
                            e.printStackTrace();
                        } catch (Exception e) {
                            processingdialog.hideProgressDialog();
                            updateBookingStatus(bookingId);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                processingdialog.hideProgressDialog();
                updateBookingStatus(bookingId);
                new VolleyResponseError(CustomerConfirmBookActivity.this, error);
            }
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("booking_id", bookingId);
                params.put("user_id", sessionStorage.getUserId());
                params.put("amount", String.valueOf(Const.quote));
                return params;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonReq, "string_req");
    }
    /**
     * Opens the bookings list with customerconfirmbooking=true and finishes this screen, removing
     * it from the back stack.
     */
    public void sendToNextAcitivty() {
        Intent intent = new Intent(CustomerConfirmBookActivity.this, MyBookingActivity.class);
        intent.putExtra("customerconfirmbooking", true);
        startActivity(intent);
        finish();
    }

    /**
     * Any id other than 1111 returns null; the false argument puts the picker in 12-hour mode.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            // time picker starting at the stored hour and minute
            case 1111:
                return new TimePickerDialog(this, timePickerListener, hour, minute, false);

        }
        return null;

    }

    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            // The chosen time is stored as 24-hour values before being formatted.
            hour = selectedHour;
            minute = selectedMinute;

            // show the chosen time in the matching field
            updateTime(hour, minute);
        }
    };

    private static String utilTime(int value) {

        if (value < 10)
            return "0" + String.valueOf(value);
        else
            return String.valueOf(value);
    }

    // Used to convert 24hr format to 12hr format with AM/PM values
    private void updateTime(int hours, int mins) {

        // Turns 24-hour values into 12-hour text: 0:05 gives 12:05 AM, 12:00 gives 12:00 PM, 13:30
        // gives 1:30 PM, 9:07 gives 9:07 AM. Minutes are padded to two digits, hours are not.
        String timeSet = "";
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12)
            timeSet = "PM";
        else
            timeSet = "AM";

        String minutes = "";
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        // Append in a StringBuilder
        String aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();
        // timecheck 1 writes the delivery-time label and 2 the advance-time label; any other value
        // writes nothing.
        if (timecheck == 1)
            deliverytimetxt.setText(aTime);
        else if (timecheck == 2)
            advancetimetxt.setText(aTime);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears Const.CURRENTCLASS on every resume.
        Const.CURRENTCLASS = "";
    }

    /**
     * Both spinners land here. For the job spinner the selected title becomes itemval, position 1
     * also opens the detail section, and for non-live bookings position 2 hides the specific-time
     * section while other positions show it; callquote then reads the rate at the same position.
     * For the floor spinner the value list supplies floorval.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
                               long arg3) {
        Spinner spinner = (Spinner) parent;

        if (spinner.getId() == R.id.spinner) {
            // jobModel is already set here, because the job spinner gets its adapter only in
            // getJobs after jobModel is parsed.
            itemval = jobModel.getTitlelist().get(pos);
            if (pos == 1) {
                moredetail_layout.setVisibility(View.VISIBLE);
                morebool = false;
            }
            if(!getIntent().getStringExtra("booktype").equals("live")) {
                if(pos == 2){
                    specifictiemlayout.setVisibility(View.GONE);
                }else{
                    specifictiemlayout.setVisibility(View.VISIBLE);
                }
            }
            callquote(pos);
        }
        if (spinner.getId() == R.id.floor) {
            floorval = flooritemsval.get(pos);
            if (floorspinnerfirstcall) {
                quoteCalculate();
            }
            prevfloorval = floorval;
            // After the first callback every floor selection recomputes the quote.
            floorspinnerfirstcall = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Replaces base_fare with the job rate at the given position when the rate list is non-empty,
     * then recomputes; before jobs load it does nothing. Example: position 1 with rates 25, 40 and
     * 60 sets base_fare to 40.
     */
    private void callquote(int from_rate) {
        if (jobModel != null) {

            if (jobModel.getRatelist().size() > 0) {
                base_fare = Float.parseFloat(jobModel.getRatelist().get(
                        from_rate));
            }
            quoteCalculate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Removes the pending poll round so it does not run after the activity is destroyed.
        handler.removeCallbacks(runnable);
        if (customerConfirmBookActivity == this) customerConfirmBookActivity = null;
    }

    /*************************************************************************************************************/
    /*********************************************_________PACKAGE_IMAGE_____*************************************/
    private boolean isCamera = false;

    /**
     * Offers camera, gallery or cancel in a non-cancelable dialog. Camera needs CAMERA and
     * WRITE_EXTERNAL_STORAGE; gallery needs only WRITE_EXTERNAL_STORAGE. When permissions are
     * missing, the request carries a tag, camera or gallery, that the grant callback checks before
     * opening the picker, and a denial opens the app settings with a message, for gallery only
     * when it is denied for ever.
     */
    @SuppressLint("ResourceType")
    private void openProfileImageDialog() {
        final Dialog dialog = new Dialog(CustomerConfirmBookActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pick);
        dialog.setCancelable(false);
        Button btnOpenCamera = (Button) dialog.findViewById(R.id.btnOpenCamera);
        Button btnOpenGallery = (Button) dialog.findViewById(R.id.btnOpenGallery);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnOpenCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isCamera = true;
                if (isPermissionsGranted(CustomerConfirmBookActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no app can take a picture, and then
                    // nothing is started.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        try {
                            // createImageFile also sets mOutputFilePath to the temp file. The
                            // capture intent carries no output URI, so onActivityResult reads the
                            // returned bitmap from the data extra and replaces that path with the
                            // saved copy.
                            mFileUri = FileProvider.getUriForFile(CustomerConfirmBookActivity.this,
                                    "com.lanlebex.vanr.provider", createImageFile());
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            ex.printStackTrace();
                        }
                        startActivityForResult(intent, INTENT_CAMERA);
                    }
                } else {

                    //Ask for the permission
                    askForPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                        @Override
                        public void permissionGranted(String permission, String extras) {
                            Log.e(TAG, "Granted : " + permission);
                            // Grants arrive one permission at a time; only the storage grant acts,
                            // and it rechecks both permissions before opening the camera.
                            switch (permission) {
                                case Manifest.permission.CAMERA:
                                    break;
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    if (extras.equals("camera")) {
                                        if (isPermissionsGranted(CustomerConfirmBookActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                try {
                                                    mFileUri = FileProvider.getUriForFile(CustomerConfirmBookActivity.this,
                                                            "com.lanlebex.vanr.provider", createImageFile());
                                                } catch (IOException ex) {
                                                    // Error occurred while creating the File
                                                    ex.printStackTrace();
                                                }
                                                startActivityForResult(intent, INTENT_CAMERA);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void permissionDenied(String permission) {
                            Log.e(TAG, "Denied : " + permission);

                            switch (permission) {
                                case Manifest.permission.CAMERA:
                                    openSettingsApp(CustomerConfirmBookActivity.this, getString(R.string.permission_denied_message));
                                    break;
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    openSettingsApp(CustomerConfirmBookActivity.this, getString(R.string.permission_denied_message));
                                    break;
                            }
                        }

                        @Override
                        public void permissionForeverDenied(String permission) {
                            Log.e(TAG, "Forever Denied : " + permission);
                            switch (permission) {
                                case Manifest.permission.CAMERA:
                                    openSettingsApp(CustomerConfirmBookActivity.this, getString(R.string.permission_denied_message));
                                    break;
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    openSettingsApp(CustomerConfirmBookActivity.this, getString(R.string.permission_denied_message));
                                    break;
                            }
                        }
                    }, "camera");
                }

            }
        });
        btnOpenGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isCamera = false;
                if (isPermissionGranted(CustomerConfirmBookActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // On KitKat and later the document picker filtered to openable images is used;
                    // older versions pick from the MediaStore image table.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, INTENT_GALLERY);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, INTENT_GALLERY);
                    }
                } else {
                    askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionListener() {
                        @Override
                        public void permissionGranted(String permission, String extras) {
                            Log.e(TAG, "Granted : " + permission);
                            switch (permission) {
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    if (extras.equals("gallery")) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.setType("image/*");
                                            startActivityForResult(intent, INTENT_GALLERY);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(intent, INTENT_GALLERY);
                                        }
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void permissionDenied(String permission) {
                            Log.e(TAG, "Denied : " + permission);
                        }

                        @Override
                        public void permissionForeverDenied(String permission) {
                            Log.e(TAG, "Forever Denied : " + permission);
                            switch (permission) {
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    openSettingsApp(CustomerConfirmBookActivity.this, getString(R.string.permission_denied_message));
                                    break;
                            }
                        }
                    }, "gallery");
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*Image*/
    private Uri mFileUri;
    private String mOutputFilePath = "";

    /**
     * Creates a temporary image file in the public DCIM/Camera directory.
     */
    private File createImageFile() throws IOException {
        // Create a temp file storage
        String image_path_filename = "img_temp_" + System.currentTimeMillis();
        File storage_dir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "Camera");
        // createTempFile puts its own random digits between the prefix and .png, so repeated calls
        // do not reuse a name.
        File image = File.createTempFile(
                ImageUtils.getUniqueFileName(""),    //file name
                ".png",        //file extension
                storage_dir         //file path
        );
        // The file: prefix turns the path into a URI string; the full-view screen and the booking
        // upload get this value until a pick or capture replaces it.
        mOutputFilePath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick or capture keeps the earlier image and
        // path. Gallery results resolve the content URI to a path, compress it through ImageUtils
        // and show it; camera results take the bitmap from the data extra, show it and save it,
        // and the saved path becomes the one uploaded. Errors in either branch are only printed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case INTENT_GALLERY:
                    if (data != null) {
                        try {
                            mOutputFilePath = ImageUtils.getPathFromUri(this, data.getData());
                            mOutputFilePath = ImageUtils.compressImage(this, mOutputFilePath, false);
                            File imgFile = new  File(mOutputFilePath);
                            Picasso.with(this).load(imgFile).into(imvPackage);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case INTENT_CAMERA:
                    try {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                        imvPackage.setImageBitmap(bitmap);

                        mOutputFilePath = ImageUtils.saveBitmapToExternalStorage(this, bitmap, ImageUtils.getUniqueFileName(".png"), 50);
                        System.out.println(mOutputFilePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
