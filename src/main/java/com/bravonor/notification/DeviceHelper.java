/*
 * Registers and deregisters this device's Firebase messaging token with the app's server.
 * subcribeDevice refreshes the Firebase token through UserUtils, fetches the instance ID token,
 * and posts it with the device ID, the current user ID and active=true on a new thread. A 201
 * reply sets the firebase_fcm_uploaded_device preference. unsubcribeDevice posts the same IDs with
 * active=false on the calling thread and reports the outcome to a callback. Both requests carry
 * auth headers from UserUtils.
 */
package com.bravonor.notification;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bravonor.AppConfig;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceHelper {
    private static final String TAG = DeviceHelper.class.getSimpleName();
    /**
     * Used for the auth headers, the device ID and the preference store.
     */
    private Context mContext;

    public DeviceHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns at once and gives the caller no result; success shows only as the
     * firebase_fcm_uploaded_device preference turning true, which onNewToken in
     * MyFirebaseMessagingService resets to false.
     */
    public void subcribeDevice() {
        UserUtils.refeshTokenFirebase(mContext, new MyCallback() {
            @Override
            public void onSuccess() {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(final Task<InstanceIdResult> task) {
                                // A failed or empty result is only logged, so the preference keeps
                                // its previous value.
                                if (!task.isSuccessful() || task.getResult() == null) {
                                    Log.w(TAG, "getInstanceId failed", task.getException());
                                    return;
                                }
                                // The Task listener runs on the main thread by default, and
                                // Android forbids network I/O there, so the POST and
                                // getResponseCode run on their own thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);
                                            // Get new Instance ID token
                                            String token = task.getResult().getToken();
                                            Log.d(TAG, token);

                                            JSONObject jRequest = new JSONObject();
                                            jRequest.put("token", token);
                                            jRequest.put("id", AppUtils.getDeviceID(mContext));
                                            jRequest.put("user_id", UserUtils.getCurrentUserId());
                                            jRequest.put("active", true);

                                            HttpURLConnection conn = HttpConnectionClient.post(AppConfig.URL_API_SUBSCRIBE_TOKEN, new HashMap<String, String>(), jRequest.toString(), headers);
                                            // Only status 201 counts as success; any other code, a
                                            // null connection or an exception leaves the
                                            // preference unchanged.
                                            if (conn != null && conn.getResponseCode() == 201) {
                                                new PrefManager(mContext).putBoolean("firebase_fcm_uploaded_device", true);
                                                Log.d(TAG, "Upload sussces");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        });

            }

            @Override
            public void onError(String err) {
                Log.d(TAG, err);
            }
        });
    }

    /**
     * Sends the request and reads the status on the caller's thread, so it must be called off the
     * main thread. Exactly one of the callback's onSuccess or onError runs.
     */
    public void unsubcribeDevice(MyCallback callback) {
        try {
            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            JSONObject jRequest = new JSONObject();
            jRequest.put("active", false);
            jRequest.put("id", AppUtils.getDeviceID(mContext));
            jRequest.put("user_id", UserUtils.getCurrentUserId());

            HttpURLConnection conn = HttpConnectionClient.post(AppConfig.URL_API_UNSUBSCRIBE_TOKEN, new HashMap<String, String>(), jRequest.toString(), headers);
            if (conn != null && conn.getResponseCode() == 201) {
                callback.onSuccess();
                // Returning here keeps onError below from also firing after a success.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on a null connection, a status other than 201, or any exception.
        callback.onError("Unscribe device not susscess");
    }
}
