/*
 * Shows the signed-in user's order history, fetched by a Volley POST, as two tabs of a ViewPager:
 * finished orders and active ones. onCreate builds the views and either starts the first load or
 * shows the retry panel. The response handler refills both order lists and then calls setElements,
 * which builds the adapter, tabs and pager when they are null. A local broadcast receiver,
 * registered from onStart to onStop, reloads the list when an active order reaches a final step.
 * onResume uses the public static rateDone and ratedOrderID pair to clear the rate flag of one
 * finished order and refill the pager.
 */
package me.ralrarex.onlinedelivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.OrderPagerAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.Order;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the toolbar's menu listener so toolbar item clicks arrive in onMenuItemClick.
 */
public class OrderHistory extends AppCompatActivity implements Toolbar.OnMenuItemClickListener
{
    /**
     * loadingPage covers the screen while a request is running; connectionProblemLayout holds the
     * retry button and is shown when no network is found or a request fails.
     */
    private RelativeLayout loadingPage, connectionProblemLayout;
    private TextView txtWait, txtCaption;
    private Button btnRetry;

    private BroadcastReceiver orderBroadcastReceiver;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static OrderHistory orderHistoryInstance;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private OrderPagerAdapter orderPagerAdapter;
    /**
     * Created once in onCreate, cleared and refilled on each parsed response, and handed to every
     * OrderPagerAdapter built here.
     */
    private List<Order> activeOrderList, deActiveOrderList;

    /**
     * -1 means no order; onResume reads it together with rateDone and resets both after it finds a
     * matching finished order.
     */
    public static int ratedOrderID = -1;
    public static boolean rateDone = false;

    public static OrderHistory getInstance()
    {
        return orderHistoryInstance;
    }


    private void initUI()
    {
        Functions.setLocal();

        loadingPage = findViewById(R.id.loadingPage);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtWait = findViewById(R.id.txtWait);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);

