/*
 * Drives the shopping-cart screen as a user would: it clicks buttons, takes the dialog activity
 * the cart starts for a result, fills that dialog and feeds its result back to the cart, then
 * reads the visible rows back as strings so each test compares the whole list in one assertion.
 * The tests cover adding, marking bought, pricing, editing, deleting, clearing with confirmation
 * and closing cursors. Items outlive the activity through the application's database, so a second
 * instance built from scratch shows what the first one saved.
 */
package com.sytatro.bestrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sytatro.bestrecipes.db.Adapter;
import com.sytatro.bestrecipes.dialogs.AddToShopingCartDialog;
import com.sytatro.bestrecipes.dialogs.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShopingCartTest {

	/**
	 * Looked up afresh on each call, so it always reflects the rows the cart shows now; the single
	 * child of ingredientsLayout holds one view per item.
	 */
	static ViewGroup rows(Activity cart) {
		return (ViewGroup) ((ViewGroup) cart.findViewById(R.id.ingredientsLayout)).getChildAt(0);
	}

	/** Each row as "title|weight|price", with "~" before a struck-through (bought) title. */
	static List<String> items(Activity cart) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < rows(cart).getChildCount(); i++) {
			View row = rows(cart).getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.ingredientTitle);
			// For example, a bought row titled Хлеб with weight "1 шт" and price "40" gives
			// "~Хлеб|1 шт|40", and a row with empty weight and price gives "Соль||".
			items.add(((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "~" : "") + title.getText() + "|"
					+ ((TextView) row.findViewById(R.id.ingredientWeight)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.priceEdit)).getText());
		}
		return items;
	}

	/** Runs the dialog the cart asked for, lets fill() act on it, and hands its result back. */
	static <T extends Activity> void dialog(Activity cart, Class<T> cls, java.util.function.Consumer<T> fill) {
		// Takes the next pending start-for-result request from the cart, so each call must follow
		// exactly one click that opens a dialog.
		ShadowActivity.IntentForResult request = shadowOf(cart).getNextStartedActivityForResult();
		// Built with the cart's own intent, so the dialog receives whatever extras the cart
		// passed, such as the item being edited.
		T dialog = Robolectric.buildActivity(cls, request.intent).setup().get();
		fill.accept(dialog);
		// The click inside fill must finish the dialog; a dialog that stays open would hand back
		// no result.
		assertTrue(dialog.isFinishing());
		// Delivers the dialog's result code and data to the cart as Android would on return, which
		// is what makes the cart update its rows.
		shadowOf(cart).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/**
	 * Clicks add, checks that the dialog opened in add mode by its header, fills every field and
	 * confirms with OK.
	 */
	static void add(Activity cart, String title, String weight, String price, boolean bought) {
		cart.findViewById(R.id.buttonAddIngredient).performClick();
		dialog(cart, AddToShopingCartDialog.class, d -> {
			assertEquals(View.VISIBLE, d.findViewById(R.id.dialogHeaderAdd).getVisibility());
			((EditText) d.findViewById(R.id.titleEdit)).setText(title);
			((EditText) d.findViewById(R.id.weightEdit)).setText(weight);
			((EditText) d.findViewById(R.id.priceEdit)).setText(price);
			((CheckBox) d.findViewById(R.id.statusCheckBox)).setChecked(bought);
			d.findViewById(R.id.buttonOk).performClick();
		});
	}

	@Test
	public void itemsAreAddedMarkedBoughtAndPriced() {
		ShopingCartActivity cart = Robolectric.buildActivity(ShopingCartActivity.class).setup().get();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.listIsEmpty).getVisibility());
		add(cart, "Хлеб", "1 шт", "40", true);
		add(cart, "Молоко", "1 л", "80", false);
		// Unbought items are listed before bought ones, so Молоко, added second, comes first.
		assertEquals(List.of("Молоко|1 л|80", "~Хлеб|1 шт|40"), items(cart));
		assertEquals(View.GONE, cart.findViewById(R.id.listIsEmpty).getVisibility());

		// Row 0 is Молоко here; ticking its box marks it bought, and the expected list fixes the
		// order of the two bought rows.
		rows(cart).getChildAt(0).findViewById(R.id.checkBox1).performClick();
		assertEquals(List.of("~Хлеб|1 шт|40", "~Молоко|1 л|80"), items(cart));
		// Row 0 is now Хлеб: it is unticked again and its price is edited in place in the row.
		rows(cart).getChildAt(0).findViewById(R.id.checkBox1).performClick();
		((EditText) rows(cart).getChildAt(0).findViewById(R.id.priceEdit)).setText("45");

		// A fresh instance loads from the database, so this list proves the tick, untick and price
		// edit were stored without any further step.
		ShopingCartActivity reopened = Robolectric.buildActivity(ShopingCartActivity.class).setup().get();
		assertEquals(List.of("Хлеб|1 шт|45", "~Молоко|1 л|80"), items(reopened));
	}

	@Test
	public void anItemIsEditedThenDeleted() {
		ShopingCartActivity cart = Robolectric.buildActivity(ShopingCartActivity.class).setup().get();
		add(cart, "Сахар", "1 кг", "", false);
		// Weight and price may be left empty; they come back as empty fields.
		add(cart, "Соль", "", "", false);
		rows(cart).getChildAt(0).findViewById(R.id.buttonEditIngredient).performClick();
		dialog(cart, AddToShopingCartDialog.class, d -> {
			assertEquals(View.VISIBLE, d.findViewById(R.id.dialogHeaderEdit).getVisibility());
			assertEquals("Сахар", ((EditText) d.findViewById(R.id.titleEdit)).getText().toString());
			((EditText) d.findViewById(R.id.titleEdit)).setText("Сахар-песок");
			((CheckBox) d.findViewById(R.id.statusCheckBox)).setChecked(true);
			d.findViewById(R.id.buttonOk).performClick();
		});
		// Marking the edited item bought moves it below the unbought Соль.
		assertEquals(List.of("Соль||", "~Сахар-песок|1 кг|"), items(cart));

		rows(cart).getChildAt(0).findViewById(R.id.buttonEditIngredient).performClick();
		// Row 0 is now Соль; Delete in the edit dialog removes it.
		dialog(cart, AddToShopingCartDialog.class, d -> d.findViewById(R.id.buttonDelete).performClick());
		assertEquals(List.of("~Сахар-песок|1 кг|"), items(cart));

		rows(cart).getChildAt(0).findViewById(R.id.buttonEditIngredient).performClick();
		// Cancel returns a result too, and the cart must leave its list unchanged.
		dialog(cart, AddToShopingCartDialog.class, d -> d.findViewById(R.id.buttonCancel).performClick());
		assertEquals(List.of("~Сахар-песок|1 кг|"), items(cart));
	}

	@Test
	public void theCartIsClearedOnlyAfterConfirming() {
		ShopingCartActivity cart = Robolectric.buildActivity(ShopingCartActivity.class).setup().get();
		add(cart, "Яйца", "10 шт", "120", false);
		cart.findViewById(R.id.buttonClearIngredients).performClick();
		dialog(cart, ConfirmDialog.class, d -> {
			assertEquals(cart.getString(R.string.shopingCartConfirmClearText), ((TextView) d.findViewById(R.id.confirmText)).getText().toString());
			d.findViewById(R.id.buttonCancel).performClick();
		});
		Adapter db = Application.getInstance().getDB();
		// After Cancel the one stored item is still in the table.
		assertEquals(1, db.getShopingCart().getCount());

		cart.findViewById(R.id.buttonClearIngredients).performClick();
		dialog(cart, ConfirmDialog.class, d -> d.findViewById(R.id.buttonOk).performClick());
		// After OK both the table and the screen are empty and the empty hint shows again.
		assertEquals(0, db.getShopingCart().getCount());
		assertEquals(0, rows(cart).getChildCount());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.listIsEmpty).getVisibility());
	}

	@Test
	public void everyCartLoadClosesItsCursor() {
		List<Cursor> opened = new ArrayList<Cursor>();
		// Replaces the application's adapter with one that records every cursor getShopingCart
		// returns; the initializer opens it before the cart uses it.
		Application.getInstance().dbAdapter = new Adapter() {
			{ open(); }

			@Override
			public Cursor getShopingCart() {
				opened.add(super.getShopingCart());
				return opened.get(opened.size() - 1);
			}
		};
		ShopingCartActivity cart = Robolectric.buildActivity(ShopingCartActivity.class).setup().get();
		add(cart, "Хлеб", "1 шт", "40", false);
		// Setting up the cart and one add give exactly two loads, and each of their cursors must
		// be closed.
		assertEquals(2, opened.size());
		assertTrue(opened.get(0).isClosed() && opened.get(1).isClosed());
	}
}
