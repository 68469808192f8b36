/*
 * Shows a scrollable list of foods parsed from a JSON string passed in the fragment arguments.
 * onCreate stores the "title" and "foods" arguments. onCreateView turns the "foods" JSON into Food
 * objects through createFoodList and hands them to a FoodMenuAdapter, together with the selected
 * branch's current maximum discount. onResume then asks that adapter to redraw. The list and the
 * adapter are rebuilt each time the view is created, so onResume depends on onCreateView having
 * run first.
 */
package me.ralrarex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.FoodMenuAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.classes.Food;
import me.ralrarex.classes.FoodCategory;
import me.ralrarex.onlinedelivery.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodMenuFragment extends Fragment {

    String title;
    String jsonString;
    /**
     * Filled by createFoodList. The same list instance is given to the adapter, so the entries
     * parsed here are the rows the RecyclerView shows.
     */
    List<Food> foods;
    RecyclerView recyclerView;
    FoodMenuAdapter foodAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            jsonString = bundle.getString("foods");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.food_recycleview, container, false);

        foods = new ArrayList<Food>();

        // A parse failure is only logged, and foods added before the failing entry stay in the
        // list: if the third entry lacks "discount", the menu shows the first two.
        try {
            createFoodList();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        foodAdapter = new FoodMenuAdapter(foods, getActivity().getBaseContext(), AppConfig.SELECTED_BRANCH.getCurrentMaxDiscount(), getActivity());
        recyclerView = rootView.findViewById(R.id.foodRecycleView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(foodAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the rows whenever the fragment resumes. foodAdapter is set in onCreateView,
        // which the fragment lifecycle runs before onResume.
        foodAdapter.notifyDataSetChanged();
    }

    /**
     * Each entry of the "foods" array becomes one Food. A required key that is missing or of the
     * wrong type throws JSONException and stops the loop at that entry.
     */
    private void createFoodList() throws JSONException {


        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray array = jsonObject.optJSONArray("foods");

        for (int i = 0; i < array.length(); i++) {

            Food food = new Food();
            food.setID(array.getJSONObject(i).getInt("id"));
            food.setName(array.getJSONObject(i).getString("name"));
            food.setDescription(array.getJSONObject(i).getString("description"));
            food.setPrice(array.getJSONObject(i).getInt("price"));
            food.setMeal(array.getJSONObject(i).getInt("meal"));
            food.setThumbnailURL(array.getJSONObject(i).getString("thumbnail"));

            // Only the "cat_id" of each category object is kept.
            JSONArray cats = array.getJSONObject(i).getJSONArray("cats");
            List<FoodCategory> categories = new ArrayList<>();
            for (int j = 0; j < cats.length(); j++) {
                FoodCategory category = new FoodCategory();
                category.setID(cats.getJSONObject(j).getInt("cat_id"));
                categories.add(category);
            }
            food.setCategories(categories);

            food.setFullDescription(array.getJSONObject(i).getString("full_description"));
            food.setFullImageUrl(array.getJSONObject(i).getString("full_img_url"));
            food.setDiscount(array.getJSONObject(i).getInt("discount"));


            food.setPriceAfterDiscount(array.getJSONObject(i).getInt("pad"));
            // "active" is read as a string, and only "true" in any letter case yields true;
            // anything else gives false. "special_offer" below must be a JSON boolean or a value
            // getBoolean can convert.
            food.setActive(Boolean.parseBoolean(array.getJSONObject(i).getString("active")));
            food.setSpecialOffer(array.getJSONObject(i).getBoolean("special_offer"));

            foods.add(food);
        }

    }

}
