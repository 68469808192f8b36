/*
 * Loads one order's details from the server and shows its header fields and line items; the order
 * is chosen by the "order_id" intent extra. sendOrderDetailsRequest posts the user id, IMEI and
 * order id and shows a loading page while waiting. It then fills the text views from the first
 * object of the reply's "result" array and builds OrderContent items, which setDetails binds to
 * the recycler view together with five price strings. The request carries the tag
 * "order_details_req", which onDestroy cancels. The connection-problem layout and its retry button
 * appear when there is no network, the request fails or the reply cannot be parsed.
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

import me.ralrarex.adapters.OrderContentAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.OrderContent;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetails extends AppCompatActivity
		implements Toolbar.OnMenuItemClickListener
{
	private RecyclerView orderDetailsRecyclerView;

	private TextView txtOrderCodeText;
	private TextView txtOrderCode;
	private TextView txtBranchNameText;
	private TextView txtBranchName;
	private TextView txtDate, txtHour;
	private TextView txtOrderStatusText;
	private TextView txtOrderStatus;

	private RelativeLayout loadingPage;
	private RelativeLayout connectionProblemLayout;
	private TextView txtWait;
	private TextView txtCaption;
	private Button btnRetry;

	/**
	 * Stays 0 when the activity starts without extras, and Bundle.getInt also yields 0 for a
	 * missing key; that 0 is then sent as orders_ID.
	 */
	private int order_id;

	/**
	 * Each call to setDetails builds a new adapter over this list.
	 */
	private List<OrderContent> orderContentList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.order_details);

		Bundle extra = getIntent().getExtras();
		if (extra != null)
		{
			order_id = extra.getInt("order_id");
		}

		initToolbar();
		// Runs before setFonts and the request, because both dereference the views looked up here.
		initUI();

		setFonts();

		// Created before the first request because the response callback clears and refills it.
		orderContentList = new ArrayList<>();

		// Retries without a network check; if the device is still offline, the error callback
		// shows the problem layout again.
		btnRetry.setOnClickListener(v ->
		{
			sendOrderDetailsRequest();
		});

		if (Functions.isNetworkAccess(getBaseContext()))
		{
			// Hidden before the request; the callbacks show the problem layout again on failure.
			connectionProblemLayout.setVisibility(View.GONE);
			sendOrderDetailsRequest();
		}
		else
		{
			// With no network no request is sent, so the loading page is hidden and only the
			// problem layout remains.
			loadingPage.setVisibility(View.GONE);
			connectionProblemLayout.setVisibility(View.VISIBLE);
		}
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

	@Override
	protected void onDestroy()
	{
		// A reply still on its way must not reach the views of a closed screen.
		AppController.getInstance().getRequestQueue().cancelAll("order_details_req");
		super.onDestroy();
	}

	private void initUI()
	{
		Functions.setLocal();

		orderDetailsRecyclerView = findViewById(R.id.orderDetailsRecyclerView);

		txtOrderCodeText = findViewById(R.id.txtOrderCodeText);
		txtOrderCode = findViewById(R.id.txtOrderCode);
		txtBranchNameText = findViewById(R.id.txtBranchNameText);
		txtBranchName = findViewById(R.id.txtBranchName);
		txtDate = findViewById(R.id.txtDate);
		txtHour = findViewById(R.id.txtHour);
		txtOrderStatusText = findViewById(R.id.txtOrderStatusText);
		txtOrderStatus = findViewById(R.id.txtOrderStatus);

		loadingPage = findViewById(R.id.loadingPage);
		connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
		txtWait = findViewById(R.id.txtWait);
		txtCaption = findViewById(R.id.txtCaption);
		btnRetry = findViewById(R.id.btnRetry);
	}

	private void setFonts()
	{
		Typeface normalFont = Typeface
				.createFromAsset(getAssets(), "IRANSansMobile.ttf");
		Typeface boldFont = Typeface
				.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");
		Typeface mediumFont = Typeface
				.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

		txtOrderCodeText.setTypeface(normalFont);
		txtOrderCode.setTypeface(boldFont);
		txtBranchNameText.setTypeface(normalFont);
		txtBranchName.setTypeface(normalFont);
		txtDate.setTypeface(normalFont);
		txtHour.setTypeface(normalFont);
		txtOrderStatusText.setTypeface(mediumFont);
		txtOrderStatus.setTypeface(mediumFont);
		txtCaption.setTypeface(normalFont);
		txtWait.setTypeface(normalFont);
		btnRetry.setTypeface(boldFont);
	}

	private void initToolbar()
	{
		Toolbar toolbar = findViewById(R.id.toolbar);

		TextView toolbarTitle = findViewById(R.id.toolbarTitle);
		Typeface normalFont = Typeface
				.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

		toolbarTitle.setText(getString(R.string.OrderDetails));
		toolbarTitle.setTypeface(normalFont);

		if (toolbar != null)
			toolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	/**
	 * Creates a fresh adapter on each successful reply and passes the price strings on exactly as
	 * received; if the recycler view was not found, the items are parsed but not shown.
	 */
	private void setDetails(String price_real,
	                        String price_discount,
	                        String price_payable,
	                        String price_tax,
	                        String price_delivery)
	{
		OrderContentAdapter orderContentAdapter = new OrderContentAdapter(orderContentList,
				getBaseContext(),
				price_real,
				price_discount,
				price_payable,
				price_tax,
				price_delivery);
		if (orderDetailsRecyclerView != null)
		{
			orderDetailsRecyclerView.setHasFixedSize(true);

			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
			orderDetailsRecyclerView.setLayoutManager(linearLayoutManager);
			orderDetailsRecyclerView.setAdapter(orderContentAdapter);
		}
	}

	private void sendOrderDetailsRequest()
	{
		// Shown at the start of every attempt, including retries, and hidden first thing in both
		// callbacks.
		loadingPage.setVisibility(View.VISIBLE);

		StringRequest request = new StringRequest(Request.Method.POST,
				AppConfig.ORDER_DETAILS_URL,
				response -> {
					loadingPage.setVisibility(View.GONE);
					try
					{
						orderContentList.clear();
						// Only the first element of the array is read, for the status and every
						// field; an empty array throws into the catch.
						JSONArray jsonArray = new JSONObject(response).getJSONArray("result");
						// Any "error" value other than "0", for example "2", shows error_body as a
						// toast and leaves the views unchanged.
						if (jsonArray.getJSONObject(0).getString("error").equals("0"))
						{
							// Prices stay as strings exactly as the server sent them and are
							// passed to the adapter without parsing.
							String price_discount = jsonArray.getJSONObject(0).getString("price_discount");
							String price_real = jsonArray.getJSONObject(0).getString("price_real");
							String price_delivery = jsonArray.getJSONObject(0).getString("price_delivery");
							String price_payable = jsonArray.getJSONObject(0).getString("price_payable");
							String price_tax = jsonArray.getJSONObject(0).getString("price_tax");

							txtOrderStatus.setText(jsonArray.getJSONObject(0).getString("step_text"));
							txtDate.setText(jsonArray.getJSONObject(0).getString("date"));
							txtHour.setText(jsonArray.getJSONObject(0).getString("time"));
							// The order code shown is the id taken from the intent, not a field of
							// the reply.
							txtOrderCode.setText(String.valueOf(order_id));
							txtBranchName.setText(jsonArray.getJSONObject(0).getString("branchs_title_fa"));

							JSONArray foods = jsonArray.getJSONObject(0).getJSONArray("foods");
							// Each food entry must have "title_fa", "food_price", and integer
							// "foods_ID" and "count". A missing one aborts parsing in the catch
							// below, before the adapter is set.
							for (int i = 0; i < foods.length(); i++)
							{
								OrderContent orderContent = new OrderContent();
								orderContent.setTitle(foods.getJSONObject(i).getString("title_fa"));
								orderContent.setPrice(foods.getJSONObject(i).getString("food_price"));
								orderContentList.add(orderContent);

								FoodToOrder foodToOrder = new FoodToOrder();
								foodToOrder.setID(foods.getJSONObject(i).getInt("foods_ID"));
								foodToOrder.setCount(foods.getJSONObject(i).getInt("count"));
							}
							setDetails(
									price_real,
									price_discount,
									price_payable,
									price_tax,
									price_delivery);
						}
						else
						{
							Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0)
									.getString("error_body"));
						}
					}
					catch (Exception e)
					{
						// A reply that cannot be read is shown like a connection problem, with its
						// retry button.
						connectionProblemLayout.setVisibility(View.VISIBLE);
						return;
					}
					// Reached after success or an error code. Only the network error callback and
					// an unreadable reply leave the problem layout visible.
					connectionProblemLayout.setVisibility(View.GONE);
				}, error ->
		{
			// A network failure or timeout only swaps the loading page for the problem layout;
			// earlier content stays in the list and the views.
			loadingPage.setVisibility(View.GONE);
			connectionProblemLayout.setVisibility(View.VISIBLE);
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<>();
				// Unlike the news request, these fields are sent whether or not the session
				// reports a login.
				params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
				params.put("imei_code", String.valueOf(new SessionManager(getBaseContext()).getIMEI()));
				params.put("orders_ID", String.valueOf(order_id));
				return params;
			}
		};
		request.setShouldCache(false);
		// Zero retries with a backoff of 1.0 gives a single attempt, bounded by
		// AppConfig.TIME_OUT_DURATION milliseconds.
		request.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
		AppController.getInstance().addToRequestQueue(request, "order_details_req");
	}
}
