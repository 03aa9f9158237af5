/*
 * Runs a feedback form that validates what the user typed, builds a ticket request and hands it to
 * ServiceDispatcher, then reacts to the broadcast result in handleServiceResult. One optional
 * image attachment moves between an initial state and a progress state through setAttachmentState,
 * and ImageLoadTask reports back through the ImageLoadCallback methods. Shared preferences decide
 * which fields show, which are required, and which stored name and email replace the typed ones.
 * onCreate must create the preferences before bindViews and setupForm run, because several helpers
 * read the preferences field directly instead of calling getPreferences.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrolor.mobihelp.FeedbackType;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.MobihelpPreferences;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.StringSanitizer;
import com.ralrolor.mobihelp.util.attachment.AttachmentUtils;
import com.ralrolor.mobihelp.util.attachment.ImageLoadCallback;
import com.ralrolor.mobihelp.util.attachment.ImageLoadTask;
import com.ralrolor.mobihelp.service.dispatch.ServiceDispatcher;
import com.ralrolor.mobihelp.service.request.FileDeletionRequest;
import com.ralrolor.mobihelp.service.request.GenericResponse;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends EventfulActionBarActivity implements
    ImageLoadCallback {

  private EditText descriptionField;
  private AutoCompleteTextView emailField;
  private EditText nameField;
  private ProgressBar progressBar;
  private ImageView addAttachmentIcon;
  private ImageView removeAttachmentButton;
  private ImageView attachmentPreview;

  /**
   * Stored email and name read in setupForm; a non-empty value hides the matching input field.
   */
  private String savedEmail;
  private String savedName;
  private MobihelpPreferences preferences;
  /**
   * Written by validateInput when it fails and read straight after by showValidationError; it
   * holds only the most recent failure.
   */
  private int validationErrorCode;

  private FeedbackType feedbackType;
  private String ticketSubject;
  /**
   * Set in onCreate when the launching intent has the DIRECT_FEEDBACK_ONLY extra. Success then
   * shows a toast and finishes instead of opening ConversationActivity.
   */
  private boolean directFeedbackOnly = false;
  /**
   * True from when an image is picked until onImageLoaded or onImageLoadFailed runs; while it is
   * true, submit is refused.
   */
  private boolean imageLoading = false;
  /**
   * Path of the loaded attachment, or null when there is none;
   * setAttachmentState(ATTACHMENT_INITIAL) resets it to null.
   */
  String attachmentPath;
  private static final int ATTACHMENT_INITIAL = 2;
  private static final int ATTACHMENT_PROGRESS = 1;

  private static final int ERROR_EMAIL_NOT_PRESENT = 1001;
  private static final int ERROR_DESCRIPTION_MISSING = 1002;
  private static final int ERROR_EMAIL_INVALID = 1003;
  private static final int ERROR_NAME_NOT_PRESENT = 1004;

  /**
   * Builds "[subject] feedback" capped near 80 characters. For example, subject "Login" gives
   * "[Login] " of length 8, so 72 is passed as the feedback limit, and "..." is added when the
   * feedback itself is longer than 80. When the truncated subject is 68 characters or more, 80
   * minus its length plus 3 is 9 or less, so the feedback is left out. With no subject the result
   * starts with a single space.
   */
  private static String buildSubject(final String ticketSubject,
      final String feedback) {
    final StringBuilder subject = new StringBuilder();

    // Add ticket subject if available. Truncate to 75 chars.
    if (!TextUtils.isEmpty(ticketSubject)) {
      subject.append("[")
          .append(MobihelpUtils.truncate(ticketSubject, 75)).append("]");
    }

    if (feedback != null) {
      subject.append(" ");

      // Full subject should not be > 80.
      final int allowedFeedbackLength = 80 - subject.length();

      // Feedback subject should be greater than additional ellipsis.
      if (allowedFeedbackLength > 9) {
        subject.append(MobihelpUtils.truncate(feedback, allowedFeedbackLength));

        if (feedback.length() > 80) {
          subject.append("...");
        }
      }
    }

    // No line breaks in subject.
    return subject.toString().replace("\n", " ");
  }

  /**
   * ATTACHMENT_PROGRESS shows a spinning placeholder, and ATTACHMENT_INITIAL brings back the add
   * icon and forgets the path; any other value does nothing. Each state resets the description's
   * bottom padding to fit what is shown under the text.
   */
  final void setAttachmentState(int state) {
    if (state == ATTACHMENT_PROGRESS) {
      addAttachmentIcon.setVisibility(View.GONE);
      attachmentPreview.setVisibility(View.VISIBLE);
      Animation spinAnim = AnimationUtils.loadAnimation(this,
          R.anim.mobihelp_progress);
      attachmentPreview.setImageResource(R.drawable.
          mobihelp_progress_spinner);
      attachmentPreview.startAnimation(spinAnim);
      attachmentPreview.setScaleType(ScaleType.CENTER_INSIDE);
      int previewSize = getResources().
          getDimensionPixelSize(R.dimen.mobihelp_feedback_attachment_preview_size);
      int deleteIconSize = getResources().
          getDimensionPixelSize(R.dimen.
              mobihelp_feedback_remove_icon_size);
      // Reserves room for both the preview and the remove icon beneath the description text.
      int bottomPadding = previewSize + deleteIconSize;
      setBottomPadding(descriptionField, bottomPadding);
    } else if (state == ATTACHMENT_INITIAL) {
      addAttachmentIcon.setVisibility(View.VISIBLE);
      attachmentPreview.setVisibility(View.GONE);
      removeAttachmentButton.setVisibility(View.GONE);
      attachmentPath = null;
      int bottomPadding = getResources()
          .getDimensionPixelSize(R.dimen.mobihelp_feedback_attachment_icon_size);
      setBottomPadding(descriptionField, bottomPadding);
    }
  }

  private void setBottomPadding(final View v, final int paddingBottom) {
    if (v != null) {
      v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
          paddingBottom);
    }
  }

  /**
   * Only touches visible views, so fields hidden with GONE stay as they are when inputs are
   * toggled.
   */
  private void setViewEnabled(final View view, final boolean enabled) {
    if (view != null && view.getVisibility() == View.VISIBLE) {
      view.setEnabled(enabled);
    }
  }

  /**
   * Returns true or false and records a single error code; checks run in order, so a missing
   * description hides every other problem. Name and email are only required when no user id is
   * stored. A non-empty email is always checked for format, even when it is optional. For
   * ANONYMOUS the email is null and TextUtils.isEmpty skips it.
   */
  private boolean validateInput(final String email, final String name,
      final String description) {
    boolean valid = false;
    boolean requireName;
    boolean requireEmail;

    boolean userIdIsBlank = getPreferences().getUserId().isEmpty();
    requireEmail = feedbackType.equals(
        FeedbackType.NAME_AND_EMAIL_REQUIRED) && userIdIsBlank;
    requireName =
        (feedbackType.equals(FeedbackType.NAME_AND_EMAIL_REQUIRED)
            || feedbackType.equals(FeedbackType.NAME_REQUIRED)) && userIdIsBlank;

    if (TextUtils.isEmpty(description)) {
      validationErrorCode = ERROR_DESCRIPTION_MISSING;
    } else if (requireEmail && TextUtils.isEmpty(email)) {
      validationErrorCode = ERROR_EMAIL_NOT_PRESENT;
    } else if (requireName && TextUtils.isEmpty(name)) {
      validationErrorCode = ERROR_NAME_NOT_PRESENT;
    } else if (!TextUtils.isEmpty(email)
        && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      validationErrorCode = ERROR_EMAIL_INVALID;
    } else {
      valid = true;
    }

    return valid;
  }

  /**
   * Creates the preferences lazily on first use; onCreate calls this first, so later direct reads
   * of the field are non-null.
   */
  private MobihelpPreferences getPreferences() {
    if (preferences == null) {
      preferences = new MobihelpPreferences(this);
    }

    return preferences;
  }

  private void showValidationError(final int errorCode) {
    switch (errorCode) {
      case ERROR_DESCRIPTION_MISSING:
        final String ERROR_DESCRIPTION_MISSING = getResources()
        .getString(R.string.mobihelp_error_description_not_present);
        descriptionField.setError(ERROR_DESCRIPTION_MISSING);
        descriptionField.requestFocus();
        break;

      case ERROR_EMAIL_NOT_PRESENT:
        final String ERROR_EMAIL_NOT_PRESENT = getResources()
        .getString(R.string.mobihelp_error_email_not_present);
        emailField.setError(ERROR_EMAIL_NOT_PRESENT);
        emailField.requestFocus();
        break;

      case ERROR_EMAIL_INVALID:
        final String ERROR_EMAIL_NOT_VALID = getResources()
        .getString(R.string.mobihelp_error_email_not_valid);
        emailField.setError(ERROR_EMAIL_NOT_VALID);
        emailField.requestFocus();
        break;

      case ERROR_NAME_NOT_PRESENT:
        final String ERROR_NAME_NOT_PRESENT = getResources()
        .getString(R.string.mobihelp_error_name_not_present);
        nameField.setError(ERROR_NAME_NOT_PRESENT);
        nameField.requestFocus();
        break;
    }
  }

  /**
   * Stores the typed name and email unless the form is anonymous. It overwrites only when the
   * stored value is empty or no user id exists, so a logged-in user's saved details are kept.
   */
  private void cacheUserDetails(final String name, final String email) {
    if (!feedbackType.equals(FeedbackType.ANONYMOUS)) {
      if (!TextUtils.isEmpty(name)) {
        if (preferences.getUserName().isEmpty() || preferences.getUserId().isEmpty()) {
          preferences.setUserName(name);
        }
      }

      if (!TextUtils.isEmpty(email)) {
        if (preferences.getUserEmail().isEmpty() || preferences.getUserId().isEmpty()) {
          preferences.setUserEmail(email);
        }
      }
    }
  }

  private void disableInputs() {
    setViewEnabled(descriptionField, false);
    setViewEnabled(nameField, false);
    setViewEnabled(emailField, false);
    setViewEnabled(addAttachmentIcon, false);
    setViewEnabled(removeAttachmentButton, false);
    setViewEnabled(attachmentPreview, false);
  }

  private void enableInputs() {
    setViewEnabled(descriptionField, true);
    setViewEnabled(nameField, true);
    setViewEnabled(emailField, true);
    setViewEnabled(addAttachmentIcon, true);
    setViewEnabled(removeAttachmentButton, true);
    setViewEnabled(attachmentPreview, true);
  }

  /**
   * Must run after setContentView, because findViewById needs the inflated layout. It also needs
   * the preferences field to be set already. With attachments disabled, the listeners and padding
   * are never set up.
   */
  private void bindViews() {
    emailField = (AutoCompleteTextView) findViewById(R.id
        .mobihelp_feedback_email);
    nameField = (EditText) findViewById(R.id.mobihelp_feedback_name);
    descriptionField = (EditText) findViewById(R.id
        .mobihelp_feedback_problem_description);
    progressBar = (ProgressBar) findViewById(R.id
        .mobihelp_feedback_progressbar);
    addAttachmentIcon = (ImageView) findViewById(R.id
        .mobihelp_feedback_add_attachment_icon);
    removeAttachmentButton = (ImageView) findViewById(R.id
        .mobihelp_feedback_remove_attachment_button);
    attachmentPreview = (ImageView) findViewById(R.id
        .mobihelp_feedback_attachment_preview_image);
    attachmentPreview.setVisibility(View.GONE);
    removeAttachmentButton.setVisibility(View.GONE);
    if (preferences.isAttachmentDisabled()) {
      addAttachmentIcon.setVisibility(View.GONE);
    } else {
      addAttachmentIcon.setVisibility(View.VISIBLE);
      addAttachmentIcon.setOnClickListener(clickListener);
      removeAttachmentButton.setOnClickListener(clickListener);
      int bottomPadding = getResources()
          .getDimensionPixelSize(R.dimen.mobihelp_feedback_attachment_icon_size);
      setBottomPadding(descriptionField, bottomPadding);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) removeAttachmentButton
          .getLayoutParams();
      // Division binds before subtraction. A 64px preview and a 24px remove icon give 64 - 12 = 52
      // for both margins.
      int previewSize = getResources().
          getDimensionPixelSize(R.dimen.mobihelp_feedback_attachment_preview_size)
          - getResources().
          getDimensionPixelSize(R.dimen.
              mobihelp_feedback_remove_icon_size) / 2;
      params.bottomMargin = previewSize;
      params.leftMargin = previewSize;
    }
  }

  OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      int viewId = view.getId();
      if (viewId == R.id.mobihelp_feedback_add_attachment_icon) {
        Intent intent = new Intent(Intent.ACTION_PICK,
            Media.EXTERNAL_CONTENT_URI);
        // Request code 1 is passed, but onActivityResult does not check it.
        startActivityForResult(intent, 1);
      } else if (viewId == R.id.mobihelp_feedback_remove_attachment_button) {
        // The deletion request is built before setAttachmentState clears attachmentPath, since the
        // reset sets the path to null.
        FileDeletionRequest deletionRequest = new FileDeletionRequest();
        deletionRequest.setFinalAttachmentFilePath(attachmentPath);
        ServiceDispatcher.dispatch(FeedbackActivity.this,
            deletionRequest);
        setAttachmentState(ATTACHMENT_INITIAL);
      }
    }
  };

  /**
   * Returns true only after a ticket request is dispatched; the caller then hides the submit item.
   * It returns false when offline, when the account is suspended, or when validation fails. On a
   * failed validation, the field error is shown instead.
   */
  private boolean submitFeedback() {
    boolean result = false;

    if (MobihelpUtils.checkConnectivity(FeedbackActivity.this, true)) {

      if (preferences.isAccountSuspended()) {
        MobihelpUtils.handleAccountSuspension(FeedbackActivity.this);
      } else {
        // Clear earlier errors.
        emailField.setError(null);
        nameField.setError(null);
        descriptionField.setError(null);

        final String email = getEmailInput();
        final String name = getNameInput();
        final String description = StringSanitizer
            .sanitize(descriptionField.getText().toString().trim());

        if (validateInput(email, name, description)) {
          // Inputs stay disabled until a failed response re-enables them in handleServiceResult.
          disableInputs();
          progressBar.setVisibility(View.VISIBLE);
          // Details are cached before the response arrives, so they persist even if the request
          // later fails.
          cacheUserDetails(name, email);

          final TicketCreateRequest ticketRequest = new TicketCreateRequest();

          if (!feedbackType.equals(FeedbackType.ANONYMOUS)) {
            if (!TextUtils.isEmpty(name)) {
              ticketRequest.setUsername(name);
            }

            if (!TextUtils.isEmpty(email)) {
              ticketRequest.setEmail(email);
            }
          }

          ticketRequest.setSubject(buildSubject(ticketSubject,
              description));
          ticketRequest.setDescription(description);
          // The attachment is added through AttachmentUtils with the current path, which may be
          // null when nothing was attached.
          AttachmentUtils.addAttachment(this, ticketRequest, attachmentPath);
          ServiceDispatcher.dispatch(this, ticketRequest);

          result = true;
        } else {
          showValidationError(validationErrorCode);
        }
      }
    }
    return result;
  }

  /**
   * Returns null for ANONYMOUS. Otherwise the stored name is used only when it and the user id are
   * both non-empty; in every other case the trimmed field text is read.
   */
  private String getNameInput() {
    String name = null;
    if (!feedbackType.equals(FeedbackType.ANONYMOUS)) {
      name = preferences.getUserName();
      if (name.isEmpty() || preferences.getUserId().isEmpty()) {
        name = nameField
            .getText().toString().trim();
      }
    }
    return name;
  }

  /**
   * Same rule as getNameInput: the stored email wins only when both it and the user id are
   * non-empty, and ANONYMOUS yields null.
   */
  private String getEmailInput() {
    String email = null;
    if (!feedbackType.equals(FeedbackType.ANONYMOUS)) {
      email = preferences.getUserEmail();
      if (email.isEmpty() || preferences.getUserId().isEmpty()) {
        email = emailField
            .getText().toString().trim();
      }
    }
    return email;
  }

  /**
   * The feedback type defaults to NAME_AND_EMAIL_REQUIRED. Enum valueOf throws
   * IllegalArgumentException if the stored text names no FeedbackType constant. An anonymous form
   * or a logged-in user hides both identity fields; otherwise each hint gets a required or
   * optional suffix.
   */
  private void setupForm() {
    savedEmail = preferences.getUserEmail();
    savedName = preferences.getUserName();
    String savedFeedbackType = preferences.getString(
        "FEEDBACK_TYPE",
        FeedbackType.NAME_AND_EMAIL_REQUIRED.name());
    feedbackType = FeedbackType.valueOf(savedFeedbackType);
    boolean userLoggedIn = !preferences.getUserId().isEmpty();

    if (feedbackType.equals(FeedbackType.ANONYMOUS) || userLoggedIn) {
      emailField.setVisibility(View.GONE);
      nameField.setVisibility(View.GONE);
    } else {
      // Mark fields as required or optional in their hints.
      if (feedbackType.equals(FeedbackType.NAME_AND_EMAIL_REQUIRED)) {
        emailField.setHint(emailField.getHint()
            + getResources().
            getString(R.string.mobihelp_hint_required_field));
      } else {
        emailField.setHint(emailField.getHint()
            + getResources().
            getString(R.string.mobihelp_hint_optional_field));
      }

      if (feedbackType.equals(FeedbackType.NAME_AND_EMAIL_REQUIRED)
          || feedbackType.equals(FeedbackType.NAME_REQUIRED)) {
        nameField.setHint(nameField.getHint()
            + getResources()
            .getString(R.string.mobihelp_hint_required_field));
      } else {
        nameField.setHint(nameField.getHint()
            + getResources().
            getString(R.string.mobihelp_hint_optional_field));
      }

      if (!savedEmail.isEmpty()) {
        emailField.setVisibility(View.GONE);
      }

      if (!savedName.isEmpty()) {
        nameField.setVisibility(View.GONE);
      }

      // Account emails are only offered as suggestions when the email field is still visible after
      // the hiding rules above.
      if (emailField.getVisibility() == View.VISIBLE) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,
            MobihelpUtils.getAccountEmails(this));

        emailField.setAdapter(adapter);
      }
    }
  }

  /**
   * Responses are matched by broadcast action, using the two actions listed in getActionFilters. A
   * null parse result is ignored.
   */
  @Override
  protected void handleServiceResult(final Context context,
      final Intent intent) {
    // Retrieve service response from intent.
    final GenericResponse response = (GenericResponse) ServiceDispatcher.parseResult(intent
        .getExtras().getString("MobihelpServiceResult"));

    if (response == null) {
      return;
    }

    if (intent.getAction().equals("com.ralrolor.mobihelp.actions.TicketResponseAction")) {
      if (progressBar != null
          && progressBar.getVisibility() == View.VISIBLE) {
        progressBar.setVisibility(View.INVISIBLE);
      }

      if (response.isSuccess()) {
        if (directFeedbackOnly) {
          Toast.makeText(context,
              R.string.mobihelp_message_request_succeded,
              Toast.LENGTH_LONG).show();
          finish();
        } else {
          // If any of the three keys is missing, getString throws JSONException. Only a log entry
          // follows, so the activity neither finishes nor opens the conversation.
          Intent conversation = new Intent(this,
              ConversationActivity.class);

          JSONObject responseJson = response.getJson();
          Log.d("MOBIHELP", "Broadcast Received with result data "
              + response.getJson().toString());
          try {
            conversation.putExtra("ticket_id", responseJson
                .getString("ticket_id"));
            conversation.putExtra("ticket_desc", responseJson
                .getString("ticket_desc"));
            conversation.putExtra("tickt_time", responseJson
                .getString("tickt_time"));
            finish();
            startActivity(conversation);
          } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
          }

        }
      } else {
        String errorMessage = getString(R.string.mobihelp_message_request_failed);

        // Retrieve extended error code, if available.
        int extendedErrorCode = -1;
        JSONObject json = response.getJson();

        if (json != null) {
          extendedErrorCode = json.optInt("extended_status", -1);
        }

        // For extended status 50, only stored values whose input field is visible are cleared, so
        // details entered on this form are not reused.
        if (extendedErrorCode == 50) {
          if (getPreferences() != null) {
            if (emailField != null
                && emailField.getVisibility() == View.VISIBLE) {
              getPreferences().setUserEmail("");
            }

            if (nameField != null
                && nameField.getVisibility() == View.VISIBLE) {
              getPreferences().setUserName("");
            }
          }
        }

        if (extendedErrorCode != -1) {
          // For example, extended status 12 produces the failure message followed by " (Error Code
          // 12)".
          errorMessage += " (Error Code " + extendedErrorCode + ")";
        }

        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG)
            .show();
        enableInputs();
        // Rebuilding the menu runs onCreateOptionsMenu again, which makes the submit item visible
        // after submitFeedback's caller hid it.
        supportInvalidateOptionsMenu();
      }
    }
    if (intent.getAction().equals("com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction")) {
      if (!response.isSuccess()) {
        MobihelpUtils.handleAccountSuspension(FeedbackActivity.this);
        finish();
      }
    }
  }

  @Override
  public void onImageLoaded(Bitmap image, String attachmentFinalPath) {
    imageLoading = false;
    if (attachmentPreview != null) {
      attachmentPreview.clearAnimation();
      attachmentPreview.setScaleType(ScaleType.CENTER_CROP);
      attachmentPreview.setImageBitmap(image);
      removeAttachmentButton.setVisibility(View.VISIBLE);
      attachmentPath = attachmentFinalPath;
    } else {
      Toast.makeText(this,
          getString(R.string.mobihelp_error_invalid_image),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected String[] getActionFilters() {
    return new String[] {"com.ralrolor.mobihelp.actions.TicketResponseAction",
        "com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction"};
  }

  @Override
  public void onImageLoadFailed() {
    imageLoading = false;
    attachmentPreview.clearAnimation();
    setAttachmentState(ATTACHMENT_INITIAL);
    Toast.makeText(this,
        getString(R.string.mobihelp_error_invalid_image),
        Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onActivityResult(final int requestCode,
      final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results with data are used. A cancel returns silently, while any other result code, or
    // an OK with no data, shows the invalid image toast.
    if (resultCode == Activity.RESULT_OK && data != null) {
      Uri uri = data.getData();
      // The URI is checked before the spinner is shown, so a rejected pick leaves the attachment
      // state unchanged.
      if (AttachmentUtils.isValidImageUri(uri)) {
        setAttachmentState(ATTACHMENT_PROGRESS);
        imageLoading = true;
        ImageLoadTask imageLoadTask = new ImageLoadTask(
            this, this);
        imageLoadTask.execute(uri.toString());
      } else {
        Toast.makeText(this,
            getString(R.string.mobihelp_error_invalid_image),
            Toast.LENGTH_LONG).show();
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      return;
    } else {
      Toast.makeText(this,
          getString(R.string.mobihelp_error_invalid_image),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onBackPressed() {
    FileDeletionRequest deletionRequest = new FileDeletionRequest();
    deletionRequest.setFinalAttachmentFilePath(attachmentPath);
    ServiceDispatcher.dispatch(FeedbackActivity.this, deletionRequest);
    super.onBackPressed();
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getPreferences().isAccountSuspended()) {
      MobihelpUtils.handleAccountSuspension(this);
      finish();
    }

    setContentView(R.layout.mobihelp_activity_feedback);

    MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_feedback);
    MobihelpUtils.setupActionBar(this);

    bindViews();

    final Intent args = getIntent();

    // Only the presence of the extras is checked; the strings are trimmed, and a blank description
    // leaves the field empty.
    if (args.hasExtra("ticket_subject")) {
      ticketSubject = args.getStringExtra(
          "ticket_subject").trim();
    }

    if (args.hasExtra("ticket_desc")) {
      String description = args
          .getStringExtra("ticket_desc")
          .trim();

      if (!TextUtils.isEmpty(description)) {
        descriptionField.setText(description);
        // Places the cursor after the prefilled description.
        descriptionField.setSelection(description.length());
      }
    }

    // Only the presence of DIRECT_FEEDBACK_ONLY matters; its value is never read.
    if (args.hasExtra("DIRECT_FEEDBACK_ONLY")) {
      directFeedbackOnly = true;
      getSupportActionBar()
          .setTitle(R.string.mobihelp_activity_title_feedback_only);
    }

    setupForm();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.mobihelp_feedback, menu);
    // Forces the submit item visible each time the menu is built; this is how
    // supportInvalidateOptionsMenu brings it back.
    menu.findItem(R.id.mobihelp_menu_item_submit).setVisible(true);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    // Without a declared parent, this calls the superclass onBackPressed directly, which skips the
    // attachment deletion dispatched in this class's own onBackPressed.
    if (item.getItemId() == android.R.id.home) {
      if (NavUtils.getParentActivityName(this) != null) {
        NavUtils.navigateUpFromSameTask(this);
      } else {
        super.onBackPressed();
      }
    } else if (item.getItemId() == R.id.mobihelp_menu_item_submit) {
      MobihelpUtils.hideKeyboard(this, descriptionField.getWindowToken());
      // A submit is refused while an image is still loading. Otherwise the item is hidden only
      // when submitFeedback actually dispatched a request.
      if (imageLoading) {
        Toast.makeText(this,
            getString(R.string.mobihelp_error_waiting_for_image_to_load),
            Toast.LENGTH_LONG).show();
      } else if (submitFeedback()) {
        item.setVisible(false);
      }
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

}
