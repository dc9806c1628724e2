/*
 * Packs a recipe id and an image URL into a "recipeId||imageUrl" key and parses it back. It also
 * derives the subdirectory where that recipe's images are cached.
 */
package com.sytatro.bestrecipes2.utils.diskcache;

// Key format: "recipeId||imageUrl"
public class RecipeURI {

    protected int recipeId;
    protected String imageUrl;

    public RecipeURI(int recipeId, String imageUrl){
        this.recipeId = recipeId;
        this.imageUrl = imageUrl;
    }

    /**
     * A key without "||" keeps the whole string as the URL and sets the id to 0. A non-numeric
     * prefix makes Integer.valueOf throw NumberFormatException.
     */
    public RecipeURI (String imageUrl){
        int position = imageUrl.indexOf("||");
        if(position == -1){
            this.imageUrl = imageUrl;
            this.recipeId = 0;
        } else {
            recipeId = Integer.valueOf(imageUrl.substring(0, position));
            this.imageUrl = imageUrl.substring(position + 2);
        }
    }

    public int getRecipeId() {
        return recipeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDir(){
        return "recipe/"+getSection()+"/"+recipeId;
    }

    @Override
    public String toString() {
        return recipeId + "||" + imageUrl;
    }

    /**
     * Uses integer division before ceil, so id 1234 gives section 2 and getDir gives
     * "recipe/2/1234". Ids 1 to 499 fall in section 0.
     */
    protected int getSection(){
        return recipeId == 0 ? recipeId : (int)Math.ceil(recipeId / 500);
    }
}
