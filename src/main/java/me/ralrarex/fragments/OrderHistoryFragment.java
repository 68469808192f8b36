/*
 * Shows a list of orders parsed from a JSON string argument, or an empty-state page when none can
 * be shown. onCreate reads the "data" JSON and the "active_order" flag. onCreateView rebuilds
 * orderList through createOrderList and picks the layout by whether the list has any entries. With
 * orders, it feeds an OrderAdapter in a vertical RecyclerView; without, it styles the empty page
 * and picks its description by the active or inactive tab flag.
 */
package me.ralrarex.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.OrderAdapter;
import me.ralrarex.classes.Order;
import me.ralrarex.onlinedelivery.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends Fragment {

    private String jsonString;
    /**
     * Set from "active_order". A missing argument reads as false and selects the inactive-tab
     * text.
     */
    private boolean activeOrders;
    private List<Order> orderList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            jsonString = bundle.getString("data");
            activeOrders = bundle.getBoolean("active_order");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        orderList = new ArrayList<>();

        // A JSONException is swallowed. Orders parsed before the failing entry are still shown,
        // and a failure on the first entry leads to the empty page.
        try {
            createOrderList();
        } catch (JSONException e) {

        }

        if (orderList.size() > 0) {
            View rootView = inflater.inflate(R.layout.order_history_fragment, container, false);
            OrderAdapter adapter = new OrderAdapter(orderList, getActivity().getBaseContext(), getActivity());
            RecyclerView recyclerView = rootView.findViewById(R.id.orderRecycleView);

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            return rootView;
        } else {
            View rootView = inflater.inflate(R.layout.no_order_page, container, false);
            TextView txtCaption = rootView.findViewById(R.id.txtCaption);
            TextView txtDescription = rootView.findViewById(R.id.txtDescription);

            Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "IRANSansMobile_Medium.ttf");
            Typeface typefaceLight = Typeface.createFromAsset(getContext().getAssets(), "IRANSansMobile_Light.ttf");
            txtCaption.setTypeface(typefaceBold);
            txtDescription.setTypeface(typefaceLight);

            // The same empty layout serves both tabs; only the description text differs.
            if (activeOrders) {
                txtDescription.setText(getActivity().getString(R.string.NoOrderDescriptionActiveTab));
            } else {
                txtDescription.setText(getActivity().getString(R.string.NoOrderDescriptionDeActiveTab));
            }
            return rootView;
        }
    }

    private void createOrderList() throws JSONException {


        JSONObject jsonObject = new JSONObject(jsonString);
        // Each "orders" entry becomes one Order. Date and price are kept as the strings sent, and
        // a missing or mistyped key throws and ends parsing at that entry.
        JSONArray array = jsonObject.optJSONArray("orders");

        for (int i = 0; i < array.length(); i++) {

            Order order = new Order();
            order.setID(array.getJSONObject(i).getInt("id"));
            order.setBranchName(array.getJSONObject(i).getString("branch_name"));
            order.setOrderDescription(array.getJSONObject(i).getString("description"));
            order.setOrderDate(array.getJSONObject(i).getString("date"));
            order.setOrderPrice(array.getJSONObject(i).getString("price"));
            order.setStep(array.getJSONObject(i).getInt("step"));
            order.setStepText(array.getJSONObject(i).getString("step_text"));
            // "active" is a string that becomes true only for "true" in any letter case.
            // "allow_rate" must be a JSON boolean or a value getBoolean can convert.
            order.setActive(Boolean.parseBoolean(array.getJSONObject(i).getString("active")));
            order.setAllowRate(array.getJSONObject(i).getBoolean("allow_rate"));

            orderList.add(order);
        }


    }

}
