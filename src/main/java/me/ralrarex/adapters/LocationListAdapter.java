/*
 * Backs a dropdown of DeliveryPrice locations and narrows it by a text query. The constructor
 * copies the given entries into two lists: locations, which getView and the count methods read,
 * and backupList, which filter draws from. filter rebuilds locations from backupList and notifies
 * the attached view. Because both lists are copies, later changes to the caller's list are not
 * seen.
 */
package me.ralrarex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.onlinedelivery.R;

public class LocationListAdapter extends BaseAdapter {

    private final List<DeliveryPrice> locations=new ArrayList<>();
    private final Activity activity;
    private final List<DeliveryPrice> backupList;
    private LayoutInflater inflater;

    public LocationListAdapter(List<DeliveryPrice> deliveryPrices, Activity activity) {
        locations.addAll(deliveryPrices);
        this.activity = activity;
        backupList=new ArrayList<>();
        backupList.addAll(locations);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int i) {
        return locations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are the entries' own IDs, not positions, so an id stays with its entry through
        // filtering.
        return locations.get(i).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched once, on the first getView. A recycled convertView is reused
        // instead of inflating a new row.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.location_dropdown_item, null);

        TextView txtLocationIcon =  convertView.findViewById(R.id.txtLocationIcon);
        TextView txtLocationTitle = convertView.findViewById(R.id.txtLocation);
        // Both typefaces are created from assets on every call, for new and recycled rows alike.
        Typeface iranSansTypeFace = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
        Typeface ralrarexIconTypeFace = Typeface.createFromAsset(activity.getAssets(), "narenjapp.ttf");

        txtLocationIcon.setTypeface(ralrarexIconTypeFace);
        txtLocationTitle.setTypeface(iranSansTypeFace);
        txtLocationTitle.setTextColor(ContextCompat.getColor(activity.getBaseContext(),R.color.disableButton));
        txtLocationIcon.setTextColor(ContextCompat.getColor(activity.getBaseContext(),R.color.disableButton));
        txtLocationTitle.setText(locations.get(position).getLocation());
        return convertView;
    }

    public void filter(String query){
        locations.clear();
        // An empty query restores every entry. A one-character query leaves the list empty. Two or
        // more characters keep entries whose location contains the query, case-sensitively. For
        // example, with North Gate and South Gate, 'S' shows nothing, 'So' shows South Gate, and
        // 'so' shows nothing.
        if (query.length() == 0) {
            locations.addAll(backupList);
        } else {
            if(query.length() > 1){
                for (int a = 0; a < backupList.size(); a ++) {
                    if(backupList.get(a).getLocation().contains(query)) {
                        locations.add(backupList.get(a));
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
}
