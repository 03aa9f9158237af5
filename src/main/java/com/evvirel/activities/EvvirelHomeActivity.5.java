package com.evvirel.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appillary.urlimageviewer.UrlImageViewCallback;
import com.appillary.urlimageviewer.UrlImageViewer;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.util.EvvirelUtilities;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Home screen that renders a three-level category drill-down (top level, subcategory, second-level
 * subcategory), a promo banner and a featured-products strip, all into views found by id, so
 * setContentView must already have run before any display method is called.
 */
public class EvvirelHomeActivity extends ActionBarActivity {

	private ArrayList<EvvirelProduct> featuredEvvirelProducts = new ArrayList<EvvirelProduct>();
	private ArrayList<EvvirelProduct> promoEvvirelProducts = new ArrayList<EvvirelProduct>();
	private ArrayList<EvvirelCategory> evvirelCategories = new ArrayList<EvvirelCategory>();
	/**
	 * Both stay -1 until a category named "FREE LOVE" (any case) is rendered; after that they hold
	 * the last such match, which may come from a subcategory level, not the top level.
	 */
	private int freeLoveId = -1;
	private int freeLovePos = -1;
	private String subCatName;

	private String subCat2Name;
	ArrayList<EvvirelCategory> subcatList = new ArrayList<EvvirelCategory>();
	ArrayList<EvvirelCategory> subcatList2 = new ArrayList<EvvirelCategory>();
	Animation animationRightIn;

	private boolean subcategDisplayed = false;

	private boolean subcateg2Displayed = false;

	/**
	 * Passed as the "swappingOrder" extra on every category tap; it is an empty string unless
	 * something else assigns it.
	 */
	private String swappingOrderId = "";

	private Typeface rupeeTypeface;

	ImageView banner;

	private EvvirelApplication application;

	private LinearLayout offersLayout;

	public void displayShopByCategory() {

		Log.i("EvvirelHomeActivity", "displayShopByCategory()");
		final TextView shopByCategory = (TextView) findViewById(R.id.shopByCategory);
		shopByCategory.setText("Gift by category");

		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout shopByCategoryLinearLayout = (LinearLayout) findViewById(R.id.shopByCategoryLinearLayout);
		ProgressBar vShopByCategoryProgressbar = (ProgressBar) findViewById(R.id.shopby_category_progressbar);
		TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

		if (vShopByCategoryProgressbar != null) {
			vShopByCategoryProgressbar.setVisibility(View.GONE);
		}
		// With an empty list only the message text is changed, so the views from an earlier render
		// stay on screen.
		if (evvirelCategories.size() > 0) {
			subcategDisplayed = false;
			// The application's product category is replaced with whichever level is currently
			// shown, so it always holds the top-level list after this call.
			application.setProductCategory(evvirelCategories);

			if (vShopByCategoryMessage != null) {
				vShopByCategoryMessage.setVisibility(View.GONE);
			}
			// Clearing first matters because each call appends one row per category; without it a
			// second call would duplicate every row.
			shopByCategoryLinearLayout.removeAllViews();
			shopByCategoryLinearLayout.invalidate();

			// The row's index in evvirelCategories is stored as its tag, and the click handler
			// reads it back to find its category, so rows must be added in iteration order with no
			// skips. Hidden rows still count: with the "FREE LOVE" row at index 2, the next row is
			// tagged 3.
			int position = 0;
			final Iterator<EvvirelCategory> evvirelIt = evvirelCategories.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelCategory elp = (EvvirelCategory) evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_home_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getCategoryName());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				LinearLayout vLL = (LinearLayout) inflatedView.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							// The click reads the list at tap time, not at inflate time, so if
							// evvirelCategories changes without a re-render the tag can point at
							// a different entry or past the end.
							int pos = Integer.parseInt(productView.getTag().toString());
							String catName = evvirelCategories.get(pos).getCategoryName();
							// A category with children drills down in place and shows its name as
							// the header. A leaf category opens the product listing with its id
							// and position instead.
							if (evvirelCategories.get(pos).getSubCatList().size() > 0) {
								displaySubCategory(catName);
								shopByCategory.setText(catName);
							} else {
								Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
										EvvirelProductListingActivity.class);
								prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);

