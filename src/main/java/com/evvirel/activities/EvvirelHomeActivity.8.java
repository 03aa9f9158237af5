package com.evvirel.activities;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import com.evvirel.bean.EvvirelCategory;
import com.evvirel.bean.EvvirelContact;
import com.evvirel.bean.EvvirelProduct;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "unused" })
public class EvvirelHomeActivity extends ActionBarActivity {
	
    private ArrayList<EvvirelProduct> featuredEvvirelProducts = new ArrayList<EvvirelProduct>();
    private ArrayList<EvvirelProduct> promoEvvirelProducts = new ArrayList<EvvirelProduct>();
    
    private ArrayList<EvvirelCategory> evvirelCategories = new ArrayList<EvvirelCategory>();
    private ArrayList<EvvirelProduct> gzProducts = new ArrayList<EvvirelProduct>();

	
	private FetchFeaturedProducts ffpAsyncTask = null;
	private FetchPromoProducts promoAsyncTask = null;
	private FetchSizzlingOffers fsoAsyncTask= null;
    private FetchBirthdaysAsyncTask fbdAsyncTask = null;
    private GetProductCategoriesAsynTask gpcap = null;

	private String custId="";
	private String custAuthToken="";
	     
    private ProgressBar vBirthdaysProgressbar = null;

