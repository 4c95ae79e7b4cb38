/*
 * Signs a user in with a Google account and hands the resulting ID token and account id to a
 * LoginCallback. The constructor runs setup only for channel type 0. Setup checks that the Play
 * Services sign-in classes load and that a client id is configured, then builds a legacy sign-in
 * client and two One Tap requests, and only then sets mInit. signIn tries One Tap with accounts
 * already authorized, then One Tap across all device accounts, then the legacy sign-in screen.
 * Both One Tap and legacy screens return through onActivityResult, which the host must forward,
 * and the request code decides how the result intent is read.
 */
package com.q1.sdk.abroad.manager.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.q1.sdk.abroad.callback.LoginCallback;
import com.q1.sdk.abroad.core.Q1Sdk;
import com.q1.sdk.abroad.entity.LoginParams;
import com.q1.sdk.abroad.helper.ParamsHelper;
import com.q1.sdk.abroad.helper.ReportHelper;
import com.q1.sdk.abroad.manager.LoginManager;
import com.q1.sdk.abroad.util.AccountUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.MetaUtils;

public class GoogleLoginManagerImpl implements LoginManager {

    private String TAG = GoogleLoginManagerImpl.class.getSimpleName();
    /**
     * Set by each signIn call and kept afterwards, so every later result is delivered to the most
     * recently supplied callback.
     */
    private LoginCallback mCallback;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code shared by both One Tap launches; the legacy screen uses 9001, and
     * handleSignInResult tells the two apart by these values.
     */
    private static final int REQ_ONE_TAP = 9002;  // Can be any integer unique to the Activity.
    /**
     * Becomes true only as the last step of init; while false, signIn fails with code 12 and
     * onActivityResult and signOut return at once.
     */
    private boolean mInit = false;
    private SignInClient oneTapClient;
    /**
     * Limited to accounts that have signed in to this app before, with saved passwords also
     * offered and auto-select on.
     */
    private BeginSignInRequest signInRequest;
    /**
     * Unfiltered: offers every Google account on the device and asks for ID tokens only.
     */
    private BeginSignInRequest signUpRequest;

    public GoogleLoginManagerImpl() {
        // Any channel type other than 0 skips init, leaving mInit false for the life of this
        // instance.
        if (Q1Sdk.sharedInstance().getConfig().getChannelType() != 0) {
            LogUtils.e("非Acme平台,不初始化google");
            return;
        }

        init();
    }

    @Override
    public void signIn(LoginCallback callback) {

        LogUtils.d("google login");
        // Stored before the init check so that even the not-initialized error reaches this caller.
        mCallback = callback;

        if (!mInit) {
            dispatchGoogleLoginError(12, "GoogleLoginManagerImpl:signIn, GoogleLoginManagerImpl not init");
            return;
        }

        Activity activity = Q1Sdk.sharedInstance().getActivity();
        // 检查Google服务可用性
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS ends the attempt with code 1003 before any UI is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            dispatchGoogleLoginError(1003, "GoogleLoginManagerImpl:signIn, google service is not available");
            LogUtils.d("google service is not available");
            return;
        }


        ReportHelper.track("gl_launch_login");

