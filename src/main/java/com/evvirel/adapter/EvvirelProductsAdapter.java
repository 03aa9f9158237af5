/*
 * Binds a list of product records to list rows, filling in the title, a rounded price, a
 * struck-through old price, a discount label, a popularity badge and a product image. getView
 * reads the product at a position from the list set by upDateEntries. It reuses the row view the
 * list hands back when there is one, so it sets each visibility on every path it touches. GIF
 * images load into a web view whose client shows and hides the row's progress bar; other images
 * load through UrlImageViewHelper, whose callback hides it. For free products a share button opens
 * a dialog built by dialogCreator, which sends the typed message plus an image link through a
 * chooser.
 */
package com.evvirel.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.evvirel.android.R;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.TappableWebview;

import java.util.ArrayList;

public class EvvirelProductsAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount returns 0 until upDateEntries supplies data.
	 */
	private ArrayList<EvvirelProduct> evvirelProducts = new ArrayList<EvvirelProduct>();
	private Activity activity;
	/**
	 * Loaded once per adapter, so rows don't each read the font asset.
	 */
	private Typeface rupeeTypeface;
	/**
	 * Holds the latest share dialog; dialogCreator replaces it on each share tap, and the OK
	 * handler cancels whatever it holds at that moment.
	 */
	private Dialog dialog;
	/**
	 * Rebuilt for each row with an image in getView and shared by all rows, so only the value set
	 * by the current call means anything there.
	 */
	String imageUrl = "";

	public EvvirelProductsAdapter(Activity act) {

		this.activity = act;
		rupeeTypeface = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Rupee.ttf");
	}

	@Override
	public View getView(int position, View productItemView, ViewGroup parent) {
		EvvirelProduct product = evvirelProducts.get(position);
		LayoutInflater mInflater = activity
				.getLayoutInflater();
		
		// Inflates only when no recycled row is offered; a reused row keeps the visibility and
		// listeners of the product it showed before, which is why the code below sets both states.
		if (productItemView == null) {
			productItemView = mInflater.inflate(R.layout.product_list_item,
					null);
		}

		TextView vProductTitle = (TextView) productItemView
				.findViewById(R.id.product_title);
		vProductTitle.setText(product.getProductTitle());
		
		final ProgressBar loadProgress = (ProgressBar) productItemView
				.findViewById(R.id.progressBar1);

		TextView vRupeeSymbol = (TextView) productItemView
				.findViewById(R.id.rupee_symbol);
		// The backtick is drawn with the Rupee font loaded in the constructor, not the default
		// font.
		vRupeeSymbol.setTypeface(rupeeTypeface);
		vRupeeSymbol.setText("` ");
		vRupeeSymbol.setVisibility(View.VISIBLE);

		TextView vProductPrice = (TextView) productItemView
				.findViewById(R.id.product_price);
		// Zero or negative prices hide the field; a price of 149.6 shows as "150", since
		// Math.round gives the nearest long.
		if (product.getProductPrice() > 0) {

			vProductPrice.setText(Math.round(product.getProductPrice()) + "");
			vProductPrice.setVisibility(View.VISIBLE);
		} else {
			vProductPrice.setVisibility(View.GONE);
		}
		TextView oldPrice = (TextView) productItemView
				.findViewById(R.id.product_old_price);
		TextView productDiscount = (TextView) productItemView
				.findViewById(R.id.product_discount);
		// The isEmpty check runs first, so parseDouble never sees an empty string; non-numeric
		// text would still throw NumberFormatException. INVISIBLE rather than GONE keeps the space
		// in the layout.
		if (!(product.getOldPrice().isEmpty())
				&& (Double.parseDouble(product.getOldPrice()) > 0)) {
			oldPrice.setText(Math.round(Double.parseDouble(product
					.getOldPrice()))
					+ "");
			oldPrice.setPaintFlags(oldPrice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			oldPrice.setVisibility(View.VISIBLE);
		} else {
			oldPrice.setVisibility(View.INVISIBLE);
		}


		Log.d("TAG", "disc=" + product.getDiscountVal());
		
		// parseInt throws NumberFormatException for empty or non-integer text such as "12.5"; a
		// value of "25" shows as "(25% Off)".
		int discVal=Integer.parseInt(product.getDiscountVal());
		if (discVal>0) {
			productDiscount.setText("(" + product.getDiscountVal() + "% Off)");
			productDiscount.setVisibility(View.VISIBLE);
		} else {
			productDiscount.setVisibility(View.INVISIBLE);
		}

		// This check runs after the price visibility is set, so it overrides it: a free product
		// never shows a price or rupee symbol.
		if (product.getIs_free() == 1) {
			vProductPrice.setVisibility(View.GONE);
			vRupeeSymbol.setVisibility(View.GONE);
		}

		// The empty guard keeps parseInt from throwing; category id 30 hides price and symbol the
		// same way the free case does.
		if (!product.getProductCategoryId().isEmpty()) {
			
			if (Integer.parseInt(product.getProductCategoryId()) == 30) {
				vProductPrice.setVisibility(View.GONE);
				vRupeeSymbol.setVisibility(View.GONE);
			}

		}

		
		
		if (!(product.getProductImage().isEmpty())) {
			ImageView vProductImage = (ImageView) productItemView
					.findViewById(R.id.product_image);
			TappableWebview vProductWebView = (TappableWebview) productItemView.findViewById(R.id.product_image_webview);

			// list image is the variant with a "v" suffix before the extension, after the last dot
			String[] imageNames = product.getProductImage().split("\\.(?=[^.]*$)");
			String part1 = imageNames[0];
			String part2 = imageNames.length > 1 ? imageNames[1] : "";

			// For example, "rose.gif" splits into "rose" and "gif", giving "rosev.gif"; "a.b.png"
			// splits only at the last dot, giving "a.bv.png"; "rose" has no dot and gives "rosev".
			String newImageName = part1 + "v" + (part2.isEmpty() ? "" : "." + part2);
			
			imageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
					+ newImageName;
			
			
			// Share controls appear only for free products; the else branch hides them because a
			// recycled row may have shown them.
			if (product.getIs_free() == 1) {
				ImageView shareImg = ((ImageView) productItemView
						.findViewById(R.id.share_btn));
				shareImg.setVisibility(View.VISIBLE);
				TextView shareImgbtn = ((TextView) productItemView
						.findViewById(R.id.zapp_it_btn));
				shareImgbtn.setVisibility(View.VISIBLE);
				// The listener is set again on every bind, so a reused row shares the product it
				// currently shows.
				shareImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// open dialog
						dialogCreator(R.layout.freelove_message);
						// dialogCreator must run before show and findViewById, since it creates
						// the dialog and sets its layout.
						dialog.show();
						final EditText message = (EditText) dialog
								.findViewById(R.id.edit_message);
						TextView okBtn = (TextView) dialog
								.findViewById(R.id.ok_btn);

						okBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								String msgVal = message.getText().toString();
								String[] imageNames = product
										.getProductImage().split("\\.(?=[^.]*$)");
								// The shared link uses an "L" suffix instead of the list's "v", so
								// "rose.gif" becomes "roseL.gif" under the same server path.
								String part1 = imageNames[0] + "L";
								String part2 = imageNames.length > 1 ? "." + imageNames[1] : "";
								String newImageName = part1 + part2;
								String newimageUrl = EvvirelConstants.SERVER_URL + "gifts/images/"
										+ newImageName;

								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								// The message and URL go out as one text extra, separated by a
								// space; the chooser lets the user pick the receiving app.
								shareIntent.putExtra(Intent.EXTRA_TEXT, msgVal
										+ " " + newimageUrl);
								shareIntent.setType("text/*");

								activity.startActivity(Intent.createChooser(
										shareIntent, "Send using"));

								dialog.cancel();
							}
						});
					}
				});

			} else {
				ImageView shareImg = ((ImageView) productItemView
						.findViewById(R.id.share_btn));
				shareImg.setVisibility(View.GONE);
				TextView shareImgbtn = ((TextView) productItemView
						.findViewById(R.id.zapp_it_btn));
				shareImgbtn.setVisibility(View.GONE);
			}
			
			// animated webview
			if (part2.equals("gif")) {
				vProductImage.setVisibility(View.INVISIBLE);
				vProductWebView.setVisibility(View.VISIBLE);
				// A new client is made per bind so it holds this row's progress bar; its
				// constructor shows the bar.
				vProductWebView.setWebViewClient(new MyWebViewClient(productItemView));
				vProductWebView.loadUrl(imageUrl);
			}
			// other image types
			else {
				vProductImage.setVisibility(View.VISIBLE);
				vProductWebView.setVisibility(View.GONE);
				loadProgress.setVisibility(View.VISIBLE);
				// The progress bar is shown before the load starts, and onLoaded hides it whether
				// the bitmap came from cache or network.
				UrlImageViewHelper.setUrlDrawable(vProductImage, imageUrl,
						new UrlImageViewCallback() {
							@Override
							public void onLoaded(ImageView imageView,
									Bitmap loadedBitmap, String url,
									boolean loadedFromCache) {

								loadProgress.setVisibility(View.INVISIBLE);

							}
						});
			}
			
		}
		// Set on every path, so a recycled row never keeps a stale badge.
		ImageView vpopularImage = (ImageView) productItemView
				.findViewById(R.id.popular_image);
		if (product.getIsPopular()) {
			vpopularImage.setVisibility(View.VISIBLE);
		} else {
			vpopularImage.setVisibility(View.INVISIBLE);
		}

		// Stores the position on the row view, so code holding only the view can read it back.
		productItemView.setTag(position);
		return productItemView;
	}

	/**
	 * Keeps the caller's list itself rather than a copy; notifyDataSetChanged makes the list
	 * redraw from it.
	 */
	public void upDateEntries(ArrayList<EvvirelProduct> products) {
		this.evvirelProducts = products;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return evvirelProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return evvirelProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids.
		return position;
	}

	/**
	 * Builds but doesn't show the dialog: custom theme, wrap-content size, and dismissed by a
	 * touch outside.
	 */
	private void dialogCreator(int layoutId) {
		dialog = new Dialog(activity, R.style.CustomDialogTheme);
		dialog.setContentView(layoutId);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);

	}
	
	// web view client stuff
	
	private class MyWebViewClient extends WebViewClient {
		/**
		 * This row's progress bar, shown in the constructor and hidden in onPageFinished.
		 */
		ProgressBar progress;
	
	    public MyWebViewClient(View prodItemView) {
	    	progress = (ProgressBar) prodItemView.findViewById(R.id.progressBar1);
	    	
	    	progress.setVisibility(View.VISIBLE);
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loading the URL here and returning true keeps followed links inside this web view
	        // instead of handing them to another app.
	        view.loadUrl(url);
	        return true;
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        progress.setVisibility(View.INVISIBLE);
	    }
	}

}
