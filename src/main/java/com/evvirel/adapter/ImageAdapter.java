/*
 * Feeds the full-screen image pager. It builds one ImageView per page on demand, loads that page's
 * URL through UrlImageViewHelper, and removes the view when the pager drops the page.
 */
package com.evvirel.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * Pager adapter of the full-screen image screen: one page per image URL, the first imageCount of
 * the given array.
 */
public class ImageAdapter extends PagerAdapter {

	private Activity activity;
	/**
	 * Sets the page count on its own; positions index imageUrls directly, so it must not exceed
	 * the array length.
	 */
	private int imageCount;
	private String[] imageUrls;

	public ImageAdapter(Activity activity, int imageCount, String[] imageUrls) {
		this.activity = activity;
		this.imageCount = imageCount;
		this.imageUrls = imageUrls;
	}

	@Override
	public int getCount() {
		return imageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the ImageView itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		UrlImageViewHelper.setUrlDrawable(imageView, imageUrls[position]);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
