package com.zalmevik.cloud.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalmevik.cloud.Utility;

import java.io.Serializable;
import java.util.UUID;

/**
 * Settings live in SharedPreferences under keys prefixed by the account UUID, such as uuid +
 * ".user". All known UUIDs are kept comma-separated under ".accountUuids".
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String ACCOUNTUUID = ".accountUuids";
    public static final String USERNAME = ".user";
    public static final String PASSWORD = ".pass";
    public static final String EMAIL = ".email";
    public static final String REMPASS = ".rempass";
    public static final String STORAGEPATH = ".storagepath";

    String mUuid;
    String mUsername;
    String mEmail;
    String mPassword;
    boolean mSavePass;
    int mStoragePath;
    /**
     * Account constructor for brand new account.
     * @param context
     */
    public Account(Context context) {
        // A random UUID, so this account's preference keys don't clash with those of any saved
        // account.
        mUuid = UUID.randomUUID().toString();
        mUsername = null;
        mPassword = null;
        mEmail = null;
        mSavePass = false;
        mStoragePath = Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE;
    }

    /**
     * Constructor 
     * @param preferences
     * @param uuid
     */
    Account(Preferences preferences, String uuid) {
        mUuid = uuid;
        refresh(preferences);
    }

    /**
     * Load the account settings from shared preferences.
     * 
     * @param preferences
     */
    public void refresh(Preferences preferences) {
        // Strings are stored base64-encoded, and a missing key passes null to base64Decode.
        mUsername = Utility.base64Decode(preferences.mSharedPreferences.getString(
                mUuid + USERNAME, null));
        mPassword = Utility.base64Decode(preferences.mSharedPreferences.getString(
                mUuid + PASSWORD, null));
        mEmail = Utility.base64Decode(preferences.mSharedPreferences.getString(
                mUuid + EMAIL, null));
        mSavePass = preferences.mSharedPreferences.getBoolean(
                mUuid + REMPASS, false);
        // A missing storage path reads as -1, not the external-storage default a new account gets.
        mStoragePath = preferences.mSharedPreferences.getInt(
                mUuid + STORAGEPATH, -1);
    }

    // Identifying info
    public String getUuid() {
        return mUuid;
    }

    // Username
    public String getUsername() {
        return mUsername;
    }

    public void setUserName(String name) {
        mUsername = name;
    }

    // Email
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    // Password
    public String getPass() {
        return mPassword;
    }

    public void setPassword(String pass) {
        mPassword = pass;
    }

    // save mPassword to SharedPreference
    public void setSavePass(boolean savePass) {
        mSavePass = savePass;
    }

    public boolean isSavePass() {
        return mSavePass;
    }
    
    // set the storage location, internal or external
    public void setStoragePath(int storagePath) {
        mStoragePath = storagePath;
    }
    
    public int getStoragePath() {
        return mStoragePath;
    }

    /**
     * Commit a transaction to delete the account from Saved Preferences.
     * 
     * @param preferences
     */
    public void delete(Preferences preferences) {
        /*
         * Clean up the UUIDs list.
         */
        String[] uuids = preferences.mSharedPreferences.getString(ACCOUNTUUID,
                "")
                .split(",");
        // Rebuilds the list without this UUID, with commas only between kept entries. An empty
        // stored list splits into one empty entry and stays empty.
        StringBuffer sb = new StringBuffer();
        for (String uuid : uuids) {
            if (!uuid.equals(mUuid)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(uuid);
            }
        }
        String allUuids = sb.toString();
        // The list update and the key removals share one commit, so they are stored together.
        SharedPreferences.Editor editor = preferences.mSharedPreferences.edit();
        editor.putString(ACCOUNTUUID, allUuids);
        editor.remove(mUuid + USERNAME);
        editor.remove(mUuid + PASSWORD);
        editor.remove(mUuid + EMAIL);
        editor.remove(mUuid + REMPASS);
        editor.remove(mUuid + STORAGEPATH);
        editor.commit();
    }

    /**
     * Commit a transaction to save all modifications to the account's user name
     * and mPassword.
     * 
     * @param preferences
     */
    public void save(Preferences preferences) {
        // The UUID is registered in the list by its own commit before any settings are written.
        if (!preferences.mSharedPreferences.getString(ACCOUNTUUID, "").contains(
                mUuid)) {
            String uuids = preferences.mSharedPreferences.getString(ACCOUNTUUID,
                    "");
            uuids += uuids.length() == 0 ? mUuid : "," + mUuid;
            SharedPreferences.Editor editor = preferences.mSharedPreferences.edit();
            editor.putString(ACCOUNTUUID, uuids);
            editor.commit();
        }

        /*
         * Write account names and mPassword
         */
        SharedPreferences.Editor editor = preferences.mSharedPreferences.edit();
        // Null fields are skipped, so a previously saved value remains in preferences instead of
        // being erased. The password is kept only when the user chose to remember it; otherwise a
        // stored one is removed.
        if (mUsername != null) {
            editor.putString(mUuid + USERNAME, Utility.base64Encode(mUsername));
        }

        if (!mSavePass) {
            editor.remove(mUuid + PASSWORD);
        } else if (mPassword != null) {
            editor.putString(mUuid + PASSWORD,
                    Utility.base64Encode(mPassword));
        }

        if (mEmail != null) {
            editor.putString(mUuid + EMAIL, Utility.base64Encode(mEmail));
        }
        editor.putBoolean(mUuid + REMPASS, mSavePass);
        editor.putInt(mUuid + STORAGEPATH, mStoragePath);
        editor.commit();
    }

    @Override
    public String toString(){
        return "uuid: " + mUuid + " user: " + mUsername + " pass: "
                + " email: " + mEmail + " rempass: " + mSavePass
                + "mStoragePath" + mStoragePath;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            // Two accounts are equal when their UUIDs match; other fields are ignored.
            return ((Account) o).mUuid.equals(mUuid);
        }
        return super.equals(o);
    }
}
