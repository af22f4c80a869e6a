/*
 * Loads a bundled JSON asset and flattens it into a list mapping category terms to icon names.
 * createCategoriesImageMap first calls parseIntoJSON, which reads the asset through the
 * application's AssetManager and parses it into m_parsedCategoriesJSON. It then walks the
 * "categories" array, giving every child term its parent's "icon" and "homepageicon" values. When
 * the asset cannot be read or parsed (the error is printed), or has no "categories" array, null is
 * returned instead of a list.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.res.AssetManager;

import com.pelnonix.android.ypmobile.YPApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseBusinessCategories
{
    private static final String m_filePath = "homeScreenPersonalizationCategoriesData.json";

    /**
     * One row per child term, carrying the icon names copied from its parent category.
     */
    public static class CategoryIcon
    {
        public String category;
        public String icon;
        public String homepageIcon;
    }    

    /**
     * Stays null unless a parse succeeds, which createCategoriesImageMap checks before walking.
     */
    private JSONObject m_parsedCategoriesJSON;
    /**
     * Created once per instance; createCategoriesImageMap appends to it and returns this same
     * list.
     */
    private ArrayList<CategoryIcon> m_categoriesImageMap = new ArrayList<CategoryIcon>();
    
    private void parseIntoJSON()
    {
        try
        {
            AssetManager am = YPApplication.getApplication().getAssets();

            //first, read file into a string buffer
            InputStream is = am.open(m_filePath);

            byte[] data;
            try
            {
                data = Utilities.readInputStream(is);
            }
            finally
            {
                // Closed in finally so the asset stream is released even if reading throws.
                is.close();
            }
            // Decodes the bytes with the platform default charset.
            String inputJSON = new String(data);
        
            // Now have string buffer containing the entire file contents.  Pass it to JSONObject
            // constructor and obtain a JSONObject that we can use to parse it
            m_parsedCategoriesJSON = new JSONObject(inputJSON);
        }
        catch (IOException e)
        {
            // On a read or parse failure the parsed object keeps its previous value, null on a
            // first call.
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }        
    }
    
    public ArrayList<CategoryIcon> createCategoriesImageMap()
    {
        parseIntoJSON();
        if (m_parsedCategoriesJSON != null)
        {
            // optJSONArray yields null when the key is absent or not an array, which leads to the
            // null return.
            JSONArray arr = m_parsedCategoriesJSON.optJSONArray("categories");
            JSONObject node;
            if (arr != null) 
            {
                int numNodes = arr.length();
                for (int i = 0; i < numNodes; i++) 
                {
                    // Entries that are not JSON objects are skipped.
                    node = arr.optJSONObject(i);
                    if (node != null)
                    {
                        JSONArray children = node.optJSONArray("children");
                        int numChildren = children.length();
                        // optString gives "" for a missing key, so a parent
                        // {"icon":"a","children":[{"term":"x"},{"term":"y"}]} yields rows x and y,
                        // both with icon "a" and homepageIcon "".
                        String icon = node.optString("icon");
                        String homepageIcon = node.optString("homepageicon");
                        for (int j = 0; j < numChildren; j++)
                        {
                            // every child term shares its parent's icons
                            CategoryIcon ci = new CategoryIcon();
                            ci.category = children.optJSONObject(j).optString("term");
                            ci.icon = icon;
                            ci.homepageIcon = homepageIcon;
                            m_categoriesImageMap.add(ci);
                        }
                    }
                }
                
                return m_categoriesImageMap;
            }            
        }
        
        return null;
    }
}
