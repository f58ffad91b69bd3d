/*
 * Lists the current user's booking history. history() posts the user id and user type to
 * bookings/mybookinghistory.json, JsonParse.getHistory turns the reply into HistoryModel items,
 * and a HistoryAdapter shows them. The same fetch runs on create and on each swipe-to-refresh, and
 * for user type "2" ApiCall.settings() is called first. Tapping a row passes that HistoryModel to
 * HistoryDetailsActivity as the "historyObj" extra. A local "sendpos" broadcast from the menu
 * toggles the sliding menu until onDestroy unregisters the receiver.
 */
package com.lanlebex.vanr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.HistoryAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ApiCall;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryActivity extends BaseActivity {
    HistoryModel historyModel;
    SessionStorage sessionStorage;
    /**
     * Replaced by each successful fetch. It is the same list handed to the adapter, so row
     * positions index straight into it.
     */
    ArrayList<HistoryModel> historyModels;
    ListView historylv;
    SwipeRefreshLayout swipeRefreshLayout;
    SlidingMenu sm;
    /**
     * Shown while history() waits for the server, and hidden on both success and error.
     */
    Progressdialog pd;
public HistoryActivity(int titleRes){
        super(titleRes);
        }
/**
 * The no-arg constructor, which Android uses to create the activity, passes
 * R.string.title_bar_slide to the superclass.
 */
public HistoryActivity(){
        super(R.string.title_bar_slide);
        }

@Override
public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        CommonFunc commonFunc = new CommonFunc(this);
        commonFunc.LollipopBackHandle();
        pd = new Progressdialog(this, "Please Wait...", false);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        TextView headertxt = (TextView) findViewById(R.id.headertxt);
        headertxt.setText("History");
        sessionStorage = new SessionStorage(this);
        historylv = (ListView) findViewById(R.id.historylv);
        // Offline, an alert is shown and no list is loaded.
        if(connectionDetector.isConnectingToInternet()){
            if(sessionStorage.getUserTypeId().equals("2")){
                ApiCall api = new ApiCall(this);
                api.settings();
            }
            history();
        }else{
            AlertDialogManager alert=new AlertDialogManager();
            alert.showAlertButton(this,getString(R.string.nointernetmsg));
        }
        ImageView userthumb = (ImageView) findViewById(R.id.userthumbimg);
        if(!sessionStorage.getProfileTumnb72().isEmpty()){
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userthumb);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // Offline, the refresh does nothing except clear the spinner.
                if(connectionDetector.isConnectingToInternet()){
                    if(sessionStorage.getUserTypeId().equals("2")){
                        ApiCall api = new ApiCall(HistoryActivity.this);
                        api.settings();
                    }
                    history();
                }
                // The spinner is cleared at once, not when the reply arrives; the progress dialog
                // covers the wait instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        historylv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id){
                historyModel=historyModels.get(position);
                Intent intent=new Intent(HistoryActivity.this,HistoryDetailsActivity.class);
                // putExtra needs HistoryModel to be Serializable or Parcelable for this call to
                // compile.
                intent.putExtra("historyObj",historyModel);
                startActivity(intent);
            }
        });
        setSlidingActionBarEnabled(true);
        sm=getSlidingMenu();
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                sm.showSecondaryMenu();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
new IntentFilter("sendpos"));
}
private BroadcastReceiver mMessageReceiver=new BroadcastReceiver(){
@Override
public void onReceive(Context context,Intent intent){
        intent.getIntExtra("pos",-1);
        String fromcall=intent.getStringExtra("from");
        // The value "menu", matched case-insensitively, toggles the sliding menu; no other extra
        // value is acted on.
        if(fromcall.equalsIgnoreCase("menu")){
        sm.toggle(true);
        }
        }
        };
/**
 * On success the list is rebuilt from the reply. If getHistory throws, historyModels keeps its old
 * value, the old adapter stays in place, and the error toast is shown.
 */
private void history(){
pd.showProgressDialog();
        StringRequest stringRequest=new StringRequest(Request.Method.POST,Const.BASE_URL + "api/bookings/mybookinghistory.json",new Response.Listener<String>(){
@Override
public void onResponse(String response){
        System.out.println("response="+response);
pd.hideProgressDialog();
        try{
        historyModels=JsonParse.getHistory(response);
        // An empty result shows an alert and an empty list in place of any earlier rows.
        if(historyModels.size()>0){
        historylv.setAdapter(new HistoryAdapter(HistoryActivity.this,historyModels,1));
        }else{
        historylv.setAdapter(new HistoryAdapter(HistoryActivity.this,historyModels,1));
        AlertDialogManager alert=new AlertDialogManager();
        alert.showAlertButton(HistoryActivity.this,"No History Found");
        }
        }catch(Exception e){
        e.printStackTrace();
        AlertDialogManager alert=new AlertDialogManager();
        alert.showToast(HistoryActivity.this,getString(R.string.errormsg));
        }
        }
        },new Response.ErrorListener(){
@Override
public void onErrorResponse(VolleyError error){
pd.hideProgressDialog();
        new VolleyResponseError(HistoryActivity.this,error);
        }
        }){
@Override
protected Map<String,String> getParams(){
        Map<String,String> params=new HashMap<>();
        params.put("id",sessionStorage.getUserId());
        // user_type is sent as stored; "2" is also the value that triggers the settings call
        // before each fetch.
        params.put("user_type",sessionStorage.getUserTypeId());
        System.out.println("params="+params);
        return params;
        }

        ;

        };
        AppController.getInstance().addToRequestQueue(stringRequest,"string_req");
        }
/**
 * When opened with customerconfirmbooking, back also starts CustomerHomeActivity after the default
 * handling has run.
 */
@Override
public void onBackPressed(){
        super.onBackPressed();
        if(getIntent().getBooleanExtra("customerconfirmbooking",false)){
        startActivity(new Intent(this, CustomerHomeActivity.class));
        }else{
        finish();
        }
        }
@Override
    protected void onResume(){
        super.onResume();
        Const.CURRENTCLASS="history";
        }
@Override
    protected void onDestroy(){
        super.onDestroy();
        // Unregistered only here, so menu broadcasts still reach this screen while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }
        }
