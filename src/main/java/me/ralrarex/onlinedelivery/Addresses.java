/*
 * Shows the user's delivery addresses and lets them add new ones. onCreate reads the intent flags,
 * finds the views, downloads the city list when the cached copy is not valid JSON, and then calls
 * getAddresses. getAddresses posts to DELIVERY_URL and refills the shared AppConfig delivery
 * lists, the selected branch's delivery prices and the static addressList; SetElements then binds
 * that list to an AddressAdapter built once. The add dialog has the user pick a city
 * (showCityPopup reloads with cityChanged true) and one of that city's delivery locations, posts
 * the new address and appends it to the list in place.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.AddressAdapter;
import me.ralrarex.adapters.CitiesAdapter;
import me.ralrarex.adapters.LocationListAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Address;
import me.ralrarex.classes.CityModel;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.IntVariable;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the custom toolbar's menu listener so that the home item closes the screen.
 */
public class Addresses extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Set in onCreate and set to null in onDestroy, so getInstance returns null while no Addresses
     * activity is alive.
     */
    public static Addresses addressesInstance;
    private RecyclerView recyclerView;
    /**
     * A new empty list is made in each onCreate; after that it is only cleared and refilled in
     * place, because the AddressAdapter is built once on this same object and would stop seeing
     * changes if the field were reassigned.
     */
    public static ArrayList<Address> addressList;
    /**
     * Read from the select_address extra and passed unchanged to AddressAdapter; false when the
     * extra or the whole bundle is missing.
     */
    private boolean selectAddress;
    /**
     * Passed to AddressAdapter, and also decides in getAddresses whether the branchs_ID parameter
     * may be sent.
     */
    private boolean fromShoppingBag;
    /**
     * Only picks the toolbar title: true gives the plain Addresses title, false gives the
     * select-address title.
     */
    private boolean fromProfile;
    /**
     * Taken from the factor_price extra (0 when absent) and handed to AddressAdapter without
     * change.
     */
    private int FactorPrice = 0;
    private WaitDialog waitDialog;
    private AddressAdapter addressAdapter;
    private FloatingActionButton floatingActionButton;
    /**
     * City whose addresses and delivery points are requested. It starts from the session's city ID
     * and changes only through the city popup, so the city stored in the session is not rewritten
     * here.
     */
    private IntVariable selectedCity;
    private TextView txtWait, txtCaption, txtNoResultText, txtSuggest;
    private RelativeLayout loadingPage, connectionProblemLayout;
    /**
     * Static like addressList; it is made visible whenever a bind or an add leaves the list empty,
     * and hidden otherwise.
     */
    public static RelativeLayout noResultLayout;
    private Button btnRetry;

    /**
     * Returns whatever onCreate last stored, which is null after onDestroy.
     */
    public static Addresses getInstance() {
        return addressesInstance;
    }

    private void initToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        // The font is loaded from the assets each time initToolbar runs; nothing caches the
        // Typeface.
        Typeface toolbar_typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        // fromProfile must already be read from the extras before this runs, which is why onCreate
        // calls initToolbar after parsing the bundle.
        if (fromProfile)
            toolbarTitle.setText(getString(R.string.Addresses));
        else
            toolbarTitle.setText(getString(R.string.ActivitySelectAddress));

        toolbarTitle.setTypeface(toolbar_typeface);

        // findViewById returns null when the layout has no such view, so the listener is attached
        // only when the toolbar exists.
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Only the home item finishes the activity; any other item is ignored.
        if (itemId == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so every click is reported as handled.
        return true;
    }

    private void initUI() {

        // The starting city comes from the saved session, and the IntVariable wrapper lets the add
        // dialog register a listener on it.
        selectedCity = new IntVariable(new SessionManager(getBaseContext()).getCityID());

        Functions.setLocal();

        waitDialog = new WaitDialog();

        floatingActionButton = findViewById(R.id.fabAddress);

        loadingPage = findViewById(R.id.loadingPage);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);

        txtWait = findViewById(R.id.txtWait);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);
        noResultLayout = findViewById(R.id.noResultLayout);
        txtNoResultText = findViewById(R.id.txtNoResultText);
        txtSuggest = findViewById(R.id.txtSuggest);

    }

    private void setFonts() {

        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface typeface_Light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        txtCaption.setTypeface(typeface);
        txtWait.setTypeface(typeface);
        btnRetry.setTypeface(typeface_Light);
        txtNoResultText.setTypeface(typeface);
        txtSuggest.setTypeface(typeface_Light);

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppController.activityResumed();
        AppController.setRunningActivity(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        AppController.activityPaused();
        AppController.setRunningActivity(null);

    }

    @Override
    protected void onDestroy() {

        addressesInstance = null;

        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.addresses);

        // Stored before any request is queued, so getInstance already returns this activity while
        // the first load is still running.
        addressesInstance = this;

        Bundle bundle = getIntent().getExtras();

        addressList = new ArrayList<>();

        // Without extras all three flags stay false and FactorPrice stays 0, which gives the
        // select-address title and no branch parameter.
        if (bundle != null) {

            selectAddress = bundle.getBoolean("select_address");
            fromShoppingBag = bundle.getBoolean("fromShoppingBag");
            fromProfile = bundle.getBoolean("fromProfile");

            FactorPrice = bundle.getInt("factor_price");

        }

        // initUI must run before setFonts and initToolbar because both use the views it looks up.
        initUI();

        setFonts();
        initToolbar();

        // Cities are fetched only when the cached JSON fails validation; with a valid cache
        // nothing here fills AppConfig.CITY_LIST.
        String citiesJson = new SessionManager(this).getCitiesJson();
        if (!Functions.isJSONValid(citiesJson)) {
            getCities();
        }

        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5d6269")));

        floatingActionButton.setOnClickListener(view -> createAddAddressDialog());

        // With no network, nothing is requested: the connection-problem layout is shown, the
        // loading page is hidden and the add button stays hidden until a retry succeeds.
        if (Functions.isNetworkAccess(getBaseContext())) {

            // The add button stays hidden until getAddresses gets a response, so no address can be
            // added before the delivery locations are loaded.
            floatingActionButton.hide();

            connectionProblemLayout.setVisibility(View.GONE);

            getAddresses(false);
        } else {

            connectionProblemLayout.setVisibility(View.VISIBLE);
            loadingPage.setVisibility(View.GONE);

            floatingActionButton.hide();
        }

        // Retry runs the same network check as startup and starts a new full-page load
        // (cityChanged false), so branch prices and the tour check run again.
        btnRetry.setOnClickListener(view -> {

            if (Functions.isNetworkAccess(getBaseContext())) {

                floatingActionButton.hide();

                connectionProblemLayout.setVisibility(View.GONE);

                getAddresses(false);
            } else {

                connectionProblemLayout.setVisibility(View.VISIBLE);
                loadingPage.setVisibility(View.GONE);

                floatingActionButton.hide();

            }

        });

    }

    /**
     * Downloads the city list as a JSON array of objects with id and title, caches the raw text in
     * the session and rebuilds AppConfig.CITY_LIST from it. Network errors are ignored, so the
     * list keeps its old contents.
     */
    private void getCities() {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, AppConfig.CITIES_URL,
                response -> {

                    // Empty or invalid replies are dropped before anything is touched, so the
                    // cache and CITY_LIST keep their previous values.
                    if (response.length() > 0 && Functions.isJSONValid(response)) {

                        SessionManager sessionManager = new SessionManager(getBaseContext());
                        // The raw text is cached before parsing, so it is kept even if an element
                        // later lacks id or title.
                        sessionManager.setCitiesJson(response);

                        try {

                            // Cleared before the refill so that a second download does not add
                            // each city twice.
                            AppConfig.CITY_LIST.clear();

                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {

                                CityModel cityModel = new CityModel();
                                cityModel.setID(jsonArray.getJSONObject(i).getInt("id"));
                                cityModel.setName(jsonArray.getJSONObject(i).getString("title"));

                                AppConfig.CITY_LIST.add(cityModel);

                            }

                        } catch (Exception e) {
                        }

                    }

                }, error -> {
        });

        // With caching off and a retry count of 0, the request is sent once and fails after
        // AppConfig.TIME_OUT_DURATION.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "cities_list");
    }

    /**
     * Binds addressList to the recycler view and switches the empty-state layout. It can run
     * several times; the adapter and the view lookup are kept, but a new LinearLayoutManager is
     * set on each call.
     */
    private void SetElements() {

        // The adapter is created once with the flags and FactorPrice as they are now; later calls
        // reuse it, so changes to those fields after the first bind never reach it.
        if (addressAdapter == null)
            addressAdapter = new AddressAdapter(addressList, getBaseContext(), this, selectAddress, fromShoppingBag, FactorPrice);

        if (recyclerView == null)
            recyclerView = findViewById(R.id.addressRecyclerView);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(addressAdapter);

        // For example, a user with no saved addresses gets size 0, so noResultLayout is shown over
        // the empty list.
        if (addressList.size() <= 0)
            noResultLayout.setVisibility(View.VISIBLE);
        else
            noResultLayout.setVisibility(View.GONE);

    }

    /**
     * When cityChanged is true, the call comes from a city change in the popup, and a wait dialog
     * is shown instead of the full loading page. In that case only DELIVERY_PRICE_LIST and the
     * addressList field are rebuilt, and the list is shown again. Branch prices and the intro tour
     * are handled only when cityChanged is false.
     */
    private void getAddresses(final boolean cityChanged) {

        // The full loading page is used for the first load and retries, and the wait dialog for a
        // city change, so the add dialog stays visible underneath.
        if (!cityChanged)
            loadingPage.setVisibility(View.VISIBLE);
        else
            waitDialog.show(getFragmentManager(), "");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.DELIVERY_URL,
                response -> {

                    // The matching progress UI is closed before parsing, so it also goes away when
                    // parsing fails.
                    if (!cityChanged)
                        loadingPage.setVisibility(View.GONE);
                    else
                        waitDialog.dismissAllowingStateLoss();

                    try {

                        // The button stays hidden while a load is in progress and is shown once
                        // a response arrives; one that does not parse hides it again.
                        floatingActionButton.show();

                        // The reply is expected as {"result":[{...}]}; only the first element is
                        // read, and its error field must be the string "0" for success.
                        JSONArray jsonArray = new JSONObject(response).getJSONArray("result");

                        // Checking for error node in json
                        if (jsonArray.getJSONObject(0).getString("error").equals("0")) {

                            JSONArray jsonArrayDelivery = jsonArray.getJSONObject(0).getJSONArray("delivery");

                            // An empty delivery array leaves DELIVERY_PRICE_LIST as it was, so the
                            // previous locations stay selectable in the add dialog.
                            if (jsonArrayDelivery.length() > 0) {

                                AppConfig.DELIVERY_PRICE_LIST.clear();

                                for (int i = 0; i < jsonArrayDelivery.length(); i++) {

                                    DeliveryPrice deliveryPrice = new DeliveryPrice();

                                    // Each delivery point keeps its ID, name, coordinates and
                                    // city; getLocationByCity filters on the city ID and
                                    // getLocationID matches on the name.
                                    deliveryPrice.setID(jsonArrayDelivery.getJSONObject(i).getInt("ID"));
                                    deliveryPrice.setLocation(jsonArrayDelivery.getJSONObject(i).getString("location"));
                                    deliveryPrice.setLatitude(jsonArrayDelivery.getJSONObject(i).getDouble("latitude"));
                                    deliveryPrice.setLongitude(jsonArrayDelivery.getJSONObject(i).getDouble("longitude"));
                                    deliveryPrice.setCityID(jsonArrayDelivery.getJSONObject(i).getInt("city_id"));

                                    AppConfig.DELIVERY_PRICE_LIST.add(deliveryPrice);

                                }

                            }


                            // The delivery_user array holds the user's saved addresses for the
                            // requested city.
                            JSONArray jsonArrayUsers = jsonArray.getJSONObject(0).getJSONArray("delivery_user");

                            // The list is cleared in place, so the adapter, which holds this same
                            // object, shows what a reload after a city change brings.
                            addressList.clear();

                            for (int i = 0; i < jsonArrayUsers.length(); i++) {

                                Address address = new Address();

                                // The address ID arrives as a string and is parsed, while
                                // delivery_ID is read as a JSON int.
                                address.setID(Integer.parseInt(jsonArrayUsers.getJSONObject(i).getString("ID")));
                                address.setValue(jsonArrayUsers.getJSONObject(i).getString("address"));
                                address.setDeliveryID(jsonArrayUsers.getJSONObject(i).getInt("delivery_ID"));
                                address.setLocationName(jsonArrayUsers.getJSONObject(i).getString("location_name"));

                                addressList.add(address);

                            }

                            // Branch prices and the intro tour are handled only on a full load; a
                            // city-change reload just rebinds the list.
                            if (!cityChanged) {

                                List<DeliveryPrice> branchDeliveries = new ArrayList<>();

                                JSONArray jsonArrayDeliveryBranches = jsonArray.getJSONObject(0).getJSONArray("delivery_branch");

                                // An empty delivery_branch array leaves the selected branch's
                                // current price list untouched.
                                if (jsonArrayDeliveryBranches.length() > 0) {

                                    // The old list is cleared, and then a new list object replaces
                                    // it on the selected branch.
                                    AppConfig.SELECTED_BRANCH.getDeliveryPriceList().clear();

                                    for (int i = 0; i < jsonArrayDeliveryBranches.length(); i++) {

                                        DeliveryPrice deliveryPrice = new DeliveryPrice();

                                        deliveryPrice.setID(jsonArrayDeliveryBranches.getJSONObject(i).getInt("delivery_ID"));
                                        deliveryPrice.setLocation(jsonArrayDeliveryBranches.getJSONObject(i).getString("location"));
                                        deliveryPrice.setPrice(jsonArrayDeliveryBranches.getJSONObject(i).getString("price"));
                                        deliveryPrice.setAllowFrom(jsonArrayDeliveryBranches.getJSONObject(i).getInt("gift_allow_from_toman"));
                                        deliveryPrice.setGift(jsonArrayDeliveryBranches.getJSONObject(i).getInt("price_gift"));
                                        deliveryPrice.setDescription(jsonArrayDeliveryBranches.getJSONObject(i).getString("description"));
                                        deliveryPrice.setCityID(jsonArrayDeliveryBranches.getJSONObject(i).getInt("city_id"));

                                        branchDeliveries.add(deliveryPrice);

                                    }

                                    AppConfig.SELECTED_BRANCH.setDeliveryPriceList(branchDeliveries);

                                    // Copies the same list object onto the matching entry of
                                    // AppConfig.BRANCH_LIST, so both places share one list.
                                    setDeliveryListForBranch(AppConfig.SELECTED_BRANCH.getID(), branchDeliveries);

                                }

                                SetElements();

                                SessionManager sessionManager = new SessionManager(getBaseContext());
                                // The tour is posted one second later and only until ShowIntroTour
                                // records it as shown in the session.
                                if (!sessionManager.isAddressTourShown())
                                    new Handler().postDelayed(this::ShowIntroTour, 1000);

                            } else {
                                SetElements();
                            }

                        } else {
                            // A server-side error shows the server's error_body text; control then
                            // reaches the end of the handler, which hides the connection-problem
                            // layout and shows the add button as on success.
                            Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
                        }

                    } catch (Exception ignored) {
                        // A reply that does not parse is treated like a network error.
                        connectionProblemLayout.setVisibility(View.VISIBLE);
                        floatingActionButton.hide();
                        return;
                    }

                    // Reached after both success and a server-reported error; only exceptions and
                    // network errors leave the problem layout shown.
                    connectionProblemLayout.setVisibility(View.GONE);

                    floatingActionButton.show();

                }, error -> {

            // On a network error the progress UI is closed in the same way as on success, and the
            // retry layout is shown with the add button hidden.
            if (!cityChanged)
                loadingPage.setVisibility(View.GONE);
            else
                waitDialog.dismissAllowingStateLoss();

            connectionProblemLayout.setVisibility(View.VISIBLE);
            floatingActionButton.hide();

        }) {
            // Volley calls this when it builds the request body, so the values are read at send
            // time, not when the request is created.
            @Override
            protected Map<String, String> getParams() {

                SessionManager sessionManager = new SessionManager(getBaseContext());

                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(sessionManager.getUserId()));
                params.put("imei_code", sessionManager.getIMEI());
                params.put("all_delivery", "1");
                // Sends the currently selected city, which after a popup choice is the new city
                // and not the one stored in the session.
                params.put("city_id", String.valueOf(selectedCity.getValue()));

                // Branch prices are requested only when the screen was opened from the shopping
                // bag and the selected branch has no prices yet; an empty delivery_branch reply
                // keeps that list empty, so the parameter is sent again next time.
                if (fromShoppingBag && AppConfig.SELECTED_BRANCH.getDeliveryPriceList().size() == 0)
                    params.put("branchs_ID", String.valueOf(AppConfig.SELECTED_BRANCH.getID()));

                return params;
            }
        };

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "user_info");
    }

    /**
     * Gives every entry of AppConfig.BRANCH_LIST whose ID equals branchID the given list; all
     * matching entries share that one list object, and no match changes nothing.
     */
    private void setDeliveryListForBranch(int branchID, List<DeliveryPrice> deliveryPrices) {

        for (int i = 0; i < AppConfig.BRANCH_LIST.size(); i++) {
            if (AppConfig.BRANCH_LIST.get(i).getID() == branchID) {
                AppConfig.BRANCH_LIST.get(i).setDeliveryPriceList(deliveryPrices);
            }
        }

    }

    /**
     * Returns the ID of the first delivery point whose name equals the text exactly, searching all
     * cities; duplicate names resolve to the first. It returns -1 when nothing matches, including
     * when the list is empty.
     */
    private int getLocationID(String location) {

        for (int i = 0; i < AppConfig.DELIVERY_PRICE_LIST.size(); i++) {
            if (AppConfig.DELIVERY_PRICE_LIST.get(i).getLocation().equals(location)) {
                return AppConfig.DELIVERY_PRICE_LIST.get(i).getID();
            }
        }

        return -1;

    }

    /**
     * Returns an empty string when the ID is not in AppConfig.CITY_LIST, for example while the
     * city download has not yet finished.
     */
    private String getCityName(int cityID) {

        for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
            if (AppConfig.CITY_LIST.get(i).getID() == cityID) {
                return AppConfig.CITY_LIST.get(i).getName();
            }
        }

        return "";

    }

    /**
     * Shows a searchable list of the cities in AppConfig.CITY_LIST; picking one updates
     * selectedCity and reloads the addresses and delivery points for it.
     */
    private void showCityPopup() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_city_popup);
        dialog.setCancelable(true);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText edSearch = dialog.findViewById(R.id.edSearch);
        final ListView listView = dialog.findViewById(R.id.listviewCities);

        edSearch.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf"));

        // The adapter is built on the shared CITY_LIST, and each text change narrows it through
        // filter with the whole search text.
        final CitiesAdapter citiesAdapter = new CitiesAdapter(AppConfig.CITY_LIST, this);
        listView.setAdapter(citiesAdapter);

        edSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                citiesAdapter.filter(edSearch.getText().toString());

            }

        });

        // selectedCity changes only when the row id, supplied by CitiesAdapter, equals some city's
        // ID; getAddresses(true) runs after the dialog closes even if it does not change.
        listView.setOnItemClickListener((parent, v, position, id) -> {

            for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
                if (AppConfig.CITY_LIST.get(i).getID() == id) {
                    selectedCity.setValue((int) id);
                    break;
                }
            }

            dialog.dismiss();

            getAddresses(true);

        });

        dialog.show();

    }

    /**
     * Returns a new list holding the shared DeliveryPrice objects of one city; it is empty when
     * DELIVERY_PRICE_LIST has no point for that city.
     */
    private List<DeliveryPrice> getLocationByCity(int cityID) {

        List<DeliveryPrice> deliveryList = new ArrayList<>();

        for (int i = 0; i < AppConfig.DELIVERY_PRICE_LIST.size(); i++) {
            if (AppConfig.DELIVERY_PRICE_LIST.get(i).getCityID() == cityID) {
                deliveryList.add(AppConfig.DELIVERY_PRICE_LIST.get(i));
            }
        }

        return deliveryList;

    }

    /**
     * Builds the new-address dialog: a city selector, a location field filled from a popup, and an
     * address text field. Confirm checks both fields and posts the new address to
     * USER_ADDRESS_URL. On success it adds the address locally without reloading the list.
     */
    private void createAddAddressDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_address_popup);
        dialog.setCancelable(true);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RelativeLayout selectCityLayout = dialog.findViewById(R.id.selectCityLayout);
        final TextView txtCityIcon = dialog.findViewById(R.id.txtCityIcon);
        final TextView txtCityName = dialog.findViewById(R.id.txtCityName);

        final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        final EditText txtValue = dialog.findViewById(R.id.txtValue);
        final AutoCompleteTextView actLocation = dialog.findViewById(R.id.actLocation);

        final Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        final Button btnCancel = dialog.findViewById(R.id.btnCancel);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface typeface_ICON = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        txtTitle.setTypeface(typeface);

        actLocation.setTypeface(typeface);
        txtValue.setTypeface(typeface);

        btnConfirm.setTypeface(typeface);
        btnCancel.setTypeface(typeface);
        txtCityName.setTypeface(typeface);

        txtCityIcon.setTypeface(typeface_ICON);

        txtTitle.setText(getString(R.string.NewAddress));
        // Shows an empty label when the city list is not loaded or does not contain the current
        // city.
        txtCityName.setText(getCityName(selectedCity.getValue()));

        // Puts the cursor at the end of whatever text the layout gives the field.
        txtValue.setSelection(txtValue.getText().length());

        selectCityLayout.setOnClickListener(view -> showCityPopup());

        // The callback rereads selectedCity and rewrites the label, so it can follow a city picked
        // in showCityPopup, which changes the value through setValue.
        selectedCity.setListener(() -> txtCityName.setText(getCityName(selectedCity.getValue())));

        // The keyboard is hidden first, and the field is filled only from the popup list, so its
        // text is a delivery location name that getLocationID can match.
        actLocation.setOnClickListener(view -> {

            Functions.hideKeyboard(actLocation, getBaseContext());

            final Dialog locationDialog = new Dialog(Addresses.this);
            locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            locationDialog.setContentView(R.layout.select_location_popup);
            locationDialog.setCancelable(true);

            locationDialog.getWindow().setGravity(Gravity.CENTER);
            locationDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            final EditText edSearch = locationDialog.findViewById(R.id.edSearch);
            final ListView listView = locationDialog.findViewById(R.id.listviewLocations);

            edSearch.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf"));

            // The choices are the delivery points of the city selected when the field is tapped,
            // so the field should be tapped again after a city change.
            final LocationListAdapter locationListAdapter = new LocationListAdapter(getLocationByCity(selectedCity.getValue()), Addresses.this);
            listView.setAdapter(locationListAdapter);

            edSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    locationListAdapter.filter(edSearch.getText().toString());

                }

            });

            // Copies the visible name from the row's own view, which keeps the text exactly equal
            // to a location name.
            listView.setOnItemClickListener((parent, v, position, id) -> {

                TextView txt = v.findViewById(R.id.txtLocation);

                actLocation.setText(txt.getText().toString());

                locationDialog.dismiss();

            });

            locationDialog.show();

        });

        btnCancel.setOnClickListener(view -> {

            if (dialog.isShowing())
                dialog.dismiss();

        });

        btnConfirm.setOnClickListener(view -> {

            if (Functions.isNetworkAccess(getBaseContext())) {

                // The location must match a delivery point with an ID above 0, so an unknown name
                // (-1), and an ID of 0 too, shows a toast and sends nothing.
                if (getLocationID(actLocation.getText().toString()) <= 0) {
                    Functions.showToast(getBaseContext(), getString(R.string.inputErrorLocation));
                    return;
                } else if (txtValue.getText().toString().length() <= 10) {
                    txtValue.setError(getString(R.string.inputErrorAddress));
                    return;
                }

                // The wait dialog is shown before queueing and closed first in both callbacks.
                waitDialog.show(getFragmentManager(), "");

                StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.USER_ADDRESS_URL,
                        response -> {

                            waitDialog.dismissAllowingStateLoss();

                            try {

                                JSONArray jsonArray = new JSONObject(response).getJSONArray("result");

                                // Checking for error node in json
                                if (jsonArray.getJSONObject(0).getString("error").equals("0")) {

                                    Address address = new Address();
                                    // The new address's ID comes from the server as address_ID;
                                    // the text fields supply the rest.
                                    address.setID(Integer.parseInt(jsonArray.getJSONObject(0).getString("address_ID")));
                                    address.setValue(txtValue.getText().toString());
                                    // The delivery ID is looked up again from the field's current
                                    // text, which is also the new entry's location name.
                                    address.setDeliveryID(getLocationID(actLocation.getText().toString()));
                                    address.setLocationName(actLocation.getText().toString());

                                    // Appended to the same list the adapter holds; when the list
                                    // has not been bound yet, SetElements binds it instead of
                                    // notifying.
                                    addressList.add(address);
                                    if (addressAdapter == null)
                                        SetElements();
                                    else
                                        addressAdapter.notifyDataSetChanged();

                                    if (addressList.size() > 0)
                                        noResultLayout.setVisibility(View.GONE);
                                    else
                                        noResultLayout.setVisibility(View.VISIBLE);

                                    // The dialog closes only on success; a server-reported error
                                    // leaves it open with the toast, so the user can correct the
                                    // input.
                                    dialog.dismiss();
                                } else {

                                    Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));

                                }

                            } catch (Exception e) {

                                // A reply that does not parse closes the dialog without a message,
                                // and nothing is added to the list.
                                if (dialog.isShowing())
                                    dialog.dismiss();

                            }

                        }, error -> {

                    waitDialog.dismissAllowingStateLoss();

                    // A network error shows Volley's message, which can be null, and closes the
                    // add dialog, so the input is lost.
                    Functions.showToast(getBaseContext(), error.getMessage());

                    if (dialog.isShowing())
                        dialog.dismiss();

                }) {
                    @Override
                    protected Map<String, String> getParams() {

                        SessionManager sessionManager = new SessionManager(getBaseContext());

                        Map<String, String> params = new HashMap<>();
                        params.put("add_edit_delete", "add");
                        params.put("users_ID", String.valueOf(sessionManager.getUserId()));
                        params.put("imei_code", sessionManager.getIMEI());
                        // The delivery ID is looked up again from the field when the body is
                        // built, so it matches the name checked above unless the text changes in
                        // between.
                        params.put("delivery_ID", String.valueOf(getLocationID(actLocation.getText().toString())));
                        params.put("address", txtValue.getText().toString());

                        return params;
                    }
                };

                stringRequest.setShouldCache(false);
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(stringRequest, "user_address_edit");
            } else {

                // Without network nothing is sent and the dialog stays open with its input.
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }

        });

        dialog.show();

    }

    /**
     * Shows a one-time highlight around the add button with fixed title and description text in
     * the light font.
     */
    private void ShowIntroTour() {

        Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        TapTargetView.showFor(this, TapTarget.forView(floatingActionButton, "\u0627\u0641\u0632\u0648\u062f\u0646 \u0622\u062f\u0631\u0633",
                "\u0627\u0632 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0622\u062f\u0631\u0633 \u0647\u0627\u06cc \u062a\u062d\u0648\u06cc\u0644 \u062c\u062f\u06cc\u062f ( \u0645\u0646\u0632\u0644\u060c \u0645\u062d\u0644 \u06a9\u0627\u0631 \u0648...) \u0631\u0627 \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u06cc\u062f.")
                .textColor(R.color.colorWhite)
                .textTypeface(typefaceLight)
                .drawShadow(true)
                .outerCircleColor(R.color.TourBack)
                .transparentTarget(true));

        // The tour is marked shown as soon as it is displayed, not when the user dismisses it, so
        // it appears at most once per session store even if it is closed at once.
        SessionManager sessionManager = new SessionManager(getBaseContext());
        sessionManager.setAddressTourShown(true);

    }

}
