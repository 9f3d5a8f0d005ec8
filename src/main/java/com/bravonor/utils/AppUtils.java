/*
 * Static Android helpers for shared intent and bundle keys, permission and device-id lookup, date
 * and two-decimal number text, Base64 and gzip encoding, alert dialogs, ellipsized text with
 * clickable action spans, keyboard control, random ids, locale and font-scale setup, and fragment
 * navigation into R.id.container. The class holds no instance state, and every method is static.
 * setAppLanguage and setFontScale read stored preferences and change the activity's resource
 * configuration; setAppLanguage also changes the JVM default locale. compress and decompress form
 * a pair: compress Base64-encodes a size header plus gzip bytes through convertBytesToString, and
 * decompress reverses it through convertStringToBytes, skipping the header.
 */
package com.bravonor.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.ClickHandler;
import com.bravonor.fragments.shopping.ShoppingListFragment;
import com.bravonor.models.entity.ShoppingList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

public class AppUtils {

    public static final int SERVER_CONNECTED = 1;
    public static final int SERVER_DISCONNECT = 0;
    public static final int SERVER_NEED_UPDATED = 2;

    /**
     * The id includes its trailing space, so code that creates or looks up the channel must use
     * this constant rather than a retyped literal.
     */
    public static final String NOTIFICATION_FCM_ORDER_CHANNEL_ID = "ORDER_CHANNEL_ID ";
    public static final String NOTIFICATION_FCM_ORDER_CHANNEL_NAME = "ORDER NOTI";
    public static final int NOTIFICATION_FCM_ORDER_ID = 1;

    public static final String BUNDLE_KEY_CATEGORY = "CATEGORY";
    public static final String BUNDLE_KEY_SHOPPING_LIST = "SHOPPING_LIST";
    public static final String BUNDLE_KEY_PRODUCT = "product";

    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String ACTION_CREATE_LIST = "CREATE_LIST";
    public static final String ACTION_ADD_LOCATION = "ADD_LOCATION";
    public static final String ACTION_CHANGE_LOCATION = "CHANGE_LOCATION";
    public static final String EXTRA_LIST_ID = "EXTRA_LIST_ID";
    public static final String EXTRA_LIST_NAME = "EXTRA_LIST_NAME";
    public static final String EXTRA_LIST_ADDRESS = "EXTRA_LIST_ADDRESS";
    public static final String EXTRA_LIST_LAT = "EXTRA_LIST_LAT";
    public static final String EXTRA_LIST_LNG = "EXTRA_LIST_LNG";

    public static final String EXTRA_URL_PRIVACY_TERMS = "URL_PRIVACY_TERMS";

    public static final String EXTRA_OPEN_VIEW_CATALOG = "EXTRA_OPEN_VIEW_CATALOG";

    public static final String EXTRA_OPEN_SCRREN_ODERS = "OPEN_SCREEN_ODERS";

    /**
     * Values stored under the "app_font_size" preference; setFontScale maps FONT_LARGE to 1.2,
     * FONT_SMALL to 0.85 and anything else to 1.0.
     */
    public static final String FONT_LARGE = "FONT_LARGE";
    public static final String FONT_SMALL = "FONT_SMALL";
    public static final String FONT_NORMAL = "FONT_NORMAL";

    /**
     * Builds the string "/data/" + the app_name resource + "/database"; for an app name of Shop it
     * gives "/data/Shop/database". Nothing here resolves it against a storage root or creates the
     * folder.
     */
    public static final String getPathFolderBackup(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("/data/")
                .append(context.getString(R.string.app_name))
                .append("/database");
        return builder.toString();
    }

    public static final int CATALOG_SAMPLE = 2;

    /**
     * Not final, so an assignment anywhere changes the separator for every later reader.
     */
    public static String TEXT_SEPARATOR = "============";

    /**
     * On API 22 and below, where isMarshmallow is false and permissions are granted at install,
     * this returns true without asking; from API 23 it checks the runtime grant.
     */
    public static boolean checkPermission(Context context, String permission) {
        return !isMarshmallow() || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Falls back to a new random UUID only when the settings read throws, so in that case each
     * call returns a different id.
     */
    public static String getDeviceID(Context context) {
        String androidID;
        try {
            androidID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e("DeviceID", e.getMessage());
            androidID = UUID.randomUUID().toString();
        }
        return androidID;
    }

    /**
     * SDK_INT above 22 means API 23 (Marshmallow) or newer.
     */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT > 22;
    }

