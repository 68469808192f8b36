/*
 * Shows an animated logo while it fetches the city list, and after a fixed delay it routes the
 * user and then closes itself. Logged-in users without a city go to SelectCity, users with a city
 * go to Branchs with a city_id extra, and anyone not logged in goes to ApplicationIntro. A
 * successful cities response is saved in SessionManager and refills AppConfig.CITY_LIST; failures
 * are ignored, and the routing does not wait for the response. A device id is stored once if none
 * is saved yet.
 */
package me.ralrarex.onlinedelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import java.io.IOException;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.CityModel;
import me.ralrarex.classes.Functions;

import org.json.JSONArray;

public class Splash extends AppCompatActivity {

    private GifImageView LogoGif;
    private TextView     txtText;
    /**
     * Created in onCreate and used again in onDestroy to cancel the pending route.
     */
    private Handler      handler;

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
        // A splash left before the delay drops its pending route, so it starts no screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void setStatusBarTranslucent() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        initUI();

        handler=new Handler();
        // Routing runs after 4.5 s whether or not the cities request has finished, unless the
        // splash is destroyed first.
        handler.postDelayed(this::runApp,4500);

        // The id is generated only when none is stored, so it stays the same across launches.
        if(new SessionManager(this).getIMEI().length() == 0){
            new SessionManager(this).setIMEI(Functions.getUniqueID(Splash.this));
        }
    }

    /**
     * The cities request starts before any view setup, so it runs during the splash delay.
     */
    private void initUI(){
        getCities();

        setStatusBarTranslucent();
        Functions.setLocal();
        txtText=findViewById(R.id.txtText);
        LogoGif=findViewById(R.id.LogoGif);
        Typeface font=Typeface.createFromAsset(getAssets(),"IRANSansMobile_Light.ttf");
        txtText.setTypeface(font);

        try {
            // Shows the logo from frame 1 and plays it once; if the asset cannot be read, the
            // error is only logged and no image is shown.
            GifDrawable gifFromAssets = new GifDrawable(getAssets(), "gif/logo_reveal.gif");
            gifFromAssets.seekToFrame(1); gifFromAssets.setLoopCount(1);
            LogoGif.setImageDrawable(gifFromAssets);
        }catch (IOException e){e.printStackTrace();}
    }


    /**
     * Sends a GET with no caching, no retries and the app-wide timeout, tagged "cities_list" in
     * the shared request queue.
     */
    private void getCities(){
        StringRequest strReq = new StringRequest(Request.Method.GET, AppConfig.CITIES_URL, new Response.Listener<String>(){
            @Override
            public void onResponse(String response){
                // Empty or invalid responses change nothing, so the previously saved cities and
                // CITY_LIST stay as they were.
                if(response.length() > 0 && Functions.isJSONValid(response)){
                    SessionManager sessionManager=new SessionManager(getBaseContext());
                    sessionManager.setCitiesJson(response);

                    try{
                        // The list is cleared before parsing; if an entry fails, the cities parsed
                        // before it remain while the full JSON is already saved.
                        AppConfig.CITY_LIST.clear();
                        JSONArray citiesList = new JSONArray(response);

                        for(int i=0;i<citiesList.length();i++){
                            CityModel cityModel = new CityModel();
                            cityModel.setID(citiesList.getJSONObject(i).getInt("id"));
                            cityModel.setName(citiesList.getJSONObject(i).getString("title"));
                            AppConfig.CITY_LIST.add(cityModel);
                        }
                    }
                    catch (Exception ignored){}
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){}
        });

        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(strReq,"cities_list"); // Adding request to request queue
    }

    /**
     * Runs once from the delayed post and finishes the splash after starting the next screen, so
     * Back does not return to it.
     */
    private void runApp(){
        if(new SessionManager(getApplicationContext()).isLoggedIn()){
            int userCityID = new SessionManager(Splash.this).getCityID();

            if(userCityID == 0){ // no city selected yet
                startActivity(new Intent(Splash.this,SelectCity.class));
            }

            else{
                Intent  branchsActivity    = new Intent(Splash.this,Branchs.class);
                Bundle  gotoBranchsActivity= new Bundle();
                gotoBranchsActivity.putInt("city_id",userCityID);
                branchsActivity.putExtras(gotoBranchsActivity);
                startActivity(branchsActivity);
            }
        }

        else{
            startActivity(new Intent(Splash.this,ApplicationIntro.class));
        }

        finish();
    }

}