								prodDetailsIntent.putExtra("id", evvirelCategories.get(pos).getCategoryId());
								prodDetailsIntent.putExtra("pos", pos);
								prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(prodDetailsIntent);
							}
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				// getImageUrl() must not return null, or isEmpty() throws; an empty value keeps
				// the layout's default image and hides the spinner state change.
				if (!elp.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					String imageUrl = "http://media-cdn.example/gifts/images/categories/" + elp.getImageUrl();
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), which is the cache age passed
					// to the image loader. gz_logo is shown until the download arrives.
					UrlImageViewer.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
					Log.i("EvvirelHomeActivity", "cat img url=" + imageUrl);
				}
				// The row is still added, only hidden, so that the positions of the rows after it
				// still match their indexes in the list.
				if (elp.getCategoryName().equalsIgnoreCase("FREE LOVE")) {
					freeLoveId = elp.getCategoryId();
					freeLovePos = position;
					application.setFreeLoveId(freeLoveId);
					inflatedView.setVisibility(View.GONE);
				}
				shopByCategoryLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			// This assumes the message view exists, although the branch above checks it for null.
			vShopByCategoryMessage.setText(getString(R.string.no_category_found));
		}

	}

	/*
	 * Display sub category,if any prepare subcategory data and display
	 */

	public void displaySubCategory(String categoryName) {
		// The name is matched case-insensitively against the top level. If nothing matches,
		// subcatList keeps its previous contents and that older list is rendered.
		Log.i("EvvirelHomeActivity", "displaySubCategory() nmae=" + categoryName);
		subCatName = categoryName;
		Iterator<EvvirelCategory> giftzappcatIt = evvirelCategories.iterator();
		while (giftzappcatIt.hasNext()) {
			final EvvirelCategory elp = (EvvirelCategory) giftzappcatIt.next();
			Log.i("EvvirelHomeActivity", "cat name=" + elp.getCategoryName());
			if (elp.getCategoryName().equalsIgnoreCase(categoryName)) {
				// This shares the category's own list object, so changes made through subcatList
				// are changes to that category's children.
				subcatList = elp.getSubCatList();
				break;
			}
		}
		final TextView shopByCategory = (TextView) findViewById(R.id.shopByCategory);
		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout shopByCategoryLinearLayout = (LinearLayout) findViewById(R.id.shopByCategoryLinearLayout);
		// The slide-in animation starts before the views are replaced, and animationRightIn must
		// be loaded before this runs.
		shopByCategoryLinearLayout.startAnimation(animationRightIn);
		ProgressBar vShopByCategoryProgressbar = (ProgressBar) findViewById(R.id.shopby_category_progressbar);
		TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

		if (vShopByCategoryProgressbar != null) {
			vShopByCategoryProgressbar.setVisibility(View.GONE);
		}
		// Unlike the top level, this sets the flag to true without resetting the second-level
		// flag, so subcateg2Displayed stays true once any second level has been shown.
		if (subcatList.size() > 0) {
			subcategDisplayed = true;
			application.setProductCategory(subcatList);

			if (vShopByCategoryMessage != null) {
				vShopByCategoryMessage.setVisibility(View.GONE);
			}
			shopByCategoryLinearLayout.removeAllViews();
			shopByCategoryLinearLayout.invalidate();

			int position = 0;
			final Iterator<EvvirelCategory> evvirelIt = subcatList.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelCategory elp = (EvvirelCategory) evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_home_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getCategoryName());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				LinearLayout vLL = (LinearLayout) inflatedView.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							int pos = Integer.parseInt(productView.getTag().toString());
							if (subcatList.get(pos).getSubCatList().size() > 0) {
								displaySubCategory2(subcatList.get(pos).getCategoryName());
								// The header becomes a breadcrumb by appending ">" and the child's
								// name to whatever text is currently shown, for example
								// "Birthday>For Him".
								shopByCategory.setText(shopByCategory.getText().toString() + ">"
										+ subcatList.get(pos).getCategoryName());
							} else {
								Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
										EvvirelProductListingActivity.class);
								prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);

								prodDetailsIntent.putExtra("id", subcatList.get(pos).getCategoryId());
								prodDetailsIntent.putExtra("pos", pos);
								prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(prodDetailsIntent);
							}
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}

					}
				});
				if (!elp.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					String imageUrl = "http://media-cdn.example/gifts/images/categories/" + elp.getImageUrl();
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					UrlImageViewer.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
					Log.i("EvvirelHomeActivity", "cat img url=" + imageUrl);
				}
				if (elp.getCategoryName().equalsIgnoreCase("FREE LOVE")) {
					freeLoveId = elp.getCategoryId();
					freeLovePos = position;
					application.setFreeLoveId(freeLoveId);
					inflatedView.setVisibility(View.GONE);
				}
				shopByCategoryLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			vShopByCategoryMessage.setText(getString(R.string.no_category_found));
		}

	}

	/*
	 * Display second level sub category,if any prepare its data and display
	 */

	public void displaySubCategory2(String categoryName) {
		// This searches only the current subcatList, so displaySubCategory must have chosen the
		// parent first. A failed match leaves subcatList2 unchanged.
		Log.i("EvvirelHomeActivity", "displaySubCategory() nmae=" + categoryName);
		subCat2Name = categoryName;
		Iterator<EvvirelCategory> giftzappcatIt = subcatList.iterator();
		while (giftzappcatIt.hasNext()) {
			final EvvirelCategory elp = (EvvirelCategory) giftzappcatIt.next();
			Log.i("EvvirelHomeActivity", "cat name=" + elp.getCategoryName());
			if (elp.getCategoryName().equalsIgnoreCase(categoryName)) {
				subcatList2 = elp.getSubCatList();
				break;
			}
		}
		final TextView view1 = (TextView) findViewById(R.id.shopByCategory);
		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout shopByCategoryLinearLayout = (LinearLayout) findViewById(R.id.shopByCategoryLinearLayout);
		shopByCategoryLinearLayout.startAnimation(animationRightIn);
		ProgressBar vShopByCategoryProgressbar = (ProgressBar) findViewById(R.id.shopby_category_progressbar);
		TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

		if (vShopByCategoryProgressbar != null) {
			vShopByCategoryProgressbar.setVisibility(View.GONE);
		}
		if (subcatList2.size() > 0) {
			subcateg2Displayed = true;
			application.setProductCategory(subcatList2);

			if (vShopByCategoryMessage != null) {
				vShopByCategoryMessage.setVisibility(View.GONE);
			}
			shopByCategoryLinearLayout.removeAllViews();
			shopByCategoryLinearLayout.invalidate();

			int position = 0;
			final Iterator<EvvirelCategory> evvirelIt = subcatList2.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelCategory elp = (EvvirelCategory) evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_home_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getCategoryName());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				LinearLayout vLL = (LinearLayout) inflatedView.findViewById(R.id.llFeatureItem);
				vLL.setVisibility(View.GONE);
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						// The second level is treated as the deepest one, so every tap opens the
						// product listing even if the chosen category has children of its own.
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							int pos = Integer.parseInt(productView.getTag().toString());
							Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
									EvvirelProductListingActivity.class);
							prodDetailsIntent.putExtra("swappingOrder", swappingOrderId);

							prodDetailsIntent.putExtra("id", subcatList2.get(pos).getCategoryId());
							prodDetailsIntent.putExtra("pos", pos);
							prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(prodDetailsIntent);
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				if (!elp.getImageUrl().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					String imageUrl = "http://media-cdn.example/gifts/images/categories/" + elp.getImageUrl();
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					UrlImageViewer.setUrlDrawable(vProductImage, imageUrl, R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
					Log.i("EvvirelHomeActivity", "cat img url=" + imageUrl);
				}
				if (elp.getCategoryName().equalsIgnoreCase("FREE LOVE")) {
					freeLoveId = elp.getCategoryId();
					freeLovePos = position;
					application.setFreeLoveId(freeLoveId);
					inflatedView.setVisibility(View.GONE);
				}
				shopByCategoryLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			vShopByCategoryMessage.setText(getString(R.string.no_category_found));
		}

	}

	/*
	 * Display promotions
	 */
	public void displayPromotions() {
		// Only the first promo product is used, and the banner image itself is not set here.
		if (promoEvvirelProducts.size() > 0) {
			offersLayout.setVisibility(View.VISIBLE);
			ImageView banner = (ImageView) findViewById(R.id.banner);
			banner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent prodDetailInt = new Intent(EvvirelHomeActivity.this, EvvirelProductDetailsActivity.class);
					// The selected product is stored in the application before the details
					// activity starts, because the details screen gets no extras and reads the
					// selection from there.
					application.setSelectedEvvirelProduct(promoEvvirelProducts.get(0));
					prodDetailInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(prodDetailInt);
				}
			});

		} else {
			Toast.makeText(getApplicationContext(), "No Promo products found", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Display featured products (cards images)
	 */
	public void displayFeaturedProducts() {

		Log.i("EvvirelHomeActivity", "displayFeaturedProducts()");

		TextView browseGifts = (TextView) findViewById(R.id.browseGifts);
		browseGifts.setOnClickListener(new View.OnClickListener() {

			// This field is initialised when the listener object is created and is never read.
			TextView vShopByCategoryMessage = (TextView) findViewById(R.id.shopby_category_message);

			@Override
			public void onClick(View arg0) {
				if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
					Intent prodListIntent = new Intent(EvvirelHomeActivity.this,
							EvvirelProductListingActivity.class);
					startActivity(prodListIntent);
				} else {
					Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		LayoutInflater mInflater = getLayoutInflater();
		final LinearLayout featuredProductsLinearLayout = (LinearLayout) findViewById(R.id.featuredProductsLinearLayout);
		ProgressBar vFeaturedProductProgressbar = (ProgressBar) findViewById(R.id.featured_product_progressbar);
		if (vFeaturedProductProgressbar != null) {
			vFeaturedProductProgressbar.setVisibility(View.GONE);
		}
		TextView vFeaturedProductMessage = (TextView) findViewById(R.id.featured_product_message);

		// As with categories, an empty list leaves any earlier rows in place and assumes the
		// message view is not null.
		if (featuredEvvirelProducts.size() > 0) {

			application.setFeaturedProducts(featuredEvvirelProducts);
			if (vFeaturedProductMessage != null) {
				vFeaturedProductMessage.setVisibility(View.GONE);
			}
			featuredProductsLinearLayout.removeAllViews();
			featuredProductsLinearLayout.invalidate();

			int position = 0;
			final Iterator<EvvirelProduct> evvirelIt = featuredEvvirelProducts.iterator();
			while (evvirelIt.hasNext()) {
				final EvvirelProduct elp = (EvvirelProduct) evvirelIt.next();
				final View inflatedView = mInflater.inflate(R.layout.featured_products_item, null);

				TextView vProductTitle = (TextView) inflatedView.findViewById(R.id.product_title);
				vProductTitle.setText(elp.getProductTitle());

				final ProgressBar featuredProgress = (ProgressBar) inflatedView.findViewById(R.id.featured_progress);
				Log.i("EvvirelHomeActivity", "featured prod title=" + elp.getProductTitle());

				TextView vRupeeSymbol = (TextView) inflatedView.findViewById(R.id.rupee_symbol);
				vRupeeSymbol.setTypeface(rupeeTypeface);
				// The backtick is written in rupeeTypeface, which is presumably a font that draws
				// this glyph as a currency sign. Any other font would show a plain backtick.
				vRupeeSymbol.setText("` ");
				TextView vProductPrice = (TextView) inflatedView.findViewById(R.id.product_price);
				if (vProductPrice != null) {
					// The price is rounded to the nearest whole unit for display, so 499.5 shows
					// as "500". getProductPrice() must not be null.
					vProductPrice.setText("" + Math.round(elp.getProductPrice().doubleValue()));
					Log.i("EvvirelHomeActivity", "price=" + elp.getProductPrice());
				}
				// A zero price hides both the symbol and the amount. This line is not guarded, so
				// a missing price view throws here.
				if (elp.getProductPrice().doubleValue() == 0.0) {
					vRupeeSymbol.setVisibility(View.GONE);
					vProductPrice.setVisibility(View.GONE);
				}
				inflatedView.setTag(position);
				inflatedView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View productView) {
						if (EvvirelUtilities.isOnline(EvvirelHomeActivity.this)) {
							int pos = Integer.parseInt(productView.getTag().toString());
							application.setSelectedEvvirelProduct(featuredEvvirelProducts.get(pos));
							Intent prodDetailsIntent = new Intent(EvvirelHomeActivity.this,
									EvvirelProductDetailsActivity.class);
							prodDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(prodDetailsIntent);
						} else {
							Toast.makeText(EvvirelHomeActivity.this, getString(R.string.net_unavble_toast),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				// The image URL is built from the product id and ignores the value of
				// getProductImage(); the field is only checked for being non-empty. For id 42 the
				// path ends in "id42v.jpg".
				if (!elp.getProductImage().isEmpty()) {
					ImageView vProductImage = (ImageView) inflatedView.findViewById(R.id.product_image);
					featuredProgress.setVisibility(View.VISIBLE);// set visible
					String imageUrl = "http://media-cdn.example/gifts/images/id" + elp.getProductId() + "v.jpg";
					UrlImageViewer.setUrlDrawable(vProductImage, imageUrl,
							R.drawable.gz_logo,
							86400000L, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
										boolean loadedFromCache) {
									featuredProgress.setVisibility(View.INVISIBLE);
								}
							});
				}

				featuredProductsLinearLayout.addView(inflatedView);
				position = position + 1;
			}
		} else {
			vFeaturedProductMessage.setText(getString(R.string.no_featured_gifts));
		}
	}
}
