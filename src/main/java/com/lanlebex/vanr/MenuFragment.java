/*
 * Builds a side navigation menu whose rows depend on the session's user type id: "3" gets seven
 * rows, "2" gets six, and any other value leaves the menu empty. Tapping a row either broadcasts a
 * local "sendpos" intent (pos -2, from "menu") when Const.CURRENTCLASS already names that row's
 * screen, or starts the row's activity and, for some current screens, finishes the host activity.
 * onAttach stores the host activity in a static field that onCreateView, updatePicture and the
 * static receiver all read, so it must run before them. The image views are static too, so the
 * receiver can reload profile pictures from session storage without a fragment instance.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.adapter.MenuAdapter;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MenuFragment extends Fragment {
	/**
	 * Shared by every instance and overwritten on each attach, so the menu always works against
	 * the most recently attached activity.
	 */
	static Activity activity;
	/**
	 * Assigned in each onCreateView so the static updatePicture can reach them; they hold the most
	 * recently inflated views.
	 */
	static ImageView blurimg, thumbimg;
	/**
	 * Set to true on every onCreateView.
	 */
	public boolean isRegistered;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 // attachToRoot is false because the fragment manager adds the returned view to the
		 // container itself.
		 View v = inflater.inflate(R.layout.fragment_menu, container, false);
		 // titles and images are parallel lists: index i in both is menu row i and the pos value
		 // seen by the click listener, so adding or reordering a row means changing both lists and
		 // the pos branches below together.
		 ArrayList<String> titles = new ArrayList<String>();
		 ArrayList<Integer> images = new ArrayList<Integer>();
		 ListView menulv = (ListView) v.findViewById(R.id.menulv);
		 TextView username = (TextView) v.findViewById(R.id.username);
		 blurimg = (ImageView) v.findViewById(R.id.blurimg);
		 thumbimg = (ImageView) v.findViewById(R.id.thumbimg);
		 
			// Relies on the static activity set in onAttach; final so the click listener can
			// capture it.
			final SessionStorage sessionStorage = new SessionStorage(activity);
			username.setText(sessionStorage.getFirstName()+" "+sessionStorage.getLastName());
			// Must follow the findViewById calls for blurimg and thumbimg, since updatePicture
			// loads into those fields.
			updatePicture();
			isRegistered = true;
			
			// The second check is a separate if rather than else-if, but one id cannot equal both
			// "3" and "2", so at most one list is filled.
			if(sessionStorage.getUserTypeId().equalsIgnoreCase("3")){
				titles.add("Book Now");
				titles.add("MY BOOKINGS");
				titles.add("HISTORY");
				titles.add("PAYMENTS");
				titles.add("PROMO CODE");
				// Row 5 ("PROFILE") opens SettingsActivity, so its click branch compares
				// CURRENTCLASS with "settings".
				titles.add("PROFILE");
				titles.add("HELP");
				images.add(R.drawable.booknow);
				images.add(R.drawable.my_bookings);
				images.add(R.drawable.history);
				images.add(R.drawable.payments);
				images.add(R.drawable.promocode);
				images.add(R.drawable.profilemenu);
				images.add(R.drawable.help);
			}if(sessionStorage.getUserTypeId().equalsIgnoreCase("2")){
				titles.add("OFFLINE/ONLINE");
				titles.add("FUTURE BOOKINGS");
				titles.add("MY BOOKINGS");
				titles.add("HISTORY");
				titles.add("PROFILE");
				titles.add("HELP");
				
				images.add(R.drawable.checkout);
				images.add(R.drawable.advance_booking);
				images.add(R.drawable.my_bookings);
				images.add(R.drawable.history);
				images.add(R.drawable.profilemenu);
				images.add(R.drawable.help);
			}
			
			menulv.setAdapter(new MenuAdapter(activity, titles, images));
			
			// Each branch first checks whether the tapped row is the current screen; if so it
			// broadcasts instead of starting a duplicate activity.
			menulv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					System.out.println("typeid:"+sessionStorage.getUserTypeId());
					// The user type is read again at click time, not taken from when the menu was
					// built, so positions are interpreted against the current session value.
					if(sessionStorage.getUserTypeId().equalsIgnoreCase("3")){
						if(pos==0){
								if(Const.CURRENTCLASS.equalsIgnoreCase("booknow")){
									Intent sendpos = new Intent("sendpos");
									sendpos.putExtra("pos", -2);
									sendpos.putExtra("from", "menu");
									LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
								}else{
									// Book Now started from any other screen leaves the current
									// activity on the back stack, because this branch never calls
									// finish.
									startActivity(new Intent(activity, CustomerHomeActivity.class));									
								}
						}else if(pos==1){
							if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								startActivity(new Intent(activity, MyBookingActivity.class));
								// The current activity is finished only when it is one of six
								// secondary screens; from "booknow", opening My Bookings keeps the
								// home activity below it, while from "history" the history
								// activity is replaced.
								if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
										 || Const.CURRENTCLASS.equalsIgnoreCase("payments") || Const.CURRENTCLASS.equalsIgnoreCase("settings")
										 || Const.CURRENTCLASS.equalsIgnoreCase("help") || Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
									activity.finish();
								}
							}
						}else if(pos==2){
							if(Const.CURRENTCLASS.equalsIgnoreCase("history")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								startActivity(new Intent(activity, HistoryActivity.class));
								if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
										 || Const.CURRENTCLASS.equalsIgnoreCase("payments") || Const.CURRENTCLASS.equalsIgnoreCase("settings")
										 || Const.CURRENTCLASS.equalsIgnoreCase("help") || Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
									activity.finish();
								}
							}
						}else if(pos==3){
							if(Const.CURRENTCLASS.equalsIgnoreCase("payments")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								startActivity(new Intent(activity, CardsActivity.class));
								if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
										 || Const.CURRENTCLASS.equalsIgnoreCase("payments") || Const.CURRENTCLASS.equalsIgnoreCase("settings")
										 || Const.CURRENTCLASS.equalsIgnoreCase("help") || Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
									activity.finish();
								}
							}
						}else if(pos==4){
							if(Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								startActivity(new Intent(activity, PromoCodeActivity.class));
								if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
										 || Const.CURRENTCLASS.equalsIgnoreCase("payments") || Const.CURRENTCLASS.equalsIgnoreCase("settings")
										 || Const.CURRENTCLASS.equalsIgnoreCase("help") || Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
									activity.finish();
								}
							}
						}else if(pos==5){
							// Both this row and the driver's PROFILE row are matched by the name
							// "settings".
							if(Const.CURRENTCLASS.equalsIgnoreCase("settings")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								startActivity(new Intent(activity, SettingsActivity.class));
								if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
										 || Const.CURRENTCLASS.equalsIgnoreCase("payments") || Const.CURRENTCLASS.equalsIgnoreCase("settings")
										 || Const.CURRENTCLASS.equalsIgnoreCase("help") || Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
									activity.finish();
								}
							}
						}else if(pos==6){
							if(Const.CURRENTCLASS.equalsIgnoreCase("help")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								startActivity(new Intent(activity, HelpActivity.class));
								if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
										 || Const.CURRENTCLASS.equalsIgnoreCase("payments") || Const.CURRENTCLASS.equalsIgnoreCase("settings")
										 || Const.CURRENTCLASS.equalsIgnoreCase("help") || Const.CURRENTCLASS.equalsIgnoreCase("promocode")){
									activity.finish();
								}
								}
							}
					}
					// Driver rows: 0 home, 1 future bookings, 2 my bookings, 3 history, 4 profile,
					// 5 help.
					if(sessionStorage.getUserTypeId().equalsIgnoreCase("2")){
						if(pos==0){
							// The driver home screen is identified by "home", not "booknow".
							if(Const.CURRENTCLASS.equalsIgnoreCase("home")){
								Intent sendpos = new Intent("sendpos");
								sendpos.putExtra("pos", -2);
								sendpos.putExtra("from", "menu");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
							}else{
								// As with the customer home row, nothing is finished, so the
								// current screen stays below the new home activity.
								startActivity(new Intent(activity, DriverHomeActivity.class));
							}
					}else if(pos==1){
						if(Const.CURRENTCLASS.equalsIgnoreCase("advancebook")){
							Intent sendpos = new Intent("sendpos");
							sendpos.putExtra("pos", -2);
							sendpos.putExtra("from", "menu");
							LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
						}else{
							startActivity(new Intent(activity, AdvanceBookingActivity.class));
							// This list also contains "promocode" and "payments", unlike the lists
							// for rows 2 to 5; opening Future Bookings from "payments" finishes
							// the current activity, while opening History from "payments" does
							// not.
							if(Const.CURRENTCLASS.equalsIgnoreCase("advancebook") || Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
									 || Const.CURRENTCLASS.equalsIgnoreCase("promocode") || Const.CURRENTCLASS.equalsIgnoreCase("payments") 
									 || Const.CURRENTCLASS.equalsIgnoreCase("settings") || Const.CURRENTCLASS.equalsIgnoreCase("help")){
								activity.finish();
							}
						}
					}else if(pos==2){
						if(Const.CURRENTCLASS.equalsIgnoreCase("mybookings")){
							Intent sendpos = new Intent("sendpos");
							sendpos.putExtra("pos", -2);
							sendpos.putExtra("from", "menu");
							LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
						}else{
							startActivity(new Intent(activity, MyBookingActivity.class));
							if(Const.CURRENTCLASS.equalsIgnoreCase("advancebook") || Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
									 || Const.CURRENTCLASS.equalsIgnoreCase("settings") || Const.CURRENTCLASS.equalsIgnoreCase("help")){
								activity.finish();
							}
						}
					}else if(pos==3){
						if(Const.CURRENTCLASS.equalsIgnoreCase("history")){
							Intent sendpos = new Intent("sendpos");
							sendpos.putExtra("pos", -2);
							sendpos.putExtra("from", "menu");
							LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
						}else{
							startActivity(new Intent(activity, HistoryActivity.class));
							if(Const.CURRENTCLASS.equalsIgnoreCase("advancebook") || Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
									 || Const.CURRENTCLASS.equalsIgnoreCase("settings") || Const.CURRENTCLASS.equalsIgnoreCase("help")){
								activity.finish();
							}
						}
					} else if(pos==4){
						if(Const.CURRENTCLASS.equalsIgnoreCase("settings")){
							Intent sendpos = new Intent("sendpos");
							sendpos.putExtra("pos", -2);
							sendpos.putExtra("from", "menu");
							LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
						}else{
							// PROFILE is at index 4 for drivers, one lower than for customers,
							// since drivers have no promo code row.
							startActivity(new Intent(activity, SettingsActivity.class));
							if(Const.CURRENTCLASS.equalsIgnoreCase("advancebook") || Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
									 || Const.CURRENTCLASS.equalsIgnoreCase("settings") || Const.CURRENTCLASS.equalsIgnoreCase("help")){
								activity.finish();
							}
						}
					}else if(pos==5){
						if(Const.CURRENTCLASS.equalsIgnoreCase("help")){
							Intent sendpos = new Intent("sendpos");
							sendpos.putExtra("pos", -2);
							sendpos.putExtra("from", "menu");
							LocalBroadcastManager.getInstance(activity).sendBroadcast(sendpos);
						}else{
							startActivity(new Intent(activity, HelpActivity.class));
							if(Const.CURRENTCLASS.equalsIgnoreCase("advancebook") || Const.CURRENTCLASS.equalsIgnoreCase("mybookings") || Const.CURRENTCLASS.equalsIgnoreCase("history")
									 || Const.CURRENTCLASS.equalsIgnoreCase("settings") || Const.CURRENTCLASS.equalsIgnoreCase("help")){
								activity.finish();
							}
							}
						}
					}
					
				}
			});
			
			// The logout control is a separate layout outside the ListView, so it never enters the
			// pos numbering.
			v.findViewById(R.id.lougoutLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialogManager().logout(activity);
				}
			});
		 return v;
	}
	
	
    /**
     * Static so the static receiver can call it; a fresh SessionStorage is read each time, so the
     * latest stored URLs are used.
     */
    private static void updatePicture(){
		SessionStorage session = new SessionStorage(activity);
    	// An empty URL skips the load and leaves whatever image the view already shows.
    	if(!session.getProfileBlur().isEmpty()){
    		Picasso.with(activity)
    		.load(session.getProfileBlur())
    		.into(blurimg);
		}

		// The thumbnail is passed through BitmapBorderTransformation before being shown; the
		// blurred image is loaded unchanged.
		if(!session.getProfileTumnb176().isEmpty()){
			Picasso.with(activity)
			.load(session.getProfileTumnb176())
			.transform(new BitmapBorderTransformation(3, 12, Color.WHITE))
			.into(thumbimg);
		}
    }
	
    
    /**
     * Refreshes the profile pictures when a broadcast is received.
     */
    public static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
  	  // Works only through static fields, so it updates the image views from the last onCreateView
  	  // whichever instance inflated them.
  	  @Override
  	  public void onReceive(Context context, Intent intent) {
  		  System.out.println("menuFragmnet BroadcastReceiver");
  		  updatePicture();
  		
  	  }
    };

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MenuFragment.activity = activity;
	}
}
