/*
 * Exercises HttpCallback, the engine's request object, against a local HttpServer bound to a free
 * port on 127.0.0.1. The server's single handler records each request's method, URI, Authorization
 * and X-Trip headers and body in seen. It answers "route:" plus the body, or 404 for /missing,
 * always with an Etag header, and for /slow it blocks until release opens. Progress reaches the
 * engine as dispatchState calls captured by ShadowNatives, which states() renders as
 * state/body/param. Requests run on _sendThread, so each test joins that thread before asserting.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  HttpServer server;
  /**
   * Written by the server's thread and read by the test thread, hence a copy-on-write list.
   */
  final List<String> seen = new CopyOnWriteArrayList<>();
  /**
   * slowArrived tells the test that the /slow request is inside the handler; release lets that
   * request finish.
   */
  final CountDownLatch slowArrived = new CountDownLatch(1), release = new CountDownLatch(1);
  HttpCallback http;

  @Before public void setUp() throws IOException {
    AppHost.reset();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      if (path.equals("/slow")) {
        slowArrived.countDown();
        // Waits at most ten seconds, so a test that never opens release cannot hold the handler
        // forever; tearDown also opens it.
        try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
      }
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization")
          + " " + ex.getRequestHeaders().getFirst("X-Trip") + " " + body);
      byte[] out = (path.equals("/missing") ? "no such route" : "route:" + body).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Etag", "v1");
      ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    AppHost.start();
    // Engine handle 7; states() checks that every dispatchState carries it.
    http = (HttpCallback) HttpCallback.create(7);
  }

  @After public void tearDown() {
    // Frees a handler still blocked on /slow before the server is stopped.
    release.countDown();
    server.stop(0);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Each dispatchState as state/body/param. */
  static List<String> states() {
    List<String> out = new ArrayList<>();
    for (ShadowNatives.Call c : ShadowNatives.calls("dispatchState")) {
      // The first argument is the handle given to HttpCallback.create.
      assertEquals(7L, c.args[0]);
      out.add(c.args[1] + "/" + c.args[2] + "/" + c.args[3]);
    }
    return out;
  }

  void sendAndWait(String method, String url, String body) throws InterruptedException {
    assertTrue(http.open(method, url, true, null, null));
    http.send(body);
    // send returns while the request runs on its own thread; joining it makes every state report
    // and seen entry visible before the asserts.
    http._sendThread.join();
  }

  @Test public void requestWithBody() throws Exception {
    HttpCallback engineWrapper = (HttpCallback) ShadowNatives.httpWrapper; // handle 0: sends nothing
    assertTrue(engineWrapper.open("GET", url("/"), true, null, null));
    engineWrapper.send(null);
    // With handle 0 the wrapper still opens, but send starts no thread.
    assertNull(engineWrapper._sendThread);

    assertTrue(http.open("POST", url("/route?to=home"), true, "ana", "pa:ss"));
    assertTrue(http.setRequestHeader("X-Trip: a:b"));
    http.send("from=work");
    http._sendThread.join();
    // The Authorization value is Basic followed by the Base64 form of the user and password joined
    // by a colon; the X-Trip value keeps its own colon.
    assertEquals(Arrays.asList("POST /route?to=home Basic YW5hOnBhOnNz a:b from=work"), seen);
    // States run: opened (1), headers (2), then the body with its length, 15 for
    // "route:from=work", then done (4) with status 200.
    assertEquals(Arrays.asList("1/null/0", "2/null/0", "3/route:from=work/15", "4/null/200"), states());
    assertEquals("OK", http.getStatusText());
    assertEquals("v1", http.getResponseHeader("Etag"));
    assertTrue(http.getAllResponseHeaders().contains("Etag: v1\r\n"));
  }

  @Test public void errorResponseAndProxy() throws Exception {
    sendAndWait("GET", url("/missing"), null);
    // A 404 body still arrives as state 3; 13 is the length of "no such route".
    assertEquals(Arrays.asList("1/null/0", "2/null/0", "3/no such route/13", "4/null/404"), states());
    assertEquals("Not Found", http.getStatusText());

    http.setProxy("127.0.0.1", server.getAddress().getPort());
    // The request goes to the proxy, here the test server itself, which sees the absolute target
    // URL as its URI; the empty body leaves nothing after the final space.
    sendAndWait("GET", "http://127.0.0.1:9/route", "");
    assertEquals("GET http://127.0.0.1:9/route null null ", seen.get(1));
  }

  @Test public void failures() throws Exception {
    // An unparsable URL makes open fail and report state 0, and a header cannot be set afterwards.
    assertFalse(http.open("GET", "no url", true, null, null));
    assertEquals(Arrays.asList("0/null/0"), states());
    assertFalse(http.setRequestHeader("X-Trip: a"));

    ShadowNatives.reset();
    assertTrue(http.open("GET", url("/"), true, null, null));
    http.abort();
    // abort has already reported DONE 0, so send adds no state.
    http.send(null); // nothing left to send
    assertEquals(Arrays.asList("1/null/0", "4/null/0"), states());

    ShadowNatives.reset();
    assertTrue(http.open("POST", url("/slow"), true, null, null));
    http.send("from=work");
    assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
    // The thread is taken before abort so it can still be joined afterwards.
    Thread sender = http._sendThread;
    http.abort();
    sender.join();
    release.countDown();
    // abort reports DONE 0 at once; the send thread then ends with at most its own DONE 0 (the
    // host's JDK connection may fail it with a runtime error instead of an I/O one)
    List<String> aborted = states();
    assertEquals(Arrays.asList("1/null/0", "4/null/0"), aborted.subList(0, 2));
    assertTrue(aborted.size() == 2 || aborted.equals(Arrays.asList("1/null/0", "4/null/0", "4/null/0")));

    ShadowNatives.reset();
    String closed = url("/");
    // With the server stopped the connection fails, which ends in DONE 0 with no headers or body.
    server.stop(0);
    sendAndWait("GET", closed, null);
    assertEquals(Arrays.asList("1/null/0", "4/null/0"), states());
  }
}
