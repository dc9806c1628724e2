/*
 * Gson-mapped shapes of recipe menu responses; field names double as JSON keys. A Category holds
 * CategoryItem entries, and AddCategory holds the id returned after adding or updating.
 */
package com.sytatro.bestrecipes2.api.Response;

import java.util.ArrayList;

public class RecipeMenu
{
    public static class Category
    {
        public String id;
        public int date;
        public String account_id;
        public String title;
        public String description;
        public ArrayList<CategoryItem> recipe_list;
    }

    public static class CategoryItem
    {
        public int recipe_id;
        public String description;
    }

    public static class AddCategory
    {
        public String category_id;
    }
}
