/*
 * Supplies a two-page pager of orders: page 0 lists the inactive orders and page 1 the active
 * ones. Each page is a new OrderHistoryFragment whose arguments carry the orders, serialized by
 * getJsonObj into a JSON string under "data", plus a title and an "active_order" flag. The
 * constructor removes every fragment the manager already holds, and getItemPosition returns
 * POSITION_NONE, so pages are built again from the current lists instead of reused.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import me.ralrarex.classes.Order;
import me.ralrarex.fragments.OrderHistoryFragment;
import me.ralrarex.onlinedelivery.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPagerAdapter extends FragmentPagerAdapter {
    /**
     * Held by reference; they are serialized only when getItem runs, and getPageTitle reads the
     * active list's size on every call.
     */
    private final List<Order> activeOrderList;
    private final List<Order> deActiveOrderList;
    private final Context context;

    public OrderPagerAdapter(FragmentManager fragmentManager, List<Order> activeOrderList, List<Order> deActiveOrderList, Context context) {
        super(fragmentManager);
        // getFragments() is a copy, so the old pages are removed through a transaction; kept, they
        // would be reattached with the orders they were made with.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) transaction.remove(fragment);
        transaction.commitNowAllowingStateLoss();
        this.activeOrderList = activeOrderList;
        this.deActiveOrderList = deActiveOrderList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Always exactly two pages, matching the two cases in getItem and getPageTitle.
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, so after
        // notifyDataSetChanged every page is destroyed and created again by getItem.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the inactive list and position 1 the active one; any other position yields
        // null.
        switch (position) {
            case 0:
                Bundle bundle0 = new Bundle();

                try {
                    // The payload has the form {"orders":[...]}; if getJsonObj throws, the three
                    // puts are skipped and the fragment receives an empty Bundle.
                    bundle0.putString("data", getJsonObj(deActiveOrderList).toString());
                    bundle0.putString("title", context.getString(R.string.NoneActiveOrder));
                    bundle0.putBoolean("active_order", false);
                } catch (JSONException e) {
                }

                OrderHistoryFragment orderHistoryFragment = new OrderHistoryFragment();
                orderHistoryFragment.setArguments(bundle0);
                return orderHistoryFragment;
            case 1:
                Bundle bundle1 = new Bundle();
                try {
                    bundle1.putString("data", getJsonObj(activeOrderList).toString());
                    bundle1.putString("title", context.getString(R.string.ActiveOrder));
                    bundle1.putBoolean("active_order", true);
                } catch (JSONException e) {
                }

                orderHistoryFragment = new OrderHistoryFragment();
                orderHistoryFragment.setArguments(bundle1);
                return orderHistoryFragment;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.NoneActiveOrder);
            case 1:
                // With, for example, 3 active orders the title is ActiveOrderWithNum formatted
                // with "3"; with none it is the plain ActiveOrder text.
                if (activeOrderList.size() > 0) {
                    return context.getString(R.string.ActiveOrderWithNum, String.valueOf(activeOrderList.size()));
                } else {
                    return context.getString(R.string.ActiveOrder);
                }
        }

        return null;
    }

    /**
     * Builds one JSON object per order with nine keys, in list order, wrapped under "orders"; an
     * empty list gives {"orders":[]}.
     */
    private JSONObject getJsonObj(List<Order> orderList) throws JSONException {
        JSONArray orderArray = new JSONArray();
        for (int i = 0; i < orderList.size(); i++) {
            JSONObject orderObject = new JSONObject();
            orderObject.put("id", orderList.get(i).getID());
            orderObject.put("branch_name", orderList.get(i).getBranchName());
            orderObject.put("description", orderList.get(i).getOrderDescription());
            orderObject.put("date", orderList.get(i).getOrderDate());
            orderObject.put("price", orderList.get(i).getOrderPrice());
            orderObject.put("step", orderList.get(i).getStep());
            orderObject.put("step_text", orderList.get(i).getStepText());
            orderObject.put("active", orderList.get(i).isActive());
            orderObject.put("allow_rate", orderList.get(i).isAllowRate());

            orderArray.put(orderObject);
        }

        JSONObject object = new JSONObject();
        object.put("orders", orderArray);
        return object;
    }
}
