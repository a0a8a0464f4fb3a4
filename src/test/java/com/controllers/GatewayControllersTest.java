/*
 * Checks that each gateway route forwards to the matching backend API and relays its answer
 * unchanged, and that CORS preflight and id binding are enforced. Before every test a fresh mock
 * server is bound to each controller's RestTemplate. Each test registers the outbound request it
 * expects and drives the gateway through MockMvc. After every test both servers are verified, so a
 * missing outbound call fails. An outbound request with no registered expectation fails at the
 * mock server, so tests that register nothing also show that the APIs were not called.
 */
package com.controllers;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.velvanex.GatewayApplication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.NestedServletException;

/**
 * Runs each route through the real application context; the Lieu and Membre APIs are answered by
 * MockRestServiceServers bound to each controller's own RestTemplate.
 */
@SpringBootTest(classes = GatewayApplication.class, properties = {"API.LIEU.HOSTNAME=lieu-api", "API.LIEU.PORT=9001",
        "API.MEMBRE.HOSTNAME=membre-api", "API.MEMBRE.PORT=9002"})
@AutoConfigureMockMvc
class GatewayControllersTest {

    // Built from the lieu hostname and port properties above, and must equal the URL the lieu
    // routes call; the collection path is expected without a trailing slash.
    private static final String LIEUX = "http://lieu-api:9001/lieux";
    // Unlike lieux, the membre list and create calls are expected at MEMBRES plus a trailing
    // slash, while single-item calls append the id.
    private static final String MEMBRES = "http://membre-api:9002/membres";
    // Fixtures are compared as exact text in perform, so their field order and lack of spaces must
    // match what the gateway writes out, character for character.
    private static final String LIEU = "{\"id\":4,\"nom\":\"Salle A\",\"adresse\":\"1 rue X\"}";
    private static final String MEMBRE = "{\"id\":4,\"nom\":\"Dupont\",\"prenom\":\"Anne\",\"email\":\"a@x.fr\"}";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private LieuController lieuController;
    @Autowired
    private MembreController membreController;
    private MockRestServiceServer lieuApi;
    private MockRestServiceServer membreApi;

