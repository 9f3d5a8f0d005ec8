/*
 * Base class of the data helpers, offering random UUID ids, two regex text extractors and a sort
 * for JSON arrays. By implementing DefinitionSchema it lets subclasses use schema constants such
 * as VALUE_SORT_BY_CATEGORY unqualified. None of these methods touches the database or the stored
 * context.
 */
package com.bravonor.helper;

import android.content.Context;

import com.bravonor.models.database.DefinitionSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericHelper implements DefinitionSchema {
    private final String TAG = "GenericHelper";
    private Context mContext;

    public GenericHelper(Context context) {
        this.mContext = context;
    }

    /**
     * create uuid for object
     *
     * @return id : String uuid
     */
    public String generateId() {
        UUID myuuid = UUID.randomUUID();
        return myuuid.toString();
    }


    /**
     * find the number in the string => double
     *
     * @param number string
     * @return number double
     */
    public double regexDouble(String number) {
        // Matches an optional sign and digits only, and parses the first match: "abc -12.5kg"
        // gives -12.0 because the pattern stops at the dot, and a string without digits gives 0.
        final Pattern p = Pattern.compile("[+-]?[0-9][0-9]*");
        Matcher m = p.matcher(number);
        if (m.find()) {
            return Double.parseDouble(m.group());
        }
        return 0;
    }

    public static String regexString(String str) {
        String resString = "";
        // Splits on runs of spaces and keeps only tokens made solely of ASCII letters, rejoined by
        // single spaces: "Milk 2 liters" becomes "Milk liters".
        String[] arr = str.split("[ ]+");
        for (int i = 0; i < arr.length; i++) {
            String item = arr[i];
            if (item.matches("[a-zA-Z]+")) {
                resString = String.format("%s%s ", resString, item);
            }
        }
        return resString.trim();
    }

    public JSONArray sortJSONArray(JSONArray array, final String keyName) {
        JSONArray jsonArray = new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                // An element that is not a JSON object throws here and is skipped, so the result
                // can hold fewer elements than the input.
                list.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = "";
                String valB = "";
                try {
                    // Values of any type are turned into strings and compared lexically in
                    // ascending order, so 10 sorts before 9.
                    valA = String.valueOf(a.get(keyName));
                    valB = String.valueOf(b.get(keyName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return (valA.compareTo(valB));
            }
        });
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }
}
