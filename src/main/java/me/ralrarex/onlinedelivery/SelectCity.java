/*
 * Lets the user pick a city from a list fetched from AppConfig.CITIES_URL and saves its ID through
 * SessionManager. getCities loads the list into the shared AppConfig.CITY_LIST, and setDefaultCity
 * then preselects the saved city or the first one. A dialog with a filter box lets the user pick
 * another. Continuing opens Branchs with the city ID, or, when launched with the "isDrawer" flag,
 * only closes; on both paths a running FoodsMenu is finished. A failed load shows a retry layout
 * whose button fetches again.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import me.ralrarex.adapters.CitiesAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.CityModel;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;

public class SelectCity extends AppCompatActivity {

    private RelativeLayout connectionProblemLayout, selectCityLayout;
    private TextView txtCaption, txtSelectCity, txtIcon, txtCityName, btnContinue;
    private Button btnRetry;

    /**
     * ID of the chosen city; 0 means none is chosen yet, which the continue button checks.
     */
    private int selectedID = 0;

    /**
     * Read from the intent's "isDrawer" extra, default false; when true, continuing does not open
     * Branchs.
     */
    private boolean isDrawer = false;
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_city);
        isDrawer = getIntent().getBooleanExtra("isDrawer", false);
        initUI();
        setFonts();
        getCities();

        selectCityLayout.setOnClickListener(v -> showPopup());
        // While no city is chosen (the list never loaded, or the saved city is not in it), the
        // city list opens instead of saving 0.
        btnContinue.setOnClickListener(v -> {
            if (selectedID == 0) {
                showPopup();
                return;
            }
            // The saved ID is what setDefaultCity reads on the next load.
            SessionManager sessionManager = new SessionManager(getBaseContext());
            sessionManager.setCityID(selectedID);
            if (!isDrawer) {
                Intent intent = new Intent(SelectCity.this, Branchs.class);
                Bundle bundle = new Bundle();
                bundle.putInt("city_id", selectedID);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                if (FoodsMenu.getInstance() != null)
                    FoodsMenu.getInstance().finish();
            }
            // On both paths a running FoodsMenu is finished before this screen closes.
            if (FoodsMenu.getInstance() != null)
                FoodsMenu.getInstance().finish();
            finish();
        });
        // Retry runs the whole fetch again, wait dialog included.
        btnRetry.setOnClickListener(v -> getCities());
    }

    private void initUI() {
        waitDialog = new WaitDialog();
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);
        selectCityLayout = findViewById(R.id.selectCityLayout);
        txtSelectCity = findViewById(R.id.txtSelectCity);
        txtIcon = findViewById(R.id.txtIcon);
        txtCityName = findViewById(R.id.txtCityName);
        btnContinue = findViewById(R.id.btnContinue);
    }

    private void setFonts() {
        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface ralrarexApp = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");
        txtSelectCity.setTypeface(iranSans);
        txtIcon.setTypeface(ralrarexApp);
        txtCityName.setTypeface(iranSans);
        btnContinue.setTypeface(iranSans);
        txtCaption.setTypeface(iranSans);
        btnRetry.setTypeface(iranSans);
    }

    /**
     * The wait dialog stays up until either callback dismisses it; dismissAllowingStateLoss lets
     * that happen even after the activity state was saved.
     */
    private void getCities() {
        waitDialog.show(getFragmentManager(), "");

        StringRequest strReq = new StringRequest(Request.Method.GET, AppConfig.CITIES_URL,
                response -> {
                    waitDialog.dismissAllowingStateLoss();
                    // Only a non-empty response that passes Functions.isJSONValid is used;
                    // anything else shows the retry layout.
                    if (response.length() > 0 && Functions.isJSONValid(response)) {
                        connectionProblemLayout.setVisibility(View.GONE);
                        SessionManager sessionManager = new SessionManager(getBaseContext());
                        // The raw response is stored in the session before it is parsed.
                        sessionManager.setCitiesJson(response);
                        try {
                            // Cleared first, so a retry or a repeat load does not append
                            // duplicates to the shared list.
                            AppConfig.CITY_LIST.clear();
                            JSONArray jsonArray = new JSONArray(response);
                            // Each element needs an int "id" and a "title"; a failure partway
                            // leaves the list partly filled, skips setDefaultCity and shows the
                            // retry layout.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                CityModel cityModel = new CityModel();
                                cityModel.setID(jsonArray.getJSONObject(i).getInt("id"));
                                cityModel.setName(jsonArray.getJSONObject(i).getString("title"));
                                AppConfig.CITY_LIST.add(cityModel);
                            }
                            setDefaultCity();
                        } catch (Exception e) {
                            connectionProblemLayout.setVisibility(View.VISIBLE);
                        }
                    } else
                        connectionProblemLayout.setVisibility(View.VISIBLE);
                },
                error -> {
                    waitDialog.dismissAllowingStateLoss();
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                });

        // With caching off and a retry count of 0, each request gets one try within
        // AppConfig.TIME_OUT_DURATION; it is queued under the tag "cities_list".
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "cities_list");
    }

    /**
     * A saved ID of 0 selects the first city; a nonzero ID is looked up and selected only if it is
     * in the list.
     */
    private void setDefaultCity() {
        SessionManager sessionManager = new SessionManager(SelectCity.this);
        int id = sessionManager.getCityID();
        if (id != 0) {
            for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
                if (AppConfig.CITY_LIST.get(i).getID() == id) {
                    selectedID = id;
                    txtCityName.setText(AppConfig.CITY_LIST.get(i).getName());
                    btnContinue.setText("مشاهده شعب " + AppConfig.CITY_LIST.get(i).getName());
                    break;
                }
            }
        } else {
            // With an empty list this throws, and the catch in getCities shows the retry layout.
            txtCityName.setText(AppConfig.CITY_LIST.get(0).getName());
            selectedID = AppConfig.CITY_LIST.get(0).getID();
            btnContinue.setText("مشاهده شعب " + AppConfig.CITY_LIST.get(0).getName());
        }
    }

    /**
     * Builds a new dialog on each call, listing AppConfig.CITY_LIST through a CitiesAdapter.
     */
    private void showPopup() {
        Dialog selectCityDialog = new Dialog(SelectCity.this);
        selectCityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectCityDialog.setContentView(R.layout.select_city_popup);
        selectCityDialog.setCancelable(true);
        selectCityDialog.getWindow().setGravity(Gravity.CENTER);
        selectCityDialog.getWindow().setLayout(FrameLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        EditText edSearch = selectCityDialog.findViewById(R.id.edSearch);
        ListView listviewCities = selectCityDialog.findViewById(R.id.listviewCities);

        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        edSearch.setTypeface(iranSans);

        CitiesAdapter citiesAdapter = new CitiesAdapter(AppConfig.CITY_LIST, SelectCity.this);
        listviewCities.setAdapter(citiesAdapter);

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = edSearch.getText().toString();
                citiesAdapter.filter(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The row id that the adapter reports is matched against city IDs; a match updates the
        // selection, the label and the button text, and the dialog closes either way.
        listviewCities.setOnItemClickListener((parent, view, position, id) -> {
            for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
                if (AppConfig.CITY_LIST.get(i).getID() == id) {
                    selectedID = (int) id;
                    txtCityName.setText(AppConfig.CITY_LIST.get(i).getName());
                    btnContinue.setText("مشاهده فروشگاه های " + AppConfig.CITY_LIST.get(i).getName());
                    break;
                }
            }
            selectCityDialog.dismiss();
        });

        selectCityDialog.show();
    }

}
