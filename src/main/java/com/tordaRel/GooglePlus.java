/*
 * Bridges Google sign-in to a Cordova web view. execute maps each action string from JavaScript to
 * a handler and keeps that call's CallbackContext, which every later asynchronous answer uses.
 * Login and silent login first rebuild the API clients from an option object; the interactive
 * sign-in returns through onActivityResult, and both paths end in handleSignInResult and
 * callBackToJson. A successful sign-in stores the email and an active flag in default
 * SharedPreferences, logout and disconnect clear them, and isClientActive reads the flag back.
 * Another action returns the app's SHA-1 signing fingerprint.
 */
package com.tordaRel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.security.MessageDigest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlus extends CordovaPlugin implements GoogleApiClient.OnConnectionFailedListener {


    /**
     * Built together with mGoogleApiClient from the same options; only trySilentLogin uses it.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Null until a login or trySilentLogin call passes an option object; signIn, signOut,
     * disconnect and handleSignInResult check it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The signed-in account's JSON, which callBackToJson extends with token fields before
     * returning it.
     */
    public JSONObject result;

    /**
     * Marks the sign-in activity started by signIn, so onActivityResult can tell its result apart
     * from other activities.
     */
    public static final int RC_GOOGLEPLUS = 77552;
    public static final String TAG = "GooglePlugin";
    /**
     * Replaced on every execute call, so an asynchronous result from an earlier call is answered
     * through the newest call's context.
     */
    private CallbackContext savedCallbackContext;


    public static final String ACTION_LOGIN = "login";

    /**
     * Keys read from the option object in buildGoogleApiClient.
     */
    public static final String ARGUMENT_SCOPES = "scopes";
    public static final String ARGUMENT_CLIENT_ID = "ClientId";
    public static final String ARGUMENT_OFFLINE_KEY = "offline";



    public static final String ACTION_TRY_SILENT_LOGIN = "trySilentLogin";
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_DISCONNECT = "disconnect";
    public static final String ACTION_IS_AVAILABLE = "isAvailable";
    public static final String ACTION_GET_SIGNING_CERTIFICATE_FINGERPRINT = "getSigningCertificateFingerprint";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every action it handles and false for an unknown action, which Cordova
     * reports to JavaScript as an error.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        savedCallbackContext = callbackContext;
        if (ACTION_IS_AVAILABLE.equals(action)) {
            // The answer is always the string "true"; nothing about the device is checked.
            savedCallbackContext.success("true");
        } else if (ACTION_LOGIN.equals(action)) {
            // Rebuilds the client from the option object at index 0. If that argument is missing,
            // the previous client is kept; when there is none, login answers an error.
            buildGoogleApiClient(args.optJSONObject(0));
            Log.i(TAG, "Trying to Log in!");
            signIn();
        } else if (ACTION_TRY_SILENT_LOGIN.equals(action)) {
            buildGoogleApiClient(args.optJSONObject(0));
            Log.i(TAG, "Trying to do silent login!");
            trySilentLogin();
        } else if (ACTION_LOGOUT.equals(action)) {

            Log.i(TAG, "Trying to logout!");
            signOut();

        } else if (ACTION_DISCONNECT.equals(action)) {
            Log.i(TAG, "Trying to disconnect the user");
            disconnect();
        } else if (ACTION_GET_SIGNING_CERTIFICATE_FINGERPRINT.equals(action)) {
            getSigningCertificateFingerprint();
        } else if (("isClientActive").equals(action)) {

            // "isActiveUserlogout" means a sign-in was stored and not cleared since; otherwise it
            // answers "login".
            if (getStoreLoginUserValue()) {
            savedCallbackContext.success("isActiveUserlogout");
            } else {
                savedCallbackContext.success("login");
            }

        } else {
            Log.i(TAG, "This action doesn't exist");
            return false;
        }
        return true;
    }


    /**
     * Both keys are written in one editor; apply makes the values visible to later reads at once
     * and writes them to disk in the background.
     */
    private void setStoreLoginUserValue(String emailID, Boolean isActive)
    {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(webView.getContext());
        SharedPreferences.Editor e = getPrefs.edit();

        e.putString("GoogleOauthLoginID", emailID);
        e.putBoolean("isGoogleOauthLogin", isActive);
        e.apply();
    }


    @NonNull
    private Boolean getStoreLoginUserValue()
    {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(webView.getContext());

        // Defaults to false when no sign-in has ever been stored.
        return getPrefs.getBoolean("isGoogleOauthLogin", false);
    }


    /**
     * A null option object keeps the existing clients. Otherwise the old client is disconnected
     * before both clients are replaced, and synchronized keeps two calls from interleaving that
     * swap.
     */
    private synchronized void buildGoogleApiClient(JSONObject clientOptions) throws JSONException {

        if (clientOptions != null) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;

            Log.i(TAG, "Building Google options");
            GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

            gso.requestEmail().requestProfile();



            // Scopes are one space-separated string. For example, "a b" requests scopes a and b,
            // then profile, openid and email; a missing or empty value adds no extra scopes.
            String scopes = clientOptions.optString(ARGUMENT_SCOPES, null);

            if (scopes != null && !scopes.isEmpty()) {
                String[] scopeList = scopes.split(" ");

                for (String scope : scopeList) {
                    gso.requestScopes(new Scope(scope));
                }
                gso.requestScopes(new Scope("profile"));
                gso.requestScopes(new Scope("openid"));
                gso.requestEmail();

            }

            // The id token and server auth code are requested for the client id in clientOptions,
            // when one is given.
            String ClientId = clientOptions.optString(ARGUMENT_CLIENT_ID, null);


            if (ClientId != null && !ClientId.isEmpty()) {
                gso.requestIdToken(ClientId);
                // With the offline flag set, the server auth code request forces a code that can
                // be exchanged for a refresh token.
                if (clientOptions.optBoolean(ARGUMENT_OFFLINE_KEY, false)) {
                    gso.requestServerAuthCode(ClientId, true);
                } else {
                    gso.requestServerAuthCode(ClientId, false);
                }
            }

            Log.i(TAG, "Building GoogleApiClient");

            GoogleSignInOptions signInOptions = gso.build();
            // Connection failures of this client are sent to onConnectionFailed.
            GoogleApiClient.Builder b = new GoogleApiClient.Builder(webView.getContext())
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions);

            mGoogleApiClient = b.build();
            mGoogleSignInClient = GoogleSignIn.getClient(webView.getContext(), signInOptions);

            Log.i(TAG, "GoogleApiClient built");
        }
    }

    /**
     * Sign-in into google
     */
    private void signIn() {
        if (mGoogleApiClient == null) {
            savedCallbackContext.error("GoogleApiClient was never initialized");
            return;
        }
        // The result callback is registered before the activity starts, so onActivityResult is
        // delivered to this plugin rather than another one.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                cordova.setActivityResultCallback(GooglePlus.this);
                cordova.getActivity().startActivityForResult(signInIntent, RC_GOOGLEPLUS);
            }

        });
    }

    private void trySilentLogin() {
        // blockingConnect holds the calling thread until the connection attempt ends; if it does
        // not succeed, this method sends no answer.
        ConnectionResult apiConnect = mGoogleApiClient.blockingConnect();
        if (apiConnect.isSuccess()) {
            // The silent sign-in task ends in the same handler as the interactive path.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(this::handleSignInResult);
        }
    }

    private void signOut() {
        // With no client, the error is sent and the stored flag is still cleared.
        if (mGoogleApiClient == null) {
            savedCallbackContext.error("Please use login or trySilentLogin before logging out");
            setStoreLoginUserValue("", false);

        } else {
            ConnectionResult apiConnect = mGoogleApiClient.blockingConnect();
            if (apiConnect.isSuccess()) {
                // Success and failure both clear the stored flag, so isClientActive answers
                // "login" afterwards in either case.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {

                                    setStoreLoginUserValue("", false);
                                    savedCallbackContext.success("Logged user out");

                                } else {

                                    setStoreLoginUserValue("", false);
                                    savedCallbackContext.error(status.getStatusCode());


                                }
                            }
                        });
            }
        }
    }

    private void disconnect() {
        if (mGoogleApiClient == null) {
            savedCallbackContext.error("Please use login or trySilentLogin before disconnecting");
            setStoreLoginUserValue("", false);
        } else {
            ConnectionResult apiConnect = mGoogleApiClient.blockingConnect();
            if (apiConnect.isSuccess()) {
                // revokeAccess removes the app's granted access, not just the local sign-in; the
                // stored flag is cleared on both outcomes.
                Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    setStoreLoginUserValue("", false);
                                    savedCallbackContext.success("Disconnected user");

                                } else {
                                    setStoreLoginUserValue("", false);
                                    savedCallbackContext.error(status.getStatusCode());

                                }

                            }
                        });
            }

        }
    }

    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Unresolvable failure in connecting to Google APIs");
        // Sends the numeric ConnectionResult error code, not a message, to the saved context.
        savedCallbackContext.error(result.getErrorCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "In onActivityResult");

        if (requestCode == RC_GOOGLEPLUS) {
            Log.i(TAG, "One of our activities finished up");
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(result);
        } else {
            Log.i(TAG, "This wasn't one of our activities");
        }
    }

    /**
     * Errors come first for a missing client, then for a null task, then for an unsuccessful task;
     * only a successful task reaches the JSON parsing.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        GoogleSignInAccount account;
        if (mGoogleApiClient == null) {
            savedCallbackContext.error("GoogleApiClient was never initialized");
        } else if (task == null) {
            savedCallbackContext.error("SignInResult is null");
        } else {
            Log.i(TAG, "Handling SignIn Result");
            if (!task.isSuccessful()) {
                Log.i(TAG, "Wasn't signed in");
                savedCallbackContext.error("An error has occure");
            } else {
                try {

                    account = task.getResult(ApiException.class);
                    Log.i(TAG, "trying to get account information");
                    result = new JSONObject(account.toJson());
                    // Passes a copy of result as a non-null marker; callBackToJson then changes
                    // and returns result itself.
                    callBackToJson(new JSONObject(result.toString()));

                } catch (Exception e) {
                    savedCallbackContext.error("Trouble parsing result, error: " + e.getMessage());
                }
            }
        }
    }


    /**
     * The four token fields are added as empty strings before the email is read. If "email" is
     * missing, getString throws, the flag is not stored, and the success answer still carries the
     * token fields.
     */
    public void callBackToJson(JSONObject s) {
        if (result != null && s != null) {
            try {

                result.put("access_token", "");
                result.put("token_type", "");
                result.put("expires_in", "");
                result.put("refresh_token", "");

                setStoreLoginUserValue(result.getString("email"), true);

            } catch (JSONException e) {
            }
            savedCallbackContext.success(result);

        } else {

            savedCallbackContext.error("Trouble for result, error");
        }

    }



    private void getSigningCertificateFingerprint() {

        String packageName = webView.getContext().getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageManager pm = webView.getContext().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);

            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed.
            byte[] cert = signatures[0].toByteArray();

            String strResult = "";

            MessageDigest md;
            md = MessageDigest.getInstance("SHA1");

            md.update(cert);
            byte fingerPrint[] = md.digest();

            // Each byte is masked to 0 to 255 and written as two hex digits plus a colon. For
            // example, -6 becomes 250, giving "fa", and 5 becomes "5", padded to "05".
            for (byte fp : fingerPrint) {
                String strAppend = Integer.toString(fp & 0xff, 16);
                if (strAppend.length() == 1) {
                    strResult = strResult + "0";
                }
                strResult += strAppend;
                strResult = strResult + ":";
            }

            // The trailing colon is dropped and the text uppercased; a 20-byte SHA-1 gives 40
            // digits and 19 colons.
            strResult = strResult.substring(0, strResult.length() - 1);
            strResult = strResult.toUpperCase();

            savedCallbackContext.success(strResult);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing package or digest, is answered with the exception
            // message.
            savedCallbackContext.error(e.getMessage());
        }
    }
}
