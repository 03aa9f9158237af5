package com.ralrolor.mobihelp.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * Shows one solution article, fetched from the helpdesk by its id (extra articleId).
 */
public class SolutionArticleActivity extends ActionBarActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mobihelp_activity_solution_article);
    MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_solution_article);

    // The article is fetched off the main thread, with the id passed as the task's only argument.
    new AsyncTask<String, Void, JSONObject>() {
      @Override
      protected JSONObject doInBackground(final String... ids) {
        try {
          // Any failure, whether network or parse, is logged and yields null. onPostExecute shows
          // null as a load error.
          return new JSONObject(new String(MobihelpUtils.read(new URL(
              MobihelpConfig.HELPDESK_URL + "solution/articles/" + ids[0] + ".json")
              .openStream()), "UTF-8"));
        } catch (Exception e) {
          Log.e("MOBIHELP", "Exception occured", e);
          return null;
        }
      }

      @Override
      protected void onPostExecute(final JSONObject article) {
        // The progress bar is hidden on failure too. A missing title or description shows as an
        // empty string.
        findViewById(R.id.mobihelp_article_progressbar).setVisibility(View.GONE);
        TextView body = (TextView) findViewById(R.id.mobihelp_article_body);
        if (article == null) {
          body.setText(R.string.mobihelp_error_article_not_loaded);
        } else {
          ((TextView) findViewById(R.id.mobihelp_article_title)).setText(
              article.optString("title"));
          body.setText(article.optString("description"));
        }
      }
    }.execute(getIntent().getStringExtra("articleId"));
  }
}
