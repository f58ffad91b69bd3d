/*
 * Lists the user's saved payment cards and, when opened with the "confirm" extra, lets the user
 * pick a card or pay with PayPal. Each onResume reloads the list by POSTing the user id to the
 * card endpoint. Both payment choices set Const.PAYMENT_REQUEST, send a local "getcardid"
 * broadcast and finish. A card pick also stores the chosen id in Const.KEY_CARDID, while the
 * PayPal path forwards the proof of payment from onActivityResult. A local "sendpos" receiver,
 * registered in initViews and removed in onDestroy, opens or closes the sliding menu.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.CardAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.CardListModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CardsActivity extends BaseActivity {
	SlidingMenu sm;
	SessionStorage sessionStorage;
	/**
	 * Static reference set to the current instance in initViews, so other classes can reach this
	 * screen.
	 */
	public static CardsActivity cardsActivity;
	ListView cardlv;
	/**
	 * Replaced on every load; item clicks index into it by list position, so it must match the
	 * adapter last set.
	 */
	ArrayList<CardListModel> cardListModels;

	public CardsActivity(int titleRes) {
		super(titleRes);
	}

	public CardsActivity() {
		super(R.string.title_bar_slide);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cards);
		new CommonFunc(this).LollipopBackHandle();
		initViews();

	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.headertxt);
		title.setText("MY CARDS");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setVisibility(View.GONE);
		ImageView userthumbimg = (ImageView) findViewById(R.id.userthumbimg);
		Button paypalbtn=(Button)findViewById(R.id.paypalbtn);

		cardlv = (ListView) findViewById(R.id.cardlv);

		sessionStorage = new SessionStorage(this);
		cardsActivity = this;

		if (!(sessionStorage.getProfileTumnb72().isEmpty())) {
			Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userthumbimg);
		}

		setSlidingActionBarEnabled(true);
		sm = getSlidingMenu();
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sm.showSecondaryMenu();
			}
		});
		findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.addcardbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addcard = new Intent(CardsActivity.this, AddCardActivity.class);
				// AddCardActivity shows its PayPal option only when this screen was opened in
				// confirm mode.
				addcard.putExtra("paypalshow", getIntent().getBooleanExtra("confirm", false));
				startActivity(addcard);


			}
		});

		paypalbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CommonFunc(CardsActivity.this).PaypalPayment();
			}
		});

		cardlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {


				// Card taps do nothing unless the screen was opened with confirm set to true.
				if (getIntent().getBooleanExtra("confirm", false)) {
					if (connectionDetector.isConnectingToInternet()) {

						Const.PAYMENT_REQUEST="card";

						// LocalBroadcastManager.sendBroadcast delivers later on the main thread,
						// so receivers run only after KEY_CARDID is assigned below.
						Intent intent=new Intent("getcardid");
						intent.putExtra("cardid",1);
						LocalBroadcastManager.getInstance(CardsActivity.this).sendBroadcast(intent);

						Const.KEY_CARDID = cardListModels.get(position).getCardid();

						finish();


					} else {
						new AlertDialogManager().showAlertButton(CardsActivity.this, getString(R.string.nointernetmsg));
					}
				}
			}
		});
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sendpos"));
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles only request code 1 with RESULT_OK and a non-null confirmation; any other result
		// leaves the screen open with nothing changed.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = (PaymentConfirmation) intent.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {

					try {
						Log.i("Jsonobject",confirm.toJSONObject().toString(4));
						Log.i("getPaymant",confirm.getPayment().toJSONObject().toString(4));
						System.out.println("PaymentConfirmation info received from PayPal");
						// The proof of payment, serialized to a JSON string, is what gets passed
						// on to the receiver.
						broadcastcall(confirm.getProofOfPayment().toJSONObject().toString());



					} catch (JSONException e) {
						Log.e("err", "an extremely unlikely failure occurred: ", e);
					}
				}
			}
		}
	}

	/**
	 * Marks the payment as PayPal and sends the proof on the same "getcardid" action used for card
	 * picks, then closes this screen.
	 */
	private void broadcastcall(String responsepayment) {
		Const.PAYMENT_REQUEST="paypal";
		Intent intent=new Intent("getcardid");
		intent.putExtra("cardid",1);
		intent.putExtra("getProofOfPayment",responsepayment);

		LocalBroadcastManager.getInstance(CardsActivity.this).sendBroadcast(intent);



		finish();
	}

	/**
	 * POSTs the session user id and rebuilds the list adapter from the parsed response; the
	 * progress dialog is hidden on both success and error.
	 */
	private void getcardlist() {

		final Progressdialog progressdialog = new Progressdialog(CardsActivity.this, "Please Wait", true);
		progressdialog.showProgressDialog();
		StringRequest strReq = new StringRequest(Request.Method.POST,
				Const.BASE_URL + "api/users/mycard.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				progressdialog.hideProgressDialog();

				cardListModels = JsonParse.getCardList(response);

				// An empty list shows an alert and replaces any adapter set by an earlier load.
				if (cardListModels.size() == 0) {
					new AlertDialogManager().showAlertButton(CardsActivity.this, "No card added");
					cardlv.setAdapter(new CardAdapter(CardsActivity.this, cardListModels, getIntent().getBooleanExtra("confirm", false)));
				}

				// A non-empty result replaces the adapter, passing the confirm flag so the adapter
				// can render selection mode.
				if (cardListModels.size() > 0) {
					CardAdapter cardAdapter = new CardAdapter(CardsActivity.this, cardListModels, getIntent().getBooleanExtra("confirm", false));
					cardlv.setAdapter(cardAdapter);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				progressdialog.hideProgressDialog();
				new VolleyResponseError(CardsActivity.this, error);

			}
		}) {

			// Volley sends these values as the form body of the POST.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("id", sessionStorage.getUserId());
				return params;
			}

		};


		AppController.getInstance().addToRequestQueue(strReq, "string_req");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks payments as the current screen in the shared Const.CURRENTCLASS value.
		Const.CURRENTCLASS = "payments";
		// Loading in onResume refreshes the list each time the screen returns, for example after a
		// card is added in AddCardActivity.
		if (connectionDetector.isConnectingToInternet()) {
			getcardlist();
		} else {
			new AlertDialogManager().showAlertButton(CardsActivity.this, getString(R.string.nointernetmsg));
		}
	}


	/**
	 * Toggles the sliding menu when a "sendpos" broadcast carries "from" equal to "menu", ignoring
	 * case.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			intent.getIntExtra("pos", -1);

			if (intent.getStringExtra("from").equalsIgnoreCase("menu")) {
				sm.toggle(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
}
