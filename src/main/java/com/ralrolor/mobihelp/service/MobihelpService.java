package com.ralrolor.mobihelp.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.service.dispatch.ServiceDispatcher;
import com.ralrolor.mobihelp.service.request.FileDeletionRequest;
import com.ralrolor.mobihelp.service.request.GenericResponse;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;
import com.ralrolor.mobihelp.util.JsonStringParser;
import com.ralrolor.mobihelp.util.MobihelpPreferences;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's service: carries out what ServiceDispatcher hands it, off the main thread, and
 * broadcasts a ticket's result back to the screens.
 */
public class MobihelpService extends IntentService {

  public MobihelpService() {
    super("MobihelpService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Unreadable text deserializes to null, which matches neither branch below, so such an intent
    // does nothing.
    Object request = ServiceDispatcher.deserialize(intent
        .getStringExtra("MobihelpServiceRequest"));

    if (request instanceof TicketCreateRequest) {
      String action = "com.ralrolor.mobihelp.actions.TicketResponseAction";
      GenericResponse response;
      // A suspended account never reaches the helpdesk. Screens get a 403 under a separate action
      // instead.
      if (new MobihelpPreferences(this).isAccountSuspended()) {
        action = "com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction";
        response = new GenericResponse();
        response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
      } else {
        response = createTicket((TicketCreateRequest) request);
      }
      Intent result = new Intent(action);
      // Restricts the broadcast to receivers in this app.
      result.setPackage(getPackageName());
      result.putExtra("MobihelpServiceResult", ServiceDispatcher.serialize(response));
      sendBroadcast(result);
    } else if (request instanceof FileDeletionRequest) {
      // Deletes the attachment copy. A null path does nothing.
      String path = ((FileDeletionRequest) request).getFinalAttachmentFilePath();
      if (path != null) {
        new File(path).delete();
      }
    }
  }

  /**
   * Status 0 means created, with the id, description and time as JSON. Status -1 means the
   * helpdesk could not be reached or its reply could not be read. Any other status is the HTTP
   * code, with the error body.
   */
  private GenericResponse createTicket(final TicketCreateRequest request) {
    GenericResponse response = new GenericResponse();
    try {
      JSONObject ticket = new JSONObject();
      ticket.put("email", request.getEmail());
      ticket.put("name", request.getUsername());
      ticket.put("subject", request.getSubject());
      ticket.put("description", request.getDescription());
      if (request.getAttachmentFilePath() != null) {
        File file = new File(request.getAttachmentFilePath());
        JSONObject attachment = new JSONObject();
        attachment.put("name", file.getName());
        // The whole file is held in memory and sent as base64 on one line inside the JSON.
        attachment.put("content", Base64.encodeToString(
            MobihelpUtils.read(new FileInputStream(file)), Base64.NO_WRAP));
        ticket.put("attachment", attachment);
      }

      HttpURLConnection connection = (HttpURLConnection) new URL(
          MobihelpConfig.HELPDESK_URL + "helpdesk/tickets.json").openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      OutputStream out = connection.getOutputStream();
      out.write(ticket.toString().getBytes("UTF-8"));
      out.close();

      int code = connection.getResponseCode();
      // Any 2xx code counts as created; for example, 201 / 100 = 2.
      boolean created = code / 100 == 2;
      // Error replies are read from the error stream. A body that is not JSON parses to an empty
      // object, so the message below becomes an empty string.
      JSONObject body = new JsonStringParser(new String(MobihelpUtils.read(created
          ? connection.getInputStream() : connection.getErrorStream()), "UTF-8"))
          .parseObject();
      connection.disconnect();

      if (created) {
        // A reply without requester_id leaves the stored user id as it was.
        if (body.has("requester_id")) {
          new MobihelpPreferences(this).setUserId(body.getString("requester_id"));
        }
        JSONObject payload = new JSONObject();
        // A created reply lacking id, description or created_at throws here and ends as status -1.
        payload.put("ticket_id", body.getString("id"));
        payload.put("ticket_desc", body.getString("description"));
        payload.put("tickt_time", body.getString("created_at"));
        response.setStatus(0);
        response.setJson(payload);
      } else {
        response.setStatus(code);
        response.setMessage(body.optString("error"));
        response.setJson(body);
      }
    } catch (IOException e) {
      Log.e("MOBIHELP", "Exception occured", e);
      response.setStatus(-1);
    } catch (JSONException e) {
      Log.e("MOBIHELP", "Exception occured", e);
      response.setStatus(-1);
    }
    return response;
  }
}
