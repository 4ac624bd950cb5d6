/*
 * Exercises the account requests against a fresh StubServer for each test, with BaseApplication's
 * base URL pointed at it: login, registration, agent login and the web registration token. Results
 * are checked through the returned models and through the server store's accounts and tokens.
 * Teardown first waits on AccountListings.SERVER so that work queued there can reach the server
 * before it stops. It then resets the URL override so later tests use the configured address.
 */
package com.aldevex.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiManager;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.db.network.NetworkService;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginApi;
import com.aldevex.http.NetworkUtilsKt;
import com.aldevex.http.RegistrationApi;
import com.aldevex.http.RegistrationService;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        // Blocks until an empty task submitted to AccountListings.SERVER has run, so work queued
        // there ahead of it gets its turn before the server goes away.
        AccountListings.SERVER.submit(() -> { }).get();
        server.stop();
        BaseApplication.setBaseUrlOverride(null);
    }

    @Test
    public void aLoginIsRefusedForAWrongPasswordAndAsksForAMissingOne() throws Exception {
        Login wrong = new LoginApi().login("pat@example.com", "nope", true);
        assertEquals("error", wrong.getStatus());
        // The error type tells the two refusals apart: 0 for a wrong password and 1 for a missing
        // one.
        assertEquals(0, wrong.getErrorType());
        assertEquals(1, new LoginApi().login("pat@example.com", null, false).getErrorType());
        // Neither refused login leaves a session behind.
        assertFalse(DeviceInfo.hasSession());

        assertEquals("success", new LoginApi().login("pat@example.com", "secret1").getStatus());
        assertTrue(DeviceInfo.hasAccount() && DeviceInfo.hasSession());

        DeviceInfo.clear();
        // DeviceInfo.clear sends its logout through the executor, so the test waits on it before
        // checking that the server has dropped every token.
        AccountListings.SERVER.submit(() -> { }).get();
        assertFalse(DeviceInfo.isLoggedIn() || DeviceInfo.hasSession());
        assertTrue(server.getStore().tokens.isEmpty());
    }

    @Test
    public void aNewAccountRegistersOnceAndLogsIn() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", "sam@example.com");
        form.put("password", "secret9");
        form.put("first_name", "Sam");
        String url = AppConfig.getInstance().getString("mraUserRegistrationUrl");
        assertEquals("success", new RegistrationApi().register(url, form).getStatus());
        // A second registration with the same email is refused, and the message names the address.
        ResponseStatus again = new RegistrationApi().register(url, form);
        assertTrue(again.hasErrorStatus());
        assertEquals("An account already exists for sam@example.com.", again.getError());

        assertEquals("success", new LoginApi().login("sam@example.com", "secret9").getStatus());
        // Login stores the registered first name in the app preferences.
        assertEquals("Sam", BaseApplication.getPreferences().getString("firstName", null));
        // RegistrationService is a second registration path for an account that already exists.
        // Its status contains "success", and afterwards the stored account has its vow flag set to
        // true.
        assertTrue(new RegistrationService().register("sam@example.com", "secret9").getStatus().contains("success"));
        assertTrue(server.getStore().accounts.get("sam@example.com").get("vow").getAsBoolean());
    }

    @Test
    public void anAgentLogsInAgainAndOthersAreRefused() throws Exception {
        // An agent login returns the agent ID, and the session's auth token maps to an account in
        // the store; a non-agent account gets "0".
        assertEquals("12_7001", ApiManager.getInstance().login("alex@example.com", "agent123").getAgentID());
        assertNotNull(server.getStore().account(SessionManager.getInstance().getAuthToken()));
        assertEquals("0", ApiManager.getInstance().login("pat@example.com", "secret1").getAgentID());
        // A wrong agent password surfaces as an UnauthorizedException, and ApiManager reads its
        // error code as 401.
        try {
            ApiManager.getInstance().login("alex@example.com", "wrong");
            fail();
        } catch (UnauthorizedException expected) {
            assertEquals(401, ApiManager.getErrorCode(expected));
        }
    }

    @Test
    public void aFinishedWebRegistrationGivesItsEmailForTheToken() throws Exception {
        // Redirects are turned off so the 302 and its Location header can be read. The setting is
        // static and applies to every new HttpURLConnection, so it is switched back right after
        // the call.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection page = BaseHttpService.getInstance().post(server.getBaseUrl() + "/account/web/register",
                Map.of("email_address", "kim@example.com", "password", "secret7"));
        assertEquals(302, page.getResponseCode());
        HttpURLConnection.setFollowRedirects(true);
        String location = page.getHeaderField("Location");
        assertTrue(location.contains("registration_finished#token="));

        // Adding 7 skips the seven characters of "#token=", leaving just the token.
        String token = location.substring(location.indexOf("#token=") + 7);
        RequestBody part = RequestBody.create(token, MediaType.get("text/plain"));
        String parseUrl = AppConfig.getInstance().getString("mraWebUserRegistrationParseTokenUrl");
        NetworkService.Api api = new NetworkService().api();
        assertEquals("kim@example.com", api.parseToken(NetworkUtilsKt.replaceBaseUrlString(parseUrl), Map.of("token", part)).execute().body().getEmail());
        // Parsing the same token a second time gives a null body, so each token yields its email
        // only once.
        assertNull(api.parseToken(NetworkUtilsKt.replaceBaseUrlString(parseUrl), Map.of("token", part)).execute().body());
    }
}
