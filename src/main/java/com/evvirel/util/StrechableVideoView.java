/*
 * A VideoView that, once given a video size, measures itself to that size scaled to fit the
 * parent's offer while keeping its aspect ratio. With no size set it measures like a plain
 * VideoView.
 */
package com.evvirel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StrechableVideoView extends VideoView {

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	public StrechableVideoView(Context context) {
		this(context, null);
	}

	public StrechableVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void changeVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;

		// Fixes the surface buffer size, then requestLayout reruns onMeasure with the new values.
		getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		requestLayout();
		invalidate();
	}

	public StrechableVideoView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// Uses the size the parent offers, which is known before the first layout. A ratio
			// above 1 means the video is larger than the view along that axis.
			float heightRatio = (float) mVideoHeight / MeasureSpec.getSize(heightMeasureSpec);
			float widthRatio = (float) mVideoWidth / MeasureSpec.getSize(widthMeasureSpec);

			int mH, mW;
			// Dividing by the larger ratio fits both sides: a 1280x720 video in 640x640 gives
			// ratios 1.125 and 2, so it measures 640x360.
			if (heightRatio > widthRatio) {
				mH = (int) Math.ceil(mVideoHeight / heightRatio);
				mW = (int) Math.ceil(mVideoWidth / heightRatio);

			} else {
				mH = (int) Math.ceil(mVideoHeight / widthRatio);
				mW = (int) Math.ceil(mVideoWidth / widthRatio);

			}

			setMeasuredDimension(mW, mH);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setVideoSize(int mVideoWidth, int mVideoHeight) {
		this.mVideoWidth = mVideoWidth;
		this.mVideoHeight = mVideoHeight;

		getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		requestLayout();
		invalidate();
	}

}
