/*
 * Runs the shared FMSDownloadManager against a JDK HttpServer on the loopback address. Two
 * downloads of one URL to different files must cause a single request, yet fill both files and
 * call each download's own handler. An unreachable port and an error status must both reach
 * exceptionHandler. A URL that failed must reach the server again when it is added later. Recorder
 * latches let the test thread wait for callbacks that arrive from the manager.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import com.zalnolin.fmslib.FMSDownloadManager.FMSDownload;
import com.zalnolin.fmslib.FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler;
import com.zalnolin.fmslib.FMSDownloadManager.FMSDownloadPriority;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class FMSDownloadManagerTest {
  /** Records the callbacks it gets and counts down when a download ends either way. */
  private static class Recorder implements FMSDownloadManagerSimpleCallbackHandler {
    /**
     * Callbacks may be added from other threads while the test reads the list, so a concurrent
     * list is used.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One count: either completionHandler or exceptionHandler releases the wait. downloadedHandler
     * does not, so it must run before completion to be in the list when the test checks it.
     */
    final CountDownLatch ended = new CountDownLatch(1);
    @Override public void completionHandler() { events.add("completed"); ended.countDown(); }
    @Override public void exceptionHandler(Exception e) { events.add("failed"); ended.countDown(); }
    @Override public void downloadedHandler() { events.add("downloaded"); }
  }

  @Test
  public void oneFetchFillsEveryDestinationAndAFailureReachesTheHandler() throws Exception {
    AtomicInteger fetches = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is read back through getAddress. A backlog of
    // 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/doc.pdf", exchange -> {
      // Every request is counted, so the test can prove the two downloads shared one fetch.
      fetches.incrementAndGet();
      byte[] body = "pdf bytes".getBytes(StandardCharsets.UTF_8);
      // The declared length equals the body's byte count, and closing the exchange ends the
      // response.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      Uri source = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf");
      File dir = RuntimeEnvironment.getApplication().getFilesDir();
      File first = new File(dir, "a/doc.pdf");
      File second = new File(dir, "b/doc.pdf");
      Recorder r1 = new Recorder();
      Recorder r2 = new Recorder();
      FMSDownloadPriority priority = FMSDownloadPriority.FMSDownloadPriorityDefault;
      FMSDownloadManager.sharedDownloadManager().addDownloads(Arrays.asList(
          new FMSDownload(source, Uri.fromFile(first), priority, null, r1),
          new FMSDownload(source, Uri.fromFile(second), priority, null, r2)));
      // Each wait has a timeout, so a stuck download fails the test instead of hanging it. The &&
      // skips the second wait if the first one times out.
      assertTrue(r1.ended.await(10, TimeUnit.SECONDS) && r2.ended.await(10, TimeUnit.SECONDS));
      assertEquals(1, fetches.get());
      // Both destinations hold the one body. The expected text ends in a newline that the server
      // did not send.
      assertEquals("pdf bytes\n", FMSFile.stringFromFile(first));
      assertEquals("pdf bytes\n", FMSFile.stringFromFile(second));
      // Only r1's order is checked: downloaded comes before completed.
      assertEquals(Arrays.asList("downloaded", "completed"), r1.events);

      Recorder failing = new Recorder();
      FMSDownloadManager.sharedDownloadManager().addDownloads(Collections.singletonList(
          new FMSDownload(Uri.parse("http://127.0.0.1:1/none"), Uri.fromFile(new File(dir, "c")),
              FMSDownloadPriority.FMSDownloadPriorityUserInitiated, null, failing)));
      assertTrue(failing.ended.await(10, TimeUnit.SECONDS));
      // A one-element list shows that no downloaded event came before the failure.
      assertEquals(Collections.singletonList("failed"), failing.events);
    } finally {
      // stop(0) closes the server without waiting, and it sits in finally so a failed assertion
      // still frees the port.
      server.stop(0);
    }
  }

  @Test
  public void anErrorStatusReachesTheHandlerAndTheSameUrlIsFetchedAgain() throws Exception {
    AtomicInteger fetches = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "page".getBytes(StandardCharsets.UTF_8);
      // The first request gets 404 and every later one 200, with the same body, so only the status
      // tells the two apart.
      exchange.sendResponseHeaders(fetches.incrementAndGet() == 1 ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // No trailing slash: the HTTP library's form of this URL is not the stored one.
      Uri source = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort());
      File destination = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page");
      FMSDownloadPriority priority = FMSDownloadPriority.FMSDownloadPriorityUserInitiated;
      Recorder missing = new Recorder();
      FMSDownloadManager.sharedDownloadManager().addDownloads(Collections.singletonList(
          new FMSDownload(source, Uri.fromFile(destination), priority, null, missing)));
      assertTrue(missing.ended.await(10, TimeUnit.SECONDS));
      // A 404 is reported as a failure, and nothing is recorded as downloaded.
      assertEquals(Collections.singletonList("failed"), missing.events);

      Recorder retried = new Recorder();
      // The same source and destination are added again and must reach the server a second time,
      // so the failed attempt must not block this one.
      FMSDownloadManager.sharedDownloadManager().addDownloads(Collections.singletonList(
          new FMSDownload(source, Uri.fromFile(destination), priority, null, retried)));
      assertTrue(retried.ended.await(10, TimeUnit.SECONDS));
      assertEquals(Arrays.asList("downloaded", "completed"), retried.events);
      // The destination now holds the body of the 200 response.
      assertEquals("page\n", FMSFile.stringFromFile(destination));
    } finally {
      server.stop(0);
    }
  }
}
