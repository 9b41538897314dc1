/*
 * Wraps one private SharedPreferences file in a single shared instance, created by the
 * synchronized getPreferences. Two comma-separated id lists live there: ".accountUuids", which
 * getAccounts splits into Account objects built with this instance, and the recent list, which
 * setRecentAccount appends to and getRecentAccount splits. Username lookups scan getAccounts in
 * stored order and return the first match. Writes use commit(), so they are stored before the
 * setter returns.
 */
package com.zalmevik.cloud.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Preferences: Application's SharedPreferenced manager.
 * 
 */
public class Preferences {
    private static final String PREFERENCES_FILE = "AndroidMail.Main";
    private static final String RECENT_ACCOUNT_UUID = "recentAccountUuid";
    private static Preferences sPreferences;
    final SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
    
    /**
     * getPreferences: Get preferences by context.
     * 
     * @param context Context for getting SharedPreferences.
     * @return Preferences return current preferences.
     */
    synchronized public static Preferences getPreferences(Context context) {
        // The first caller's context is kept for the life of the process; contexts passed on later
        // calls are ignored.
        if (sPreferences == null) {
            sPreferences = new Preferences(context);
        }
        return sPreferences;
    }
    
    /**
     * getAccounts: Get accounts of all.
     * 
     * @return Account[] return accounts array.
     */
    public Account[] getAccounts() {
        String accountUuids = mSharedPreferences.getString(".accountUuids", null);
        Account[] accounts;
        // A missing or empty key yields an empty array, never null, so callers can loop over the
        // result directly.
        if (accountUuids == null || accountUuids.length() == 0) {
            accounts = new Account[0];
        } else {
            // For example, "u1,u2" gives two Accounts, in that order.
            String[] uuids = accountUuids.split(",");
            accounts = new Account[uuids.length];
            for (int i = 0, length = uuids.length; i < length; i++) {
                accounts[i] = new Account(this, uuids[i]);
            }
        }
        return accounts;
    }
    
    /**
     * getAccountByUsername: Get one account by username.
     * 
     * @param username Account username.
     * @return Account return special account if same username account get, null if get failed.
     */
    public Account getAccountByUsername(String username){
        Account[] accounts = getAccounts();
        for (int i=0;i<accounts.length;i++){
            // username must not be null, or equals throws a NullPointerException; a null
            // getUsername() on an account simply fails to match.
            if(username.equals(accounts[i].getUsername())){
                return accounts[i];
            }
        }
        return null;
    }
    
    /**
     * getUuidByUsername: Get one account id by username.
     * 
     * @param username Account username.
     * @return String return special id if same username account get, null if get failed.
     */
    public String getUuidByUsername(String username){
        Account[] accounts = getAccounts();
        for (int i=0;i<accounts.length;i++){
            if(username.equals(accounts[i].getUsername())){
                return accounts[i].getUuid();
            }
        }
        return null;
    }
    
    /**
     * setRecentAccount: Set recent accout by one account object.
     * 
     * @param account The accout set to recent.
     */
    public void setRecentAccount(Account account){
        String recent = mSharedPreferences.getString(RECENT_ACCOUNT_UUID, null);
        String newAccountUuid = account.getUuid();
        // Appends only when the stored string does not already contain the id. For example, "a1"
        // plus "b2" becomes "a1,b2", and adding "a1" again leaves the string unchanged.
        if(recent==null||!recent.contains(newAccountUuid)){
            if (recent == null) {
                recent = newAccountUuid;
            }
            else {
                recent += "," + newAccountUuid;
            }
            SharedPreferences.Editor my = mSharedPreferences.edit().putString(RECENT_ACCOUNT_UUID, recent);
            my.commit();
        }
    }
    
    /**
     * setRecentAccount: Set recent account by accout id.
     * 
     * @param id The account id set to recent.
     */
    public void setRecentAccount(String id){
        // Follows the same append rule as the Account overload, but takes the id directly.
        String recent = mSharedPreferences.getString(RECENT_ACCOUNT_UUID, null);
        if(recent==null||!recent.contains(id)){
            if (recent == null) {
                recent = id;
            }
            else {
                recent += "," + id;
            }
            SharedPreferences.Editor my =  mSharedPreferences.edit().putString(RECENT_ACCOUNT_UUID, recent);
            my.commit();
        }
    }
    
    /**
     * getRecentAccount: Get recent accout.
     * 
     * @return The accout set to recent.
     */
    public Account[] getRecentAccount(){
        String recent = mSharedPreferences.getString(RECENT_ACCOUNT_UUID, null);
        // Returns null when nothing is recorded, unlike getAccounts, which returns an empty array,
        // so callers must check for null.
        if(recent==null){
            return null;
        }else{
            String[] accountId = recent.split(",");
            Account[] accounts = new Account[accountId.length];
            for (int i = 0, length = accountId.length; i < length; i++) {
                accounts[i] = new Account(this, accountId[i]);
            }
            return accounts;
        }
    }

    /**
     * save: Does nothing.
     *
     */
    public void save() {
    }

    /**
     * clear: Clear the shared preferences.
     * 
     */
    public void clear() {
        // Removes every key, including the account list and the recent list.
        mSharedPreferences.edit().clear().commit();
    }

    public void dump() {
        // Logs every stored key and its value at verbose level.
        for (String key : mSharedPreferences.getAll().keySet()) {
        	Log.v("Cloud", key + " = " + mSharedPreferences.getAll().get(key));
        }
    }
}
