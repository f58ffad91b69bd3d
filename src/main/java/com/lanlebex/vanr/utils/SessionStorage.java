/*
 * Keeps the session in the app's default SharedPreferences, one key per value, with a typed setter
 * and getter for each. Every setter opens its own editor and commits synchronously, so saving
 * several values means several writes on the calling thread. Getters return false for flags and an
 * empty string for text when a key was never set or the file was cleared, as LogoutApicall does on
 * logout.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SessionStorage {

    /**
     * Any other code that opens the default preferences shares this file, so keys here can be read
     * or wiped from elsewhere.
     */
    private SharedPreferences prefs;

    public SessionStorage(Context cntx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
    }

    public void setLoggedIn(Boolean isLoggedIn){
        // commit blocks until the write finishes and returns a success flag that is ignored here.
        // Passing null unboxes and throws NullPointerException.
        prefs.edit().putBoolean("loggedin", isLoggedIn).commit();
    }

    public Boolean getLoggedIn(){
        return prefs.getBoolean("loggedin",false);
    }

    public void setBookCancelled(Boolean canceled){
        prefs.edit().putBoolean("bookcancel", canceled).commit();
    }

    public Boolean getBookCancelled(){
        return prefs.getBoolean("bookcancel",false);
    }


    public void setAcceptBooking(Boolean isAccept){
        prefs.edit().putBoolean("acceptbooking", isAccept).commit();
    }

    public Boolean getAcceptBooking(){
        return prefs.getBoolean("acceptbooking",false);
    }

    public void setDriverAssigned(Boolean assigned){
        prefs.edit().putBoolean("driverassigned", assigned).commit();
    }

    public Boolean getDriverAssigned(){
        return prefs.getBoolean("driverassigned",false);
    }

    public void setshowCustomerRatingDialog(Boolean israteshow){
        prefs.edit().putBoolean("ratingdialog", israteshow).commit();
    }

    /**
     * This is the getter for the ratingdialog key. Its name lacks the get prefix the other getters
     * use.
     */
    public Boolean showCustomerRatingDialog(){
        return prefs.getBoolean("ratingdialog",false);
    }

	/*user id*/

    public void setUserId(String Userid) {
        // putString with a null value removes the key, so the getter then returns an empty string.
        prefs.edit().putString("userid", Userid).commit();
    }

    public String getUserId() {
        // An empty string means no user id is stored. LogoutApicall sends this value as its id
        // field.
        return prefs.getString("userid", "");
    }

	/*user role*/

    public void setUserTypeId(String usertypeid) {
        prefs.edit().putString("usertypeid", usertypeid).commit();
    }

    public String getUserTypeId() {
        return prefs.getString("usertypeid", "");
    }

	/*profile Thumbnail 72*/

    public void setProfileTumnb72(String val) {
        prefs.edit().putString("profilethumb72", val).commit();
    }

    public String getProfileTumnb72() {
        return prefs.getString("profilethumb72", "");
    }

	/*profile Thumbnail 176*/

    public void setProfileTumnb176(String val) {
        prefs.edit().putString("profilethumb176", val).commit();
    }

    public String getProfileTumnb176() {
        return prefs.getString("profilethumb176", "");
    }

	/*profile Thumbnail Blur*/

    public void setProfileBlur(String val) {
        prefs.edit().putString("profileblur", val).commit();
    }

    public String getProfileBlur() {
        return prefs.getString("profileblur", "");
    }

	/*booking Id*/

    public void setBookingId(String bid) {
        prefs.edit().putString("bookingid", bid).commit();
    }

    public String getBookingId() {
        return prefs.getString("bookingid", "");
    }

	/*Email Id*/

    public void setEmail(String mail) {
        prefs.edit().putString("email", mail).commit();
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

	/*First Name*/

    public void setFirstName(String fname) {
        prefs.edit().putString("fname", fname).commit();
    }

    public String getFirstName() {
        return prefs.getString("fname", "");
    }

	/*Last Name*/

    public void setLastName(String lname) {
        prefs.edit().putString("lname", lname).commit();
    }

    public String getLastName() {
        return prefs.getString("lname", "");
    }

	/*Phone*/

    public void setPhone(String ph) {
        prefs.edit().putString("phone", ph).commit();
    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }

	/*Ref Code*/

    public void setRefCode(String ref) {
        prefs.edit().putString("refcode", ref).commit();
    }

    public String getRefCode() {
        return prefs.getString("refcode", "");
    }

	/*Is token refresh*/

    public void setRefreshToken(String istoken) {
        // The value is stored and read as text, not as a boolean, so callers compare strings, and
        // an unset value reads as empty rather than false.
        prefs.edit().putString("is_refresh_token", istoken).commit();
    }

    public String getRefreshToken() {
        return prefs.getString("is_refresh_token", "");
    }

	/*Review Bookingid*/

    public void setReviewBookingid(String bookingid) {
        // This is kept apart from bookingid, so the booking under review can differ from the
        // current one.
        prefs.edit().putString("reviewbookingid", bookingid).commit();
    }

    public String getReviewBookingid() {
        return prefs.getString("reviewbookingid", "");
    }

	/*Review DriverId*/

    public void setReviewDriverid(String val) {
        prefs.edit().putString("reviewdriverid", val).commit();
    }

    public String getReviewDriverid() {
        return prefs.getString("reviewdriverid", "");
    }




}
