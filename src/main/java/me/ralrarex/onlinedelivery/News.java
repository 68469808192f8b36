/*
 * Fetches the news list from the server in one POST and shows it in a recycler view, switching
 * between the main layout and a connection-problem layout with a retry button. onCreate must call
 * initUI before setFonts and getNews, because both use the views and the list that initUI assigns.
 * getNews shows a blocking wait dialog and parses the reply into newsList. On success it calls
 * setElements to bind the list; every failure path dismisses the dialog and shows the problem
 * layout instead. onResume and onPause report this screen to AppController as the running
 * activity.
 */
package me.ralrarex.onlinedelivery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.NewsAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class News extends AppCompatActivity
		implements Toolbar.OnMenuItemClickListener
{
	/**
	 * Non-cancelable dialog shown for each request; both callbacks dismiss it with
	 * dismissAllowingStateLoss, so a reply arriving after the activity saved its state does not
	 * throw.
	 */
	private WaitDialog waitDialog;

	private RecyclerView newsRecyclerView;
	/**
	 * Filled in place by getNews and handed to the adapter; the type is fully qualified because
	 * the domain class shares this activity's name.
	 */
	private List<me.ralrarex.classes.News> newsList;
	private NewsAdapter newsAdapter;

	private RelativeLayout connectionProblemLayout;
	private RelativeLayout mainLayout;

	private TextView txtCaption;
	private Button btnRetry;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.news);

		initToolbar();

		initUI();
		setFonts();
		// Without network no request is sent, and the problem layout is shown straight away.
		if (Functions.isNetworkAccess(getBaseContext()))
			getNews();
		else
		{
			connectionProblemLayout.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		}

		// The retry button does nothing while the device is still offline; the problem layout
		// stays until a request succeeds.
		btnRetry.setOnClickListener(v ->
		{
			if (Functions.isNetworkAccess(getBaseContext()))
				getNews();
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppController.activityResumed();
		AppController.setRunningActivity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppController.activityPaused();
		AppController.setRunningActivity(null);
	}

	private void initUI()
	{
		Functions.setLocal();

		newsList = new ArrayList<>();
		waitDialog = new WaitDialog();
		waitDialog.setCancelable(false);

		newsRecyclerView = findViewById(R.id.newsRecyclerView);
		connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
		mainLayout = findViewById(R.id.mainLayout);
		txtCaption = findViewById(R.id.txtCaption);
		btnRetry = findViewById(R.id.btnRetry);
	}

	private void setFonts()
	{
		Typeface normalFont = Typeface
				.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
		Typeface lightFont = Typeface
				.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

		txtCaption.setTypeface(normalFont);
		btnRetry.setTypeface(lightFont);
	}

	private void getNews()
	{
		waitDialog.show(getFragmentManager(), "");
		StringRequest request = new StringRequest(Request.Method.POST,
				AppConfig.NEWS_URL,
				response -> {
					waitDialog.dismissAllowingStateLoss();
					try
					{
						// Cleared before parsing so that a retry replaces the earlier items
						// instead of appending to them.
						newsList.clear();
						JSONArray jsonArray = new JSONObject(response).getJSONArray("result");
						// Only an "error" string of exactly "0" counts as success; any other
						// value, for example "1", shows the server's error_body as a toast and the
						// problem layout.
						if (jsonArray.getJSONObject(0).getString("error").equals("0"))
						{
							JSONArray events = jsonArray.getJSONObject(0).getJSONArray("events");
							for (int i = 0; i < events.length(); i++)
							{
								me.ralrarex.classes.News news = new me.ralrarex.classes.News();
								news.setTitle(events.getJSONObject(i).getString("Title"));
								news.setDate(events.getJSONObject(i).getString("Date"));
								news.setImageUrl(events.getJSONObject(i).getString("thumbnailUrl"));
								news.setUrl(events.getJSONObject(i).getString("url"));
								// Each event needs all five keys, with "seen" as a boolean; a
								// missing or mistyped key throws into the catch below, which shows
								// the problem layout.
								news.setSeen(events.getJSONObject(i).getBoolean("seen"));
								newsList.add(news);
							}

							setElements();

							connectionProblemLayout.setVisibility(View.GONE);
							mainLayout.setVisibility(View.VISIBLE);
							// Clears the static unread counter in Branchs once the list has
							// loaded.
							Branchs.unreadNewsCount = 0;
						}
						else
						{
							connectionProblemLayout.setVisibility(View.VISIBLE);
							mainLayout.setVisibility(View.GONE);
							Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0)
									.getString("error_body"));
						}
					}
					catch (Exception e)
					{
						connectionProblemLayout.setVisibility(View.VISIBLE);
						mainLayout.setVisibility(View.GONE);
					}
				}, error ->
		{
			waitDialog.dismissAllowingStateLoss();
			connectionProblemLayout.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<>();
				// A logged-out user sends an empty body; the user id and IMEI are added only when
				// the session reports a login.
				if (new SessionManager(getBaseContext()).isLoggedIn())
				{
					params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
					params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
				}
				return params;
			}
		};
		request.setShouldCache(false);
		// Zero retries with a backoff of 1.0 means a single attempt, which fails after
		// AppConfig.TIME_OUT_DURATION milliseconds.
		request.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
		AppController.getInstance().addToRequestQueue(request, "get_news");
	}

	/**
	 * The adapter is built only on the first successful load; later loads reattach the same
	 * instance, and setAdapter makes the view rebind from it.
	 */
	private void setElements()
	{
		if (newsAdapter == null)
			newsAdapter = new NewsAdapter(newsList, News.this);

		if (newsRecyclerView == null)
			newsRecyclerView = findViewById(R.id.newsRecyclerView);
		newsRecyclerView.setHasFixedSize(true);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
		newsRecyclerView.setLayoutManager(linearLayoutManager);
		newsRecyclerView.setAdapter(newsAdapter);
	}

	private void initToolbar()
	{
		Toolbar toolbar = findViewById(R.id.toolbar);

		TextView toolbarTitle = findViewById(R.id.toolbarTitle);
		Typeface normalFont = Typeface
				.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

		toolbarTitle.setText(getString(R.string.News));
		toolbarTitle.setTypeface(normalFont);

		if (toolbar != null)
			toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Every menu item is reported as handled, but only the home item closes the screen.
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
