package com.ralrolor.mobihelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ralrolor.mobihelp.service.dispatch.ServiceDispatcher;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.GenericResponse;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceDispatcherTest {

	@Test
	public void aSerializedRequestParsesBackWithItsAnnotatedFields() throws Exception {
		TicketCreateRequest ticket = new TicketCreateRequest();
		ticket.setEmail("asha@example.com");
		ticket.setSubject("[swap] Wrong size");
		ticket.setDescription("Wrong size\nplease swap");
		ticket.setAttachmentFilePath("/data/a.jpg");
		TicketCreateRequest parsed = (TicketCreateRequest) ServiceDispatcher.parseResult(ServiceDispatcher.serialize(ticket));
		assertEquals("asha@example.com", parsed.getEmail());
		assertEquals("[swap] Wrong size", parsed.getSubject());
		assertEquals("Wrong size\nplease swap", parsed.getDescription());
		assertEquals("/data/a.jpg", parsed.getAttachmentFilePath());
		assertNull(parsed.getUsername());

		FetchTicketsRequest fetch = new FetchTicketsRequest();
		fetch.setTimeOut(60000000000L);
		assertEquals(60000000000L, ((FetchTicketsRequest) ServiceDispatcher.parseResult(ServiceDispatcher.serialize(fetch))).getTimeOut());

		GenericResponse response = new GenericResponse();
		response.setStatus(422);
		response.setMessage("Validation failed");
		response.setJson(new JSONObject().put("extended_status", 50));
		GenericResponse back = (GenericResponse) ServiceDispatcher.parseResult(ServiceDispatcher.serialize(response));
		assertEquals(422, back.getStatus());
		assertEquals("Validation failed", back.getMessage());
		assertEquals(50, back.getJson().getInt("extended_status"));
	}
}
