/*
 * Shows the branches in AppConfig.BRANCH_LIST as map markers around the user's position, and
 * slides in a detail card for a tapped branch from which the user opens that branch's menu.
 * onCreate calls startMap, which requests the map only when GPS is available. onMapReady
 * configures the map and, once fine-location permission is held (at once or via
 * onRequestPermissionsResult), builds the location client and places the branch markers.
 * onConnected centers the camera and starts periodic updates that onLocationChanged uses to redraw
 * the user's marker. cardIsShown and lastBranchID are shared by the map and marker click handlers
 * to decide whether the card slides in, swaps branch or slides out.
 */
package me.ralrarex.onlinedelivery;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nornemex.toolbar.Toolbar;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.CircleImageView;

/**
 * The activity itself receives map readiness, location client connection events, location updates
 * and toolbar menu clicks, so every callback below runs against the same fields.
 */
public class NearestBranchs extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        Toolbar.OnMenuItemClickListener {

    /**
     * True while the branch card is shown or sliding in; it is set back to false as soon as a
     * slide-out starts, not when it ends.
     */
    private boolean cardIsShown = false;
    /**
     * ID of the branch whose details fill the card, or -1 when no card is shown; compared with a
     * tapped branch's ID so tapping the same branch again does not reload the card.
     */
    private int lastBranchID = -1;


    /**
     * Overlay inside the branch card, shown by setBranchDetails only for branches that are not
     * online.
     */
    private RelativeLayout offlineLayout;
    private TextView offlineText;
    /**
     * Replaces mainLayout when GPS is off; btnRetry runs startMap again and txtGpsSetting opens
     * the system location settings.
     */
    private RelativeLayout gpsOffLayout;
    private TextView txtGpsOff;
    private TextView txtGpsDescription;
    private TextView btnRetry;
    private TextView txtGpsSetting;

    private FrameLayout mainLayout;

    private LinearLayout branchLayout;
    private CardView branchCardView;
    private ImageView imgDiscount;
    private TextView txtDiscount;
    private CircleImageView imgBranch;
    private TextView txtBranchName;
    private LinearLayout rateLayout;
    private TextView txtRateIcon;
    private TextView txtRate;
    private TextView txtRateCount;
    private TextView txtBranchCategory;
    private LinearLayout distanceLayout;
    private TextView txtDistance;
    private TextView txtDistanceIcon;
    private TextView txtAddress;

