/*
 * Builds the list of share targets, shows it either as an action-bar submenu or through the
 * ShareDialog activity, and runs a chosen target by its position. fillMenu and showShareDialog
 * both read the cached list from getMenuItems, and shareByType indexes the same list, so a submenu
 * item id or a dialog button id is the position shareByType expects. One Share object is kept in a
 * static field that the constructor sets, and the dialog reaches it through getInstance. Each
 * target either starts a system intent (SMS, email, chooser) or opens a provider activity that
 * receives the EntityInfo as an extra.
 */
package com.sytatro.Share;

import android.content.Context;
import android.content.Intent;

import com.sytatro.bestrecipes.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;

public class Share {
    /**
     * Type codes stored in MenuItemInfo.type and switched on in shareByType; they are not list
     * positions, so SMS is code 8 but sits at position 4.
     */
    protected static final int PROVIDER_TYPE_VK = 1;
    protected static final int PROVIDER_TYPE_FB = 2;
    protected static final int PROVIDER_TYPE_ODNOKLASSNIKI = 3;
    protected static final int PROVIDER_TYPE_TWITTER = 4;
    protected static final int PROVIDER_TYPE_SMS = 8;
    protected static final int PROVIDER_TYPE_EMAIL = 9;
    protected static final int PROVIDER_TYPE_OTHER = 10;

    /**
     * Group id given to the share submenu and to each of its items.
     */
    public static final int MENU_GROUP_ID = 100;

    protected ArrayList<MenuItemInfo> menuItems;


    private static Share singleton = null;

    /**
     * Returns the last Share constructed; if there is none yet, the new instance stores itself
     * through the constructor, so later calls get that same object.
     */
    public static Share getInstance() {
        if (singleton == null) {
            return new Share();
        }
        return singleton;
    }

    /**
     * Every construction replaces the shared instance, so an object created here becomes the one
     * getInstance and ShareDialog use.
     */
    public Share() {
        singleton = this;
    }

    protected MenuItemInfo getMenuItemInfo(Context ctx, int providerType, int titleResId) {
        MenuItemInfo item = new MenuItemInfo();
        item.type = providerType;
        item.title = ctx.getResources().getString(titleResId);
        return item;
    }

    /**
     * Builds the list once and caches it, so titles are resolved with the first caller's Context
     * and later Contexts are ignored. The add order fixes the positions, VK at 0 through Other at
     * 6, which menu ids and dialog buttons rely on.
     */
    protected ArrayList<MenuItemInfo> getMenuItems(Context ctx) {
        if (menuItems == null) {
            menuItems = new ArrayList<MenuItemInfo>();
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_VK, R.string.shareType_VK));
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_FB, R.string.shareType_FB));
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_ODNOKLASSNIKI, R.string.shareType_Odnoklassniki));
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_TWITTER, R.string.shareType_Twitter));
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_SMS, R.string.shareType_SMS));
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_EMAIL, R.string.shareType_Email));
            menuItems.add(getMenuItemInfo(ctx, PROVIDER_TYPE_OTHER, R.string.shareType_Other));
        }
        return menuItems;
    }

    protected void sendBySMS(Context ctx, EntityInfo entityInfo) {
        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        // The body is title, description and a link on separate lines; a null or empty link falls
        // back to imgUrl, so link "" with imgUrl "i.jpg" gives a last line of "i.jpg".
        smsIntent.putExtra("sms_body",
                entityInfo.title + "\n"
                        + entityInfo.description + "\n"
                        + ((entityInfo.link != null && entityInfo.link.length() > 0) ? entityInfo.link : entityInfo.imgUrl));
        ctx.startActivity(smsIntent);
    }

    protected void sendByEmail(final Context ctx, EntityInfo entityInfo) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, entityInfo.title);
        // The title goes into the subject, so the body carries only the description and the
        // link-or-image line.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, entityInfo.description + "\n"
                + ((entityInfo.link != null && entityInfo.link.length() > 0) ? entityInfo.link : entityInfo.imgUrl));
        ctx.startActivity(intent);
    }

    protected void openSNProviderActivity(final Context ctx, Class activityClass, final EntityInfo entityInfo) {
        Intent intent = new Intent(ctx, activityClass);
        // The provider activity receives the entity under the key fieldEntityInfo.
        intent.putExtra("fieldEntityInfo", entityInfo);
        ctx.startActivity(intent);
    }

    protected void openOtherIntents(Context ctx, EntityInfo entityInfo) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        try {
            share.putExtra(Intent.EXTRA_TEXT, entityInfo.description + "\n"
                    + ((entityInfo.link != null && entityInfo.link.length() > 0) ? entityInfo.link : entityInfo.imgUrl));

            // Opens the system chooser titled with the app name; any exception from building or
            // starting it is caught and dropped, and then nothing is shown.
            ctx.startActivity(Intent.createChooser(share, ctx.getResources().getString(R.string.app_name)));
        } catch (Exception e) {

        }
    }

    public Menu fillMenu(Context ctx, Menu menu, int menuButtonId) {
        // The parent item has an empty title and relies on its icon, which is kept visible in the
        // action bar.
        SubMenu menuShare = menu.addSubMenu(Share.MENU_GROUP_ID, menuButtonId, 0, "");
        menuShare.getItem().setIcon(R.drawable.share_icon);
        menuShare.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        ArrayList<MenuItemInfo> items = getMenuItems(ctx);
        for (int i = 0; i < items.size(); i++) {
            // Item id and order both equal the list position, so the selected item's id can be
            // passed straight to shareByType.
            menuShare.add(Share.MENU_GROUP_ID, i, i, items.get(i).title);
        }
        return menu;
    }

    public void showShareDialog(final Context ctx, final EntityInfo entityInfo) {
        Intent intent = new Intent(ctx, ShareDialog.class);
        // The whole cached list goes as a serializable extra, and the dialog builds one button per
        // entry in this order.
        intent.putExtra(ShareDialog.FIELD_PROVIDERS, getMenuItems(ctx));
        intent.putExtra(ShareDialog.FIELD_ENTITYINFO, entityInfo);
        ctx.startActivity(intent);
    }

    public void shareByType(Context ctx, int providerPosition, EntityInfo entityInfo) {
        // providerPosition is a list index, not a type code: position 4 maps to type 8 and sends
        // an SMS. An index outside 0 to size-1 throws from get, and a type with no case, here
        // Other, falls through to the chooser.
        switch (getMenuItems(ctx).get(providerPosition).type) {
            case PROVIDER_TYPE_EMAIL:
                sendByEmail(ctx, entityInfo);
                break;
            case PROVIDER_TYPE_FB:
                openSNProviderActivity(ctx, ProviderFBActivity.class, entityInfo);
                break;
            case PROVIDER_TYPE_ODNOKLASSNIKI:
                openSNProviderActivity(ctx, ProviderOdnoklassnikiActivity.class, entityInfo);
                break;
            case PROVIDER_TYPE_SMS:
                sendBySMS(ctx, entityInfo);
                break;
            case PROVIDER_TYPE_VK:
                openSNProviderActivity(ctx, ProviderVKActivity.class, entityInfo);
                break;
            case PROVIDER_TYPE_TWITTER:
                openSNProviderActivity(ctx, ProviderTwitterActivity.class, entityInfo);
                break;
            default:
                openOtherIntents(ctx, entityInfo);
                break;
        }

    }

}
