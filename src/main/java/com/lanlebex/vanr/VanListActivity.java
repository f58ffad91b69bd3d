/*
 * Takes a delivery request's addresses, coordinates and parcel dimensions from the launching
 * intent and copies them into public static fields that other classes can read. It then fetches
 * the list of van types and shows them in a list. The request goes out through the app's shared
 * Volley queue with a progress dialog that is hidden on both success and error. The JSON is parsed
 * by JsonParse.vantype into a list of maps, which VanSelectAdapter renders.
 */
package com.lanlebex.vanr;

import com.lanlebex.vanr.utils.Const;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.VanSelectAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.VolleyResponseError;

import java.util.ArrayList;
import java.util.HashMap;

public class VanListActivity extends AppCompatActivity {

  /**
   * Static, so every onCreate overwrites these values and they outlive this activity instance.
   */
  public static ArrayList pickuplist, droplist,pin, longitudelist, latitudelist;
  public static int  distance, height, width,weight,length,type,id;
  Progressdialog pd;
  public static ArrayList<DeliveryQuoteModel> deliveryQuoteModelArrayList;
  ListView vanlv;
  ArrayList<HashMap> typeresponse = new ArrayList<HashMap>();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_van_list);
    pickuplist = getIntent().getParcelableArrayListExtra("pickuplist");
    droplist = getIntent().getParcelableArrayListExtra("droplist");
    pin = getIntent().getParcelableArrayListExtra("pin");
    latitudelist = getIntent().getParcelableArrayListExtra("latitudelist");
    longitudelist = getIntent().getParcelableArrayListExtra("longitudelist");
    // Unchecked cast. It is null when the extra is absent.
    deliveryQuoteModelArrayList = (ArrayList<DeliveryQuoteModel>) getIntent().getSerializableExtra(
            "deliveryQuoteModelArrayList");
    // Missing int extras fall back to 0.
    distance = getIntent().getIntExtra("distance", 0);
    height = getIntent().getIntExtra("height", 0);
    width = getIntent().getIntExtra("width", 0);
    weight = getIntent().getIntExtra("weight", 0);
    length = getIntent().getIntExtra("length", 0);

    type = getIntent().getIntExtra("type", 0);
    id = getIntent().getIntExtra("id", 0);

    vanlv = (ListView) findViewById(R.id.vanlv);
    // Must exist before vanType runs, because vanType shows it at once.
    pd=new Progressdialog(this,"Please Wait...",true);
    vanType();
  }

  private void vanType()
  {
    pd.showProgressDialog();
    // A plain GET to a path under Const.BASE_URL, with no body or extra headers.
    StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, Const.BASE_URL + "api/vantypes.json", new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        pd.hideProgressDialog();
        System.out.println("vantype response="+response);
        // Empties the old list, which an earlier adapter may still hold, before the parsed result
        // replaces the reference.
        typeresponse.clear();

        JsonParse jsonParse = new JsonParse();
        typeresponse = jsonParse.vantype(response);
        // A new adapter is set on each response rather than notifying an existing one.
        vanlv.setAdapter(new VanSelectAdapter(VanListActivity.this, typeresponse));



      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        pd.hideProgressDialog();
        // Reporting the failure is left to VolleyResponseError, and the list stays as it was.
        new VolleyResponseError(VanListActivity.this, error);
      }
    }) {
    };

    // The tag "string_req" lets the queue find or cancel this request by that name.
    AppController.getInstance().addToRequestQueue(jsonObjectRequest, "string_req");
  }
}
