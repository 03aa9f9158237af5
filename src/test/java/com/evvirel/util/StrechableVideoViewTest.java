/*
 * Checks that StrechableVideoView keeps a video's aspect ratio when its size is set before the
 * first layout.
 */
package com.evvirel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View.MeasureSpec;

@RunWith(RobolectricTestRunner.class)
public class StrechableVideoViewTest {

	@Test
	public void aVideoSizeSetBeforeTheFirstLayoutFitsTheSpaceOffered() {
		StrechableVideoView view = new StrechableVideoView(RuntimeEnvironment.getApplication());
		view.setVideoSize(1280, 720);
		// 1280 × 720 scaled to the 640 width allowed gives a height of 640 × 720 / 1280 = 360,
		// within the 480 allowed.
		view.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST));
		assertEquals(640, view.getMeasuredWidth());
		assertEquals(360, view.getMeasuredHeight());
	}
}
