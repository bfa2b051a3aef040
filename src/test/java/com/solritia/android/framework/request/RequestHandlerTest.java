/*
 * Sends RequestObjects through handlers fetched from Commander as ghw.request. Each test checks
 * three things: the order of RequestCallback statuses, the HTTP status, and the JSON code in the
 * reply body. Targets are the API base, a malformed URL, a closed loopback port and a throwaway
 * local HttpServer. Every request gets a freshly fetched handler, and send blocks on waitFor until
 * End arrives.
 */
package com.solritia.android.framework.request;

import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.solritia.android.framework.request.RequestCallback.RequestStatus.End;
import static com.solritia.android.framework.request.RequestCallback.RequestStatus.Fail;
import static com.solritia.android.framework.request.RequestCallback.RequestStatus.Finish;
import static com.solritia.android.framework.request.RequestCallback.RequestStatus.StartResponse;
import static com.solritia.android.framework.request.RequestCallback.RequestStatus.WillRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.solritia.android.framework.Commander;
import com.solritia.android.framework.request.RequestCallback.RequestStatus;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * RequestObject + RequestHandler as the app's 36 call sites use them, against the stand-in server: the reply to
 * doLogin for a phone nobody registered is code 403 only if the phone reached the server (400 without it).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    /**
     * Base URL; each test appends an endpoint name such as doLogin.php.
     */
    static final String API = "http://member.example/x/system_info/api/";

    static String unknownPhone() {
        // Always 10 digits, "07" plus eight zero-padded ones: nextInt 4213 gives "0700004213".
        // This passes the 10-digit phone check in doRegister and is very unlikely to match a
        // registered member.
        return String.format("07%08d", new Random().nextInt(100000000));
    }

    static RequestObject login(RequestObject.METHOD method) {
        RequestObject object = new RequestObject();
        object.setUrl(API + "doLogin.php");
        object.setMethod(method);
        object.addParameter("phone", unknownPhone());
        // The space and '&' need form encoding, otherwise the server would split the value at '&'.
        // Since the phone is unknown, the 403 here does not depend on the password.
        object.addParameter("password", "pass word&1");
        return object;
    }

    /** Sends as the app does; the statuses seen on the main looper, in order (the progress ones left out). */
    static List<RequestStatus> send(RequestHandler handler, RequestObject object) {
        List<RequestStatus> seen = new ArrayList<>();
        // The callback gets the handler and a status; progress statuses are skipped, and every
        // other one must arrive on the main looper.
        handler.request(object, (h, status) -> {
            if (status != RequestStatus.ReceiveProcess && status != RequestStatus.ReceiveProcessInThread) {
                assertTrue(status + " off the main looper", Looper.myLooper() == Looper.getMainLooper());
                seen.add(status);
            }
        });
        waitFor(() -> seen.contains(End));
        return seen;
    }

    static int code(RequestHandler handler) throws Exception {
        // The JSON code can differ from the HTTP status: a refused doLogin comes back as HTTP 200
        // with code 403.
        return new JSONObject(handler.getReceiveString()).getInt("code");
    }

    @Test
    public void getWithQueryPostFormAndFilePartReachTheServer() throws Exception {
        RequestHandler get = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        // GET carries the parameters in the query string.
        assertEquals(Arrays.asList(WillRequest, StartResponse, Finish, End), send(get, login(RequestObject.METHOD.GET)));
        assertEquals(200, get.getResponseCode());
        assertEquals(403, code(get));

        RequestHandler post = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        send(post, login(RequestObject.METHOD.POST));
        assertEquals(403, code(post));

        RequestObject withFile = login(RequestObject.METHOD.POST);
        // The file part carries CR LF bytes that could be taken for a part boundary. The server
        // skips file parts but still reads the phone field, so the reply is again 403.
        withFile.addParameter("pic", "a.bin", new ByteArrayInputStream(new byte[]{0, 1, 2, '\r', '\n'}));
        RequestHandler multipart = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        assertEquals(Finish, send(multipart, withFile).get(2));
        assertEquals(403, code(multipart));
    }

    @Test
    public void failureSendsFailThenEndAndNoStartResponse() {
        RequestObject malformed = new RequestObject();
        // A URL without a scheme fails before any response, so StartResponse never comes.
        malformed.setUrl("no scheme here");
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        assertEquals(Arrays.asList(WillRequest, Fail, End), send(handler, malformed));

        RequestObject refused = new RequestObject();
        // A loopback port the test expects to refuse the connection, failing the same way as a
        // malformed URL.
        refused.setUrl("http://127.0.0.1:9/x/getVersion.php");
        handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        assertEquals(Arrays.asList(WillRequest, Fail, End), send(handler, refused));
    }

    @Test
    public void statusFrom400UpFinishesWithTheBodyOfTheErrorStream() throws Exception {
        RequestObject unknown = new RequestObject();
        unknown.setUrl(API + "noSuchService.php");
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        // An unknown endpoint gets HTTP 404, yet the status order matches a success: StartResponse
        // and Finish, no Fail.
        assertEquals(Arrays.asList(WillRequest, StartResponse, Finish, End), send(handler, unknown));
        assertEquals(404, handler.getResponseCode());
        assertEquals(404, code(handler));

        RequestObject badToken = new RequestObject();
        // doFixProfile is in the server's STATUS_ONLY set, so a bad user_token yields HTTP 401 as
        // well as code 401.
        badToken.setUrl(API + "doFixProfile.php");
        badToken.setMethod(RequestObject.METHOD.POST);
        badToken.addParameter("user_token", "not-a-token");
        handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        send(handler, badToken);
        assertEquals(401, handler.getResponseCode());
        assertEquals(401, code(handler));
        assertTrue(new JSONObject(handler.getReceiveString()).getString("reason").length() > 0);
    }

    @Test
    public void replyWithoutContentTypeFinishes() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back with getAddress().getPort().
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // a bare 204, no Content-Type
        // A length of -1 tells HttpServer to send no body.
        empty.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        empty.start();
        try {
            RequestObject object = new RequestObject();
            object.setUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
            RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
            assertEquals(Arrays.asList(WillRequest, StartResponse, Finish, End), send(handler, object));
            assertEquals(204, handler.getResponseCode());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void postBodyIsSentAsUtf8() throws Exception {
        String phone = unknownPhone();
        RequestObject register = new RequestObject();
        register.setUrl(API + "doRegister.php");
        register.setMethod(RequestObject.METHOD.POST);
        // A raw body with non-ASCII values; the server decodes it as UTF-8, registers an
        // unverified member and replies code 200.
        register.addBody("username=王小明&phone=" + phone + "&birthday=1990/05/20&password=密碼1234&email=a@member.example&male=0");
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        send(handler, register);
        assertEquals(200, code(handler));

        RequestObject login = new RequestObject();
        login.setUrl(API + "doLogin.php");
        login.setMethod(RequestObject.METHOD.POST);
        // The phone just registered above, with the same non-ASCII password sent as a form
        // parameter.
        login.addParameter("phone", phone);
        login.addParameter("password", "密碼1234");
        handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        send(handler, login);
        assertEquals(998, code(handler));   // the password matched; the phone is not verified yet
    }
}
