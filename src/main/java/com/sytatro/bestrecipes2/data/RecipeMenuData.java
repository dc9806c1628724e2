/*
 * Client for the recipe menu API. It loads the account's categories, each with a list of recipe
 * entries, and caches them in recipeMenu. It then sends add, update and delete requests and
 * mirrors each successful change in that cache. Every network call runs on a new background
 * thread, is checked with throwIfApiError, and reports through a listener posted to handler, with
 * any exception becoming onError. The auth token is read from the current account settings on each
 * request.
 */
package com.sytatro.bestrecipes2.data;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class RecipeMenuData extends AbstractRemoteData
{
    /**
     * Cached category list; null until getData succeeds.
     */
    protected ArrayList<RecipeMenu.Category> recipeMenu;

    public void getData(final OnDataListener listener) {
        // size() >= 0 always holds, so any non-null cache, even an empty one, is returned at once
        // on the caller's thread; only a null cache triggers a request.
        if (recipeMenu == null || !(recipeMenu.size() >= 0)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject jObj = getUrlLoader().loadUrlJSONObjectData(String.format("https://api.cookbook.example/recipe/recipemenu/?auth_token=%s", Application.getInstance().getAccount().getSettings().getToken()));

                        throwIfApiError(jObj);

                        Gson gson = new Gson();

                        // The "data" array is mapped into Category objects, and the cache is
                        // replaced before the listener runs.
                        recipeMenu = gson.fromJson(jObj.getJSONArray("data").toString(), new TypeToken<ArrayList<RecipeMenu.Category>>() {
                        }.getType());

                        // Posting through handler makes listeners run on the handler's thread, not
                        // on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onData(recipeMenu);
                            }
                        });

                    } catch (Exception ignore) {
                        ignore.printStackTrace();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError();
                            }
                        });
                    }
                }
            }.start();
        } else {
            listener.onData(recipeMenu);
        }
    }
    public void getCategoryMenu(final String categoryId, final OnCategoryDataListener listener) {
        getData(new OnDataListener() {
            @Override
            public void onData(ArrayList<RecipeMenu.Category> data) {
                // An empty or unknown id gives -1 and is reported as an error.
                int pos = getCategoryPosition(categoryId, data);

                if (pos < 0)
                    listener.onError();
                else
                    listener.onData(data.get(pos));
            }

            @Override
            public void onError() {
                listener.onError();
            }
        });
    }
    public void addCategory(final String categoryTitle, final String categoryDescription, final OnChangeCategoryDataListener listener) {
        // An empty title fails without a request. Passing a null id, recipe id 0 and a null recipe
        // description makes updateCategoryRequest send only the title and description and build a
        // new cached category.
        if (categoryTitle == null || categoryTitle.length() <= 0) {
            listener.onError();
        } else {
            updateCategoryRequest(null, categoryTitle, categoryDescription, 0, null, listener);
        }
    }
    public void updateCategory(final String categoryId, final String categoryTitle, final String categoryDescription, final int recipeId, final String recipeDescription, final OnChangeCategoryDataListener listener) {
        // Requires an id and at least one change. E.g. id "7" with an empty title and description,
        // recipeId 0 and no recipe description fails. Empty but non-null strings still pass if
        // another value is set, and are then sent as empty values.
        if (
            (categoryId == null || categoryId.length() == 0) ||
            (
                (categoryTitle == null || categoryTitle.length() <= 0) &&
                    (categoryDescription == null || categoryDescription.length() <= 0) &&
                    (recipeId <= 0) &&
                    (recipeDescription == null || recipeDescription.length() <= 0)
            )
        ) {
            listener.onError();
        } else {
            updateCategoryRequest(categoryId, categoryTitle, categoryDescription, recipeId, recipeDescription, listener);
        }
    }
    protected void updateCategoryRequest(final String categoryId, final String categoryTitle, final String categoryDescription, final int recipeId, final String recipeDescription, final OnChangeCategoryDataListener listener)
    {
        new Thread() {
            @Override
            public void run()
            {
                try {
                    // Only supplied values are appended; null strings and non-positive recipe ids
                    // are left out. Text values are URL-encoded as UTF-8.
                    StringBuilder params = new StringBuilder();

                    if (categoryId != null && categoryId.length() > 0) {
                        params.append("category_id=").append(categoryId);
                    }

                    // user-entered text is form-encoded so '&' or '=' cannot break the parameters
                    if (categoryTitle != null) {
                        params
                                .append("&category_title=")
                                .append(URLEncoder.encode(categoryTitle, "UTF-8"))
                        ;
                    }

                    if (categoryDescription != null) {
                        params.append("&category_description=").append(URLEncoder.encode(categoryDescription, "UTF-8"));
                    }

                    if (recipeId > 0) {
                        params.append("&recipe_id=").append(recipeId);
                    }

                    if (recipeDescription != null) {
                        params.append("&recipe_description=").append(URLEncoder.encode(recipeDescription, "UTF-8"));
                    }

                    // The parameters are passed to the loader separately from the URL, which
                    // carries only the token.
                    JSONObject jObj = getUrlLoader().loadUrlJSONObjectData(String.format("https://api.cookbook.example/recipe/recipemenuadd/?auth_token=%s", Application.getInstance().getAccount().getSettings().getToken()), params.toString());

                    throwIfApiError(jObj);

                    Gson gson = new Gson();
                    // The response's data object carries the category id, used when a new category
                    // enters the cache.
                    RecipeMenu.AddCategory data = gson.fromJson(jObj.getJSONObject("data").toString(), new TypeToken<RecipeMenu.AddCategory>() {
                    }.getType());

                    // A null id, meaning a new category, or an id not in the cache gives -1, and a
                    // fresh Category is built from the returned id.
                    int categoryPos = getCategoryPosition(categoryId);

                    RecipeMenu.Category menu;

                    if (categoryPos < 0) {
                        menu = new RecipeMenu.Category();

                        menu.id = data.category_id;
                        // Seconds since the epoch. Integer division happens before ceil, so e.g.
                        // 5999 ms gives 5.
                        menu.date = (int) Math.ceil(System.currentTimeMillis() / 1000);
                        menu.account_id = Application.getInstance().getAccount().getAccountId();
                        menu.recipe_list = new ArrayList<RecipeMenu.CategoryItem>();

                        // If the menu was never loaded, the new category is not cached but is
                        // still returned to the listener.
                        if (recipeMenu != null) {
                            recipeMenu.add(menu);
                        }
                    } else {
                        menu = recipeMenu.get(categoryPos);
                    }

                    // Only non-null values overwrite the cached fields, matching what was sent.
                    if (categoryTitle != null)
                        menu.title = categoryTitle;
                    if (categoryDescription != null)
                        menu.description = categoryDescription;
                    // An existing entry for the recipe has its description replaced, even by null;
                    // otherwise a new entry is appended. E.g. recipe 12 already listed gets the
                    // new text, and recipe 13 is added at the end.
                    if (recipeId > 0) {
                        Boolean found = false;

                        if (menu.recipe_list == null)
                            menu.recipe_list = new ArrayList<RecipeMenu.CategoryItem>();

                        if  (menu.recipe_list.size() > 0) {
                            for (int i = 0; i < menu.recipe_list.size(); i++) {
                                if (menu.recipe_list.get(i).recipe_id == recipeId) {
                                    menu.recipe_list.get(i).description = recipeDescription;

                                    found = true;

                                    break;
                                }
                            }
                        }

                        if (!found) {
                            RecipeMenu.CategoryItem item = new RecipeMenu.CategoryItem();

                            item.recipe_id = recipeId;
                            item.description = recipeDescription;

                            menu.recipe_list.add(item);
                        }
                    }

                    final RecipeMenu.Category result = menu;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChange(result);
                        }
                    });

                } catch (Exception ignore) {
                    ignore.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                }
            }
        }.start();
    }
    public void deleteCategory(final String categoryId, final int recipeId, final OnDeleteCategoryDataListener listener)
    {
        new Thread() {
            @Override
            public void run()
            {
                try {
                    // The %s placeholder stays in while the query grows and is filled with the
                    // token by String.format below. category_id is always sent, even when null.
                    StringBuilder params = new StringBuilder("https://api.cookbook.example/recipe/recipemenudelete/?auth_token=%s");

                    params.append("&category_id=").append(categoryId);

                    if (recipeId > 0) {
                        params.append("&recipe_id=").append(recipeId);
                    }

                    JSONObject jObj = getUrlLoader().loadUrlJSONObjectData(String.format(params.toString(), Application.getInstance().getAccount().getSettings().getToken()));

                    throwIfApiError(jObj);

                    int categoryPos = getCategoryPosition(categoryId);

                    if (categoryPos >= 0) {
                        // recipeId 0 deletes the whole category from the cache; otherwise only the
                        // first entry with that recipe id is removed.
                        if (recipeId == 0) {
                            recipeMenu.remove(categoryPos);
                        } else {
                            if (recipeMenu.get(categoryPos).recipe_list != null && recipeMenu.get(categoryPos).recipe_list.size() > 0) {
                                for (int i = 0; i < recipeMenu.get(categoryPos).recipe_list.size(); i++) {
                                    if (recipeMenu.get(categoryPos).recipe_list.get(i).recipe_id == recipeId) {
                                        recipeMenu.get(categoryPos).recipe_list.remove(i);

                                        break;
                                    }
                                }
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reports the id even when the category was not cached, since the
                            // cache update is skipped at position -1.
                            listener.onDelete(categoryId);
                        }
                    });

                } catch (Exception ignore) {
                    ignore.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                }
            }
        }.start();
    }
    protected int getCategoryPosition(String categoryId) {
        return getCategoryPosition(categoryId, recipeMenu);
    }
    protected int getCategoryPosition(String categoryId, ArrayList<RecipeMenu.Category> data)
    {
        // Linear scan by id. Returns -1 for a null or empty id, a null or empty list, or no match.
        if (categoryId != null && categoryId.length() > 0 && data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).id.equals(categoryId))
                    return i;
            }
        }

        return -1;
    }

    /**
     * Result of add or update: onChange gets the cached or newly built category after the server
     * accepted it.
     */
    public interface OnChangeCategoryDataListener
    {
        void onChange(RecipeMenu.Category category);

        void onError();
    }
    public interface OnDeleteCategoryDataListener
    {
        void onDelete(String categoryId);

        void onError();
    }
    public interface OnCategoryDataListener {
        void onData(RecipeMenu.Category category);
        void onError();
    }
    /**
     * Full list callback. onData may run synchronously when the cache is already filled.
     */
    public interface OnDataListener {
        void onData(ArrayList<RecipeMenu.Category> data);
        void onError();
    }
}
