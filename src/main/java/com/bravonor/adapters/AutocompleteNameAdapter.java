/*
 * Suggests product names while the user types, listing names that start with the typed text before
 * names that only contain it, with at most six in all. tempItems is the pool that is searched. The
 * filter builds its matches on a worker thread, and publishResults stores them in suggestions and
 * refills the adapter's string items with their names in the same order, so the row at a position
 * and suggestions at that position are the same product. Each row reports a tap on its name or on
 * its delete icon to the listener from setOnClickListener, which must be set before rows are
 * tapped. A delete also drops the product from the pool and the shown list.
 */
package com.bravonor.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.R;
import com.bravonor.models.entity.Product;

import java.util.ArrayList;

/**
 * description Output filter related products when typing data, delete product data recently entered
 */
public class AutocompleteNameAdapter extends ArrayAdapter<String> {
    /**
     * Cap on the two filter passes together, e.g. when six names start with the typed text, the
     * contains pass adds none.
     */
    private static final int MAX_ITEM_AUTOCOMPLETE = 6;
    /**
     * Products shown in the drop-down, in the same order as the adapter's name strings, which
     * getView relies on.
     */
    private ArrayList<Product> suggestions;
    /**
     * Pool of products searched by the filter. The constructor copies the caller's list, so
     * deleting from here leaves that list alone, but setTempItems stores a list as given.
     */
    private ArrayList<Product> tempItems;
    private OnItemClickListener listener;

    public AutocompleteNameAdapter(Context context, int resource, ArrayList<Product> items) {
        // The adapter starts with no strings; they are added only when results are published or a
        // row is deleted.
        super(context, resource);
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_autocomplete, parent, false);
        }
        // An error such as a position beyond suggestions is logged, and the view is returned
        // without new text or click handlers.
        try {
            Product product = suggestions.get(position);
            TextView name = view.findViewById(R.id.text);
            name.setText(product.getName());
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(product);
                }
            });
            ImageView imageView = view.findViewById(R.id.image_delete);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteItem(product);
                    // Removing the product from the pool keeps it out of later filtering, and the
                    // clear then addAll rebuild the shown names from the shortened suggestions.
                    tempItems.remove(product);
                    suggestions.remove(position);
                    AutocompleteNameAdapter.this.clear();
                    AutocompleteNameAdapter.this.addAll(suggestions);
                }
            });
        } catch (Exception e) {
            Log.w("Error", "Autocomplete: " + e.getMessage());
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The result values are the name strings held by the adapter, so the text put in the
            // field is the product name.
            return resultValue.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null or empty constraint returns results whose values are null, which
            // publishResults ignores.
            if(!TextUtils.isEmpty(constraint)) {
                int number = 0;
                ArrayList<Product> listStartWith = new ArrayList<>();
                ArrayList<Product> listContain = new ArrayList<>();
                // Both sides are lowercased and trimmed, so typing " Mil" matches "Milk".
                String pattern = constraint.toString().toLowerCase().trim();
                for (Product product : tempItems) {
                    String name = product.getName().trim().toLowerCase();
                    // Once the cap is reached, this pass stops and the next one breaks at once.
                    if (number == MAX_ITEM_AUTOCOMPLETE) {
                        break;
                    } else if (name.startsWith(pattern)) {
                        listStartWith.add(product);
                        number++;
                    }
                }
                for (Product product : tempItems) {
                    String name = product.getName().trim().toLowerCase();
                    if (number == MAX_ITEM_AUTOCOMPLETE) {
                        break;
                    } else if (name.toLowerCase().contains(pattern) && !listStartWith.contains(product)) {
                        listContain.add(product);
                        number++;
                    }
                }
                // This runs on a worker thread, so the matches go into a new list. suggestions,
                // which getView reads, is replaced only in publishResults on the UI thread.
                ArrayList<Product> matches = new ArrayList<>(listStartWith);
                matches.addAll(listContain);
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // The matches of a typed text replace the shown list, so a text that matches
                // nothing clears it. An empty constraint has no values and leaves it unchanged.
                if (results != null && results.values != null) {
                    suggestions = (ArrayList<Product>) results.values;
                    AutocompleteNameAdapter.this.clear();
                    AutocompleteNameAdapter.this.addAll(suggestions);
                }
            } catch (Exception e) {
                Log.e("Error", "filter: " + e.getMessage());
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Maps the products to their names in list order and adds them as the adapter's strings.
     */
    private void addAll(ArrayList<Product> lst) {
        ArrayList<String> listCategoryName = new ArrayList<>();
        for (Product product : lst) {
            listCategoryName.add(product.getName());
        }
        super.addAll(listCategoryName);
    }

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Product product);
        void onDeleteItem(Product product);
    }

    /**
     * Function setter
     * @param tempItems ArrayList{@link #tempItems}
     */
    public void setTempItems(ArrayList<Product> tempItems) {
        // Stored without a copy, so later deletions also change the caller's list.
        this.tempItems = tempItems;
    }

    /**
     * Function getter
     * @return ArrayList {@link #tempItems}
     */
    public ArrayList<Product> getTempItems() {
        // Returns the live pool, including any deletions made from rows.
        return tempItems;
    }
}
