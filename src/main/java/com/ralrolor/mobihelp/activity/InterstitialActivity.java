/*
 * Acts as a short-lived router that looks up solution articles for a stored tag list and then
 * hands off to the matching screen. With no stored tags, it launches ResultDispatcher's default
 * screen and finishes. Otherwise it shows a transparent spinner screen and starts loader 0 with
 * the tags. When SolutionsLoader returns, handleSearchResults opens one article directly or the
 * default or tag-filtered list, then finishes.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.MobihelpPreferences;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.ResultDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class InterstitialActivity extends ActionBarActivity {

  private MobihelpPreferences preferences;
  /**
   * Tags copied from preferences in onCreate. They go to the loader and, when more than one
   * article matches, to the filtered list.
   */
  private ArrayList selectedTags;

  {
    selectedTags = new ArrayList();
  }

  /**
   * Replaces the content with a centred indeterminate spinner on a transparent window, with the
   * action bar hidden, while the search runs.
   */
  private void showProgressLayout() {
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    RelativeLayout layout = new RelativeLayout(this);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    ProgressBar progressBar = new ProgressBar(this);
    progressBar.setIndeterminate(true);

    RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT,
        RelativeLayout.TRUE);

    layout.addView(progressBar, progressBarParams);

    setContentView(layout, layoutParams);
  }

  private void openArticle(final String articleId) {
    Intent articleIntent = new Intent(this, SolutionArticleActivity.class);
    articleIntent.putExtra("articleId", articleId);
    startActivity(articleIntent);
  }

  // A single match opens the article directly; several open the filtered list.
  private void handleSearchResults(final List results) {
    // A null result from the loader falls back to the default screen, like an empty tag list.
    if (results == null) {
      getResultDispatcher().launch();
      finish();
    } else {
      int articleCount = results.size();

      if (articleCount == 0) {
        Toast.makeText(
            this,
            R.string.mobihelp_error_no_matching_solution_articles_found,
            Toast.LENGTH_LONG).show();

        getResultDispatcher().launch();
      } else if (articleCount == 1) {
        openArticle((String) results.get(0));
      } else if (articleCount > 1) {
        getResultDispatcher().withTags(selectedTags).launch();
      }

      // Every non-null outcome ends this activity, so it never stays on the back stack.
      finish();
    }
  }

  private MobihelpPreferences getPreferences() {
    if (preferences == null) {
      preferences = new MobihelpPreferences(this);
    }

    return preferences;
  }

  /**
   * Builds a new dispatcher on each call, carrying the launch settings stored in preferences.
   */
  private ResultDispatcher getResultDispatcher() {
    return new ResultDispatcher(this)
        .withLaunchSettings(getPreferences().getLaunchSettings());
  }

  LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks() {

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
      handleSearchResults((List) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
      // Reads the tags from the bundle that onCreate passes to initLoader, so args is non-null
      // here.
      return new SolutionsLoader(InterstitialActivity.this,
          args.getStringArrayList("tags"));
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    JSONArray tags = getPreferences()
        .getJSONArray("TAGS_FOR_FILTERED_SOLUTIONS");

    if (tags.length() == 0) {
      getResultDispatcher().launch();
      finish();
    } else {
      selectedTags.clear();
      selectedTags.addAll(MobihelpUtils.toStringList(tags));

      showProgressLayout();
      Bundle params = new Bundle();
      params.putStringArrayList("tags", selectedTags);
      // Loader id 0 routes its result through loaderCallbacks to handleSearchResults.
      getSupportLoaderManager().initLoader(0, params, loaderCallbacks);
    }
  }

}
