package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Finds the ids of the helpdesk's solution articles tagged with any of the given tags; null when
 * the helpdesk can't be asked.
 */
public class SolutionsLoader extends Loader<List<String>> {

  private final List<String> tags;
  private List<String> articleIds;

  public SolutionsLoader(final Context context, final List<String> tags) {
    super(context);
    this.tags = tags;
  }

  @Override
  protected void onStartLoading() {
    // A finished search is cached, so restarting the loader delivers it again without asking the
    // helpdesk. A null result is not cached, so the next start searches again.
    if (articleIds != null) {
      deliverResult(articleIds);
      return;
    }
    new AsyncTask<Void, Void, List<String>>() {
      @Override
      protected List<String> doInBackground(final Void... params) {
        return search();
      }

      @Override
      protected void onPostExecute(final List<String> result) {
        articleIds = result;
        deliverResult(result);
      }
    }.execute();
  }

  private List<String> search() {
    try {
      // The tags are joined with commas and encoded as one query value. For example, [login,
      // crash] becomes tags=login%2Ccrash.
      JSONArray articles = new JSONArray(new String(MobihelpUtils.read(new URL(
          MobihelpConfig.HELPDESK_URL + "solution/articles.json?tags="
          + URLEncoder.encode(TextUtils.join(",", tags), "UTF-8")).openStream()), "UTF-8"));
      List<String> ids = new ArrayList<String>();
      for (int i = 0; i < articles.length(); i++) {
        // An article without an id throws. The whole search then returns null rather than a
        // partial list.
        ids.add(articles.getJSONObject(i).getString("id"));
      }
      return ids;
    } catch (IOException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    } catch (JSONException e) {
      Log.e("MOBIHELP", "Exception occured", e);
    }
    return null;
  }
}
