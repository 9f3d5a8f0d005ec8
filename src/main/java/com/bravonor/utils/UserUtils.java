/*
 * Static helpers around the signed-in Firebase user: reading its id and email, deciding whether
 * someone is logged in or has just signed up, caching a fresh ID token and turning it into a
 * request header, choosing the display currency, and signing out. getHeadersAuth reads the token
 * that refeshTokenFirebase stores under "firebase_token", so a refresh must succeed first or the
 * header is empty. getCurrencySymbol relies on getCurrencyCode, which tries the stored profile
 * currency, then a saved preference, then the device locale.
 */
package com.bravonor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.bravonor.R;
import com.bravonor.activities.SignInActivity;
import com.bravonor.auth.AccountGeneral;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.entity.UserProfile;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserUtils {

  public static final String AUTHORITIES = "com.bravonor";
  public static final String ACCOUNT_TYPE = "com.bravonor.syncaccount";

  public static FirebaseUser getCurrentUser(){
    return FirebaseAuth.getInstance().getCurrentUser();
  }

  /**
   * Codes and symbols are matched by index, so the currency_code and currency_symbol arrays must
   * keep the same length and order; an unmatched code gives an empty string.
   */
  public static String getCurrencySymbol(Context context) {
    String currencyCode =  getCurrencyCode(context);
    String[] arrCurrencyCodes = context.getResources().getStringArray(R.array.currency_code);
    String[] arrCurrencySymbol = context.getResources().getStringArray(R.array.currency_symbol);
    for (int i = 0; i < arrCurrencyCodes.length; i++) {
      if (TextUtils.equals(currencyCode, arrCurrencyCodes[i])) {
        return arrCurrencySymbol[i];
      }
    }
    return  "";
  }
  /**
   * A profile currency is used only for a logged-in user with a non-empty value; otherwise the
   * "app_currency_code" preference wins, defaulting to the phone's currency. Any exception along
   * the way, including from the profile lookup, yields "USD".
   */
  public static String getCurrencyCode(Context context){
    try {
      if(UserUtils.isLogined()) {
        UserHelper userHelper = new UserHelper(context);
        UserProfile user = userHelper.getUserByEmail(UserUtils.getCurrentUserEmail());
        if (StringUtils.isNotEmpty(user.getCurrency())) {
          return user.getCurrency();
        }
      }
      PrefManager prefManager = new PrefManager(context);
      return prefManager.getString("app_currency_code", getCurrencyCodePhone());
    }catch (Exception e){
      Log.e("getCurrencyCode", e.getMessage());
      return "USD";
    }
  }

  /**
   * Currency.getInstance throws IllegalArgumentException when the default locale has no supported
   * ISO country, for example a language-only locale; the en-US fallback then gives "USD".
   */
  public static String getCurrencyCodePhone() {
    try {
      Currency currency = Currency.getInstance(Locale.getDefault());
      return currency.getCurrencyCode();
    } catch (NullPointerException | IllegalArgumentException e) {
      Currency currency = Currency.getInstance(new Locale("en", "US"));
      return currency.getCurrencyCode();
    }
  }

  public static void refeshTokenFirebase(Context context, MyCallback myCallback){
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user != null) {
      // Passing true forces a network refresh instead of returning a cached token; the callback
      // fires later, on completion, not before this method returns.
      user.getIdToken(true)
        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
          @Override
          public void onComplete(Task<GetTokenResult> task) {
            if (task.isSuccessful()) {
              String idToken = task.getResult().getToken();
              PrefManager prefManager = new PrefManager(context);
              prefManager.putString("firebase_token", idToken);
              myCallback.onSuccess();
            } else {
              myCallback.onError(task.getException().getMessage());
            }
          }
        });
    }else{
      // With no signed-in user the callback fails at once with the login-required message.
      myCallback.onError(context.getString(R.string.dialog_msg_require_login));
    }
  }

  /**
   * The raw token is sent with no scheme prefix, and is an empty string if no refresh has stored
   * one yet.
   */
  public static Map<String, String> getHeadersAuth(Context context){
    PrefManager prefManager = new PrefManager(context);
    String token = prefManager.getString("firebase_token", "");
    Map<String, String> mapHeader = new HashMap<>();
    mapHeader.put("authorization", token);
    return mapHeader;
  }

  public static String getCurrentUserEmail(){
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user != null) {
      return user.getEmail();
    }
    return null;
  }

  public static String getCurrentUserId(){
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user != null) {
      return user.getUid();
    }
    return null;
  }

  /**
   * The first call creates and saves a random UUID, so later calls return the same id until the
   * preference is cleared.
   */
  public static String getLoginId(Context context){
    PrefManager prefManager = new PrefManager(context);
    String loginId = prefManager.getString("LOGIN_ID", "");
    if(StringUtils.isEmpty(loginId)){
      loginId = UUID.randomUUID().toString();
      prefManager.putString("LOGIN_ID", loginId);
    }
    return loginId;
  }

  /**
   * A signed-in user without an email, such as an anonymous one, does not count as logged in.
   */
  public static boolean isLogined(){
    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    return firebaseAuth.getCurrentUser() != null && !TextUtils.isEmpty(firebaseAuth.getCurrentUser().getEmail());
  }

  /**
   * Needs a signed-in user, otherwise getMetadata throws. Example: created at 1000 ms and last
   * signed in at 5999 ms gives true, while 6000 ms gives false.
   */
  public static boolean isSignUp(){
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    FirebaseUserMetadata metadata = user.getMetadata();
    // Treated as a new sign-up when the last sign-in is within 5 seconds of account creation
    return metadata.getCreationTimestamp() == metadata.getLastSignInTimestamp()
      || metadata.getCreationTimestamp() + 5000 > metadata.getLastSignInTimestamp();
  }

  /**
   * Sign out account
   */
  public static void signOut(final Activity activity, final Context context){
    // The local account is removed before the Firebase sign-out. If either call throws
    // synchronously, the error is only logged and no navigation happens.
    try{
      AccountGeneral.removeAccount(context);
      AuthUI.getInstance()
        .signOut(context)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            // Runs whether or not the sign-out task succeeded, so the user always lands on
            // SignInActivity once it completes.
            activity.startActivity(new Intent(context, SignInActivity.class));
            activity.finish();
          }
        });
    } catch (Exception e) {
      Log.e("Logout", String.format("[%s]: %s", "signOut", e.getMessage()));
    }
  }
}
