/*
 * Builds one FoodMenuFragment page per food category, passing the category name as "title" and
 * that category's foods, serialized to a JSON string, under "foods". The page named by
 * R.string.allFood gets the whole food list. Every other page gets the foods whose category IDs
 * include the ID looked up by the page's name. instantiateItem records each page's fragment tag so
 * that getFragment can later find the live fragment through the FragmentManager.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.classes.Food;
import me.ralrarex.classes.FoodCategory;
import me.ralrarex.fragments.FoodMenuFragment;
import me.ralrarex.onlinedelivery.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodMenuPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager mFragmentManager;
    private final List<FoodCategory> foodCategory;
    private final List<Food> foodsList;
    /**
     * Maps each page position to the tag FragmentPagerAdapter gave that page's fragment; it is
     * filled only in instantiateItem.
     */
    private final Map<Integer, String> mFragmentTags;
    private final Context context;

    public FoodMenuPagerAdapter(FragmentManager fm, List<FoodCategory> foodCategoryList, List<Food> foodList, Context context) {
        super(fm);
        mFragmentManager = fm;
        foodCategory = foodCategoryList;
        foodsList = foodList;
        mFragmentTags = new HashMap<>();
        this.context = context;
    }

    /**
     * If a JSONException occurs, the "foods" argument is left out and the fragment gets only its
     * title.
     */
    @Override
    public Fragment getItem(int i) {
            Bundle bundle = new Bundle();
            bundle.putString("title", foodCategory.get(i).getName());
            try {
                bundle.putString("foods", getJsonObj(foodCategory.get(i).getName()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Fragment fragment = new FoodMenuFragment();
            fragment.setArguments(bundle);
            return fragment;

    }

    /**
     * Returns the ID of the first category with that name, or -1 when none matches, which yields
     * an empty food list.
     */
    private int getCategoryID(String catName){
        int catID = -1;
        for(int i=0;i<foodCategory.size();i++){
            if(foodCategory.get(i).getName().equals(catName)){
                catID = foodCategory.get(i).getID();
                break;
            }
        }
        return catID;
    }

    private List<Food> getFoodsByCategory(String categoryName){
        List<Food> foods = new ArrayList<>();
        int catId = getCategoryID(categoryName);
        if(catId>-1){
            for(int i=0;i<foodsList.size();i++){
                // The inner loop has no break, so a food that lists the same category ID twice is
                // added twice.
                for(int j=0;j<foodsList.get(i).getCategories().size();j++){
                    if(foodsList.get(i).getCategories().get(j).getID()==catId){
                        foods.add(foodsList.get(i));
                    }
                }
            }
        }
        return foods;
    }

    /**
     * Each food becomes one object with its fields under fixed keys, its categories as an array of
     * cat_id objects, and getPriceAfterDiscount under "pad"; the objects are wrapped as an array
     * under "foods".
     */
    private JSONObject getJsonObj(String categoryName)throws JSONException{
        JSONArray jsonArray = new JSONArray();
        List<Food> tempList;
        if(!categoryName.equals(context.getString(R.string.allFood))) {
            tempList = getFoodsByCategory(categoryName);
        }else{
            tempList = foodsList;
        }
        for(int i=0;i<tempList.size();i++){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",tempList.get(i).getID());
            jsonObject.put("name",tempList.get(i).getName());
            jsonObject.put("description",tempList.get(i).getDescription());
            jsonObject.put("price",tempList.get(i).getPrice());
            jsonObject.put("meal",tempList.get(i).getMeal());
            jsonObject.put("thumbnail",tempList.get(i).getThumbnailURL());
            JSONArray array = new JSONArray();
            for(int j=0;j<tempList.get(i).getCategories().size();j++){
                JSONObject catObj = new JSONObject();
                catObj.put("cat_id",tempList.get(i).getCategories().get(j).getID());
                array.put(catObj);
            }
            jsonObject.put("cats",array);
            jsonObject.put("full_img_url",tempList.get(i).getFullImageUrl());
            jsonObject.put("full_description",tempList.get(i).getFullDescription());
            jsonObject.put("discount",tempList.get(i).getDiscount());
            jsonObject.put("pad",tempList.get(i).getPriceAfterDiscount());
            jsonObject.put("active",tempList.get(i).isActive());
            jsonObject.put("special_offer",tempList.get(i).isSpecialOffer());
            jsonArray.put(jsonObject);
        }
        JSONObject parent = new JSONObject();
        parent.put("foods",jsonArray);
        return parent;
    }

    @Override
    public int getCount() {
        return foodCategory.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof Fragment) {
            Fragment f = (Fragment) fragment;
            String tag = f.getTag();
            mFragmentTags.put(position, tag);
        }
        return fragment;
    }

    public Fragment getFragment(int position) {
        final String tag = mFragmentTags.get(position);
        // Null until the page at that position has been instantiated.
        if(tag==null)return null;
        return mFragmentManager.findFragmentByTag(tag);
    }

    public String getTitle(int position){
        return foodCategory.get(position).getName();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return foodCategory.get(position).getName();
    }

    /**
     * POSITION_NONE tells the pager that no current page keeps its position, so a
     * notifyDataSetChanged makes it re-instantiate every page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
