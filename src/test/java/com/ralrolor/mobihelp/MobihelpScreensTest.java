/*
 * Runs the help screens against a Helpdesk started before each test and stopped after it, with its
 * url set as MobihelpConfig.HELPDESK_URL. The feedback form validates its fields and dispatches
 * the request to MobihelpService, and runService executes that intent on the test thread. The
 * helpdesk records the ticket, and the service's broadcast tells the form to finish, open the
 * conversation or show a toast. InterstitialActivity reads saved solution tags, searches in the
 * background, and opens the matching article or, when none matches, the form.
 */
package com.ralrolor.mobihelp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.mobihelp.activity.ConversationActivity;
import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.InterstitialActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleActivity;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.util.MobihelpPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.Helpdesk;

/**
 * Uses the plain Application, so no app-wide setup runs before the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobihelpScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Helpdesk helpdesk;

	@Before
	public void startHelpdesk() throws Exception {
		helpdesk = Helpdesk.start(0);
		// HELPDESK_URL is static, so it is reset before every test to the helpdesk just started.
		MobihelpConfig.HELPDESK_URL = helpdesk.url();
	}

	@After
	public void stopHelpdesk() {
		helpdesk.stop();
	}

	/**
	 * Types the three fields and taps submit. The service request is only queued, and callers run
	 * it with runService.
	 */
	private FeedbackActivity fill(Intent intent, String name, String email, String description) {
		FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		((EditText) form.findViewById(R.id.mobihelp_feedback_name)).setText(name);
		((EditText) form.findViewById(R.id.mobihelp_feedback_email)).setText(email);
		((EditText) form.findViewById(R.id.mobihelp_feedback_problem_description)).setText(description);
		shadowOf(form).clickMenuItem(R.id.mobihelp_menu_item_submit);
		return form;
	}

	// The service the form dispatched to carries the request out, and its broadcast reaches the form.
	private void runService() {
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(MobihelpService.class.getName(), request.getComponent().getClassName());
		// handleIntent runs the service's work synchronously here, and idling afterwards delivers
		// its broadcast to the form.
		Robolectric.buildIntentService(MobihelpService.class, request).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent formIntent() {
		return new Intent(app, FeedbackActivity.class);
	}

	@Test
	public void submittingFilesATicketAndOpensItsConversation() throws Exception {
		FeedbackActivity form = fill(formIntent(), "Asha", "asha@example.com", "My gift never arrived");
		runService();

		List<JSONObject> tickets = helpdesk.tickets();
		assertEquals(1, tickets.size());
		assertEquals("asha@example.com", tickets.get(0).getString("email"));
		assertEquals("My gift never arrived", tickets.get(0).getString("description"));
		assertTrue(form.isFinishing());

		Intent conversation = shadowOf(form).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
		// The conversation opens with the id the helpdesk gave the ticket, and its screen shows
		// Ticket # followed by that id.
		assertEquals(tickets.get(0).getString("id"), conversation.getStringExtra("ticket_id"));
		ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, conversation).setup().get();
		assertEquals("Ticket #" + tickets.get(0).getString("id"),
				((TextView) screen.findViewById(R.id.mobihelp_conversation_ticket_id)).getText().toString());
	}

	@Test
	public void aSecondFeedbackFromTheSameDeviceFilesWithTheSavedDetails() throws Exception {
		fill(formIntent(), "Asha", "asha@example.com", "My gift never arrived");
		runService();
		// The second form leaves name and email blank, yet the ticket still carries the details
		// saved by the first submission.
		FeedbackActivity second = fill(formIntent(), "", "", "The card is torn");
		runService();

		List<JSONObject> tickets = helpdesk.tickets();
		assertEquals(2, tickets.size());
		assertEquals("Asha", tickets.get(1).getString("name"));
		assertEquals("asha@example.com", tickets.get(1).getString("email"));
		assertTrue(second.isFinishing());
	}

	@Test
	public void aPickedImageTravelsWithTheTicket() throws Exception {
		FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, formIntent()).setup().get();
		// The attachment icon starts a picker activity, and its result is fed back with a file URI
		// as the picked image.
		form.findViewById(R.id.mobihelp_feedback_add_attachment_icon).performClick();
		File picked = new File("src/main/res/drawable/mobihelp_progress_spinner.png");
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		View remove = form.findViewById(R.id.mobihelp_feedback_remove_attachment_button);
		// The attachment is taken in asynchronously, so the test polls up to 100 rounds of 50 ms,
		// about five seconds, until the remove button appears.
		for (int i = 0; i < 100 && remove.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, remove.getVisibility());

		((EditText) form.findViewById(R.id.mobihelp_feedback_name)).setText("Asha");
		((EditText) form.findViewById(R.id.mobihelp_feedback_email)).setText("asha@example.com");
		((EditText) form.findViewById(R.id.mobihelp_feedback_problem_description)).setText("The card is torn");
		shadowOf(form).clickMenuItem(R.id.mobihelp_menu_item_submit);
		runService();

		JSONObject attachment = helpdesk.tickets().get(0).getJSONObject("attachment");
		assertTrue(attachment.getString("name").startsWith("mobihelp_attachment_"));
		// The file is sent as a name plus Base64 content that decodes to exactly the picked bytes.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Base64.decode(attachment.getString("content"), Base64.DEFAULT));
	}

	@Test
	public void anEmptyDescriptionShowsItsErrorAndFilesNothing() {
		// A description of only spaces counts as empty.
		FeedbackActivity form = fill(formIntent(), "Asha", "asha@example.com", "  ");

		assertEquals(app.getString(R.string.mobihelp_error_description_not_present),
				((EditText) form.findViewById(R.id.mobihelp_feedback_problem_description)).getError().toString());
		// Validation fails before anything is dispatched, so no service is started and no ticket
		// is filed.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(helpdesk.tickets().isEmpty());
	}

	@Test
	public void directFeedbackOnlyClosesWithTheSuccessMessage() {
		// DIRECT_FEEDBACK_ONLY makes a successful submit close the form with a toast instead of
		// opening the conversation.
		FeedbackActivity form = fill(formIntent().putExtra("DIRECT_FEEDBACK_ONLY", true),
				"Asha", "asha@example.com", "Please add more cards");
		runService();

		assertEquals(1, helpdesk.tickets().size());
		assertEquals(app.getString(R.string.mobihelp_message_request_succeded), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void aRefusedRequesterShowsErrorCode50AndForgetsTheEmail() {
		FeedbackActivity form = fill(formIntent(), "Blocked", "blocked@example.com", "Hello");
		// The email is saved at submit time, before the service runs.
		assertEquals("blocked@example.com", new MobihelpPreferences(app).getUserEmail());
		runService();

		// The helpdesk refuses this requester, so no ticket is filed and the toast appends error
		// code 50. The form stays open and editable, and the saved email is cleared.
		assertTrue(helpdesk.tickets().isEmpty());
		assertEquals(app.getString(R.string.mobihelp_message_request_failed) + " (Error Code 50)",
				ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.mobihelp_feedback_problem_description).isEnabled());
		assertEquals("", new MobihelpPreferences(app).getUserEmail());
	}

	// Idles the main looper until the activity has started another, as its background search ends.
	private Intent awaitStarted(Activity activity) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		// peekNextStartedActivity leaves the intent queued so the return line can take it; after
		// 100 rounds of 50 ms the result may be null.
		for (int i = 0; i < 100 && shadow.peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadow.getNextStartedActivity();
	}

	private InterstitialActivity openWithTags(String tags) {
		// The tags are stored as a JSON array in the form's preferences file before the activity
		// is built, so they are in place when it starts.
		app.getSharedPreferences(MobihelpPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("TAGS_FOR_FILTERED_SOLUTIONS", tags).commit();
		return Robolectric.buildActivity(InterstitialActivity.class).setup().get();
	}

	@Test
	public void theSingleMatchingArticleOpens() throws Exception {
		InterstitialActivity hop = openWithTags("[\"swap\"]");
		// The search runs in the background, so the test waits for the activity it starts.
		Intent article = awaitStarted(hop);
		assertEquals(SolutionArticleActivity.class.getName(), article.getComponent().getClassName());
		// Only one article matches this tag, so it opens directly and the interstitial finishes.
		assertEquals("103", article.getStringExtra("articleId"));
		assertTrue(hop.isFinishing());

		SolutionArticleActivity screen = Robolectric.buildActivity(SolutionArticleActivity.class, article).setup().get();
		TextView title = (TextView) screen.findViewById(R.id.mobihelp_article_title);
		// The article's title arrives after a separate load, so the test polls until it is filled.
		for (int i = 0; i < 100 && title.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Swapping a gift you received", title.getText().toString());
	}

	@Test
	public void noMatchingArticleFallsThroughToTheForm() throws Exception {
		// No article matches this tag, so the interstitial hands over to the feedback form and
		// finishes.
		InterstitialActivity hop = openWithTags("[\"gift-wrap\"]");
		Intent form = awaitStarted(hop);
		assertEquals(FeedbackActivity.class.getName(), form.getComponent().getClassName());
		assertTrue(hop.isFinishing());
	}
}
