/*
 * Lists a user's saved delivery addresses in a RecyclerView in one of two modes fixed at
 * construction. In manage mode each card has delete and edit buttons. Each button opens a dialog
 * and posts to AppConfig.USER_ADDRESS_URL through the app's Volley queue. When the server replies
 * with error code "0", the code updates Addresses.addressList and the row. In select mode each
 * card shows the delivery price for the current order from the selected branch's price list.
 * Tapping the card stores the address in AppConfig's selection fields, optionally starts
 * PaymentType, and finishes the activity. City and location lookups read AppConfig.CITY_LIST,
 * AppConfig.DELIVERY_PRICE_LIST and AppConfig.SELECTED_BRANCH, and the edit dialog and both
 * pickers share one selectedCity holder.
 */
package me.ralrarex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Address;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.IntVariable;
import me.ralrarex.onlinedelivery.Addresses;
import me.ralrarex.onlinedelivery.PaymentType;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each adapter instance owns a single WaitDialog and a single selectedCity holder, and every row
 * and every dialog it opens reuses both. Rows are bound by position into addressList.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    /**
     * Used for resources, asset fonts, toasts and session reads; dialogs and navigation go through
     * activity instead.
     */
    final private Context context;
    /**
     * Hosts every dialog, supplies the fragment manager for the wait dialog, and is finished once
     * an address is chosen in select mode.
     */
    private final Activity activity;
    /**
     * Rows are read from this list by position, while delete and edit results are written to
     * Addresses.addressList.
     */
    private final List<Address> addressList;
    /**
     * Shown while a delete or edit request is in flight and dismissed in both the response and the
     * error callback. It is made non-cancelable in the constructor, so the user cannot close it
     * while the request runs.
     */
    private final WaitDialog waitDialog;
    /**
     * City whose delivery locations the location picker lists. Each edit dialog replaces its
     * listener, and the value carries over between dialogs when an address's location cannot be
     * found.
     */
    private final IntVariable selectedCity;
    /**
     * Order total compared with a delivery entry's allowFrom to decide whether the gift price
     * applies. With allowFrom 50000, a factorPrice of 60000 qualifies and 50000 does not, because
     * the test is strict.
     */
    private final int factorPrice;
    /**
     * When true, choosing an address also starts PaymentType before this activity finishes.
     */
    private final boolean fromShoppingBag;
    /**
     * True turns rows into selection cards showing delivery prices; false gives each row edit and
     * delete buttons.
     */
    private final boolean selectMode;

    public AddressAdapter(List<Address> addressList, Context context, Activity activity, boolean selectMode,
                          boolean fromShoppingBag, int factorPrice) {
        this.addressList = addressList;
        this.context = context;
        this.activity = activity;
        this.selectMode = selectMode;
        this.fromShoppingBag = fromShoppingBag;
        this.factorPrice = factorPrice;
        // Created once and shown with an empty tag for every request this adapter sends.
        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);
        // Starts from the city saved in the session; an edit dialog moves it to the city of its
        // address when that address's location is known.
        selectedCity = new IntVariable(new SessionManager(activity).getCityID());
    }

    /**
     * Looks up the card's views and applies fonts once, when the holder is created, so binding
     * only has to set text and listeners.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder {

        /**
         * Card root; its margins are set on every bind, and in select mode the whole card is
         * clickable.
         */
        CardView cardView;
        TextView txtLocation, txtAddress, txtLocationIcon, txtAddressIcon, txtDeliveryPrice;
        /**
         * Context used only to load the font assets and the address icon string.
         */
        final private Context vhContext;
        Button btnDelete, btnEdit;

        AddressViewHolder(View itemView, Context vhContext) {
            super(itemView);

            // Stored before findElements and setFonts run, because setFonts reads assets and
            // strings through it.
            this.vhContext = vhContext;
            // Find Views
            findElements();
            // Set Fonts
            setFonts();

        }

        private void findElements() {

            cardView = itemView.findViewById(R.id.addressCardView);
            txtLocationIcon = itemView.findViewById(R.id.txtLocationIcon);
            txtLocation = itemView.findViewById(R.id.txtLocation);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            txtAddressIcon = itemView.findViewById(R.id.txtAddressIcon);
            txtDeliveryPrice = itemView.findViewById(R.id.txtDeliveryPrice);
            btnEdit = itemView.findViewById(R.id.btnEditAddress);
            btnDelete = itemView.findViewById(R.id.btnDeleteAddress);

        }

        /**
         * Both typefaces are loaded from assets each time a holder is built. The address icon text
         * is set here because it is the same on every row, whereas the location icon is set on
         * each bind.
         */
        private void setFonts() {

            final Typeface font_IRANSans = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            final Typeface font_ralrarexApp = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");
            txtAddress.setTypeface(font_IRANSans);
            txtAddressIcon.setTypeface(font_ralrarexApp);
            btnEdit.setTypeface(font_IRANSans);
            btnDelete.setTypeface(font_IRANSans);
            txtLocation.setTypeface(font_IRANSans);
            txtLocationIcon.setTypeface(font_ralrarexApp);
            txtDeliveryPrice.setTypeface(font_IRANSans);
            txtAddressIcon.setText(vhContext.getString(R.string.AddressIcon));
        }

    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching lets RecyclerView add the view itself,
        // while the card still gets layout params from its container.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_cardview, parent, false);
        return new AddressViewHolder(v, context);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final AddressViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // The last row gets a 90dp bottom margin and every other row gets 5dp. Both branches set
        // all four margins because a holder keeps its layout params between binds. The dp values
        // are scaled by screen density and truncated by the int cast: at density 2.0, 8dp is 16px
        // and 90dp is 180px; at density 1.5, 5dp is 7.5 and becomes 7px.
        if (position == (addressList.size() - 1)) {
            // This cast needs the card's params to be LinearLayout.LayoutParams, so the card must
            // sit inside a LinearLayout in address_cardview; any other parent throws
            // ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
            Resources r = context.getResources();
            int leftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, r.getDisplayMetrics());
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            layoutParams.setMargins(leftRight, top, leftRight, bottom);
            holder.cardView.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
            Resources r = context.getResources();
            int leftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int topBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            layoutParams.setMargins(leftRight, topBottom, leftRight, topBottom);
            holder.cardView.setLayoutParams(layoutParams);
        }

        // Set Data
        holder.txtAddress.setText(addressList.get(position).getValue());
        holder.txtLocationIcon.setText(context.getString(R.string.LocationIcon));
        // In manage mode these are the only per-row texts; select mode sets the icon and location
        // again below.
        holder.txtLocation.setText(addressList.get(position).getLocationName());

        // Manage mode. The listeners here capture position as it was at bind time, so they act on
        // whichever index this row held when it was last bound.
        if (!selectMode) {

            // If Delete button clicked
            holder.btnDelete.setOnClickListener(view -> {

                // Network access is checked before the confirmation dialog opens; without access
                // only a toast appears.
                if (Functions.isNetworkAccess(context)) {

                    // Show delete confirmation popup
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.warning_popup);
                    dialog.setCancelable(true);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                    final TextView txtHeader = dialog.findViewById(R.id.txtHeader);
                    Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
                    Button btnCancel = dialog.findViewById(R.id.btnCancel);
                    final Typeface font_bold = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Medium.ttf");
                    Typeface font_regular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
                    txtTitle.setTypeface(font_regular);
                    btnConfirm.setTypeface(font_bold);
                    btnCancel.setTypeface(font_bold);
                    txtHeader.setTypeface(font_bold);
                    btnConfirm.setText(context.getString(R.string.Delete));
                    btnCancel.setText(context.getString(R.string.Cancel));
                    txtHeader.setText(context.getString(R.string.DeleteAddress));
                    txtTitle.setText(context.getString(R.string.DeleteAddressWarning));

                    btnConfirm.setOnClickListener(v -> {

                        // The confirmation closes before the request starts, so only the wait
                        // dialog stays on screen.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Shown through the activity's fragment manager and dismissed in whichever
                        // Volley callback runs.
                        waitDialog.show(activity.getFragmentManager(), "");

                        // Send to server
                        StringRequest strReqDelete = new StringRequest(Request.Method.POST,
                                AppConfig.USER_ADDRESS_URL, response -> {

                            // Dismissed first, so it closes on every path, including a body that
                            // fails to parse.
                            waitDialog.dismissAllowingStateLoss();

                            // The body must be an object with a "result" array whose first entry
                            // holds "error". A value of "0" means success, and any other value
                            // shows that entry's "error_body". A missing key or a malformed body
                            // falls into the catch, which shows the connection message instead.
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                JSONArray jsonArray = jsonObj.getJSONArray("result");

                                String error = jsonArray.getJSONObject(0).getString("error");
                                if (error.equals("0")) {

                                    // The removal uses the index captured at bind time.
                                    // notifyDataSetChanged then rebinds every row, so the
                                    // listeners pick up the shifted positions; a narrower notify
                                    // would leave later rows holding their old indexes.
                                    Addresses.addressList.remove(position);
                                    // The empty-state layout reappears once the last address is
                                    // gone. For example, deleting the only address leaves size 0
                                    // and makes noResultLayout visible.
                                    if (Addresses.addressList.size() > 0) {
                                        Addresses.noResultLayout.setVisibility(View.GONE);
                                    } else {
                                        Addresses.noResultLayout.setVisibility(View.VISIBLE);
                                    }
                                    notifyDataSetChanged();

                                } else {
                                    Functions.showToast(context, jsonArray.getJSONObject(0).
                                            getString("error_body"));
                                }

                            } catch (Exception ignored) {
                                Functions.showToast(context, context.getString(R.string.CantConnectToServer));
                            }

                        }, error -> {

                            waitDialog.dismissAllowingStateLoss();

                            Functions.showToast(context, error.getMessage());

                        }) {
                            // Volley calls this when it builds the POST body, so the address ID is
                            // read from addressList at send time rather than at click time.
                            @Override
                            protected Map<String, String> getParams() {
                                // Posting parameters
                                Map<String, String> params = new HashMap<>();
                                params.put("add_edit_delete", "delete");
                                params.put("users_ID", String.valueOf(new SessionManager(context).getUserId()));
                                params.put("imei_code", new SessionManager(context).getIMEI());
                                params.put("users_address_ID", String.valueOf(addressList.get(position).getID()));
                                return params;
                            }

                        };

                        // Adding request to request queue
                        strReqDelete.setShouldCache(false);
                        // A retry count of 0 means the delete is posted once and waits up to
                        // AppConfig.TIME_OUT_DURATION for a reply; Volley does not resend it after
                        // a timeout.
                        strReqDelete.setRetryPolicy(new DefaultRetryPolicy(
                                AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        ));
                        AppController.getInstance().addToRequestQueue(strReqDelete,
                                "user_address_delete");

                    });

                    btnCancel.setOnClickListener(v -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });

                    // The confirmation is cancelable, so tapping outside it or pressing back
                    // closes it without sending anything.
                    dialog.show();

                } else {

                    Functions.showToast(context, context.getString(R.string.InternetAccessError));

                }

            });

            // If Edit button clicked
            holder.btnEdit.setOnClickListener(view -> {

                // The edit dialog also opens only with network access, and the check runs again
                // when Confirm is pressed.
                if (Functions.isNetworkAccess(context)) {
                    // Show Edit popup
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Same dialog setup as the delete confirmation but with the edit layout. It
                    // stays open until a request finishes, the user cancels, or nothing has
                    // changed.
                    dialog.setContentView(R.layout.edit_address_popup);
                    dialog.setCancelable(true);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout selectCityLayout = dialog.findViewById(R.id.selectCityLayout);
                    TextView txtCityIcon = dialog.findViewById(R.id.txtCityIcon);
                    TextView txtCityName = dialog.findViewById(R.id.txtCityName);
                    TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                    final EditText txtValue = dialog.findViewById(R.id.txtValue);
                    final AutoCompleteTextView actLocation = dialog.findViewById(R.id.actLocation);
                    Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
                    Button btnCancel = dialog.findViewById(R.id.btnCancel);
                    final Typeface font_regular = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
                    Typeface font_ralrarex_app = Typeface.createFromAsset(activity.getAssets(), "narenjapp.ttf");
                    txtTitle.setTypeface(font_regular);
                    actLocation.setTypeface(font_regular);
                    txtValue.setTypeface(font_regular);
                    btnConfirm.setTypeface(font_regular);
                    btnCancel.setTypeface(font_regular);
                    txtCityName.setTypeface(font_regular);
                    txtCityIcon.setTypeface(font_ralrarex_app);
                    txtTitle.setText(activity.getString(R.string.EditAddress));
                    // Fields start from the stored address. The city label comes from the
                    // address's delivery entry and stays empty when the delivery ID matches no
                    // entry.
                    txtValue.setText(addressList.get(position).getValue());
                    txtCityName.setText(getCityNameByDeliveryID(addressList.get(position).getDeliveryID()));
                    actLocation.setText(addressList.get(position).getLocationName());
                    // Places the cursor at the end of the prefilled address text.
                    txtValue.setSelection(txtValue.getText().length());

                    // Select City
                    selectCityLayout.setOnClickListener(v -> showCityPopup());

                    // Set Selected City Callback code
                    selectedCity.setListener(() -> txtCityName.setText(getCityNameByCityID(selectedCity.getValue())));
                    // The picker starts from the city of the address being edited, as the dialog shows.
                    DeliveryPrice addressLocation = getAddressLocation(addressList.get(position).getDeliveryID());
                    // When the delivery ID has no entry, selectedCity keeps its previous value:
                    // either the session city or whatever an earlier dialog chose.
                    if (addressLocation != null)
                        selectedCity.setValue(addressLocation.getCityID());

                    // Snapshots of the starting text. Confirm compares the fields against them to
                    // skip the request when nothing changed.
                    final String value = txtValue.getText().toString();
                    final String locationName = actLocation.getText().toString();

                    // Tapping the location field opens a picker rather than relying on typing, and
                    // the keyboard is hidden before the picker appears.
                    actLocation.setOnClickListener(v -> {

                        Functions.hideKeyboard(actLocation, context);
                        // Show Location select popup
                        final Dialog locationDialog = new Dialog(activity);
                        locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        locationDialog.setContentView(R.layout.select_location_popup);
                        locationDialog.setCancelable(true);
                        locationDialog.getWindow().setGravity(Gravity.CENTER);
                        locationDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        EditText edSearch = locationDialog.findViewById(R.id.edSearch);
                        ListView listView = locationDialog.findViewById(R.id.listviewLocations);

                        Typeface font = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
                        edSearch.setTypeface(font);

                        // The list is built when the field is tapped and holds only the delivery
                        // entries of selectedCity's current value, so picking a city first changes
                        // the choices. A city with no entries gives an empty list.
                        final LocationListAdapter locationListAdapter = new LocationListAdapter(getLocationByCity(selectedCity.getValue()), activity);
                        listView.setAdapter(locationListAdapter);
                        edSearch.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Filters on each keystroke using the search field's full current
                                // text.
                                locationListAdapter.filter(edSearch.getText().toString());
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                        listView.setOnItemClickListener((adapterView, rowView, i, l) -> {
                            // The chosen row's visible name is copied into the field; Confirm
                            // later turns that name back into an ID with getLocationID.
                            actLocation.setText(((TextView) rowView.findViewById(R.id.txtLocation)).getText().toString());
                            locationDialog.dismiss();
                        });
                        locationDialog.show();
                    });

                    // Cancel discards any edits; neither the row nor Addresses.addressList is
                    // touched.
                    btnCancel.setOnClickListener(v -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });

                    btnConfirm.setOnClickListener(v -> {
                        // Network access is checked again because it may have dropped while the
                        // dialog was open; without it the dialog closes and a toast appears.
                        if (Functions.isNetworkAccess(context)) {
                            // A request is sent only if the address text or the location name
                            // differs from the snapshots; if neither changed, the dialog just
                            // closes.
                            if (!((txtValue.getText().toString()).equals(value)) || !(actLocation.getText().toString().equals(locationName))) {
                                // The location text must name an entry in DELIVERY_PRICE_LIST with
                                // a positive ID. getLocationID returns -1 for text that no entry
                                // matches, which fails this test.
                                if (getLocationID(actLocation.getText().toString()) > 0) {
                                    // The address must be longer than 10 characters: exactly 10
                                    // characters shows the field error, while 11 is accepted.
                                    if (txtValue.getText().toString().length() > 10) {
                                        waitDialog.show(activity.getFragmentManager(), "");

                                        // Send to server
                                        StringRequest strReqEdit = new StringRequest(Request.Method.POST,
                                                AppConfig.USER_ADDRESS_URL, response -> {

                                            // Dismissed first, so it closes whatever the outcome.
                                            waitDialog.dismissAllowingStateLoss();

                                            try {
                                                JSONObject jsonObj = new JSONObject(response);
                                                JSONArray jsonArray = jsonObj.getJSONArray("result");

                                                String error = jsonArray.getJSONObject(0).getString("error");
                                                if (error.equals("0")) {
                                                    // The visible row and the shared list entry are both
                                                    // updated in place, so the list is not refreshed.
                                                    // The stored delivery ID and location name become
                                                    // those of the chosen location.
                                                    holder.txtAddress.setText(txtValue.getText());
                                                    holder.txtLocation.setText(actLocation.getText().toString());
                                                    Addresses.addressList.get(position).setValue(txtValue.getText().toString());
                                                    Addresses.addressList.get(position).setDeliveryID(getLocationID(actLocation.getText().toString()));
                                                    Addresses.addressList.get(position).setLocationName(actLocation.getText().toString());
                                                    dialog.dismiss();
                                                } else {
                                                    dialog.dismiss();
                                                    Functions.showToast(context, jsonArray.getJSONObject(0).
                                                            getString("error_body"));
                                                }

                                            } catch (Exception ignored) {
                                                // A parse failure closes the edit dialog and shows
                                                // the connection message, leaving the row and the
                                                // stored address unchanged.
                                                dialog.dismiss();
                                                Functions.showToast(context, context.getString(R.string.CantConnectToServer));
                                            }

                                        }, error -> {

                                            waitDialog.dismissAllowingStateLoss();
                                            // Dismissed only if still showing, since the
                                            // cancelable dialog may already have been closed while
                                            // the request ran.
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            Functions.showToast(context, error.getMessage());

                                        }) {
                                            // Read at send time: the location ID is looked up
                                            // again from the field's text, and the address is sent
                                            // exactly as typed.
                                            @Override
                                            protected Map<String, String> getParams() {
                                                // Posting parameters
                                                Map<String, String> params = new HashMap<>();
                                                params.put("add_edit_delete", "edit");
                                                params.put("users_ID", String.valueOf(new SessionManager(context).getUserId()));
                                                params.put("imei_code", new SessionManager(context).getIMEI());
                                                params.put("users_address_ID", String.valueOf(addressList.get(position).getID()));
                                                params.put("delivery_ID", String.valueOf(getLocationID(actLocation.getText().toString())));
                                                params.put("address", txtValue.getText().toString());
                                                return params;
                                            }

                                        };

                                        // Adding request to request queue
                                        strReqEdit.setShouldCache(false);
                                        // No retries, so the edit is posted once and waits at most
                                        // AppConfig.TIME_OUT_DURATION for a reply.
                                        strReqEdit.setRetryPolicy(new DefaultRetryPolicy(
                                                AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                                        ));
                                        AppController.getInstance().addToRequestQueue(strReqEdit,
                                                "user_address_edit");
                                    } else {
                                        // The error appears on the field and the dialog stays open
                                        // for correction.
                                        txtValue.setError(context.getString(R.string.inputErrorAddress));
                                    }
                                } else {
                                    // Unknown location text keeps the dialog open and only shows a
                                    // toast.
                                    Functions.showToast(context, context.getString(R.string.inputErrorLocation));
                                }
                            } else {
                                dialog.dismiss();
                            }
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Functions.showToast(context, context.getString(R.string.InternetAccessError));
                        }
                    });

                    dialog.show();

                } else {

                    Functions.showToast(context, context.getString(R.string.InternetAccessError));

                }

            });

        } else {

            // Select mode: the edit button is relabelled as the select button and delete is
            // hidden. INVISIBLE rather than GONE keeps the hidden button's space in the layout.
            final Typeface font_bold = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Medium.ttf");

            holder.btnEdit.setTypeface(font_bold);
            holder.txtLocationIcon.setText(context.getString(R.string.LocationIcon));
            holder.txtLocation.setText(addressList.get(position).getLocationName());
            holder.txtDeliveryPrice.setVisibility(View.VISIBLE);
            // The price line has three outcomes: a positive price with the currency label; Free
            // when the computed price is 0; or the unsupported message when the selected branch
            // has no valid entry for this delivery ID. For example, gift 0, allowFrom 50000 and
            // factorPrice 60000 compute 0 and show Free, while factorPrice 40000 shows the entry's
            // own price instead.
            if (supportedAddress(addressList.get(position).getDeliveryID())) {
                // getDeliveryPriceForOrder is reached only after supportedAddress succeeded, so
                // getDelivery finds the entry here.
                if (getDeliveryPriceForOrder(addressList.get(position).getDeliveryID()) > 0) {
                    holder.txtDeliveryPrice.setText(context.getString(R.string.DeliveryPrice) + " " +
                            Functions.SplitMoney(getDeliveryPriceForOrder(addressList.get(position).getDeliveryID())) +
                            context.getString(R.string.Currency));
                } else {
                    holder.txtDeliveryPrice.setText(context.getString(R.string.DeliveryPrice) + " "
                            + context.getString(R.string.Free));
                }
            } else {
                holder.txtDeliveryPrice.setText(context.getString(R.string.NotSupportedLocation));
            }
            holder.btnDelete.setVisibility(View.INVISIBLE);
            holder.btnEdit.setText(context.getString(R.string.SelectAddress));

            holder.btnEdit.setOnClickListener(view -> {

                // Selection requires the branch to serve this delivery ID. A near address is taken
                // at once, a far one asks for confirmation first, and an unserved one shows the
                // out-of-range notice.
                if (supportedAddress(addressList.get(position).getDeliveryID())) {

                    if (isAddressNear(addressList.get(position).getDeliveryID())) {

                        // These static fields carry the choice to later screens, and all three are
                        // set before the activity finishes.
                        AppConfig.SELECTED_LOCATION = addressList.get(position).getDeliveryID();
                        AppConfig.SELECTED_ADDRESS_ID = addressList.get(position).getID();
                        AppConfig.SELECTED_ADDRESS_STRING = addressList.get(position).getValue();
                        // Coming from the shopping bag, PaymentType starts before this activity
                        // finishes, so the user moves on to payment.
                        if (fromShoppingBag) {
                            Intent paymentType = new Intent(activity, PaymentType.class);
                            activity.startActivity(paymentType);
                        }
                        activity.finish();

                    } else {
                        showDistancePopup(position);
                    }

                } else {
                    showNotInRangePopup();
                }

            });

            // If cardview clicked
            holder.cardView.setOnClickListener(view -> {

                // The whole card repeats the select button's logic, so a tap on either chooses the
                // address.
                if (supportedAddress(addressList.get(position).getDeliveryID())) {

                    if (isAddressNear(addressList.get(position).getDeliveryID())) {

                        AppConfig.SELECTED_LOCATION = addressList.get(position).getDeliveryID();
                        AppConfig.SELECTED_ADDRESS_ID = addressList.get(position).getID();
                        AppConfig.SELECTED_ADDRESS_STRING = addressList.get(position).getValue();
                        if (fromShoppingBag) {
                            Intent paymentType = new Intent(activity, PaymentType.class);
                            activity.startActivity(paymentType);
                        }
                        activity.finish();

                    } else {
                        showDistancePopup(position);
                    }

                } else {
                    showNotInRangePopup();
                }

            });

        }


    }

    /**
     * Linear search of AppConfig.CITY_LIST that returns the first matching name, or an empty
     * string when no city has that ID.
     */
    private String getCityNameByCityID(int cityID) {
        for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
            if (AppConfig.CITY_LIST.get(i).getID() == cityID) {
                return AppConfig.CITY_LIST.get(i).getName();
            }
        }
        return "";
    }

    /**
     * Maps a delivery entry to a city name in two steps: delivery ID to city ID through
     * DELIVERY_PRICE_LIST, then city ID to name. A failure at either step yields an empty string.
     */
    private String getCityNameByDeliveryID(int deliveryID) {
        for (int i = 0; i < AppConfig.DELIVERY_PRICE_LIST.size(); i++) {
            if (AppConfig.DELIVERY_PRICE_LIST.get(i).getID() == deliveryID) {
                return getCityNameByCityID(AppConfig.DELIVERY_PRICE_LIST.get(i).getCityID());
            }
        }
        return "";
    }

    /**
     * Opens a searchable list of every city and writes the pick to selectedCity. The open edit
     * dialog has registered a listener on selectedCity that renames its city label.
     */
    private void showCityPopup() {
        // Show City select popup
        final Dialog cityDialog = new Dialog(activity);
        cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cityDialog.setContentView(R.layout.select_city_popup);
        cityDialog.setCancelable(true);
        cityDialog.getWindow().setGravity(Gravity.CENTER);
        cityDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EditText edSearch = cityDialog.findViewById(R.id.edSearch);
        ListView listView = cityDialog.findViewById(R.id.listviewCities);

        Typeface font = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
        edSearch.setTypeface(font);

        final CitiesAdapter citiesAdapter = new CitiesAdapter(AppConfig.CITY_LIST, activity);
        listView.setAdapter(citiesAdapter);
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                citiesAdapter.filter(edSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The click's row id l is matched against the city IDs, so selectedCity changes only when
        // l equals an existing city's ID; otherwise the dialog just closes. The long is narrowed
        // to int only after the match.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            for (int j = 0; j < AppConfig.CITY_LIST.size(); j++) {
                if (AppConfig.CITY_LIST.get(j).getID() == l) {
                    selectedCity.setValue((int) l);
                    break;
                }
            }
            cityDialog.dismiss();
        });
        cityDialog.show();
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only at the position it was created for. Margins and listeners are still set on every bind.
     */
    @Override
    public int getItemViewType(final int position) {
        return position;
    }


    @Override
    public int getItemCount() {
        return addressList.size();
    }

    // Get list of locations that belongs to city
    private List<DeliveryPrice> getLocationByCity(int cityID) {

        // A new list of the DELIVERY_PRICE_LIST entries for the city, kept in that list's order;
        // it is empty when none match.
        List<DeliveryPrice> locations = new ArrayList<>();

        for (int i = 0; i < AppConfig.DELIVERY_PRICE_LIST.size(); i++) {
            if (AppConfig.DELIVERY_PRICE_LIST.get(i).getCityID() == cityID) {
                locations.add(AppConfig.DELIVERY_PRICE_LIST.get(i));
            }
        }

        return locations;
    }

    // Check if address is within DISTANCE_ALERT (4000) metres of the selected branch
    private boolean isAddressNear(int deliveryID) {
        // Coordinates come from the global DELIVERY_PRICE_LIST, not from the selected branch's own
        // list.
        DeliveryPrice deliveryPrice = getAddressLocation(deliveryID);
        int aerialDistance = 0;
        if (deliveryPrice != null) {
            // The branch's coordinates are stored as strings and parsed here; a non-numeric value
            // throws NumberFormatException.
            aerialDistance = (int) Functions.getDistance(deliveryPrice.getLatitude(), deliveryPrice.getLongitude(),
                    Double.parseDouble(AppConfig.SELECTED_BRANCH.getLatitude()),
                    Double.parseDouble(AppConfig.SELECTED_BRANCH.getLongitude()));
        }
        // True means the address is within 4000 metres of the selected branch, the distance
        // Functions.getDistance returns. When the delivery entry is unknown the distance stays 0,
        // so the address counts as near. The int cast truncates, so 4000.9 becomes 4000 and still
        // passes.
        return (aerialDistance <= AppConfig.DISTANCE_ALERT);
    }

    // Show popup for address not in delivery range
    @SuppressLint({"InflateParams", "CutPasteId"})
    private void showNotInRangePopup() {

        // Tells the user that the selected branch, named in the description, does not serve this
        // address. It changes no state.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.address_not_in_range_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        final TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        final TextView txtOk = dialog.findViewById(R.id.txtOk);
        final Typeface font_regular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        final Typeface font_ralrarexApp = Typeface.createFromAsset(context.getAssets(), "narenjapp.ttf");
        txtIcon.setTypeface(font_ralrarexApp);
        txtTitle.setTypeface(font_regular);
        txtDescription.setTypeface(font_regular);
        txtOk.setTypeface(font_regular);
        // The branch name fills the warning string's format argument.
        txtDescription.setText(context.getString(R.string.addressNotInRangeWarning, AppConfig.SELECTED_BRANCH.getName()));

        txtOk.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();

    }

    // Show popup for distance warning
    @SuppressLint({"InflateParams", "CutPasteId"})
    private void showDistancePopup(int position) {

        // Asks the user to confirm a far address. OK performs the same selection as for a near
        // address, and No just closes the dialog.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.address_distance_warning_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        final TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        final TextView txtOk = dialog.findViewById(R.id.txtOk);
        final TextView txtNo = dialog.findViewById(R.id.txtNo);
        final Typeface font_regular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        final Typeface font_ralrarexApp = Typeface.createFromAsset(context.getAssets(), "narenjapp.ttf");
        txtIcon.setTypeface(font_ralrarexApp);
        txtTitle.setTypeface(font_regular);
        txtDescription.setTypeface(font_regular);
        txtNo.setTypeface(font_regular);
        txtOk.setTypeface(font_regular);

        txtNo.setOnClickListener(view -> dialog.dismiss());

        txtOk.setOnClickListener(view -> {
            dialog.dismiss();
            // The row is read by the position passed in from the click handler.
            AppConfig.SELECTED_LOCATION = addressList.get(position).getDeliveryID();
            AppConfig.SELECTED_ADDRESS_ID = addressList.get(position).getID();
            AppConfig.SELECTED_ADDRESS_STRING = addressList.get(position).getValue();
            if (fromShoppingBag) {
                Intent paymentType = new Intent(activity, PaymentType.class);
                activity.startActivity(paymentType);
            }
            activity.finish();
        });

        dialog.show();

    }

    // Return No. of locationID by given location name
    private int getLocationID(String locationName) {
        // Matches by exact location text across all cities and returns the first entry's ID, so
        // when two entries share a name the earlier one wins. Returns -1 when nothing matches.
        for (int i = 0; i < AppConfig.DELIVERY_PRICE_LIST.size(); i++) {
            if (AppConfig.DELIVERY_PRICE_LIST.get(i).getLocation().equals(locationName)) {
                return AppConfig.DELIVERY_PRICE_LIST.get(i).getID();
            }
        }
        return -1;
    }

    // Return location object by given DeliveryID
    private DeliveryPrice getAddressLocation(int deliveryID) {
        // Returns null when no entry has the ID; both callers check for null before using the
        // result.
        for (int i = 0; i < AppConfig.DELIVERY_PRICE_LIST.size(); i++) {
            if (AppConfig.DELIVERY_PRICE_LIST.get(i).getID() == deliveryID) {
                return AppConfig.DELIVERY_PRICE_LIST.get(i);
            }
        }
        return null;
    }

    // Get Delivery price for order
    private int getDeliveryPriceForOrder(int deliveryID) {
        // The selected branch must hold an entry for deliveryID, which supportedAddress confirms
        // before every call. A gift below 0 disables the gift. Otherwise the gift price applies
        // once factorPrice exceeds allowFrom: with gift 0 and allowFrom 50000, a factorPrice of
        // 50001 gives 0, while 50000 gives the parsed price.
        DeliveryPrice deliveryPrice = getDelivery(deliveryID);
        // Check if order is qualified for free delivery
        if (deliveryPrice.getGift() >= 0 && deliveryPrice.getAllowFrom() < factorPrice) {
            // Order is qualified for free delivery
            return deliveryPrice.getGift();
        } else {
            // Order is not qualified for free delivery; the price's trailing currency word is
            // stripped before parsing, as in supportedAddress
            return Integer.parseInt(deliveryPrice.getPrice().replace("تومان", "").trim());
        }
    }

    // Get delivery entry of the selected branch by delivery ID
    private DeliveryPrice getDelivery(int deliveryID) {
        // Searches only the selected branch's delivery list, unlike getAddressLocation, which
        // searches the global list. Returns null when nothing matches.
        for (int i = 0; i < AppConfig.SELECTED_BRANCH.getDeliveryPriceList().size(); i++) {
            if (AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i).getID() == deliveryID) {
                return AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i);
            }
        }
        return null;
    }

    // Check if given address belongs to given selected branch or not
    private boolean supportedAddress(int deliveryID) {
        // An entry counts as supported when its price, with the currency word and surrounding
        // spaces removed, parses to 0 or more; a negative price makes it unsupported. A price of
        // 5000 followed by the currency word parses to 5000 and passes, while a non-numeric price
        // throws NumberFormatException.
        for (int i = 0; i < AppConfig.SELECTED_BRANCH.getDeliveryPriceList().size(); i++) {
            if (AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i).getID() == deliveryID) {
                if (Integer.parseInt(AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i).getPrice().
                        replace("تومان", "").trim()) > -1) {
                    return true;
                }
            }
        }

        // Also reached when the branch has no entry with that delivery ID at all.
        return false;
    }
}