    // Runs before each test, so every test starts on fresh servers with no expectations left over
    // from the previous one.
    @BeforeEach
    void bindApis() {
        // Each controller keeps its RestTemplate in a private field named restTemplate; binding
        // replaces that template's request factory, so its calls reach this mock instead of the
        // network.
        lieuApi = MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(lieuController, "restTemplate")).build();
        membreApi = MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(membreController, "restTemplate")).build();
    }

    @AfterEach
    void verifyApis() {
        // Fails the test if a registered expectation was never met; a server with no expectations
        // passes, which the CORS and bad-id tests rely on.
        lieuApi.verify();
        membreApi.verify();
    }

    // Every expectation matches both the full URL and the HTTP method; callers may chain body
    // checks before andRespond.
    private static ResponseActions expect(MockRestServiceServer api, HttpMethod httpMethod, String url) {
        return api.expect(requestTo(url)).andExpect(method(httpMethod));
    }

    private void perform(MockHttpServletRequestBuilder request, String answer) throws Exception {
        // Every gateway request is sent as JSON, and the gateway must reply 200 with exactly the
        // given text, whatever status the API answered with.
        mvc.perform(request.contentType(APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(MockMvcResultMatchers.content().string(answer));
    }

    @Test
    void listLieux() throws Exception {
        expect(lieuApi, GET, LIEUX).andRespond(withSuccess("[" + LIEU + "]", APPLICATION_JSON));
        // The JSON array from the API passes through the gateway unchanged.
        perform(get("/lieux"), "[" + LIEU + "]");
    }

    @Test
    void createLieu() throws Exception {
        // content().json compares leniently, so extra fields in the forwarded body still match as
        // long as nom is present with this value.
        expect(lieuApi, POST, LIEUX).andExpect(content().json("{\"nom\":\"Salle A\"}"))
                .andRespond(withSuccess(LIEU, APPLICATION_JSON));
        perform(post("/lieux").content("{\"nom\":\"Salle A\"}"), LIEU);
    }

    @Test
    void getLieu() throws Exception {
        // The path id is appended to the API URL as is, so /lieux/4 becomes LIEUX plus /4.
        expect(lieuApi, GET, LIEUX + "/4").andRespond(withSuccess(LIEU, APPLICATION_JSON));
        perform(get("/lieux/4"), LIEU);
    }

    @Test
    void updateLieu() throws Exception {
        expect(lieuApi, PUT, LIEUX + "/4").andExpect(content().json("{\"nom\":\"Salle B\"}"))
                .andRespond(withSuccess(LIEU, APPLICATION_JSON));
        perform(put("/lieux/4").content("{\"nom\":\"Salle B\"}"), LIEU);
    }

    @Test
    void deleteLieu() throws Exception {
        // The API's delete answer is relayed verbatim; false is only a fixture value here.
        expect(lieuApi, DELETE, LIEUX + "/4").andRespond(withSuccess("false", APPLICATION_JSON));
        perform(delete("/lieux/4"), "false");
    }

    @Test
    void listMembres() throws Exception {
        expect(membreApi, GET, MEMBRES + "/").andRespond(withSuccess("[" + MEMBRE + "]", APPLICATION_JSON));
        perform(get("/membres"), "[" + MEMBRE + "]");
    }

    @Test
    void createMembre() throws Exception {
        // The membre API answers 201 here, and the gateway still replies 200 with the same body,
        // as perform requires.
        expect(membreApi, POST, MEMBRES + "/").andExpect(content().json("{\"nom\":\"Dupont\"}"))
                .andRespond(withStatus(HttpStatus.CREATED).contentType(APPLICATION_JSON).body(MEMBRE));
        perform(post("/membres").content("{\"nom\":\"Dupont\"}"), MEMBRE);
    }

    @Test
    void getMembre() throws Exception {
        expect(membreApi, GET, MEMBRES + "/4").andRespond(withSuccess(MEMBRE, APPLICATION_JSON));
        perform(get("/membres/4"), MEMBRE);
    }

    @Test
    void updateMembre() throws Exception {
        expect(membreApi, PUT, MEMBRES + "/4").andExpect(content().json("{\"nom\":\"Durand\"}"))
                .andRespond(withSuccess(MEMBRE, APPLICATION_JSON));
        perform(put("/membres/4").content("{\"nom\":\"Durand\"}"), MEMBRE);
    }

    @Test
    void deleteMembre() throws Exception {
        expect(membreApi, DELETE, MEMBRES + "/4").andRespond(withSuccess("true", APPLICATION_JSON));
        perform(delete("/membres/4"), "true");
    }

    @Test
    void corsAllowsOnlyLocalhost8000() throws Exception {
        // The test demands the same CORS rule on both controllers.
        for (String path : new String[]{"/lieux", "/membres"}) {
            // A preflight from the allowed origin gets 200, with that origin echoed back in
            // Access-Control-Allow-Origin.
            mvc.perform(options(path).header(HttpHeaders.ORIGIN, "http://localhost:8000")
                            .header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "GET"))
                    .andExpect(status().isOk())
                    .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "http://localhost:8000"));
            // An origin differing only in port is refused with 403 before any controller runs, so
            // no API expectation is registered.
            mvc.perform(options(path).header(HttpHeaders.ORIGIN, "http://localhost:9000")
                            .header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "GET"))
                    .andExpect(status().isForbidden());
        }
    }

    @Test
    void createLieuFailsWhenApiAnswersCreated() {
        // Lieu creation expects a 200 from the API: answered with 201, the request ends in an
        // unhandled exception, which MockMvc rethrows wrapped in NestedServletException.
        expect(lieuApi, POST, LIEUX)
                .andRespond(withStatus(HttpStatus.CREATED).contentType(APPLICATION_JSON).body(LIEU));
        assertThrows(NestedServletException.class, () -> perform(post("/lieux").content(LIEU), LIEU));
    }

    @Test
    void createMembreFailsWhenApiAnswersOk() {
        // The reverse holds for membres: a 200 from the membre API makes the create route throw,
        // while the 201 in createMembre succeeds.
        expect(membreApi, POST, MEMBRES + "/").andRespond(withSuccess(MEMBRE, APPLICATION_JSON));
        assertThrows(NestedServletException.class, () -> perform(post("/membres").content(MEMBRE), MEMBRE));
    }

    @Test
    void nonNumericIdIsRefusedWithoutCallingApi() throws Exception {
        // A non-numeric id is answered with 400; no expectations are registered, so any outbound
        // call would have failed the mock server.
        mvc.perform(get("/lieux/abc")).andExpect(status().isBadRequest());
        mvc.perform(delete("/membres/abc")).andExpect(status().isBadRequest());
    }
}