    /**
     * Uses the device locale's default date style; if formatting throws, it falls back to the
     * fixed year-month-day pattern of formatDateApp.
     */
    public static String formatDateSystem(Date date) {
        try {
            return DateFormat.getDateInstance().format(date);
        } catch (Exception e) {
            Log.e("AppUtils", "[formatDateSystem] : " + e.getMessage());
            return formatDateApp(date);
        }
    }

    /**
     * A new SimpleDateFormat per call, since that class is not thread-safe; the output is
     * four-digit year, then zero-padded month and day.
     */
    public static String formatDateApp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Always two fraction digits with half-up rounding, plus the default locale's grouping and
     * decimal separator: in an English locale 1234.5 gives "1,234.50" and 0.125 gives "0.13". If
     * formatting throws, the plain Double.toString form is returned.
     */
    public static String doubleToStringFormat(double value) {
        try {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            return nf.format(value);
        } catch (Exception e) {
            Log.e("AppUtils", "[getDoubleFormat]: " + e.getMessage());
            return String.valueOf(value);
        }
    }

    /**
     * The fraction-digit and rounding setters affect formatting only, so parsing keeps every digit
     * it reads; "1,234.50" in an English locale gives 1234.5. Any exception, including text with
     * no leading number, returns 0.0, so a failure cannot be told apart from a real zero.
     */
    public static Double stringToDoubleFormat(String value) {
        try {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            Number num = nf.parse(value);
            return num.doubleValue();
        } catch (Exception e) {
            Log.e("AppUtils", "[getDoubleFormat]: " + e.getMessage());
            return 0d;
        }
    }

