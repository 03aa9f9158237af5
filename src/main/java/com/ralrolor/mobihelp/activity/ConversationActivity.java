package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * Shows the ticket just filed: its id, time and description.
 */
public class ConversationActivity extends ActionBarActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The extras ticket_id, tickt_time and ticket_desc match the payload keys MobihelpService
    // builds for a created ticket, spelling included.
    setContentView(R.layout.mobihelp_activity_conversation);
    MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_conversation);

    ((TextView) findViewById(R.id.mobihelp_conversation_ticket_id)).setText(
        getString(R.string.mobihelp_label_ticket_id,
            getIntent().getStringExtra("ticket_id")));
    ((TextView) findViewById(R.id.mobihelp_conversation_ticket_time)).setText(
        getIntent().getStringExtra("tickt_time"));
    ((TextView) findViewById(R.id.mobihelp_conversation_ticket_desc)).setText(
        getIntent().getStringExtra("ticket_desc"));
  }
}
