/*
 * Suggests measurement units in an autocomplete drop-down and lets the user delete a unit from a
 * row. The full set of units stays in tempItems. The filter picks up to six matches from it: units
 * that start with the typed text come first, then units that only contain it. publishResults
 * copies those matches into suggestions and into the adapter's shown items. getView builds rows
 * from suggestions, and a row's delete button removes the unit through ProductHelper, from
 * tempItems so later filters skip it, and from the shown items.
 */
package com.bravonor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravonor.R;
import com.bravonor.helper.ProductHelper;

import java.util.ArrayList;
import java.util.List;

public class UnitAdapter extends ArrayAdapter<String> {
    /**
     * One cap shared by both passes. If starts-with matches fill all six slots, the contains pass
     * adds nothing.
     */
    private static final int MAX_ITEM_AUTOCOMPLETE = 6;
    private List<String> tempItems;
    private List<String> suggestions;
    private Context mContext;

    public UnitAdapter(Context context, int textViewResourceId,  List<String> items) {
        super(context, textViewResourceId, items);
        // ArrayAdapter keeps the passed list as its own items, so clear() in publishResults and in
        // the delete handler empties it. This copy keeps every unit available for filtering.
        tempItems = new ArrayList<>(items); // this is the complete list of currently active units
        suggestions = new ArrayList<>();
        mContext = context;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so each call also
        // attaches a new delete listener.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_autocomplete_unit, parent, false);
        try {
            // If position is outside suggestions, the exception is logged and the inflated row is
            // returned with no text and no listener.
            String unit = suggestions.get(position);
            TextView lblUnit = view.findViewById(R.id.text);
            lblUnit.setText(unit);
            ImageView deleteBtn = view.findViewById(R.id.image_delete);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete is saved first, then the unit leaves the full list so no later
                    // filter shows it. The shown items are then reloaded from the trimmed
                    // suggestions.
                    ProductHelper.deleteUnitProduct(unit, mContext);
                    tempItems.remove(unit);
                    // Removes by the position the row was built for, not by value, so only that
                    // one entry goes even if the same unit appears twice.
                    suggestions.remove(position);
                    clear();
                    addAll(suggestions);
                }
            });
        } catch(Exception ex) {
            Log.e("Error", "Autocomplete: " + ex.getMessage());
        }

        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The chosen suggestion's own string is what goes into the text field.
            return resultValue.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            if (charSequence != null) {

                int foundResults = 0;
                List<String> containResults = new ArrayList<>();
                List<String> startsWithResults = new ArrayList<>();
                // Both the typed text and each unit are trimmed and lowercased before comparing,
                // so " KG" and "kg" match.
                String filterText = charSequence.toString().toLowerCase().trim();

                // first the units that start with the text
                for (String unit : tempItems) {
                    String normalizedUnit = unit.trim().toLowerCase();
                    // The cap is checked before testing the unit, so the loop stops right after
                    // the sixth match. An empty filter text matches every unit through startsWith,
                    // giving the first six units in list order.
                    if (foundResults == MAX_ITEM_AUTOCOMPLETE) {
                        break;
                    }
                    if(normalizedUnit.startsWith(filterText)) {
                        startsWithResults.add(unit);
                        foundResults++;
                    }
                }
                // then the units that contain the text
                for (String unit : tempItems) {
                    String normalizedUnit = unit.trim().toLowerCase();
                    if (foundResults == MAX_ITEM_AUTOCOMPLETE) {
                        break;
                    }
                    // With units ["kg", "Kilo", "pack", "Sack"] and text "k", the first pass takes
                    // "kg" and "Kilo". This pass skips those two and adds "pack" and "Sack", so
                    // the result is ["kg", "Kilo", "pack", "Sack"].
                    if(normalizedUnit.toLowerCase().contains(filterText) && !startsWithResults.contains(unit)) {
                        containResults.add(unit);
                        foundResults ++;
                    }
                }
                // This runs on a worker thread, so the matches go into a new list. suggestions,
                // which getView reads, is replaced only in publishResults on the UI thread.
                List<String> matches = new ArrayList<>(startsWithResults);
                matches.addAll(containResults);
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;
            } else {
                // A null constraint returns no values, so publishResults leaves the shown items
                // unchanged.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            try{
                // The matches replace the shown items, so a text that matches nothing clears them.
                if (filterResults != null && filterResults.values != null) {
                    // performFiltering only ever stores a List<String> in values, so this cast
                    // holds. Any other failure is logged and the shown items stay as they were.
                    suggestions = (List<String>) filterResults.values;
                    clear();
                    addAll(suggestions);
                }
            } catch (Exception ex) {
                Log.e("Error", "filter: " + ex.getMessage());
            }
        }
    };
}