    /**
     * Base64.DEFAULT wraps output with line breaks every 76 characters and ends with a newline;
     * the decode side accepts that form. Any exception returns null.
     */
    public static String convertBytesToString(byte[] bytes) {
        try {
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("AppUtils", "[convertBytesToString]: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null or empty text returns null without decoding; malformed Base64 is logged and also gives
     * null.
     */
    public static byte[] convertStringToBytes(String text) {
        if (StringUtils.isEmpty(text)) return null;

        byte[] bytes = null;
        try {
            bytes = Base64.decode(text.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("AppUtils", "[convertStringToBytes]: " + e.getMessage());
        }
        return bytes;
    }

    public static void showDialogLoginFailed(Context context) {
        final android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog.setMessage(context.getResources().getString(R.string.dialog_msg_error));
        dialog.setPositiveButton("OK", (dialogInterface, id) -> dialogInterface.dismiss());
        dialog.show();
    }

    /**
     * A null context shows nothing; the message is a fixed English literal, not a string resource.
     */
    public static void showDialogRefeshTokenFailed(Context context) {
        if (context == null) return;

        final android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.dialog_til_warning));
        dialog.setMessage("Unable to authenticate account. Please try again !");
        dialog.setPositiveButton("OK", (dialogInterface, id) -> dialogInterface.dismiss());
        dialog.show();
    }

    /**
     * OK restarts the activity: its intent is read before finish so the new instance starts with
     * the same intent and extras.
     */
    public static void showDialogDisplayFragmentWarning(FragmentActivity mActivity, Context context) {
        final android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog.setMessage(context.getResources().getString(R.string.fui_error_unknown));
        dialog.setNeutralButton("OK", (dialogInterface, id) -> {
            Intent intent = mActivity.getIntent();
            mActivity.finish();
            mActivity.startActivity(intent);
        });
        dialog.show();
    }

    /**
     * Decodes the bytes to a bitmap, copies it through an identity Matrix with filtering (an
     * unscaled copy), and shows it in a zoomable PhotoView inside a dialog. Undecodable bytes make
     * decodeStream return null, so getWidth throws and the catch shows a toast with the error text
     * instead.
     */
    @SuppressLint("InflateParams")
    public static void showPreviewImage(Context context, FragmentActivity activity, byte[] data) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            // Inflated with a null parent because the dialog, not a view tree, takes ownership of
            // the layout.
            View view = layoutInflater.inflate(R.layout.layout_preview_image, null);
            PhotoView imageView = view.findViewById(R.id.imageView);
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            Matrix matrix = new Matrix();
            imageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.dialog_msg_error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void customEllipsizeName(TextView textView, String actionText) {
        textView.post(() -> {
            try {
                int ellipsisCount = 0;
                if (textView.getLayout() != null) {
                    ellipsisCount = textView.getLayout().getEllipsisCount(0);
                }
                if (ellipsisCount == 0) return;
                String text = textView.getText().toString();
                // Example: 30 characters with 8 hidden keeps 22; with a 3-character actionText,
                // the next line keeps 19, trims trailing spaces, and appends actionText.
                text = text.substring(0, text.length() - ellipsisCount);
                text = text.substring(0, text.length() - actionText.length()).trim() + actionText;
                textView.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posted, like customEllipsizeName, so the layout is measured first. With no hidden characters
     * and text equal to description nothing changes; if the text differs (already shortened) the
     * spans are re-attached at the existing actionText. With hidden characters the text is cut and
     * actionText is appended before the spans are added. If actionText is absent, indexOf gives
     * -1, setSpan throws, and the catch leaves the text unchanged.
     */
    public static void customEllipsizeNote(Context context, TextView textView, String description, ClickHandler clickHandler) {
        textView.post(() -> {
            try {
                String text = textView.getText().toString();
                int ellipsisCount = 0;
                if (textView.getLayout() != null) {
                    ellipsisCount = textView.getLayout().getEllipsisCount(0);
                }
                String actionText = AppConfig.LIST_ITEM_EXPAND_TEXT;
                if (ellipsisCount == 0) {
                    if (!TextUtils.equals(description, text)) {
                        int index = text.indexOf(actionText);
                        SpannableStringBuilder builder = new SpannableStringBuilder(text);
                        addActionSpan(context, textView, builder, description, actionText, index, clickHandler);
                    }
                } else {
                    text = text.substring(0, text.length() - ellipsisCount);
                    // Cuts 4 characters beyond the action text's length: 40 visible characters and
                    // a 6-character actionText leave 30, which are trimmed before actionText is
                    // appended.
                    text = text.substring(0, text.length() - actionText.length() - 4).trim() + actionText;

                    int index = text.indexOf(actionText);
                    SpannableStringBuilder builder = new SpannableStringBuilder(text);
                    addActionSpan(context, textView, builder, description, actionText, index, clickHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Splits the text at index: the actionText range opens a dialog with the full description and
     * is drawn at AppConfig.LIST_ITEM_EXPAND_TEXT_SIZE, while everything before it forwards clicks
     * to clickHandler.
     */
    private static void addActionSpan(Context context, TextView textView, SpannableStringBuilder builder, String description, String actionText, int index, ClickHandler clickHandler) {
        ClickableSpan viewAllSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                final android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
                dialog.setMessage(description);
                dialog.setPositiveButton(" OK ", (dialogInterface, id) -> dialogInterface.dismiss());
                dialog.show();

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the underline that ClickableSpan draws by default; the span keeps the
                // link color.
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan(viewAllSpan, index, index + actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // true means the size is in dp, so the action text size follows screen density.
        builder.setSpan(new AbsoluteSizeSpan(AppConfig.LIST_ITEM_EXPAND_TEXT_SIZE, true), index, index + actionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan textClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                clickHandler.onClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                // Overrides the link color that super applies, so the leading text looks like
                // plain text while still clickable.
                ds.setColor(textView.getCurrentTextColor());
            }
        };
        builder.setSpan(textClick, 0, index, Spanned.SPAN_COMPOSING);
        textView.setText(builder);
        // Without LinkMovementMethod the TextView does not dispatch touches to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Replaces every single quote with the numeric entity &#39;; a null argument throws inside the
     * try and is returned as null.
     */
    public static String escape(String unescaped) {
        try {
            unescaped = unescaped.replace("'", "&#39;");
        } catch (Exception ignored) {
        }
        return unescaped;
    }

    /**
     * Input that already held a literal "&#39;" before escape comes back as a quote, so the round
     * trip is not exact for it.
     */
    public static String unescape(String escaped) {
        // A null argument throws inside the try and comes back unchanged as null.
        try {
            escaped = escaped.replace("&#39;", "'");
        } catch (Exception ignored) {
        }
        return escaped;
    }

    // Output is Base64 of a 4-byte little-endian length header followed by the gzip data.
    public static String compress(String str) {
        try {
            // The header stores str.length(), a count of UTF-16 chars rather than bytes;
            // decompress skips these four bytes without reading them. For "abc" the header is 03
            // 00 00 00.
            byte[] size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(str.length()).array();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // UTF-8 decode in decompress.
            gzip.write(str.getBytes());
            // Closing the gzip stream writes its final block and trailer; outputStream holds a
            // complete gzip stream only after this.
            gzip.close();
            outputStream.close();

            // For N gzip bytes the result has N+4 bytes: the header at 0 to 3 and the gzip data
            // from index 4.
            byte[] bytes = new byte[outputStream.toByteArray().length + 4];
            System.arraycopy(size, 0, bytes, 0, 4);
            System.arraycopy(outputStream.toByteArray(), 0, bytes, 4, outputStream.toByteArray().length);
            return convertBytesToString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            // A null input, or any other exception, is printed and yields null.
            return null;
        }
    }

    public static String decompress(String text) {
        try {
            byte[] str = convertStringToBytes(text);
            // Four bytes or fewer means a header with no gzip data, so the result is an empty
            // string. Empty or undecodable input gives null bytes from convertStringToBytes, so
            // this check throws and the catch returns null.
            if (str.length <= 4) {
                return "";
            }
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(str, 4, str.length - 4));
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            int value = 0;
            // Reads one byte at a time until read returns -1 at the end of the gzip stream.
            while (value != -1) {
                value = gis.read();
                if (value != -1)
                    decompressed.write(value);
            }
            gis.close();
            decompressed.close();
            return new String(decompressed.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Log.e("AppUtils", e.getMessage());
            return null;
        }
    }

    public static void showKeyboard(FragmentActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles rather than sets, so calling it while the keyboard is already up
        // can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyBoard(FragmentActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Also a toggle; HIDE_IMPLICIT_ONLY limits it to a keyboard that was not shown explicitly.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Does nothing when no view has focus, because hiding needs a window token from a focused
     * view.
     */
    public static void hideKeyboardOpenScreen(FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each character is drawn uniformly from 62 letters and digits, so a length of 8 gives 62^8
     * (about 2.2e14) possible ids; length 0 returns an empty string and a negative length throws
     * NegativeArraySizeException.
     */
    public static String generateId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random rnd = new Random();
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = chars.toCharArray()[rnd.nextInt(chars.toCharArray().length)];
        }
        return new String(text);
    }

    public static void setCrashReporting() {
        FirebaseCrashlytics.getInstance()
                .setCrashlyticsCollectionEnabled(true);
    }

    public static void setAppLanguage(FragmentActivity activity, Context context) {
        // An empty stored code falls back to the device's current default language.
        String languageToLoad = new PrefManager(context).getString("app_language_code", "");
        if (TextUtils.isEmpty(languageToLoad)) {
            languageToLoad = Locale.getDefault().getLanguage();
        }
        Locale locale = new Locale(languageToLoad);
        // Changes the process-wide default locale as well as the activity's resources; strings
        // loaded or views inflated before this call keep the old language.
        Locale.setDefault(locale);

        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Unknown or missing preference values keep the scale at 1.0. Example: with density 2.0 and
     * FONT_LARGE, scaledDensity becomes 2.4, so 10sp text draws at 24px.
     */
    public static void setFontScale(FragmentActivity activity, Context context) {
        String appFontSize = new PrefManager(context).getString("app_font_size", FONT_NORMAL);
        double fontSize = 1;
        if (appFontSize.equals(FONT_LARGE)) {
            fontSize = 1.2;
        } else if (appFontSize.equals(FONT_SMALL)){
            fontSize = 0.85;
        }

        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        configuration.fontScale = (float) fontSize;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Refills metrics from the display before scaledDensity is set, so the refill does not
        // overwrite the scaled value.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity =  configuration.fontScale * metrics.density;
        activity.getResources().updateConfiguration(configuration, metrics);
    }

    public static void activeShoppingListFragment(FragmentActivity activity, ShoppingList shoppingList) {
        Bundle bundle = new Bundle();
        // The list travels as a Serializable fragment argument under BUNDLE_KEY_SHOPPING_LIST.
        bundle.putSerializable(BUNDLE_KEY_SHOPPING_LIST, shoppingList);
        ShoppingListFragment shoppingListFragment = new ShoppingListFragment();
        shoppingListFragment.setArguments(bundle);

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, shoppingListFragment);
        // Adding to the back stack lets Back restore the fragment this replaced; commit is
        // asynchronous and throws if called after the activity saved its state.
        ft.addToBackStack(null);
        ft.commit();
    }

    public static void activeShoppingListFragmentWithAnimation(FragmentActivity activity, ShoppingList shoppingList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_SHOPPING_LIST, shoppingList);
        ShoppingListFragment shoppingListFragment = new ShoppingListFragment();
        shoppingListFragment.setArguments(bundle);

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Enter animation slides in from the top; 0 means no exit animation for the replaced
        // fragment.
        ft.setCustomAnimations(R.anim.slide_in_top, 0);
        ft.replace(R.id.container, shoppingListFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same transaction as the overload above; only the parameter order differs.
     */
    public static void replaceFragment(Fragment fragment, FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }
}