    /**
     * Null until onMapReady runs; loadBranchsMarkers, onConnected and onLocationChanged all add
     * markers to it, so they rely on that callback having run first.
     */
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    /**
     * The single marker for the user's position; each update removes it and adds a new one rather
     * than moving it.
     */
    private Marker currLocationMarker;
    /**
     * Last known user position, null until a fix arrives; onConnected falls back to a fixed camera
     * target while it is null.
     */
    private LatLng CurrentLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated so vector drawables referenced from resources can be
        // loaded through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.nearest_branchs);
        // The view lookups must come before setFonts and startMap, which dereference the view
        // fields and would fail on nulls otherwise.
        initToolbar();
        initUI();
        setFonts();
        startMap();
        // Retry checks GPS again; if it is now available, the GPS-off panel is hidden and the map
        // is requested again.
        btnRetry.setOnClickListener(view -> startMap());
        // The settings screen returns no result here, so after turning GPS on the user comes back
        // and presses retry.
        txtGpsSetting.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    /**
     * getMapAsync calls onMapReady later on the main thread; the cast assumes R.id.map in the
     * layout is a SupportMapFragment.
     */
    private void startMap() {
        if (Functions.isGPSAvailable(getBaseContext())) {
            mainLayout.setVisibility(View.VISIBLE);
            gpsOffLayout.setVisibility(View.GONE);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } else {
            mainLayout.setVisibility(View.GONE);
            gpsOffLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view once; all other methods use these fields instead of calling findViewById
     * again.
     */
    private void initUI() {
        offlineLayout = findViewById(R.id.offlineLayout);
        offlineText = findViewById(R.id.offlineText);

        gpsOffLayout = findViewById(R.id.gpsOffLayout);
        txtGpsOff = findViewById(R.id.txtGpsOff);
        txtGpsDescription = findViewById(R.id.txtGpsDescription);
        btnRetry = findViewById(R.id.btnRetry);
        txtGpsSetting = findViewById(R.id.txtGpsSetting);

        mainLayout = findViewById(R.id.mainLayout);

        branchLayout = findViewById(R.id.branchLayout);
        branchCardView = findViewById(R.id.branchCardView);
        imgDiscount = findViewById(R.id.imgDiscount);
        txtDiscount = findViewById(R.id.txtDiscount);
        imgBranch = findViewById(R.id.imgBranch);
        txtBranchName = findViewById(R.id.txtBranchName);
        rateLayout = findViewById(R.id.rateLayout);
        txtRateIcon = findViewById(R.id.txtRateIcon);
        txtRate = findViewById(R.id.txtRate);
        txtRateCount = findViewById(R.id.txtRateCount);
        txtBranchCategory = findViewById(R.id.txtBranchCategory);
        distanceLayout = findViewById(R.id.distanceLayout);
        txtDistance = findViewById(R.id.txtDistance);
        txtDistanceIcon = findViewById(R.id.txtDistanceIcon);
        txtAddress = findViewById(R.id.txtAddress);
    }

    /**
     * Loads three fonts from the assets folder; the third one is applied only to txtRateIcon and
     * txtDistanceIcon, the rest of the views get the regular or light font.
     */
    private void setFonts() {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface typeFaceLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface narenjicons = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        offlineText.setTypeface(typeFace);
        txtGpsOff.setTypeface(typeFace);
        txtGpsDescription.setTypeface(typeFaceLight);
        btnRetry.setTypeface(typeFace);
        txtGpsSetting.setTypeface(typeFaceLight);
        txtBranchName.setTypeface(typeFace);
        txtDiscount.setTypeface(typeFace);
        txtRate.setTypeface(typeFace);
        txtRateCount.setTypeface(typeFaceLight);
        txtRateIcon.setTypeface(narenjicons);
        txtBranchCategory.setTypeface(typeFaceLight);
        txtAddress.setTypeface(typeFaceLight);
        txtDistanceIcon.setTypeface(narenjicons);
        txtDistance.setTypeface(typeFaceLight);
    }

    /**
     * Menu clicks reach onMenuItemClick only when the toolbar view exists in the layout; the title
     * is set either way.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        final TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface typeFace = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.NearestBranchs));
        toolbarTitle.setTypeface(typeFace);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Picks the rating badge background by band. For example 3.4 falls in the third band and gets
     * rate_background_normal_3_4, and 5.0 gets the 4_5 background. A rate of -1, which
     * setBranchDetails treats as not rated, fails every band and gets the not_rated background, as
     * does anything above 5.
     */
    private void setRateLayout(float rate, LinearLayout layout) {
        if (0.00f <= rate && rate <= 0.99) {
            layout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_normal_0_1));
        } else if (1.00f <= rate && rate <= 1.99) {
            layout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_normal_1_2));
        } else if (2.00f <= rate && rate <= 2.99) {
            layout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_normal_2_3));
        } else if (3.00f <= rate && rate <= 3.99) {
            layout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_normal_3_4));
        } else if (4.00f <= rate && rate <= 5.00f) {
            layout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_normal_4_5));
        } else {
            layout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_normal_not_rated));
        }
    }

    /**
     * Runs once the map fragment has a map; it may run again if the user presses retry.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.setTrafficEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Returning null from getInfoWindow keeps the default window frame and uses
        // getInfoContents only for its body, built from the marker's title and snippet.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {


                // Both fonts are loaded from assets every time an info window is built.
                Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
                Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
                LinearLayout info = new LinearLayout(getBaseContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getBaseContext());
                title.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
                title.setGravity(Gravity.CENTER);
                title.setTypeface(mediumTypeface);
                title.setText(marker.getTitle());

                info.addView(title);
                // The snippet row is added only when the snippet is non-empty. Branch markers
                // carry a trimmed service-time snippet, while the user's location marker has none,
                // so its window shows only the title.
                if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
                    TextView snippet = new TextView(getBaseContext());
                    snippet.setGravity(Gravity.CENTER);
                    snippet.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.HintTextColor));
                    snippet.setText(marker.getSnippet());
                    snippet.setTypeface(regularTypeface);
                    info.addView(snippet);
                }
                return info;
            }
        });
        // Tapping empty map hides the card if it is shown. The state is reset at once, so a marker
        // tap during the slide-out already treats the card as hidden.
        mMap.setOnMapClickListener(latLng -> {
            if (cardIsShown) {
                Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_right);

                // Fill-after keeps the card at its off-screen end position until onAnimationEnd
                // sets it to GONE.
                animation.setFillAfter(true);

                branchLayout.startAnimation(animation);

                cardIsShown = false;
                lastBranchID = -1;

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        branchLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
        // Finds the branch for the tapped marker by comparing the marker's ID with the IDs stored
        // in each Branch by loadBranchsMarkers. With no card shown, the card is filled and slides
        // in. If the card shows another branch, it slides out and then refills and slides in. If
        // it shows the same branch, nothing is animated.
        mMap.setOnMarkerClickListener(marker -> {
            for (int i = 0; i < AppConfig.BRANCH_LIST.size(); i++) {
                // The handler always returns true, which stops the map's default marker behavior,
                // so the info window has to be opened explicitly here.
                marker.showInfoWindow();
                if (marker.getId().equals(AppConfig.BRANCH_LIST.get(i).getMarkerID())) {
                    Animation in = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left);
                    Animation out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_right);
                    in.setFillAfter(true);
                    out.setFillAfter(true);
                    // Made visible before animating because a slide-out started by a map tap ends
                    // by setting the card to GONE.
                    branchLayout.setVisibility(View.VISIBLE);
                    if (!cardIsShown) {
                        lastBranchID = AppConfig.BRANCH_LIST.get(i).getID();
                        setBranchDetails(AppConfig.BRANCH_LIST.get(i));
                        branchLayout.startAnimation(in);
                        cardIsShown = true;
                    } else {
                        // Only a different branch triggers the swap; with lastBranchID equal to
                        // the tapped branch, the card is left as it is.
                        if (lastBranchID != AppConfig.BRANCH_LIST.get(i).getID()) {
                            branchLayout.startAnimation(out);
                            // A final copy of the index, because the anonymous listener below
                            // cannot capture the changing loop variable.
                            final int finalI = i;
                            out.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // lastBranchID changes only after the slide-out has finished,
                                    // and cardIsShown stays true for the whole swap.
                                    lastBranchID = AppConfig.BRANCH_LIST.get(finalI).getID();
                                    setBranchDetails(AppConfig.BRANCH_LIST.get(finalI));
                                    branchLayout.startAnimation(in);
                                    branchLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    }
                    return true;
                } else {
                    if (cardIsShown) {
                        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_right);
                        animation.setFillAfter(true);
                        branchLayout.startAnimation(animation);
                        cardIsShown = false;
                        lastBranchID = -1;
                    }
                }
            }
            return true;
        });
        // Without fine-location permission nothing else starts here: permission is requested with
        // code 501, and onRequestPermissionsResult builds the client and markers once it is
        // granted.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
            loadBranchsMarkers();
        } else {
            ActivityCompat.requestPermissions(NearestBranchs.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 501);
        }

    }

    /**
     * connect() returns at once; the result arrives later through onConnected or
     * onConnectionFailed on this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Must run after mMap is set. Latitude and longitude are stored as strings and parsed with
     * Float.parseFloat; a branch whose latitude or longitude is "." (the server's mark for no
     * location) gets no marker. Each new marker's ID is written back to its Branch, and the marker
     * click handler depends on that.
     */
    private void loadBranchsMarkers() {
        for (int i = 0; i < AppConfig.BRANCH_LIST.size(); i++) {
            if (AppConfig.BRANCH_LIST.get(i).getLatitude().equals(".") || AppConfig.BRANCH_LIST.get(i).getLongitude().equals(".")) {
                continue;
            }
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(Float.parseFloat(AppConfig.BRANCH_LIST.get(i).getLatitude()),
                    Float.parseFloat(AppConfig.BRANCH_LIST.get(i).getLongitude())));
            markerOptions.title(AppConfig.BRANCH_LIST.get(i).getName());
            markerOptions.snippet(AppConfig.BRANCH_LIST.get(i).getInfoServiceTime().trim());
            if (AppConfig.BRANCH_LIST.get(i).isOnline()) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.branch)));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.branch_off)));
            }
            Marker marker = mMap.addMarker(markerOptions);
            AppConfig.BRANCH_LIST.get(i).setMarkerID(marker.getId());
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // getLastLocation returns null when no fix is cached; then no user marker is added and the
        // camera uses the fixed target below.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lastLocation != null) {
            CurrentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            MarkerOptions currentLocationMarkerOptions = new MarkerOptions();
            currentLocationMarkerOptions.position(CurrentLocation);
            currentLocationMarkerOptions.title(getString(R.string.MyLocation));
            currentLocationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ml)));
            currLocationMarker = mMap.addMarker(currentLocationMarkerOptions);
        }
        // Updates are asked for every 5 seconds, never faster than every 3 seconds, at balanced
        // power accuracy, and are delivered to onLocationChanged.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        CameraPosition cameraPosition;
        // Both branches use the same zoom 14, bearing 90 and tilt 17; only the target differs
        // between the user's position and the fixed point.
        if (CurrentLocation != null) {
            cameraPosition = new CameraPosition.Builder()
                    .target(CurrentLocation)
                    .zoom(14)
                    .bearing(90)
                    .tilt(17)
                    .build();
        } else {
            LatLng defaultlocation = new LatLng(37.273061, 49.589107);
            cameraPosition = new CameraPosition.Builder()
                    .target(defaultlocation)
                    .zoom(14)
                    .bearing(90)
                    .tilt(17)
                    .build();
        }
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onLocationChanged(Location location) {
        // The previous marker is removed first so only one user-location marker exists on the map.
        if (currLocationMarker != null) {
            currLocationMarker.remove();
        }

        CurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(CurrentLocation);
        markerOptions.title(getString(R.string.MyLocation));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ml)));
        currLocationMarker = mMap.addMarker(markerOptions);
    }

    /**
     * Left empty: after a suspension, updates simply stop arriving and the last marker stays where
     * it is.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Left empty: on failure onConnected never runs, so the map keeps its branch markers with no
     * user marker and no camera move.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * The location updates and the client end with the screen, so a finished screen gets no more
     * updates.
     */
    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Code 501 matches the requests made in onMapReady and permissionNeededDialog. An empty
     * grantResults array, as when the request is interrupted, does nothing here: no client is
     * built and no dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 501) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                    loadBranchsMarkers();
                } else {
                    permissionNeededDialog();
                }
            }
        }
    }

    /**
     * A non-cancelable dialog, so the user has to choose. Confirm requests the permission again,
     * which leads back to onRequestPermissionsResult, and cancel closes this screen.
     */
    private void permissionNeededDialog() {
        final Dialog dialog = new Dialog(NearestBranchs.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_permission_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(layoutParams.width, layoutParams.height);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtValue = dialog.findViewById(R.id.txtValue);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface typeFaceBold = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");

        txtTitle.setTypeface(typeFaceBold);
        txtValue.setTypeface(typeFace);
        btnConfirm.setTypeface(typeFace);
        btnCancel.setTypeface(typeFace);

        btnConfirm.setOnClickListener(v -> {
            ActivityCompat.requestPermissions(NearestBranchs.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 501);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    /**
     * Only the home item closes the screen, but true is returned for every item, so every click
     * counts as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Fills the card for one branch; the marker handler calls it just before sliding the card in.
     */
    private void setBranchDetails(final Branch branch) {
        txtBranchName.setText(branch.getName());

        if (branch.isOnline()) {
            offlineLayout.setVisibility(View.GONE);
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            // bringToFront makes the offline overlay draw above the card's other children.
            offlineLayout.bringToFront();
        }

        // A distance of zero or less hides the distance row completely instead of showing an empty
        // value.
        if (branch.getDistance() > 0) {
            distanceLayout.setVisibility(View.VISIBLE);
            txtDistance.setText(branch.getDistanceText());
        } else {
            distanceLayout.setVisibility(View.GONE);
        }

        setRateLayout(branch.getBranchComments().getTotalRate(), rateLayout);
        // -1 marks a branch with no rating and is shown as "-.-"; any other value is printed as
        // is, for example 4.5 shows "4.5" on the 4_5 background.
        if (branch.getBranchComments().getTotalRate() == -1) {
            txtRate.setText("-.-");
        } else {
            txtRate.setText(String.valueOf(branch.getBranchComments().getTotalRate()));
        }

        txtRateCount.setText("(" + branch.getBranchComments().getCount() + ")");
        txtBranchCategory.setText(branch.getCategoryText());
        txtAddress.setText(branch.getAddress());

        // The image is loaded asynchronously. Volley's ImageLoader can call onResponse first with
        // a null bitmap when the image is not cached, which clears the previous branch's image,
        // and then again with the loaded bitmap. On error the blank-branch logo is shown.
        ImageCacheManager.getInstance().getImageLoader().get(branch.getImgURL(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                imgBranch.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                imgBranch.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.logo_for_blank_branches, null));
            }
        });

        // Clicks act only while cardIsShown is true, so a card that has started sliding out
        // ignores them. A click makes this branch the selected branch, empties the ordered food
        // list, restores this branch's saved bags and opens FoodsMenu.
        branchCardView.setOnClickListener(view -> {
            if (cardIsShown) {
                AppConfig.SELECTED_BRANCH = null;
                AppConfig.SELECTED_BRANCH = branch;

                AppConfig.ORDERED_FOOD_LIST.clear();

                AppConfig.BAGS.clear();
                // Bags are restored only when the database has a shopping bag for this branch ID;
                // otherwise BAGS stays empty after the clear above.
                if (new DatabaseHelper(getBaseContext()).branchHasShoppingBag(branch.getID())) {
                    AppConfig.BAGS.addAll(new DatabaseHelper(getBaseContext()).getShoppingBag(branch.getID()));
                }


                Intent intent = new Intent(getBaseContext(), FoodsMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The discount badge shows only for a positive maximum discount, for example 15 is shown
        // as "%15"; for zero or less both the text and the icon are hidden.
        if (branch.getCurrentMaxDiscount() > 0) {
            txtDiscount.setText("%" + branch.getCurrentMaxDiscount());
            txtDiscount.setVisibility(View.VISIBLE);
            imgDiscount.setVisibility(View.VISIBLE);
        } else {
            txtDiscount.setVisibility(View.GONE);
            imgDiscount.setVisibility(View.GONE);
        }

    }
}
