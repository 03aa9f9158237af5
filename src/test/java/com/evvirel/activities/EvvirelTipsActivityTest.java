/*
 * Opens the tips and the FAQ through Home's options dialog, then checks each expandable list
 * against the app's string arrays. Group labels are compared against the group array, and a tapped
 * group's child rows against the matching child array.
 */
package com.evvirel.activities;

import static com.evvirel.ShopBackendRule.idle;
import static com.evvirel.ShopBackendRule.start;
import static com.evvirel.ShopBackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evvirel.ShopBackendRule;
import com.evvirel.android.R;
import com.evvirel.application.EvvirelApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tips and the FAQ, opened from Home's options menu: expandable lists of the app's string
 * arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class EvvirelTipsActivityTest {

	@Rule
	public final ShopBackendRule backend = new ShopBackendRule();
	private final EvvirelApplication application = (EvvirelApplication) RuntimeEnvironment.getApplication();

	/**
	 * Home is started first; its options menu opens a dialog, tapping the item there queues the
	 * screen's intent, and that intent is then started as the screen under test.
	 */
	private <T extends Activity> T fromMenu(Class<T> screen, int item) {
		EvvirelHomeActivity home = start(EvvirelHomeActivity.class, new Intent(application, EvvirelHomeActivity.class));
		shadowOf(home).clickMenuItem(R.id.options);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		return start(screen, shadowOf(home).getNextStartedActivity());
	}

	private static List<String> groups(ExpandableListView list) {
		List<String> groups = new ArrayList<String>();
		// Group objects are compared through toString, so each group must render as its label
		// text.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			groups.add(list.getExpandableListAdapter().getGroup(i).toString());
		}
		return groups;
	}

	/** Scrolls to a group's row, taps it and returns its rows' texts once it has opened. */
	private static List<String> open(ExpandableListView list, int group) {
		// Group positions are converted to flat list positions because expanded groups shift the
		// rows below them.
		int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.setSelection(row);
		// Advancing the main looper 100 ms lets the list scroll and lay out after setSelection, so
		// the row can be found among the visible children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The child index is the flat position minus the first visible position, since getChildAt
		// counts only on-screen rows.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		idle();
		assertTrue(list.isGroupExpanded(group));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Child views are built straight from the adapter with a null convertView, so texts
			// are read even for rows not laid out.
			rows.add(((TextView) adapter.getChildView(group, i, false, null, list)).getText().toString());
		}
		return rows;
	}

	private List<String> array(int id) {
		List<String> texts = new ArrayList<String>();
		// getTextArray then toString turns styled resource text into plain strings, so the
		// comparison ignores markup.
		for (CharSequence text : application.getResources().getTextArray(id)) {
			texts.add(text.toString());
		}
		return texts;
	}

	@Test
	public void theTipsOpenEachGroupOnItsOwnTips() throws Exception {
		EvvirelTipsActivity tips = fromMenu(EvvirelTipsActivity.class, R.id.menu_tips);
		ExpandableListView list = (ExpandableListView) tips.findViewById(R.id.tipsExpandableListView);
		assertEquals(Arrays.asList(application.getResources().getStringArray(R.array.tips_group)), groups(list));

		assertEquals(array(R.array.tips_recipient), open(list, 1));
		// The tapped group's row shows as checked once open, and group 0, never tapped, is not
		// expanded.
		assertTrue(((CheckedTextView) list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.tvTipGrpRow)).isChecked());
		assertFalse(list.isGroupExpanded(0));
		assertEquals(array(R.array.tips_all), open(list, 2));
	}

	@Test
	public void theFaqOpensEachQuestionGroupOnItsAnswers() throws Exception {
		EvvirelFAQActivity faq = fromMenu(EvvirelFAQActivity.class, R.id.menu_faq);
		ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.tipsExpandableListView);
		assertEquals(Arrays.asList(application.getResources().getStringArray(R.array.faq_grp)), groups(list));

		// FAQ group 1 opens on the my_account answers and group 7 on gift_cancellation.
		assertEquals(array(R.array.my_account), open(list, 1));
		assertEquals(array(R.array.gift_cancellation), open(list, 7));
	}
}
