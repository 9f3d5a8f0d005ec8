/*
 * Finds stores for a map from two sources and hands each result list to a callback interface.
 * Nearby places come from the Google Places nearby search through a Volley queue. Each new place
 * with an address then has its icon loaded through Glide, and a DispatchGroup holds back the
 * callback until every icon load has ended. User stores come from the app's own API on a new
 * thread for each call, filtered by the given bounding box. Three maps cache photos by reference,
 * places by id and user stores by id, and they live as long as the provider. Both public searches
 * always report a list, which may be empty or partial when something fails.
 */
package com.bravonor.models.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.model.LatLng;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.models.converter.maps.GoogleStoreConverter;
import com.bravonor.models.converter.maps.UserStoreConverter;
import com.bravonor.network.DispatchGroup;
import com.bravonor.network.HttpConnectionClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataProvider {

    private final String TAG = "MapDataProvider";
    /**
     * Keyed by icon reference and filled when Glide delivers a bitmap; a hit skips the network
     * load.
     */
    private Map<String, Bitmap> photosCache = new HashMap<>();
    /**
     * Looked up by place id so places already known are skipped.
     */
    private Map<String, GoogleStore> placesCache = new HashMap<>();
    /**
     * This map is shared by every fetchUserStore call, so a store returned once is left out of any
     * later call's results.
     */
    private Map<String, UserStore> storesCache = new HashMap<>();

    private RequestQueue requestQueue;
    private Context mContext;


    /**
     * The context builds the Volley queue and is also used to read the API key string and to start
     * Glide loads.
     */
    public MapDataProvider(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        mContext = context;
    }

    /**
     * Only places whose icon loads succeed end up in the reported list; places whose icons fail
     * are dropped.
     */
    public void searchStoreNearLocation(LatLng location, final PlacesCompletion completion) {

        // Filled from icon callbacks and handed to the completion, including on error paths.
        final ArrayList<GoogleStore> stores = new ArrayList<>();

        // The location is sent as "latitude,longitude", the radius and type come from AppConfig,
        // and the key comes from the string resources.
        String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location="
                + location.latitude + "," + location.longitude +
                "&radius=" + AppConfig.MAPS_RADIUS + "&type=" + AppConfig.MAPS_TYPE +
                "&key=" + mContext.getString(R.string.google_maps_key);

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray results = response.getJSONArray("results");
                    final DispatchGroup dispatchGroup = new DispatchGroup();
                    for (int i = 0; i < results.length(); i++) {

                        final GoogleStore googleStore = GoogleStoreConverter.jsonToObject((JSONObject) results.get(i));
                        // When the converter returns null, the lookup uses the key "" instead of
                        // an id.
                        GoogleStore store = placesCache.get(googleStore != null ? googleStore.getId() : "");
                        // A place is taken only if it parsed, is not in placesCache, and has a
                        // non-empty address; any other place never enters the group.
                        if (googleStore != null && store == null && !TextUtils.isEmpty(googleStore.getAddress())) {
                            // The group is entered before the load starts, and each of the two
                            // callbacks below leaves it, so every enter has a matching leave.
                            dispatchGroup.enter();
                            fetchIconMyPlace(googleStore.getIconReference(), new IconCompletion() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    // The place is added before leave, so it is already in the
                                    // list when the notify runnable reports it.
                                    googleStore.setIcon(bitmap);
                                    stores.add(googleStore);
                                    dispatchGroup.leave();
                                }

                                @Override
                                public void onError() {
                                    // A failed icon only releases the group, so that place is left
                                    // out of the result.
                                    dispatchGroup.leave();
                                }
                            });
                        }
                    }
                    // Report the stores once every pending icon load has finished
                    dispatchGroup.notify(new Runnable() {
                        @Override
                        public void run() {
                            completion.onSuccess(stores);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The list is reported as it is when parsing fails; icon loads that had
                    // already started can still add to it afterwards.
                    completion.onSuccess(stores);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network error the completion gets an empty list, the same result as a
                // search that found nothing.
                completion.onSuccess(stores);
            }
        });

        requestQueue.add(objectRequest);
    }

    /**
     * The bounds travel as request headers, not URL parameters. The completion runs on the worker
     * thread started here, not on the caller's thread.
     */
    public void fetchUserStore(final double minLat, final double maxLat, final double minLng, final double maxLng, final StoresCompletion completion) {

        final ArrayList<UserStore> stores = new ArrayList<>();
        final Map<String, String> headers = new HashMap<>();
        headers.put("minLat", String.valueOf(minLat));
        headers.put("maxLat", String.valueOf(maxLat));
        headers.put("minLng", String.valueOf(minLng));
        headers.put("maxLng", String.valueOf(maxLng));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null connection skips straight to the completion with an empty list.
                HttpURLConnection urlConnection = HttpConnectionClient.get(AppConfig.URL_API_GET_STORES, headers);
                if (urlConnection != null) {
                    try {
                        // Any status other than 200 also ends in an empty list.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            String response = HttpConnectionClient.getResponse(urlConnection);
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                UserStore userStore = UserStoreConverter.jsonToObject(jsonArray.getJSONObject(i));
                                // Calls run on their own threads, so the cache is read and
                                // written under its lock.
                                synchronized (storesCache) {
                                    UserStore store = storesCache.get( userStore != null ? userStore.getId() : "");
                                    // The coordinates must both be non-zero, so a store at
                                    // latitude 0.0 and longitude 10.0 is rejected along with
                                    // entries that have no address.
                                    if (userStore != null && store == null && !TextUtils.isEmpty(userStore.getAddress()) && userStore.getLat() != 0 && userStore.getLng() != 0) {
                                        stores.add(userStore);
                                        // Because the store goes into the cache immediately, a
                                        // second entry with the same id later in this same
                                        // response is skipped.
                                        storesCache.put(userStore.getId(), userStore);
                                    }
                                }
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                // This line is reached on every path through run, so each call gets exactly one
                // completion.
                completion.onSuccess(stores);
            }
        });

        thread.start();
    }

    private void fetchIconMyPlace(final String reference, final IconCompletion completion) {
        // On a cache hit the completion is called right away on the calling thread; otherwise it
        // comes later from Glide's listener.
        Bitmap bitmap = photosCache.get(reference);
        if (bitmap != null) {
            Log.d(TAG, "Photo is cache");
            completion.onSuccess(bitmap);
        } else {
            Glide.with(mContext)
                    .asBitmap()
                    .load(reference)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            completion.onError();
                            // Returning false means the failure is not consumed, so Glide goes on
                            // with its own failure handling after onError.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d(TAG, "Photo is load url");
                            // The bitmap is cached before success is reported, so a later request
                            // for the same reference is served from the map.
                            photosCache.put(reference, resource);
                            completion.onSuccess(resource);
                            return false;
                        }
                    })
                    .submit();
        }
    }

    /**
     * There is no error method; failures show up as an empty or partial list.
     */
    public interface PlacesCompletion {
        void onSuccess(ArrayList<GoogleStore> stores);
    }

    public interface StoresCompletion {
        void onSuccess(ArrayList<UserStore> stores);
    }

    /**
     * Every load ends in exactly one of these two calls, which the DispatchGroup in
     * searchStoreNearLocation relies on to leave once.
     */
    public interface IconCompletion {
        void onSuccess(Bitmap bitmap);
        void onError();
    }
}