        View shadow = findViewById(R.id.view_shadow);
        // Raises the shadow view above its siblings so it is drawn over them.
        shadow.bringToFront();
    }

    private void setFonts()
    {
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        txtCaption.setTypeface(normalFont);
        txtWait.setTypeface(normalFont);
        btnRetry.setTypeface(lightFont);
    }

    private void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface normalFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityOrderHistory));
        toolbarTitle.setTypeface(normalFont);

        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cleared before the super call, so getInstance does not return an activity that is being
        // destroyed.
        orderHistoryInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        int id = item.getItemId();

        // Only the home item closes the screen, but true is returned for every item, so each click
        // counts as handled.
        if (id==android.R.id.home)
        {
            finish();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This static flag is set before setContentView so the layout inflated next can use vector
        // drawable resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.order_history);
        orderHistoryInstance = this;

        //initialize ui element
        initUI();
        //set fonts to ui element
        setFonts();
        //initialise toolbar
        initToolbar();


        // Both lists must exist before the first load, the receiver and onResume read them.
        activeOrderList = new ArrayList<Order>();
        deActiveOrderList = new ArrayList<Order>();

        //get order history
        if(Functions.isNetworkAccess(getBaseContext()))
        {
            //user has internet connection
            connectionProblemLayout.setVisibility(View.GONE);
            getOrderHistory();
        }
        else
        {
            //user has no internet connection
            loadingPage.setVisibility(View.GONE);
            connectionProblemLayout.setVisibility(View.VISIBLE);
        }


        // Retry repeats the same network check; getOrderHistory shows the loading page again
        // itself.
        btnRetry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //get order history
                if(Functions.isNetworkAccess(getBaseContext()))
                {
                    //user has internet connection
                    connectionProblemLayout.setVisibility(View.GONE);
                    getOrderHistory();
                }
                else
                {
                    //user has no internet connection
                    loadingPage.setVisibility(View.GONE);
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        // Listens for order step updates. When an active order reaches a final step (103, 301 or
        // 105, the steps that split the lists in getOrderHistory), the history is loaded again and
        // the adapter and tabs are set up anew, so the order moves to the finished tab.
        orderBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle extras = intent.getExtras();

                if(extras!=null)
                {
                    // A missing key reads as 0.
                    int order_id = extras.getInt("order_id");
                    int order_step = extras.getInt("order_step");

                    // Only an order that is in the active list triggers a reload; a push for an
                    // unknown or already finished order does nothing.
                    for(int i=0;i<activeOrderList.size();i++)
                    {
                        //final order steps: 103, 301, 105
                        if(order_id==activeOrderList.get(i).getID() && (order_step==103 || order_step==301 || order_step==105))
                        {
                            // Nulling the adapter and tabs makes setElements build them again with
                            // fresh counts; viewPager is kept, so only its adapter is replaced and
                            // its listeners stay.
                            orderPagerAdapter = null;
                            tabLayout = null;
                            getOrderHistory();
                            // Stops after the first match so one push sends at most one request.
                            break;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered on start and removed on stop, so pushes sent while the screen is stopped are
        // not received here.
        if(orderBroadcastReceiver!=null)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(orderBroadcastReceiver,new IntentFilter("me.ralrarex.onlinedelivery.network.NotificationService.ORDER_NOTIFY"));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(orderBroadcastReceiver!=null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderBroadcastReceiver);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with activityPaused and setRunningActivity(null) in onPause.
        AppController.activityResumed();
        AppController.setRunningActivity(this);


        // Example: rateDone is true and ratedOrderID is 57; if the finished list holds order 57,
        // its rate flag is cleared, the pager gets a new adapter and both statics are reset. With
        // no match, the flags stay set.
        if(rateDone)
        {
            for(int i=0;i<deActiveOrderList.size();i++)
            {
                if(deActiveOrderList.get(i).getID()==ratedOrderID)
                {
                    //order rate successfully
                    deActiveOrderList.get(i).setAllowRate(false);

                    //refill viewpager
                    orderPagerAdapter = new OrderPagerAdapter(getSupportFragmentManager(), activeOrderList, deActiveOrderList, getBaseContext());
                    // The finished list is only filled just before setElements runs, and
                    // setElements assigns viewPager.
                    viewPager.setAdapter(orderPagerAdapter);

                    rateDone=false;
                    ratedOrderID=-1;
                    // Returns after the first match, leaving any later orders with the same ID
                    // untouched.
                    return;
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    /**
     * Tab 0 holds non-active orders and tab 1 holds active ones. The adapter, tabs and pager are
     * each set up only when they are null, so later calls reuse the tab labels built then, until
     * an order push sets the adapter and tabs to null.
     */
    private void setElements()
    {
        if(orderPagerAdapter==null)
        {
            orderPagerAdapter = new OrderPagerAdapter(getSupportFragmentManager(), activeOrderList, deActiveOrderList, getBaseContext());
            // On the first call viewPager is still null here; the pager gets this adapter later in
            // this method.
            if(viewPager!=null) viewPager.setAdapter(orderPagerAdapter);
        }

        if(tabLayout==null)
        {
            tabLayout = this.findViewById(R.id.tab_layout);

            if(tabLayout!=null)
            {
                // Clears the tabs of an earlier build, since the receiver nulls only the field and
                // the same view is found again.
                tabLayout.removeAllTabs();
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.NoneActiveOrder)));

                // The active tab shows the count, for example 3 active orders pass "3" to the
                // ActiveOrderWithNum string.
                if(activeOrderList.size()>0)
                {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.ActiveOrderWithNum, String.valueOf(activeOrderList.size()))));
                }
                else
                {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.ActiveOrder)));
                }

                // Called after both tabs are added, because it styles the tab views that exist at
                // that moment.
                setTabLayoutFont();
            }
        }

        if(viewPager ==null)
        {
            viewPager = findViewById(R.id.myPager);

            if(viewPager !=null)
            {
                // Turns off the drawing cache for the pager.
                viewPager.setWillNotCacheDrawing(true);
                viewPager.setDrawingCacheEnabled(false);

                // The two listeners keep tabs and pages in step: a swipe selects the tab and a tab
                // tap moves the page. They are added only once, when the pager is first found.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab)
                    {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab)
                    {

                    }
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {}
                });
                viewPager.setAdapter(orderPagerAdapter);
            }
        }


        // Start page: 2 active orders open tab 1; no active and 4 finished open tab 0; both empty
        // open tab 1.
        if(activeOrderList.size()>0)
        {
            //set default display to active fragment
            viewPager.setCurrentItem(1);
        }
        else
        {
            if(deActiveOrderList.size()>0)
                viewPager.setCurrentItem(0);
            else
                viewPager.setCurrentItem(1);
        }

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    private void setTabLayoutFont()
    {
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        // Relies on the first child of the TabLayout being a ViewGroup with one ViewGroup per tab;
        // each TextView inside gets the medium font, black text and 22dp size.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();

        for (int j = 0; j < tabsCount; j++)
        {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();

            for (int i = 0; i < tabChildsCount; i++)
            {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView)
                {
                    ((TextView) tabViewChild).setTypeface(mediumFont);
                    ((TextView) tabViewChild).setTextColor(Color.parseColor("#000000"));
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                }
            }
        }
    }

    private void getOrderHistory()
    {
        // Shown before the request is queued; both the success and error listeners hide it.
        loadingPage.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.ORDER_HISTORY_URL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String serverResponse)
                    {
                        loadingPage.setVisibility(View.GONE);

                        try
                        {
                            // Emptied before parsing, so each response replaces the lists instead
                            // of adding to them.
                            activeOrderList.clear();
                            deActiveOrderList.clear();

                            JSONObject jObj = new JSONObject(serverResponse);
                            JSONArray resultJsonArray = jObj.getJSONArray("result");

                            // Only the first result object is read; an error value of "0" means
                            // success, anything else shows error_body in a toast and leaves the
                            // pager as it was.
                            if (resultJsonArray.getJSONObject(0).getString("error").equals("0"))
                            {
                                JSONArray ordersJsonArray = resultJsonArray.getJSONObject(0).getJSONArray("orders");

                                for(int i=0;i<ordersJsonArray.length();i++)
                                {
                                    // The step arrives as a string; a non-numeric value throws and
                                    // lands in the catch block below.
                                    int step = Integer.valueOf(ordersJsonArray.getJSONObject(i).getString("step"));

                                    if(step != -1) // orders with step -1 are skipped
                                    {
                                        Order order = new Order();

                                        order.setID(Integer.valueOf(ordersJsonArray.getJSONObject(i).getString("users_orders_ID")));
                                        order.setBranchName(ordersJsonArray.getJSONObject(i).getString("branchs_title_fa"));
                                        order.setOrderDescription(ordersJsonArray.getJSONObject(i).getString("foods_text"));
                                        order.setOrderDate(ordersJsonArray.getJSONObject(i).getString("created_at"));
                                        order.setOrderPrice(ordersJsonArray.getJSONObject(i).getString("price_payable"));
                                        order.setStepText(ordersJsonArray.getJSONObject(i).getString("step_text"));
                                        order.setAllowRate(ordersJsonArray.getJSONObject(i).getBoolean("allow_rate"));
                                        order.setStep(step);

                                        //final order steps: 105, 103, 301
                                        if (step==105 || step==103 || step==301)
                                        {
                                            //none active order
                                            order.setActive(false);
                                            deActiveOrderList.add(order);
                                        }
                                        else
                                        {
                                            //active order
                                            order.setActive(true);
                                            activeOrderList.add(order);
                                        }
                                    }
                                }

                                // The pager is only built or refreshed after a successful parse.
                                setElements();
                            }
                            else
                            {
                                Functions.showToast(getBaseContext(), resultJsonArray.getJSONObject(0).getString("error_body"));
                            }
                        }
                        catch (Exception ex)
                        {
                            // A reply that cannot be read is shown like a connection problem, with
                            // its retry button.
                            connectionProblemLayout.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Any readable response hides the connection error, even when the body
                        // reports an error. Only onErrorResponse and an unreadable reply show it.
                        connectionProblemLayout.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        loadingPage.setVisibility(View.GONE);
                        connectionProblemLayout.setVisibility(View.VISIBLE);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // The user ID and IMEI come from the stored session and are sent as form
                // parameters.
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                return params;
            }
        };

        // Caching is off so each load fetches current order steps.
        request.setShouldCache(false);

        // Timeout from AppConfig with 0 retries and a backoff multiplier of 1.0, so a single
        // attempt is made.
        request.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0f));

        // Queued through the app-wide controller under the tag "get_order_history".
        AppController.getInstance().addToRequestQueue(request,"get_order_history");
    }
}
