package com.ralrolor.mobihelp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Small helpers shared by the SDK's screens.
 */
public class MobihelpUtils {

  /**
   * Cuts to at most maxLength chars; for example, "abcdef" with 4 gives "abcd". text must not be
   * null, and a negative maxLength throws on non-empty text.
   */
  public static String truncate(final String text, final int maxLength) {
    if (text.length() > maxLength) {
      return text.substring(0, maxLength);
    }
    return text;
  }

  /**
   * E-mail addresses of the device's accounts, offered while typing the e-mail.
   */
  public static List<String> getAccountEmails(final Context context) {
    List<String> emails = new ArrayList<String>();
    for (Account account : AccountManager.get(context).getAccounts()) {
      // Account names not shaped like an e-mail are skipped. An address shared by several accounts
      // appears once, in first-seen order.
      if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()
          && !emails.contains(account.name)) {
        emails.add(account.name);
      }
    }
    return emails;
  }

  public static void handleAccountSuspension(final Context context) {
    Toast.makeText(context, R.string.mobihelp_error_account_suspended,
        Toast.LENGTH_LONG).show();
  }

  public static boolean checkConnectivity(final Context context,
      final boolean showError) {
    ConnectivityManager manager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // A network that is present but still connecting counts as not connected.
    boolean connected = network != null && network.isConnected();
    if (!connected && showError) {
      Toast.makeText(context, R.string.mobihelp_error_no_network,
          Toast.LENGTH_LONG).show();
    }
    return connected;
  }

  public static void setActivityTitle(final Activity activity,
      final int titleId) {
    activity.setTitle(titleId);
  }

  public static void setupActionBar(final ActionBarActivity activity) {
    // getSupportActionBar returns null when the theme gives no action bar, so the up button is set
    // only when one exists.
    if (activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  public static void hideKeyboard(final Context context, final IBinder windowToken) {
    InputMethodManager manager = (InputMethodManager) context
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    manager.hideSoftInputFromWindow(windowToken, 0);
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public static byte[] read(final InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      // The stream is closed even when reading fails. The whole content is held in memory.
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    return bytes.toByteArray();
  }

  public static List<String> toStringList(final JSONArray array) {
    List<String> list = new ArrayList<String>();
    for (int i = 0; i < array.length(); i++) {
      // Entries that are not strings are turned into their text; for example, 5 becomes "5".
      list.add(array.optString(i));
    }
    return list;
  }
}
