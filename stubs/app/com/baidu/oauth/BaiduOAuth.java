/*
 * onCancel is never called here, because no page is shown for the user to close; the vendor SDK
 * calls it when the user dismisses its sign-in dialog.
 */
package com.baidu.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.pcs.BaiduPCSActionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the vendor's sign-in SDK. It shows no sign-in page: it asks the token service of
 * the storage stand-in (at BaiduPCSActionInfo.PCS_SERVER) for a token, then, unless told not to,
 * for the user's name, and hands both with the token's lifetime to the listener on the main
 * thread. The storage server accepts that token until logout revokes it there.
 */
public class BaiduOAuth {

    private boolean mNeedGetUserName = true;

    public interface OAuthListener {
        void onException(String msg);

        void onComplete(BaiduOAuthResponse response);

        void onCancel();
    }

    public static class BaiduOAuthResponse {
        private final String mAccessToken;
        private final String mUserName;
        private final String mExpiresIn;

        BaiduOAuthResponse(String accessToken, String userName, String expiresIn) {
            mAccessToken = accessToken;
            mUserName = userName;
            mExpiresIn = expiresIn;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        /** "" when the name was not asked for. */
        public String getUserName() {
            return mUserName;
        }

        /** The token's lifetime in seconds. */
        public String getExpiresIn() {
            return mExpiresIn;
        }
    }

    public void setNeedGetUserName(boolean needGetUserName) {
        mNeedGetUserName = needGetUserName;
    }

    /** The sign-in page's margin; there is no page here. */
    public void setDialogMargin(int margin) {
    }

    /** The progress dialog's layout; there is no dialog here. */
    public void setProgressDlgResID(int resId) {
    }

    public void startOAuth(Context context, String apiKey, OAuthListener listener) {
        signIn(apiKey, listener);
    }

    /** Binds the account of another service, known by its token, and signs in as the user. */
    public void startExplicitBind(Context context, String apiKey, String thirdToken, OAuthListener listener) {
        signIn(apiKey, listener);
    }

    /** Revokes token; blocks, so it is called off the main thread. */
    public boolean logout(String token) {
        try {
            return get("/rest/2.0/passport/auth/revokeAuthorization?access_token=" + URLEncoder.encode(token, "UTF-8"))
                    .optInt("result") == 1;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    private void signIn(final String apiKey, final OAuthListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the API key is sent, with no secret checked. The vendor's
                    // client_credentials grant also needs the client secret, and it gives an app
                    // token rather than a user's.
                    JSONObject token = get("/oauth/2.0/token?grant_type=client_credentials&client_id="
                            + URLEncoder.encode(String.valueOf(apiKey), "UTF-8"));
                    String accessToken = token.getString("access_token");
                    String userName = mNeedGetUserName ? get("/rest/2.0/passport/users/getLoggedInUser?access_token="
                            + URLEncoder.encode(accessToken, "UTF-8")).getString("uname") : "";
                    final BaiduOAuthResponse response = new BaiduOAuthResponse(accessToken, userName,
                            token.getString("expires_in"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(response);
                        }
                    });
                } catch (final IOException | JSONException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(String.valueOf(e));
                        }
                    });
                }
            }
        }, "oauth-standin").start();
    }

    private static JSONObject get(String path) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BaiduPCSActionInfo.PCS_SERVER + path).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            if (json.has("error_code")) {
                throw new IOException(json.optString("error_msg"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }
}