    private class FetchBirthdaysAsyncTask extends
            AsyncTask<Boolean, Void, ArrayList<EvvirelContact>> {

        private Boolean isFbOn = false;

        public FetchBirthdaysAsyncTask(Boolean fbStatus) {
            this.isFbOn = fbStatus;
            vBirthdaysProgressbar.setVisibility(View.VISIBLE);
        }

        protected ArrayList<EvvirelContact> doInBackground(Boolean... params) {

            ArrayList<EvvirelContact> ebc = new ArrayList<EvvirelContact>();

            String url;
            if(isFbOn){
                Log.d("EvvirelHomeActivity", "FETCH BIRTHDAYS FACEBOOK IS ON");
                url = "http://www.shop-api.example/gifts/app_api.php?method=getUpcomingBirthdays"
                        + "&userid="+ custId
                        + "&token="+ custAuthToken
                        + "&fb=on";
            } else {
                Log.d("EvvirelHomeActivity", "FETCH BIRTHDAYS FACEBOOK IS OFF");
                url = "http://www.shop-api.example/gifts/app_api.php?method=getUpcomingBirthdays"
                        + "&userid="+ custId
                        + "&token="+ custAuthToken
                        + "&fb=off";
            }
            // the auth token is kept out of the log
            Log.d("EvvirelHomeActivity", "URL: " + url.substring(0, url.indexOf("&token=")));

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = null;
            try {
                responseBody = client.execute(get, responseHandler);
                if (responseBody == null) {
                    return ebc;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return ebc;

            }
            Log.d("EvvirelHomeActivity", "Response Birthday : " + responseBody);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                Log.d("SO", "Error parsing data " + e.toString());
                return ebc;
            }

            JSONArray jArray = new JSONArray();
            try {
                if (!jsonObject.get("status").equals("success")) {
                    Log.d("EvvirelHomeActivity","COULD NOT RETRIEVE DATA FROM GIFTSHOP SERVERS: "+ jsonObject.get("message"));
                    return ebc;
                } else {
                    Object obj = jsonObject.get("results");
                    jArray = (JSONArray) obj;
                }
            } catch (Exception e1) {

                return ebc;
            }

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject jObj = jArray.getJSONObject(i);
                    String id = jObj.getString("type_id");
                    String name = jObj.getString("name");
                    String type = jObj.getString("type");
                    String date = jObj.getString("date");
                    String occasion = jObj.getString("occasion");

                    String email = "";
                    if (jObj.has("email")) {
                        email = jObj.getString("email");
                    }

                    String phone = "";

                    EvvirelContact ec = new EvvirelContact(id, name, email,
                            type, date, phone, occasion);
                    ebc.add(ec);
                } catch (Exception ex) {
                    Log.d("EvvirelHomeActivity","Exception parsing: " + ex.getMessage());
                }
            }
            return ebc;
        }

        protected void onPostExecute(final ArrayList<EvvirelContact> ebc) {
            fbdAsyncTask = null;

            if (ebc.size() > 0) {
                displayUpcomingBirthdays(ebc);
            }
        }

        @Override
        protected void onCancelled() {
            fbdAsyncTask = null;
        }
    }

	private class FetchSizzlingOffers extends AsyncTask<Void, Void, ArrayList<EvvirelProduct>> {
		
		private ArrayList<EvvirelProduct> evvirelSizzlingProducts = new ArrayList<EvvirelProduct>();
		
		@Override
		protected ArrayList<EvvirelProduct> doInBackground(Void... arg0) {
			
			String url = "http://www.shop-api.example/gifts/app_api.php?method=getSizzlingOffers";
				    
		    HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String responseBody=null;
		    try{
		        responseBody = client.execute(get, responseHandler);
		        if(responseBody==null) {
		            return evvirelSizzlingProducts;
		        }

		    }catch(Exception ex){
		    	ex.printStackTrace();
		        return evvirelSizzlingProducts;
		        
		    }
		    Log.i("TAG", "Response sizzling: " + responseBody);
	    
		    JSONObject jsonObject = null;
		    try {
		        jsonObject = new JSONObject(responseBody);
		    } catch (JSONException e) {
		        return evvirelSizzlingProducts;
		    }
		    
		    JSONArray jArray = new JSONArray();
		    try {
		        if(!jsonObject.get("status").equals("success")){
		            return evvirelSizzlingProducts;
		        }else{
		            Object obj = jsonObject.get("results");
		            jArray = (JSONArray)obj;
		        }
		    } catch (Exception e1) {
		        return evvirelSizzlingProducts;
		    }
		    
		    for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					String id = jObj.getString("products_id");
                    String productCatId = jObj.getString("product_category_id");
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
                    Double price = jObj.getDouble("products_price");
					Double discount = jObj.getDouble("discount");
                    String discount_type = jObj.getString("discount_type");
                    String date = jObj.getString("expire");
                    String couponCode = jObj.getString("coupon_code");

					EvvirelProduct ep = new EvvirelProduct(id, title,image,price);
                    ep.setDiscount(discount);
                    ep.setDiscount_type(discount_type);
                    ep.setDate(date);
                    ep.setCouponCode(couponCode);
                    ep.setProductCategoryId(productCatId);
					evvirelSizzlingProducts.add(ep);
				} catch (Exception e) {
		
				}
			    
		    }
		    return evvirelSizzlingProducts;
		}
		
		
		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			fsoAsyncTask=null;
			gzProducts = evvirelProducts;
			displaySizzlingOffers();
		}

		

		@Override
		protected void onCancelled() {
			fsoAsyncTask=null;
		}
		
	}
	
	private class FetchPromoProducts extends AsyncTask<Void, Void, ArrayList<EvvirelProduct>> {
		
		private ArrayList<EvvirelProduct> promoProducts = new ArrayList<EvvirelProduct>();
		
		@Override
		protected ArrayList<EvvirelProduct> doInBackground(Void... arg0) {
			
			String url = "http://www.shop-api.example/gifts/app_api.php?method=getPromotionProducts";
			Log.d("EvvirelHomeActivity", url);
				    
		    HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String responseBody=null;
		    try{
		        responseBody = client.execute(get, responseHandler);
		        if(responseBody==null) {
		            return promoProducts;
		        }

		    }catch(Exception ex){
		    	ex.printStackTrace();
		        return promoProducts;
		    }
		    Log.i("EvvirelHomeActivity", "Response promotions: " + responseBody);
	    
		    JSONObject jsonObject = null;
		    try {
		        jsonObject = new JSONObject(responseBody);
		    } catch (JSONException e) {
		        return promoProducts;
		    }
		    
		    JSONArray jArray = new JSONArray();
		    try {
		        if(!jsonObject.get("status").equals("success")){
		            return promoProducts;
		        }else{
		            Object obj = jsonObject.get("results");
		            jArray = (JSONArray)obj;
		        }
		    } catch (Exception e1) {
		        return promoProducts;
		    }
		    
		    for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					String id = jObj.getString("products_id");
					Log.d("ProdId",id);
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
				    Double price = jObj.getDouble("products_price");
				    
					EvvirelProduct ep = new EvvirelProduct(id, title,image,price);
					promoProducts.add(ep);
				} catch (Exception e) {
		
				}
			    
		    }
		    return promoProducts;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			promoAsyncTask=null;
			promoEvvirelProducts = evvirelProducts;
		}

		

		@Override
		protected void onCancelled() {
			promoAsyncTask=null;
		}
		
	}
	
	private class FetchFeaturedProducts extends AsyncTask<Void, Void, ArrayList<EvvirelProduct>> {
		
		private ArrayList<EvvirelProduct> evvirelProducts = new ArrayList<EvvirelProduct>();
		
		@Override
		protected ArrayList<EvvirelProduct> doInBackground(Void... arg0) {
			
			String url = "http://www.shop-api.example/gifts/app_api.php?method=getFeaturedProducts";
			Log.d("EvvirelHomeActivity", url);
				    
		    HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    String responseBody=null;
		    try{
		        responseBody = client.execute(get, responseHandler);
		        if(responseBody==null) {
		            return evvirelProducts;
		        }

		    }catch(Exception ex){
		    	ex.printStackTrace();
		        return evvirelProducts;
		    }
		    Log.i("EvvirelHomeActivity", "Response featured: " + responseBody);
	    
		    JSONObject jsonObject = null;
		    try {
		        jsonObject = new JSONObject(responseBody);
		    } catch (JSONException e) {
		        return evvirelProducts;
		    }
		    
		    JSONArray jArray = new JSONArray();
		    try {
		        if(!jsonObject.get("status").equals("success")){
		            return evvirelProducts;
		        }else{
		            Object obj = jsonObject.get("results");
		            jArray = (JSONArray)obj;
		        }
		    } catch (Exception e1) {
		        return evvirelProducts;
		    }
		    
		    for(int i=0;i<jArray.length();i++){
				try {
					JSONObject jObj = jArray.getJSONObject(i);
					String id = jObj.getString("products_id");
					Log.d("ProdId",id);
					String title = jObj.getString("products_name");
					String image = jObj.getString("products_image");
				    Double price = jObj.getDouble("products_price");
                    String prodCatId = jObj.getString("product_category_id");

					EvvirelProduct ep = new EvvirelProduct(id, title,image,price);
                    ep.setProductCategoryId(prodCatId);
					evvirelProducts.add(ep);
				} catch (Exception e) {
		
				}
			    
		    }
		    return evvirelProducts;
		}

		@Override
		protected void onPostExecute(ArrayList<EvvirelProduct> evvirelProducts) {
			ffpAsyncTask=null;
			featuredEvvirelProducts = evvirelProducts;
			displayFeaturedProducts();
		}

		

		@Override
		protected void onCancelled() {
			ffpAsyncTask=null;
		}
		
	}

    private class GetAppPromoBanner extends AsyncTask<String, Void, String> {
        private String bannerImage="";
        private String bannerImage2="";
        private String webUrl1="";
        private String webUrl2="";

        @Override
        protected String doInBackground(String... strings) {
            String url = "http://www.shop-api.example/gifts/app_api.php?method=getPromoBannerImage";

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            Log.d("EvvirelHomeActivity", "promo url: " + url);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = null;
            try {
                responseBody = client.execute(get, responseHandler);
                Log.d("EvvirelHomeActivity", "PROMO RESPONSE: " + responseBody);
                if (responseBody == null) {
                    return "failure";
                }

            } catch (Exception ex) {
                Log.d("EvvirelHomeActivity","COUNT NOT GET PROMO PRODCUT: "+ex.getMessage()
                );
                ex.printStackTrace();
                return "failure";
            }

            String result = "";
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has("status") &&
                        !jsonObject.getString("banner_image").isEmpty()) {
                    bannerImage = jsonObject.getString("banner_image");
                }
                if (jsonObject.has("status") &&
                        !jsonObject.getString("banner_image1").isEmpty()) {
                    bannerImage2 = jsonObject.getString("banner_image1");
                }
                if (jsonObject.has("status") &&
                        !jsonObject.getString("web_url1").isEmpty()) {
                    webUrl1 = jsonObject.getString("web_url1");
                }
                if (jsonObject.has("status") &&
                        !jsonObject.getString("web_url2").isEmpty()) {
                    webUrl2 = jsonObject.getString("web_url2");
                }

                result = "success";
            } catch (JSONException e) {
                Log.d("EvvirelHomeActivity", "Error parsing data " + e.toString());
                result = "failure";
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String status) {
            Log.d("EvvirelHomeActivity", "promo res status=" + status);
            if (status.equals("success")) {
                Log.d("EvvirelHomeActivity", "img1=" + bannerImage + " url1=" + webUrl1);
                if (!bannerImage.isEmpty())
                    updateBannerLayout(bannerImage, webUrl1, true);
                if (!bannerImage2.isEmpty())
                    updateBannerLayout(bannerImage2, webUrl2, false);
            }
        }

    }
	     
        
    private class GetProductCategoriesAsynTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = "http://www.shop-api.example/gifts/app_api.php?method=getProductCategories"
                         + "&userid=" + custId
                         + "&token=" + custAuthToken;

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            // the auth token is kept out of the log
            Log.d("EvvirelHomeActivity", "URL 1: " + url.substring(0, url.indexOf("&token=")));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = null;
            try {
                responseBody = client.execute(get, responseHandler);
                Log.d("EvvirelHomeActivity", "RAW RESPONSE: " + responseBody);
                if (responseBody == null) {
                    return false;
                }

            } catch (Exception ex) {
                Log.d("EvvirelHomeActivity", "COUNT NOT GET evvirelProducts: " + ex.getMessage());
                ex.printStackTrace();
                return false;

            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseBody);
            } catch (JSONException e) {
                Log.d("EvvirelHomeActivity", "Error parsing data " + e.toString());
                return false;
            }


            try {
                if (!jsonObject.get("status").equals("success")) {
                    return false;

                } else {
                    evvirelCategories.clear();
                    if(jsonObject.has("categories")) {
                        JSONArray categories = jsonObject.getJSONArray("categories");
                        int len = categories.length();
                        Log.d("EvvirelHomeActivity", "cat length=" + len);
                        for (int i = 0; i < len; i++) {
                            ArrayList<EvvirelCategory> subCategoriesList = new ArrayList<EvvirelCategory>();
                            JSONObject catsJSON = categories.getJSONObject(i);
                            Integer catId = Integer.parseInt(catsJSON.getString("categories_id"));
                            String catName = catsJSON.getString("categories_name");
                            EvvirelCategory cat = new EvvirelCategory(catId, catName);
                            cat.setImageUrl(catsJSON.getString("categories_image"));
                            JSONArray subCategories = catsJSON.getJSONArray("child_categories");
                            Log.d("EvvirelHomeActivity", "sub cat size=" + subCategories.length());
                            ArrayList<EvvirelCategory> subCatList = new ArrayList<EvvirelCategory>();
                            if (subCategories.length() > 0) {
                                subCatList = getSubcategories(subCategories);
                            }
                            Log.d("EvvirelHomeActivity", "sub catlist size=" + subCatList.size());
                            cat.setSubCatList(subCatList);

                            evvirelCategories.add(cat);
                            Log.i("GiftsCategory", "......" + catName + ".......");
                        }
                    }
                }
            } catch (Exception e1) {
                return false;
            }
            return true;

        }
        private ArrayList<EvvirelCategory> getSubcategories(JSONArray subCat) {
            ArrayList<EvvirelCategory> categoriesList = new ArrayList<EvvirelCategory>();
            for(int i=0;i<subCat.length();i++) {
                JSONObject catObj = null;
                try {
                    catObj = subCat.getJSONObject(i);
                    Integer catId = Integer.parseInt(catObj.getString("categories_id"));
                    String catName = catObj.getString("categories_name");
                    Log.d("EvvirelHomeActivity","sub name="+catName);
                    EvvirelCategory cat = new EvvirelCategory(catId, catName);
                    cat.setImageUrl(catObj.getString("categories_image"));

                    JSONArray subCategories = catObj.getJSONArray("child_categories");
                    ArrayList<EvvirelCategory> subCatList = new ArrayList<EvvirelCategory>();
                    if (subCategories.length() > 0) {
                        subCatList = getSubcategories(subCategories);
                    }
                    cat.setSubCatList(subCatList);

                    categoriesList.add(cat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return  categoriesList;
        }


        @Override
        protected void onPostExecute(final Boolean status) {
            gpcap = null;

            displayShopByCategory();

            if(status){
                    initFilterNavDrawer();
            }

        }
    }
    
}
