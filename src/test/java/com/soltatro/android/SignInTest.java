/*
 * Covers the three ways into an account: QR pairing, an e-mailed code, and resuming a saved
 * session. It also covers how background job results, pairing retries and server failures reach
 * the screen. Tests either drive the TV with key scripts through go or feed prepared job outcomes
 * straight into the pairing observer. E-mailed codes are read back from the server log, taking the
 * last code sent to an address.
 */
package com.soltatro.android;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.os.SystemClock;
import com.soltatro.android.SubscriptionFetch.Failure;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.tv.TvDevice;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /**
   * Set by each test before go or code is used.
   */
  TvDevice tv;

  /**
   * Sends each comma-separated command and returns only the last command's output.
   */
  String go(String script) throws Exception {
    String out = "";
    for (String line : script.split(",")) out = tv.command(line);
    return out;
  }

  String code() { return tv.activity().tvQrCodeLabel.getText().toString(); }

  /**
   * Opens the pairing page for a code as a phone would and returns only the HTTP status. The tests
   * expect 200 for a live code and 404 once it is replaced or cancelled.
   */
  static int phone(String code) throws Exception {
    return ((HttpURLConnection) new URL(Api.BASE + "/tv?code=" + code).openConnection()).getResponseCode();
  }

  /**
   * Signs in through the API alone, without the screen, by starting an e-mail challenge and
   * verifying it with the last mailed code.
   */
  static void signIn(Api api, String who) throws Exception {
    String id = api.post("/api/pay/v1/email/start", Api.obj("email", who)).getString("challenge_id");
    api.saveSession(api.post("/api/pay/v1/email/verify", Api.obj("challenge_id", id, "code", mail(who))).getString("session"));
  }

  /**
   * Builds an already finished job: its outcome is a failure when given a throwable and a result
   * otherwise. This lets observer branches be fed without network calls.
   */
  static RetainedJob.Job<String> job(String action, Object outcome) {
    RetainedJob.Job<String> job = new RetainedJob.Job<>("", action);
    if (outcome instanceof Throwable) job.failure = (Throwable) outcome;
    else job.result = outcome;
    return job;
  }

  /**
   * Folds the message and retry hint into one string, such as "HTTP 401 SESSION_EXPIRED 0".
   */
  static String fails(ThrowingRunnable call) {
    Failure f = assertThrows(Failure.class, call);
    return f.getMessage() + " " + f.retrySeconds;
  }

  static String t(int id) { return I18n.text(id); }

  @Test
  public void qrSignIn() throws Exception {
    tv = TvDevice.start();
    String s = go("left,down,down,ok,wait 1,screen"), a = code();
    assertTrue(s, s.contains("QR code for sign-in\n") && s.contains(a + "\nWaiting for confirmation. The code expires in 10 min.\n"));
    assertNotNull(tv.activity().tvQrBitmap);
    // OK asks for a new code, so the first code must stop working.
    go("ok,wait 1");
    String b = code();
    assertNotEquals(a, b);
    assertEquals(404, phone(a));
    // Leaving the QR page for the sign-in page cancels the pending pairing, so its code stops
    // working too.
    assertTrue(go("down,ok,wait 1").startsWith("[Sign in] "));
    assertEquals(404, phone(b));
    go("ok,wait 1");
    // A phone confirms a fresh code, and within six seconds the TV reaches home showing the
    // account's subscription.
    assertEquals(200, phone(code()));
    s = go("wait 6,screen");
    assertTrue(s, s.contains("Trial\nActive\nUntil Jun 30, 2027\n1.2 of 10 GB used\n[Home]"));
  }

  @Test
  public void emailSignIn() throws Exception {
    tv = TvDevice.start();
    // A partial address is refused on the spot.
    String s = go("left,down,down,ok,wait 1,down,ok,up,up,type anna@,done,screen");
    assertTrue(s, s.contains("Enter a valid e-mail address\n"));
    assertTrue(go("type anna@example.com,done,wait 2").startsWith("[Enter the code]"));
    // A wrong code shows the combined wrong-or-unavailable message.
    s = go("type 0,done,wait 2,screen");
    assertTrue(s, s.contains("\nThe code is wrong or expired, or the account is unavailable.\n"));
    go("back");
    // After back, the real code from the log signs in.
    s = go("type " + mail("anna@example.com") + ",done,wait 3,screen");
    assertTrue(s, s.contains("Until Jun 30, 2027\n9 of 10 GB used\n[Home]"));
  }

  /**
   * Keeps the last match, so the newest code for that address is returned, or "" if there is none.
   */
  static String mail(String who) throws Exception {
    Matcher m = Pattern.compile("MAIL to " + who + ": code (\\d+)").matcher(Files.readString(Path.of("target/stand-in/server.log")));
    String code = "";
    while (m.find()) code = m.group(1);
    return code;
  }

  @Test
  public void sessionResumesAfterRestart() throws Exception {
    tv = TvDevice.start();
    String s = go("screen");
    assertTrue(s, s.contains("Sign in to get access.\n"));
    Api api = tv.activity().api;
    // A pairing is started and then marked for cancel, and is left that way when the app quits.
    signIn(api, "stuck@example.com");
    String pending = api.tvPairStart("TV").getString("user_code");
    api.requestTvPairCancel();
    tv.quit();
    tv = TvDevice.start();
    s = go("wait 1,screen");
    // After restart the saved session resumes to home. The pending pairing has been cancelled on
    // the server, which also clears the local flag.
    assertTrue(s, s.contains("Open subscription\n") && s.contains("The trial starts with your first connection.\n0 of 10 GB used\n"));
    assertEquals(404, phone(pending));
    assertFalse(api.tvPairCancellationPending());
    s = go("left,down,down,ok,screen");
    assertTrue(s, s.contains("Subscription\nTrial\nActive\nThe trial starts"));
    go("wait 5");
  }

  @Test
  public void jobResultReachesTheCurrentActivity() throws Exception {
    tv = TvDevice.start();
    CountDownLatch gate = new CountDownLatch(1);
    // The job blocks on the latch. Its callback shows the value and whether it received the
    // activity that is current at that time.
    tv.activity().job(R.string.kaa_progress_wait, () -> {
      gate.await();
      return "done";
    }, (a, v) -> a.error(v + " " + (a == tv.activity())));
    String s = go("screen");
    // Recreating while the job runs must carry the busy state and the progress text to the new
    // activity.
    tv.recreate();
    s += tv.activity().busy + go("screen");
    // Releasing the job must show "done true", proving the result went to the recreated activity;
    // busy is false afterwards.
    gate.countDown();
    s += go("wait 1,screen") + tv.activity().busy;
    // A failing job with no callback still shows the 503 message.
    tv.activity().job(R.string.kaa_progress_wait, () -> {
      throw new Failure(503, "X", 0);
    }, null);
    s += go("wait 1,screen");
    assertTrue(s, s.matches("(?s).*Please wait…\n.*true.*Please wait…\n.*done true\n.*false.*"
        + "The service is temporarily unavailable. Try again later.\n.*"));
  }

  @Test
  public void pairingObserverBranches() throws Exception {
    tv = TvDevice.start();
    go("left,down,down,ok,wait 1");
    TvActivity a = tv.activity();
    List<String> sent = new ArrayList<>();
    // Records the metadata of each queued pairing job, which here reads as the action name.
    TvActivity.TV_PAIR_WORK.attach(j -> sent.add(j.metadata));
    // While a new code is wanted, a pending poll leads to a reset. The reset's "new" answer leads
    // to a start, after which the flag is cleared.
    a.tvQrNew = true;
    a.tvPairObserver.done(job("poll", Api.obj("status", "pending")));
    go("wait 0");
    a.tvPairObserver.done(job("reset", Api.obj("status", "new")));
    go("wait 0");
    assertEquals("[reset, start]", sent.toString());
    assertFalse(a.tvQrNew);
    // Pairs of a start outcome and the expected delay in seconds before the next attempt. A 45 s
    // hint gives 45, while the 120 s hint of a 429 is capped at 60. A pending answer with interval
    // 1 gives 2 s, and the I/O error after it is back at 10.
    Object[] steps = {new IOException(), 10, new Failure(500, "", 5), 20, new Failure(500, "", 45), 45,
        new Failure(429, "", 120), 60, new Failure(500, "", 0), 40,
        Api.obj("status", "pending", "user_code", a.tvQrCode, "interval", 1), 2, new IOException(), 10};
    for (int i = 0; i < steps.length; i += 2) {
      a.tvPairObserver.done(job("start", steps[i]));
      // The delay is read from the main looper as the next task's time minus the current uptime.
      assertEquals("step " + i, (int) steps[i + 1] * 1000L,
          shadowMainLooper().getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }
    assertEquals(t(R.string.kaa_message_d05a7065d9), a.tvQrStatus.getText().toString());
    // Each of these statuses marks QR sign-in unavailable.
    for (int status : new int[] {404, 501, 503}) {
      a.tvQrUnavailable = false;
      a.tvPairObserver.done(job("start", new Failure(status, "", 0)));
      assertTrue(a.tvQrUnavailable);
    }
    assertEquals(t(R.string.kaa_message_f94cb64a07), a.tvQrStatus.getText().toString());
    // A tick while QR sign-in is unavailable queues no pairing work.
    a.tvPairTick.run();
    assertFalse(TvActivity.TV_PAIR_WORK.pending());
    // Once the QR page is no longer shown, a poll result leads to a cancel, and the cancel's
    // result queues nothing more.
    a.tvQrShown = false;
    a.tvPairObserver.done(job("poll", Api.obj()));
    go("wait 0");
    a.tvPairObserver.done(job("cancel", Api.obj()));
    assertEquals("[reset, start, cancel]", sent.toString());
    assertFalse(TvActivity.TV_PAIR_WORK.pending());
  }

  @Test
  public void apiFailures() throws Exception {
    // The key store must be set up before an Api is made.
    TvDevice.keyStore();
    Api api = new Api(RuntimeEnvironment.getApplication());
    assertEquals("HTTP 400 EMAIL_CODE_REJECTED 0", fails(() -> api.post("/api/pay/v1/email/verify", Api.obj("challenge_id", "x", "code", "0"))));
    api.saveSession("gone");
    // A stored session the server rejects gives 401, and that session can no longer be resumed.
    assertEquals("HTTP 401 SESSION_EXPIRED 0", fails(api::dashboard));
    assertFalse(api.canResumeSession());
    signIn(api, "stuck@example.com");
    // The stuck account's catalog is still preparing, with a one-second retry hint.
    assertEquals("HTTP 503 SUBSCRIPTION_NODES_PREPARING 1", fails(api::catalog));
  }

  @Test
  public void userErrorPrecedence() {
    I18n.init(RuntimeEnvironment.getApplication());
    // Each assertion fixes the message chosen for a status and code pair, or for a failure. This
    // includes a 503 carrying an e-mail code error and a 500 with a null code.
    assertEquals(t(R.string.kaa_message_68d39bfd15), UserErrors.server(503, "EMAIL_CODE_REJECTED"));
    assertEquals(t(R.string.kaa_message_71f54425cd), UserErrors.server(429, "X"));
    assertEquals(t(R.string.kaa_message_ff185c21de), UserErrors.server(500, null));
    assertEquals(t(R.string.kaa_message_10c4e4d845), UserErrors.message(new Failure(401, "", 0)));
    assertEquals(t(R.string.kaa_message_11f5489588), UserErrors.server(403, "X"));
    assertEquals(t(R.string.kaa_message_7c67349854), UserErrors.message(new SubscriptionFetch.PreparingTimeout()));
  }
}
