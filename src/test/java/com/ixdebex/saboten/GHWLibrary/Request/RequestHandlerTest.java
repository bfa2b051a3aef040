/*
 * Sends requests through RequestHandler.request to a live server and checks what reaches the
 * callback: the success flag, the body text, and whether the callback ran on the main looper. The
 * static request helper collects the callback into a list and blocks in waitFor until it arrives,
 * so each test reads its reply as a plain value. login builds credentials for a random phone that
 * is almost surely unregistered, so a 403 from doLogin shows the parameters got through.
 */
package com.ixdebex.saboten.GHWLibrary.Request;

import static com.ixdebex.saboten.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.ixdebex.saboten.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The thread-based client against the stand-in server: doLogin answers code 403 for a phone nobody registered only
 * if the phone reached it (400 without it).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    /**
     * Base URL of the service files; each test appends a file name such as doLogin.php.
     */
    static final String API = "http://member.example/x/system_info/api/";

    /** {isSuccess, response, on the main looper}. */
    static Object[] request(String url, String method, Map<String, String> params) {
        Context context = RuntimeEnvironment.getApplication();
        // The callback writes this list while waitFor polls it, so a thread-safe list keeps the
        // add visible whichever thread runs the callback.
        List<Object[]> got = new CopyOnWriteArrayList<>();
        new RequestHandler().request(context, url, method, null, params,
                (ok, body) -> got.add(new Object[]{ok, body, Looper.myLooper() == Looper.getMainLooper()}));
        // Only the first callback is returned; any later one is ignored.
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    static Map<String, String> login() {
        Map<String, String> params = new HashMap<>();
        // %08d zero-pads a number below 100000000 to eight digits, so 1234 gives "0700001234" and
        // every phone is ten digits long.
        params.put("phone", String.format("07%08d", new Random().nextInt(100000000)));
        params.put("password", "x1");
        return params;
    }

    @Test
    public void getWithQueryAndMultipartPostAnswerOnTheMainLooper() throws Exception {
        // Both methods run the same checks, and the method name is the assertion message, so a
        // failure names the method that broke.
        for (String method : new String[]{RequestHandler.RequestMethodGET, RequestHandler.RequestMethodPOST}) {
            Object[] reply = request(API + "doLogin.php", method, login());
            // The flag is true even though the body says 403, so that code travels in the JSON
            // body and not as the HTTP status.
            assertEquals(method, true, reply[0]);
            assertEquals(method, true, reply[2]);
            assertEquals(method, 403, new JSONObject((String) reply[1]).getInt("code"));
        }
    }

    @Test
    public void getParameterWithSpaceOrAmpersandReachesTheServerWhole() throws Exception {
        Map<String, String> params = new HashMap<>();
        // If the GET query were not encoded, the space and the & would cut the password short, the
        // login would fail, and code 200 would not come back.
        params.put("password", "my pass&1");
        // StandIn.newMember registers a member with this password and returns its phone, so a
        // correct login must answer 200.
        params.put("phone", StandIn.newMember(params.get("password")));
        Object[] reply = request(API + "doLogin.php", RequestHandler.RequestMethodGET, params);
        assertEquals(200, new JSONObject((String) reply[1]).getInt("code"));
    }

    @Test
    public void statusFrom400UpAnswersFalseWithTheErrorBody() throws Exception {
        // An unknown service answers false, but the error body still reaches the callback on the
        // main looper, carrying code 404.
        Object[] reply = request(API + "noSuchService.php", RequestHandler.RequestMethodGET, null);
        assertEquals(false, reply[0]);
        assertEquals(true, reply[2]);
        assertEquals(404, new JSONObject((String) reply[1]).getInt("code"));

        Map<String, String> params = new HashMap<>();
        // A made-up token on a POST is refused the same way; only a non-empty reason is checked,
        // not its wording.
        params.put("user_token", "not-a-token");
        reply = request(API + "doFixProfile.php", RequestHandler.RequestMethodPOST, params);
        assertEquals(false, reply[0]);
        assertEquals(true, reply[2]);
        assertTrue(new JSONObject((String) reply[1]).getString("reason").length() > 0);
    }
}
