/*
 * Backs a city list with a filter. cityList holds what is currently shown, and backupList keeps
 * the full set passed at construction. Both lists are copies, so the caller's list is never
 * changed. filter rebuilds cityList from backupList and notifies the view to redraw. getItem and
 * getItemId therefore index the filtered list, not the original.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.classes.CityModel;
import me.ralrarex.onlinedelivery.R;

@SuppressWarnings("ALL")
public class CitiesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private final List<CityModel> cityList;
    /**
     * Filled once in the constructor and never changed. filter always starts from it.
     */
    private final List<CityModel> backupList;
    private final Context context;

    public CitiesAdapter(List<CityModel> cityList, Context context) {
        this.cityList = new ArrayList<>();
        this.cityList.addAll(cityList);
        this.context = context;
        backupList = new ArrayList<>();
        backupList.addAll(cityList);
    }

    @Override
    public int getCount() {
        return cityList.size();
    }

    @Override
    public Object getItem(int position) {
        return cityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the city's own ID, taken from the filtered list at that position.
        return cityList.get(position).getID();
    }


    @Override
    public View getView(int position, View rootView, ViewGroup parent) {
        if(inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused. A new one is inflated with a null parent, so layout
        // params on its root are ignored.
        if(rootView == null)
            rootView = inflater.inflate(R.layout.citiy_row, null);

        TextView txtIcon = rootView.findViewById(R.id.txtIcon);
        TextView txtCityName = rootView.findViewById(R.id.txtSelectCity);

        // Both typefaces are loaded from assets again on every getView call.
        Typeface iranSansTypeFace = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        Typeface ralrarexAppTypeFace = Typeface.createFromAsset(context.getAssets(), "narenjapp.ttf");
        txtIcon.setTypeface(ralrarexAppTypeFace);
        txtCityName.setTypeface(iranSansTypeFace);

        txtCityName.setText(cityList.get(position).getName());

        return rootView;
    }

    /**
     * An empty filter restores every city in its original order. A single character clears the
     * list entirely. Two or more characters keep the cities whose names contain the text, using
     * String.contains, which is case-sensitive: "ab" keeps "xaby" but not "XABY". Matches keep
     * their backup order.
     */
    public void filter(String filterText) {
        cityList.clear();
        if (filterText.length() == 0)
            cityList.addAll(backupList);
        else if (filterText.length() > 1){
            for (int i = 0; i < backupList.size(); i++){
                if (backupList.get(i).getName().contains(filterText))
                    cityList.add(backupList.get(i));
            }
        }
        notifyDataSetChanged();
    }
}
