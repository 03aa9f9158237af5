/*
 * Walks the catalogue through the real screens: Home to a product listing, the listing to product
 * details, and details to the cart, swap cart or wishlist. Listings are opened either by clicking
 * through from Home or by building the listing intent directly with its extras ("id",
 * "searchText", the gift-send filters, "swappingOrder"). Rows are read by asking the grid's
 * adapter for views rather than reading laid-out children, so every item counts. The details
 * helper clicks a grid position and starts the details screen from the intent the listing
 * produced. Option spinners are set by value through choose before adding to the cart.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The catalogue through the real screens against the shop backend stand-in: Home to the product
 * listing, the listing to the product details, the details to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelProductListingActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds one row per adapter position with a null convertView, giving fresh views that do not
	 * depend on what the grid has laid out.
	 */
	private static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			titles.add(((TextView) row.findViewById(R.id.product_title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Returns the first child whose product_title equals the title. When none matches it fails the
	 * test, naming the missing title.
	 */
	private static View child(ViewGroup parent, String title) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (((TextView) parent.getChildAt(i).findViewById(R.id.product_title)).getText().toString().equals(title)) {
				return parent.getChildAt(i);
			}
		}
		throw new AssertionError("no " + title);
	}

	/** Opens the details of the listed product at the given position. */
	private EvvirelProductDetailsActivity details(EvvirelProductListingActivity list, int position) {
		GridView grid = (GridView) list.findViewById(R.id.product_grid);
		// The position is passed as both position and row id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		return start(EvvirelProductDetailsActivity.class, shadowOf(list).getNextStartedActivity());
	}

	private EvvirelProductDetailsActivity tShirtDetails() {
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class,
				new Intent(application, EvvirelProductListingActivity.class).putExtra("id", 14));
		return details(list, 0);
	}

	/**
	 * Option is the spinner's index within product_options. Each item equal to the value is
	 * selected, so a value that is not offered leaves the spinner as it was.
	 */
	private static void choose(EvvirelProductDetailsActivity details, int option, String value) {
		Spinner spinner = (Spinner) ((ViewGroup) details.findViewById(R.id.product_options)).getChildAt(option);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(value)) {
				spinner.setSelection(i);
			}
		}
	}

	@Test
	public void fromHomeACategoryOpensItsListAndAProductItsDetails() throws Exception {
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
		// Clicking a category tile on Home starts the listing, whose intent is taken from Home's
		// started queue.
		child((ViewGroup) home.findViewById(R.id.shopByCategoryLinearLayout), "Chocolates").performClick();

		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class, shadowOf(home).getNextStartedActivity());
		List<String> expected = new ArrayList<String>();
		expected.add("Dark Chocolate Box");
		assertEquals(expected, titles((GridView) list.findViewById(R.id.product_grid)));
		assertFalse(list.findViewById(R.id.no_products).isShown());

		EvvirelProductDetailsActivity details = details(list, 0);
		assertEquals("203", application.getSelectedEvvirelProduct().getProductId());
		assertEquals("Dark Chocolate Box", text(details, R.id.product_title));
		assertEquals("499", text(details, R.id.product_price));
		assertEquals("Sixteen dark truffles", text(details, R.id.product_description));
		// The discount label is hidden for a product with no old price.
		assertFalse(details.findViewById(R.id.product_discount).isShown());

		details.findViewById(R.id.product_image).performClick();
		Intent fullScreen = shadowOf(details).getNextStartedActivity();
		assertEquals(EvvirelFullScreenImageActivity.class.getName(), fullScreen.getComponent().getClassName());
		// The full-screen viewer gets the image's absolute URL, built from the backend's base URL
		// and the product's image path, along with an image count of 1.
		assertEquals(backend.getUrl() + "gifts/images/dark_choco.jpg", fullScreen.getStringExtra("imageUrl"));
		assertEquals(1, fullScreen.getIntExtra("imageCount", 0));
	}

	@Test
	public void addingAProductWithItsOptionsShowsItInTheCart() throws Exception {
		EvvirelProductDetailsActivity details = tShirtDetails();
		assertEquals("599", text(details, R.id.product_price));
		assertEquals("799", text(details, R.id.product_old_price));
		// For example, (799 − 599) / 799 ≈ 25.03 %, which shows as "25% Off".
		assertEquals("(25% Off)", text(details, R.id.product_discount));
		choose(details, 0, "M");
		choose(details, 1, "Black");

		details.findViewById(R.id.add_to_cart).performClick();

		assertEquals(details.getString(R.string.clonedoll_prdadded_toast), ShadowToast.getTextOfLatestToast());
		// The cart badge is looked up from the decor view rather than the content view, since the
		// tests find it outside the activity's own layout.
		TextView badge = (TextView) details.getWindow().getDecorView().findViewById(R.id.cartMenu);
		assertEquals("1", badge.getText().toString());
		badge.performClick();
		// The badge opens the cart for a result.
		Intent cartIntent = shadowOf(details).getNextStartedActivityForResult().intent;
		EvvirelViewCartActivity cart = start(EvvirelViewCartActivity.class, cartIntent);
		ListView items = (ListView) cart.findViewById(android.R.id.list);
		assertEquals(1, items.getAdapter().getCount());
		View row = items.getAdapter().getView(0, null, items);
		assertEquals("Printed T-Shirt", ((TextView) row.findViewById(R.id.product_title)).getText().toString());
		// Options are joined with a comma and no space, in the order the spinners appear.
		assertEquals("Size: M,Color: Black", ((TextView) row.findViewById(R.id.product_options)).getText().toString());
	}

	@Test
	public void addingWithAnOptionUnchosenIsRefused() throws Exception {
		EvvirelProductDetailsActivity details = tShirtDetails();
		choose(details, 0, "L");

		details.findViewById(R.id.add_to_cart).performClick();

		// The toast names the first option still unchosen, and nothing is added to the cart.
		assertEquals("Please choose the Color", ShadowToast.getTextOfLatestToast());
		assertEquals(0, application.getEvvirelCart().getQuantity());
	}

	@Test
	public void aSearchFromHomeFindsProductsByTheirText() throws Exception {
		ActivityController<EvvirelHomeActivity> controller = Robolectric.buildActivity(EvvirelHomeActivity.class).setup().visible();
		idle();
		// A search intent delivered to the running Home makes it start a listing for the query.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "white"));
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class,
				shadowOf(controller.get()).getNextStartedActivity());
		List<String> expected = new ArrayList<String>();
		expected.add("Lily Bouquet");
		// "white" matches these two products by their text, in this order.
		expected.add("Photo Mug");
		assertEquals(expected, titles((GridView) list.findViewById(R.id.product_grid)));

		list = start(EvvirelProductListingActivity.class,
				new Intent(application, EvvirelProductListingActivity.class).putExtra("searchText", "flying carpet"));
		assertEquals(0, ((GridView) list.findViewById(R.id.product_grid)).getAdapter().getCount());
		// A search with no hits leaves the grid empty and shows the no-products view.
		assertTrue(list.findViewById(R.id.no_products).isShown());
	}

	@Test
	public void theSendGiftFiltersListTheCategoryInThePriceRange() throws Exception {
		Intent filtered = new Intent(application, EvvirelProductListingActivity.class).putExtra("from", "giftSend")
				.putExtra("filterCatPost", 2).putExtra("filterPopPos", -1).putExtra("filterTagPos", -1).putExtra("selectCatId", 3);
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class, filtered.putExtra("priceRange", 0));
		List<String> expected = new ArrayList<String>();
		expected.add("Photo Mug");
		assertEquals(expected, titles((GridView) list.findViewById(R.id.product_grid)));

		list = start(EvvirelProductListingActivity.class, filtered.putExtra("priceRange", 1));
		expected.set(0, "Printed T-Shirt");
		assertEquals(expected, titles((GridView) list.findViewById(R.id.product_grid)));
	}

	@Test
	public void inTheSwapFlowAProductGoesIntoTheSwapCart() throws Exception {
		backend.signIn("asha@example.com", "asha123");
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class,
				new Intent(application, EvvirelProductListingActivity.class).putExtra("id", 2).putExtra("swappingOrder", "5004"));
		EvvirelProductDetailsActivity details = details(list, 0);

		details.findViewById(R.id.add_to_cart).performClick();
		idle();

		// the gift's swap cart held one already
		assertEquals(0, application.getEvvirelCart().getQuantity());
		TextView badge = (TextView) details.getWindow().getDecorView().findViewById(R.id.cartMenu);
		assertEquals("2", badge.getText().toString());
		badge.performClick();
		Intent swapCartIntent = shadowOf(details).getNextStartedActivity();
		assertEquals("5004", swapCartIntent.getStringExtra("orderId"));
		EvvirelSwapCartActivity swapCart = start(EvvirelSwapCartActivity.class, swapCartIntent);
		ListView items = (ListView) swapCart.findViewById(android.R.id.list);
		assertEquals(1, items.getAdapter().getCount());
		View row = items.getAdapter().getView(0, null, items);
		assertEquals("Dark Chocolate Box", ((TextView) row.findViewById(R.id.product_title)).getText().toString());
		// The added product merges with the identical line already in the swap cart, raising its
		// quantity to 2 instead of adding a second row.
		assertEquals("2", ((TextView) row.findViewById(R.id.quantity)).getText().toString());
	}

	@Test
	public void aRowReusedForAnotherProductShowsItsPriceDiscountAndImage() throws Exception {
		// Giving product 207 a .gif image makes its row take the animated-image path, shown
		// through the web view.
		backend.find("products", "id", "207").put("image", "free_ecard.gif");
		EvvirelProductListingActivity list = start(EvvirelProductListingActivity.class,
				new Intent(application, EvvirelProductListingActivity.class).putExtra("searchText", "l"));
		GridView grid = (GridView) list.findViewById(R.id.product_grid);
		List<String> titles = titles(grid);

		// the free, animated e-card's row, then the discounted lily bouquet in it
		View row = grid.getAdapter().getView(titles.indexOf("Free Love E-Card"), null, grid);
		// The e-card's row is passed back as convertView for a different product. The adapter must
		// reset every view the previous product hid or showed.
		row = grid.getAdapter().getView(titles.indexOf("Lily Bouquet"), row, grid);

		assertEquals("999", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
		for (int id : new int[] { R.id.product_price, R.id.rupee_symbol, R.id.product_old_price, R.id.product_discount, R.id.product_image }) {
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		}
		// The web view used for the animated image has to be hidden again for a plain image.
		assertEquals(View.GONE, row.findViewById(R.id.product_image_webview).getVisibility());
	}

	@Test
	public void addingToTheWishlistNeedsASignIn() throws Exception {
		EvvirelProductDetailsActivity details = tShirtDetails();
		details.findViewById(R.id.add_to_wishlist).performClick();
		// When no one is signed in, the wishlist button shows a toast and opens the login screen
		// instead.
		assertEquals(details.getString(R.string.prod_details_signin_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(EvvirelLoginActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		// Signing in through the backend rule while the same details screen stays open. The next
		// press then succeeds without reopening it.
		backend.signIn("ravi@example.com", "ravi123");
		details.findViewById(R.id.add_to_wishlist).performClick();
		idle();

		assertEquals(details.getString(R.string.prod_details_wishlisted), ShadowToast.getTextOfLatestToast());
		// User index 1 in the backend is the account just signed in; its wishlist now holds
		// exactly product 205.
		assertEquals("[\"205\"]", backend.state().getJSONArray("users").getJSONObject(1).getJSONArray("wishlist").toString());
	}
}