        // First stage: One Tap with previously authorized accounts. The listeners are registered
        // with the activity, so the Tasks library drops them when that activity stops.
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            // The chosen credential comes back through onActivityResult with
                            // REQ_ONE_TAP; if the UI cannot be started, the legacy screen is
                            // opened instead.
                            activity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                    null, 0, 0, 0);
                            ReportHelper.track("gl_onetapsignin_launch_suc");
                        } catch (IntentSender.SendIntentException e) {
                            LogUtils.e(TAG + ":Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            ReportHelper.track("gl_onetapsignin_launch_fail");
                            googleSignIn();
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // No saved credentials found. Launch the One Tap sign-up flow.
                        LogUtils.d(TAG + ":" + e.getLocalizedMessage());
                        // No usable authorized credential, so the second stage retries with
                        // signUpRequest, which lists every account on the device.
                        ReportHelper.track("gl_onetapsignin_launch_fail");

                        // 未授权过、使用过Google登录的用户才会走到这里
                        oneTapClient.beginSignIn(signUpRequest)
                                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                                    @Override
                                    public void onSuccess(BeginSignInResult result) {

                                        try {

                                            activity.startIntentSenderForResult(
                                                    result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                                    null, 0, 0, 0);

                                            ReportHelper.track("gl_onetapsignup_launch_suc");
                                        } catch (IntentSender.SendIntentException e) {
                                            LogUtils.e(TAG + ":Couldn't start One Tap UI: " + e.getLocalizedMessage());

                                            ReportHelper.track("gl_onetapsignup_launch_fail");
                                            googleSignIn();
                                        }
                                    }
                                })
                                .addOnFailureListener(activity, new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        LogUtils.d(TAG + ":" + e.getLocalizedMessage());

                                        // Both One Tap stages failed, so the legacy screen is the
                                        // last fallback; any failure there is reported from
                                        // handleSignInResult, not here.
                                        ReportHelper.track("gl_onetapsignup_launch_fail");

                                        // 还是没有登录可用，使用传统弹出框
                                        googleSignIn();
                                    }
                                });

                    }
                });
    }



    /**
     * Opens the legacy Google sign-in screen with request code 9001, whose result
     * handleSignInResult reads; it relies on init having built mGoogleSignInClient.
     */
    private void googleSignIn() {
        Activity activity = Q1Sdk.sharedInstance().getActivity();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not passed on; the outcome is read from the data intent alone.
        if (!mInit) {
            return;
        }

        handleSignInResult(requestCode, data);
    }


    @Override
    public void signOut() {
        if (!mInit) {
            return;
        }

        LogUtils.d("google signOut");

        // The One Tap client and the legacy client each keep their own signed-in state, so both
        // are signed out.
        oneTapClient.signOut();
        mGoogleSignInClient.signOut();
    }

    // 检查google collectoin是否集成
    private void init() {

        boolean needGoogleLogin = false;
        try {
            // Loading both classes by name detects whether the Play Services sign-in libraries are
            // present; if either is missing, the exception is tracked and setup stops with mInit
            // false.
            Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInOptions");
            Class.forName("com.google.android.gms.auth.api.identity.SignInClient");
            needGoogleLogin = true;
        } catch (Exception e) {
            ReportHelper.track("gl_login_init_fail", ParamsHelper.createParams("msg", e.getMessage()));
        }

        LogUtils.d("needGoogleLogin: " + needGoogleLogin);
        if (!needGoogleLogin) {
            mInit = false;
            return;
        }

        Activity activity = Q1Sdk.sharedInstance().getActivity();

        // Read from the app manifest metadata; it serves as the server client id for the legacy
        // ID-token request and for both One Tap requests.
        String googleClientId = MetaUtils.googleClientId();

        // A null or empty id stops setup, so no client is built and mInit stays false.
        if(TextUtils.isEmpty(googleClientId)) {
            mInit = false;
            ReportHelper.track("gl_login_init_fail", ParamsHelper.createParams("msg", "Cannot config google client id in AndroidManifest.xml"));
            LogUtils.d("Cannot find Google Client Id in AndroidManifest.xml");
            return;
        }


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleClientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        ReportHelper.track("gl_login_init_suc");

        oneTapClient = Identity.getSignInClient(activity);
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(googleClientId)
                        // Only show accounts previously used to sign in.
                        .setFilterByAuthorizedAccounts(true)
                        .build())
                // Automatically sign in when exactly one credential is retrieved.
                .setAutoSelectEnabled(true)
                .build();

        signUpRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(googleClientId)
                        // Show all accounts on the device.
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();

        // Set last, so a failure at any earlier step leaves every public method treating the
        // manager as unavailable.
        mInit = true;
    }


    /**
     * The two request-code branches are separate ifs; a code that matches neither is ignored and
     * the callback is not called.
     */
    private void handleSignInResult(int requestCode, Intent data) {
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            boolean isSuccessful = task.isSuccessful();
            LogUtils.d("google login isSuccessful:" + isSuccessful);

            try {
                // getResult throws ApiException when the task failed, and the exception's status
                // code becomes the callback error code.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // Signed in successfully, show authenticated UI.
                AccountUtils.saveEmail(account.getEmail());

                // The email is saved before the callback runs; token is the ID token requested
                // with the client id in init, and userId is the Google account id.
                LoginParams loginParams = new LoginParams();
                loginParams.token = account.getIdToken();
                loginParams.userId = account.getId();
                dispatchGoogleLoginSuccess(loginParams);
                ReportHelper.track("gl_old_login_suc");

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.

                ReportHelper.track("gl_old_login_fail", ReportHelper.getPropertiesMap("Google old login failed", e.getStatusCode()));

                dispatchGoogleLoginError(e.getStatusCode(), e.getMessage());
                LogUtils.e("google login error:" + e);
            }
        }


        if (requestCode == REQ_ONE_TAP) {
            try {
                // Throws ApiException when the intent holds no credential, for example after the
                // user dismisses the One Tap sheet.
                SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                // 用这个来验证
                String idToken = credential.getGoogleIdToken();
                String userId = credential.getId();
                credential.getPassword();

                // A credential with no ID token (for example a saved password) cannot sign in to
                // the backend, so it ends the attempt with an error.
                if (idToken != null) {
                    // Got an ID token from Google. Use it to authenticate
                    // with your backend.
                    LogUtils.d("google login isSuccessful");

                    LoginParams loginParams = new LoginParams();
                    loginParams.token = idToken;
                    loginParams.userId = userId;
                    dispatchGoogleLoginSuccess(loginParams);
                    ReportHelper.track("gl_onetap_login_suc");
                } else {
                    dispatchGoogleLoginError(-1, "GoogleLoginManagerImpl:handleSignInResult, no google id token");
                }
            } catch (ApiException e) {

                ReportHelper.track("gl_onetap_login_fail", ReportHelper.getPropertiesMap("Google onetap login failed", e.getStatusCode()));
                dispatchGoogleLoginError(e.getStatusCode(), e.getMessage());
                LogUtils.e("google login error:" + e);
            }
        }
    }


    /**
     * Both dispatch helpers do nothing while no signIn has set a callback, so a result that
     * arrives first is dropped.
     */
    private void dispatchGoogleLoginError(int errorCode, String errorMsg) {
        if (mCallback != null) {
            mCallback.onFailed(errorCode, errorMsg);
        }
    }


    private void dispatchGoogleLoginSuccess(LoginParams params) {
        if (mCallback != null) {
            mCallback.onSucceed(params);
        }
    }
}
