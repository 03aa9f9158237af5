/*
 * Builds the summary from one cart that onCreate picks from the launching extras, fills the items,
 * recipient, greeting and amounts from it, and on Confirm posts that cart through PlaceOrder. The
 * cart, isSwap and swappingOrderId fields set in onCreate are read again by the confirm handler
 * and by PlaceOrder, so they decide which backend method is called and what follows the reply.
 * PlaceOrder runs the request off the main thread; in onPostExecute it either shows a failure and
 * leaves the screen open, or resets the swap or checkout state in the application and returns to
 * Home. The view-only path hides Confirm, so it never reaches PlaceOrder.
 */
package com.evvirel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelGreetingCard;
import com.evvirel.bean.EvvirelProduct;
import com.evvirel.bean.EvvirelProductOptions;
import com.evvirel.business.EvvirelCart;
import com.evvirel.constants.EvvirelConstants;
import com.evvirel.util.EvvirelUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a cart before it becomes an order. Started three ways: with no extras at checkout (the
 * application's cart; Confirm places the order), with viewOnly from My Account, Gifts Sent and
 * Gifts Received (the order handed over as JSON, nothing to confirm), and with
 * orderIdFromSwapRecipient in the swap flow (the swap cart; Confirm completes the swap).
 */
public class EvvirelOrderSummaryActivity extends ActionBarActivity {

	private final String TAG = "EvvirelOrderSummaryActivity";

	private EvvirelApplication application;
	private EvvirelCart cart;
	private ProgressDialog progressDialog;
	private Typeface rupeeTypeface;
	/**
	 * isSwap and swappingOrderId are set only when the intent carries orderIdFromSwapRecipient;
	 * the id is attached to the cart before posting and used by PlaceOrder as the order id when
	 * the reply has none.
	 */
	private boolean isSwap = false;
	private String swappingOrderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_summary);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.gz_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		application = (EvvirelApplication) getApplication();
		rupeeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Rupee.ttf");

		TextView confirm = (TextView) findViewById(R.id.confirmOrder);
		Bundle extras = getIntent().getExtras();
		// viewOnly is tested first, so it wins when the swap key is also present; the order
		// arrives as JSON in oldCart and becomes a cart separate from the application's, so
		// nothing shown here changes the checkout cart.
		if (extras != null && extras.getBoolean("viewOnly")) {
			cart = new EvvirelCart(extras.getString("oldCart", ""));
			confirm.setVisibility(View.GONE);
			displayOrderStatus(extras);
			// a swapped gift also shows what it was swapped for
			if (!extras.getString("newCart", "").isEmpty()) {
				findViewById(R.id.newGiftTitle).setVisibility(View.VISIBLE);
				displayItems(new EvvirelCart(extras.getString("newCart")), (LinearLayout) findViewById(R.id.newGiftItems));
			}
		} else if (extras != null && extras.containsKey("orderIdFromSwapRecipient")) {
			isSwap = true;
			swappingOrderId = extras.getString("orderIdFromSwapRecipient");
			// the swap recipient screen puts the saved swap in the application's cart
			cart = application.getEvvirelSwapCart() != null ? application.getEvvirelSwapCart() : application.getEvvirelCart();
			// the recipient and address as the swap cart screen left them
			if (application.getEvvirelCart().getRecipient() != null) {
				cart.setRecipient(application.getEvvirelCart().getRecipient());
			}
			((TextView) findViewById(R.id.summaryTitle)).setText("Swap summary");
			confirm.setText("Confirm swap");
		} else {
			// At checkout the application's own cart is used, so emptying it later in PlaceOrder
			// empties the shared cart.
			cart = application.getEvvirelCart();
		}

		displayItems(cart, (LinearLayout) findViewById(R.id.orderItems));
		displayRecipient();
		// Uploads belong to the current checkout held in the application, so they are shown at
		// checkout and in a swap but not for an order being viewed.
		displayGreeting(extras == null || !extras.getBoolean("viewOnly"));
		displayAmounts();

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!EvvirelUtilities.isOnline(EvvirelOrderSummaryActivity.this)) {
					Toast.makeText(EvvirelOrderSummaryActivity.this, getString(R.string.net_unavble_toast), Toast.LENGTH_LONG).show();
					return;
				}
				// The online check runs first, so offline the empty-cart toast never shows; an
				// empty cart is refused before any request.
				if (cart.getProducts().isEmpty()) {
					Toast.makeText(EvvirelOrderSummaryActivity.this, "Your cart is empty", Toast.LENGTH_LONG).show();
					return;
				}
				if (isSwap) {
					// The swapped order id is put into the cart only when one was given; the cart
					// is serialised after that, so the posted JSON includes it.
					if (!swappingOrderId.isEmpty()) {
						cart.setOrderIdBeingSwapped(swappingOrderId);
					}
					new PlaceOrder().execute("swapOrder", cart.toJSONString());
				} else {
					new PlaceOrder().execute("placeOrder", cart.toJSONString());
				}
			}
		});
	}

	/** Status line of an order opened from the account screens. */
	private void displayOrderStatus(Bundle extras) {
		// -1 when no status was passed, which falls to the last branch and reads as pending
		// payment.
		int orderStatus = extras.getInt("orderStatus", -1);
		// The id comes from orderIdSent, else orderIdReceive, else empty.
		String orderId = extras.getString("orderIdSent", extras.getString("orderIdReceive", ""));
		((TextView) findViewById(R.id.summaryTitle)).setText("Order Id : " + orderId);
		String status;
		// Codes are checked from high to low: 7 cancelled, 6 swapped, 5 processing, 4 or any other
		// value of 4 and up reads Paid, lower values pending payment; for example 8 shows Paid and
		// 3 shows pending.
		if (orderStatus == 7) {
			status = "Cancelled";
		} else if (orderStatus == 6) {
			status = getString(R.string.swapped);
		} else if (orderStatus == 5) {
			status = "Processing";
		} else if (orderStatus >= 4) {
			status = "Paid";
		} else {
			status = getString(R.string.giftrecieve_pendingpay);
		}
		// Only the sender sees whether the card was read and the gift accepted; each flag counts
		// only when it is the string 1, so a missing extra reads as not yet.
		if ("sender".equals(extras.getString("viewer"))) {
			status += "1".equals(extras.getString("is_card_read")) ? ", card read" : ", card not read yet";
			status += "1".equals(extras.getString("is_accepted")) ? ", accepted" : ", not accepted yet";
		}
		TextView vStatus = (TextView) findViewById(R.id.orderStatus);
		vStatus.setText(status);
		vStatus.setVisibility(View.VISIBLE);
	}

	private void displayItems(EvvirelCart itemsCart, LinearLayout container) {
		LayoutInflater mInflater = getLayoutInflater();
		for (EvvirelProduct ep : itemsCart.getProducts()) {
			// Each product gets its own row, inflated without a parent and added to the container
			// at the end of the loop.
			View view = mInflater.inflate(R.layout.order_summary_item, null);
			((TextView) view.findViewById(R.id.product_title)).setText(ep.getProductTitle());
			// The price shown below is the unit price times the quantity, rounded; for example
			// 249.5 times 2 gives 499. A product whose is_free is 1 shows Free instead.
			TextView vRupeeSymbol = (TextView) view.findViewById(R.id.rupee_symbol);
			vRupeeSymbol.setTypeface(rupeeTypeface);
			vRupeeSymbol.setText("` ");
			((TextView) view.findViewById(R.id.product_price)).setText(ep.getIs_free() == 1 ? "Free" : Math.round(ep.getProductPrice() * ep.getProductQuantity()) + "");
			((TextView) view.findViewById(R.id.quantity)).setText("Qty : " + ep.getProductQuantity());
			// The thumbnail name is the part before the first dot plus v, then the second part as
			// extension, so rose.jpg loads rosev.jpg; a name with no dot loads no image, and
			// a.b.png loads av.b.
			String[] imageNames = ep.getProductImage().split("\\.");
			if (imageNames.length > 1) {
				UrlImageViewHelper.setUrlDrawable((ImageView) view.findViewById(R.id.product_image),
						EvvirelConstants.SERVER_URL + "gifts/images/" + imageNames[0] + "v." + imageNames[1]);
			}
			StringBuilder sb = new StringBuilder();
			for (EvvirelProductOptions epo : ep.getSelectedOptions()) {
				// Options with no chosen value are skipped; a Picture option shows the user's
				// uploaded image, and the rest join as name: value separated by commas.
				if (epo.getOptionValueName().isEmpty()) {
					continue;
				}
				if (epo.getProductOptionName().equals("Picture")) {
					ImageView userImageView = (ImageView) view.findViewById(R.id.user_image_view);
					userImageView.setVisibility(View.VISIBLE);
					UrlImageViewHelper.setUrlDrawable(userImageView, EvvirelConstants.SERVER_URL + "gifts/" + epo.getOptionValueName());
				} else {
					sb.append(sb.length() > 0 ? ", " : "").append(epo.getProductOptionName() + ": " + epo.getOptionValueName());
				}
			}
			((TextView) view.findViewById(R.id.product_options)).setText(sb.toString());
			// Delivery status is looked up by product id in the application's map and shown only
			// when viewing an order.
			String delivery = application.getProductsDeliveryStatus().get(ep.getProductId());
			if (getIntent().getBooleanExtra("viewOnly", false) && delivery != null) {
				TextView vDelivery = (TextView) view.findViewById(R.id.deliveryStatus);
				vDelivery.setText(delivery);
				vDelivery.setVisibility(View.VISIBLE);
			}
			container.addView(view);
		}
	}

	private void displayRecipient() {
		EvvirelContact recipient = cart.getRecipient();
		TextView vRecipient = (TextView) findViewById(R.id.recipientDetails);
		if (recipient == null) {
			vRecipient.setText("No recipient chosen");
			return;
		}
		StringBuilder sb = new StringBuilder(recipient.getName());
		// Address parts are added in a fixed order, one per line, and null or empty parts are
		// skipped, so a recipient with only a city and phone shows three lines counting the name.
		for (String line : new String[] { recipient.getStreetAddress(), recipient.getLandmark(), recipient.getCity(), recipient.getState(),
				recipient.getPincode(), recipient.getPhone(), recipient.getEmail() }) {
			if (line != null && !line.isEmpty()) {
				sb.append("\n").append(line);
			}
		}
		if (recipient.getOccasion() != null && !recipient.getOccasion().isEmpty()) {
			sb.append("\nOccasion : ").append(recipient.getOccasion());
		}
		vRecipient.setText(sb.toString());
	}

	/** The greeting card, and at checkout the picture or video the user uploaded. */
	private void displayGreeting(boolean showUploads) {
		LinearLayout greetingLayout = (LinearLayout) findViewById(R.id.greetingLayout);
		EvvirelGreetingCard card = cart.getSelectedGreetingCard();
		if (card != null) {
			TextView vCardMessage = (TextView) findViewById(R.id.cardMessage);
			// The user's own message goes on a second line only when it is not empty.
			vCardMessage.setText(card.getCardMessage() + (card.getUserMessage().isEmpty() ? "" : "\n" + card.getUserMessage()));
			greetingLayout.setVisibility(View.VISIBLE);
		}
		if (!showUploads) {
			return;
		}
		// The image wins over the video: when both were uploaded only the image is shown. The
		// image is held as Base64 text in the application and decoded into a bitmap here.
		if (!application.getUploadedGreetingImage().isEmpty()) {
			byte[] image = Base64.decode(application.getUploadedGreetingImage(), Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			ImageView vImage = (ImageView) findViewById(R.id.greetingImage);
			vImage.setImageBitmap(bitmap);
			vImage.setVisibility(View.VISIBLE);
			greetingLayout.setVisibility(View.VISIBLE);
		} else if (!application.getUploadedGreetingVideo().isEmpty()) {
			findViewById(R.id.greetingVideo).setVisibility(View.VISIBLE);
			greetingLayout.setVisibility(View.VISIBLE);
		}
	}

	private void displayAmounts() {
		// Subtotal and shipping are rounded to whole rupees; shipping of zero or less shows Free.
		StringBuilder sb = new StringBuilder("Subtotal : Rs." + Math.round(cart.getTotalCartPrice()));
		sb.append("\nShipping : ").append(cart.getTotalShippingPrice() > 0 ? "Rs." + Math.round(cart.getTotalShippingPrice()) : "Free");
		if (!cart.getDiscountCode().isEmpty()) {
			sb.append("\nCoupon ").append(cart.getDiscountCode()).append(" applied");
		}
		if (cart.getRedeemCreditAmount() > 0) {
			sb.append("\nCredits redeemed : Rs.").append(Math.round(cart.getRedeemCreditAmount()));
		}
		if (cart.getRedeemVoucherAmount() > 0) {
			sb.append("\nVoucher : Rs.").append(Math.round(cart.getRedeemVoucherAmount()));
		}
		((TextView) findViewById(R.id.amountDetails)).setText(sb.toString());
		// The total below is getTotalPrice(true) clamped at zero before rounding, so a total of
		// -20 after credits shows 0.
		TextView vRupeeSymbol = (TextView) findViewById(R.id.rupee_symbol);
		vRupeeSymbol.setTypeface(rupeeTypeface);
		vRupeeSymbol.setText("` ");
		((TextView) findViewById(R.id.totalAmount)).setText(Math.round(Math.max(0, cart.getTotalPrice(true))) + "");
	}

	/**
	 * Posts the cart to the backend; params are the method (placeOrder or swapOrder) and the cart
	 * JSON. Returns the new order id, or "" on any failure.
	 */
	private class PlaceOrder extends AsyncTask<String, Void, String> {
		private String method = "";

		@Override
		protected void onPreExecute() {
			// The dialog opens on the main thread before the request and is closed in
			// onPostExecute on every outcome.
			progressDialog = ProgressDialog.show(EvvirelOrderSummaryActivity.this, "", getString(R.string.processng), true);
		}

		@Override
		protected String doInBackground(String... params) {
			method = params[0];
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(EvvirelConstants.SERVER_URL + "gifts/api.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", method));
			// The session stored at sign-in authenticates the request.
			nameValuePairs.add(new BasicNameValuePair("userid", application.getEldCustId()));
			nameValuePairs.add(new BasicNameValuePair("token", application.getEldAuthToken()));
			try {
				// The cart JSON is URL-encoded here before the form entity encodes the whole body,
				// so the cart value is encoded twice over.
				nameValuePairs.add(new BasicNameValuePair("cart", URLEncoder.encode(params[1], "UTF-8")));
				// A swap sends only swapType besides the cart; checkout adds the uploads, the
				// applied voucher code and, when tagged to pay with a payee set, the payee's name,
				// e-mail and phone.
				if (isSwap) {
					nameValuePairs.add(new BasicNameValuePair("swapType", "confirmSwap"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("personal_image", application.getUploadedGreetingImage()));
					nameValuePairs.add(new BasicNameValuePair("personal_video", application.getUploadedGreetingVideo()));
					nameValuePairs.add(new BasicNameValuePair("voucher_code", cart.getAppliedVcCode()));
					EvvirelContact payee = application.getPayeeContact();
					if (application.isTagged2Pay() && payee != null) {
						nameValuePairs.add(new BasicNameValuePair("payee_name", payee.getName()));
						nameValuePairs.add(new BasicNameValuePair("payee_email", payee.getEmail()));
						nameValuePairs.add(new BasicNameValuePair("payee_phone", payee.getPhone()));
					}
				}
				// No charset is named here, so the library's default applies, unlike the login
				// request, which names UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
			String responseBody = null;
			try {
				// Network errors and replies with status 300 or above throw and give the empty id.
				responseBody = httpclient.execute(httppost, new BasicResponseHandler());
			} catch (IOException e) {
				Log.d(TAG, "Could not place the order: " + e.getMessage());
				return "";
			}
			Log.d(TAG, "RAW RESPONSE: " + responseBody);
			try {
				JSONObject jsonObject = new JSONObject(responseBody);
				if (jsonObject.getString("status").equals("success")) {
					// A success without orders_id falls back to swappingOrderId, which is empty
					// outside a swap, so a checkout success with no id is treated as a failure.
					return jsonObject.optString("orders_id", swappingOrderId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String orderId) {
			progressDialog.dismiss();
			// An empty id means failure: the screen stays open so the user can confirm again.
			if (orderId.isEmpty()) {
				Toast.makeText(EvvirelOrderSummaryActivity.this, getString(R.string.unable_toconnect), Toast.LENGTH_LONG).show();
				return;
			}
			Intent home = new Intent(EvvirelOrderSummaryActivity.this, EvvirelHomeActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing Home, closing the screens above
			// it, and delivers the extras to it through onNewIntent instead of recreating it.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (isSwap) {
				// Leaving the swap flow clears its count and limit in the application, so the next
				// cart starts outside it.
				application.setIsSwapFlow(false);
				application.setSwapItemCount(0);
				application.setSwapLimit(0.0);
				Toast.makeText(EvvirelOrderSummaryActivity.this, "Your gift has been swapped", Toast.LENGTH_LONG).show();
			} else {
				// Home opens the gift status screen, which pays for the order
				home.putExtra("giftStatus", true);
				home.putExtra("orderIdToPost", orderId);
				// An order whose total after credits and vouchers is zero or less is marked free
				// for payment.
				home.putExtra("isFreeForPayment", cart.getTotalPrice(true) <= 0);
				// the gift status screen empties the cart; a free order does not go there
				if (cart.getTotalPrice(true) <= 0) {
					cart.emptyCart();
				}
				// Uploads are cleared after either kind of checkout success, so they do not attach
				// to the next order.
				application.setUploadedGreetingImage("");
				application.setUploadedGreetingVideo("");
			}
			startActivity(home);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button returns to an existing Home, clearing the screens above it, without
		// placing anything.
		if (item.getItemId() == android.R.id.home) {
			Intent homeIntent = new Intent(this, EvvirelHomeActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			finish();
			return true;
		}
		return false;
	}
}
