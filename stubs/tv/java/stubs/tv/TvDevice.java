package stubs.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.VpnService;
import android.security.keystore.KeyGenParameterSpec;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.soltatro.android.TvActivity;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the Android TV device: runs TvActivity under Robolectric on a 960x540 dp TV
 * screen, runs the services the app starts, keeps AndroidKeyStore keys in memory, and takes
 * remote commands (the README's list), one a line, from standard input or from tests.
 */
public final class TvDevice {
  static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  static final ComponentName CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
  private ActivityController<TvActivity> controller;
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private int startId;

  /** Inside a Robolectric test: powers the TV on and opens the app. */
  public static TvDevice start() {
    // The keystore outlives the app, as on a TV: a restart within a test keeps the Vault's key.
    if (!(Security.getProvider("AndroidKeyStore") instanceof KeyStoreProvider)) keyStore();
    ShadowVpnService.setPrepareResult(new Intent().setComponent(CONSENT));
    RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi");
    // A TV has no touch screen: views take focus from the D-pad alone.
    ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
        ClassParameter.from(boolean.class, false));
    TvDevice device = new TvDevice();
    device.launch();
    device.settle(0);
    return device;
  }

  /** A fresh, empty AndroidKeyStore (start() installs it; Vault needs it). */
  public static void keyStore() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new KeyStoreProvider());
  }

  public TvActivity activity() {
    return controller.get();
  }

  /** A configuration change: the activity is destroyed and created again with its saved state. */
  public void recreate() {
    controller.recreate();
    settle(0);
  }

  /** Runs one remote command; returns what the start command prints for it. */
  public String command(String line) throws Exception {
    StringBuilder out = new StringBuilder();
    String[] parts = line.trim().split(" ", 2);
    // With the app closed the remote reaches the launcher alone; the system and time go on.
    if (closed() && parts[0].equals("launch")) launch();
    else if (closed() && !parts[0].matches("revoke|wait|quit")) return "[closed] none\n";
    String arg = parts.length > 1 ? parts[1] : "";
    switch (parts[0]) {
      case "up": navigate(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP); break;
      case "down": navigate(KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN); break;
      case "left": navigate(KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT); break;
      case "right": navigate(KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT); break;
      case "ok": {
        View focused = focused();
        if (!key(KeyEvent.KEYCODE_DPAD_CENTER) && focused != null) focused.performClick();
        break;
      }
      case "back": {
        Dialog dialog = dialog();
        key(KeyEvent.KEYCODE_BACK);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        break;
      }
      case "type":
        if (focused() instanceof EditText) {
          EditText field = (EditText) focused();
          field.setText(arg);
          field.setSelection(field.length());
        } else out.append("(no text field has focus)\n");
        break;
      case "done":
        if (focused() instanceof TextView) ((TextView) focused()).onEditorAction(EditorInfo.IME_ACTION_DONE);
        break;
      case "wait":
        for (int second = 0; second < Integer.parseInt(arg.trim()); second++) {
          ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
          settle(60);
        }
        settle(300);
        break;
      case "screen":
        screen(activity().getWindow().getDecorView(), out, focused(), false);
        for (Dialog dialog : dialogs()) screen(dialog.getWindow().getDecorView(), out, focused(), false);
        break;
      case "shot": shot(arg.trim()); break;
      case "launch": break;
      case "revoke": revoke(); break;
      case "quit": case "": break;
      default: out.append("unknown command: ").append(line.trim()).append('\n');
    }
    settle(0);
    // Back on the first page leaves the app, as on the TV: it is stopped and destroyed.
    if (closed() && !activity().isDestroyed()) controller.pause().stop().destroy();
    return out.append(status()).append('\n').toString();
  }

  /** The TV's launcher opens the app: a new TvActivity; storage, keys and running services stay. */
  void launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    controller = Robolectric.buildActivity(TvActivity.class, intent).setup();
  }

  /** Another VPN app takes over: the app's VPN consent is withdrawn and its running VpnService gets onRevoke. */
  void revoke() {
    ShadowVpnService.setPrepareResult(new Intent().setComponent(CONSENT));
    for (ServiceController<? extends Service> service : services.values())
      if (service.get() instanceof VpnService) ((VpnService) service.get()).onRevoke();
  }

  public boolean closed() {
    return activity().isFinishing() || activity().isDestroyed();
  }

  /** Stops the services and closes the app. */
  public void quit() {
    for (ServiceController<?> service : services.values()) service.destroy();
    services.clear();
    if (!activity().isDestroyed()) controller.pause().stop().destroy();
  }

  String status() {
    if (closed()) return "[closed] none";
    TextView title = ReflectionHelpers.getField(activity(), "titleView");
    View focused = focused();
    String name = focused == null ? "none" : ReflectionHelpers.callInstanceMethod(activity(),
        "semantic", ClassParameter.from(View.class, focused));
    return "[" + (title == null ? "" : title.getText()) + "] " + name;
  }

  List<Dialog> dialogs() {
    List<Dialog> showing = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing.add(dialog);
    return showing;
  }

  Dialog dialog() {
    List<Dialog> showing = dialogs();
    return showing.isEmpty() ? null : showing.get(showing.size() - 1);
  }

  /** The window that has the remote's attention: the top dialog, else the activity's. */
  Window window() {
    Dialog dialog = dialog();
    return dialog != null ? dialog.getWindow() : activity().getWindow();
  }

  View focused() {
    return window().getCurrentFocus();
  }

  /** Key down and up through the window's callback (dialog or activity); true if handled. */
  boolean key(int code) {
    Window.Callback target = window().getCallback();
    boolean handled = target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    settle(0);
    return target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)) | handled;
  }

  /** Like ViewRootImpl: an arrow the views leave unhandled moves focus (nextFocus*Id first). */
  void navigate(int code, int direction) {
    Window.Callback target = window().getCallback();
    ViewGroup root = (ViewGroup) window().getDecorView();
    if (!target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
      View focused = root.findFocus();
      if (focused == null) {
        root.restoreDefaultFocus();
      } else {
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
          Rect rect = new Rect();
          focused.getFocusedRect(rect);
          root.offsetDescendantRectToMyCoords(focused, rect);
          root.offsetRectIntoDescendantCoords(next, rect);
          if (!next.requestFocus(direction, rect)) root.dispatchUnhandledMove(focused, direction);
        } else {
          root.dispatchUnhandledMove(focused, direction);
        }
      }
    }
    settle(0);
    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** Visible texts depth-first; an EditText shows its text or hint; focused lines get ">". */
  void screen(View view, StringBuilder out, View focused, boolean marked) {
    if (view.getVisibility() != View.VISIBLE) return;
    marked |= view == focused;
    int length = out.length();
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      CharSequence value = text instanceof EditText && text.length() == 0 ? text.getHint() : text.getText();
      for (String line : String.valueOf(value == null ? "" : value).split("\n"))
        if (!line.trim().isEmpty()) out.append(marked ? "> " : "").append(line.trim()).append('\n');
      // A field's error shows in a popup beside it on a TV.
      if (text.getError() != null) out.append(text.getError()).append('\n');
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) screen(group.getChildAt(index), out, focused, marked);
    }
    // A control that shows no text (the power control, an image) reads as its description.
    CharSequence description = view.getContentDescription();
    if (out.length() == length && description != null && description.length() > 0)
      out.append(marked ? "> " : "").append(description).append('\n');
  }

  void shot(String file) throws Exception {
    View decor = activity().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    decor.draw(canvas);
    for (Dialog dialog : dialogs()) {
      View window = dialog.getWindow().getDecorView();
      canvas.save();
      canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
      window.draw(canvas);
      canvas.restore();
    }
    try (OutputStream png = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
  }

  /**
   * Runs the main looper's due work and the started services; with quiet > 0 also lets real
   * background threads (HTTP, executors) finish until nothing ran for that many milliseconds.
   */
  void settle(long quiet) {
    long last = System.currentTimeMillis();
    long end = last + 15_000;
    while (true) {
      boolean ran = false;
      while (!ShadowLooper.shadowMainLooper().isIdle() || pump()) {
        ShadowLooper.shadowMainLooper().idle();
        ran = true;
      }
      long now = System.currentTimeMillis();
      if (ran || backgroundBusy()) last = now;
      if (now - last >= quiet || now > end) return;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** A thread of the app (started under this sandbox) that runs, blocks or sleeps. */
  static boolean backgroundBusy() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread == Thread.currentThread() || thread.getContextClassLoader() != TvDevice.class.getClassLoader())
        continue;
      Thread.State state = thread.getState();
      if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) return true;
      StackTraceElement[] stack = thread.getStackTrace();
      if (state == Thread.State.TIMED_WAITING && stack.length > 0 && stack[0].getMethodName().equals("sleep"))
        return true;
    }
    return false;
  }

  /**
   * The system's VPN consent (what VpnService.prepare asks for): OK grants it for good and
   * answers RESULT_OK; Cancel or Back answer RESULT_CANCELED.
   */
  void consent(Intent request) {
    ShadowActivity app = shadowOf(activity());
    new AlertDialog.Builder(activity())
        .setTitle("Connection request")
        .setMessage(activity().getApplicationInfo().loadLabel(activity().getPackageManager())
            + " wants to set up a VPN connection that allows it to monitor network traffic."
            + " Only accept if you trust the source.")
        .setPositiveButton("OK", (dialog, which) -> {
          ShadowVpnService.setPrepareResult(null);
          app.receiveResult(request, Activity.RESULT_OK, null);
        })
        .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
        .setOnCancelListener(dialog -> app.receiveResult(request, Activity.RESULT_CANCELED, null))
        .show();
  }

  /** Like the system: answers VPN consent requests, starts and stops services; true if anything happened. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  boolean pump() {
    boolean changed = false;
    ShadowActivity.IntentForResult request = shadowOf(activity()).peekNextStartedActivityForResult();
    if (request != null && CONSENT.equals(request.intent.getComponent())) {
      consent(shadowOf(activity()).getNextStartedActivityForResult().intent);
      changed = true;
    }
    for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
      if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
        services.remove(entry.getKey()).destroy();
        changed = true;
      }
    }
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
      ServiceController<?> service = services.remove(intent.getComponent().getClassName());
      if (service != null) service.destroy();
      changed = true;
    }
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController service = services.get(name);
      if (service == null) {
        try {
          service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        services.put(name, service);
      }
      service.withIntent(intent).startCommand(0, ++startId);
      changed = true;
    }
    return changed;
  }

  /** The device's AndroidKeyStore: AES keys generated from a KeyGenParameterSpec, kept in memory. */
  static final class KeyStoreProvider extends Provider {
    KeyStoreProvider() {
      super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in");
      put("KeyStore.AndroidKeyStore", Store.class.getName());
      put("KeyGenerator.AES", AesGenerator.class.getName());
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  /** The start command's session: remote commands from standard input until quit. */
  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static final class Session {
    @Test
    public void remote() throws Exception {
      PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      TvDevice device = start();
      for (String line; (line = in.readLine()) != null; ) {
        try {
          out.print(device.command(line));
        } catch (Exception failure) {
          failure.printStackTrace();
          out.println("error: " + failure + "\n" + device.status());
        }
        if (line.trim().equals("quit")) break;
      }
      device.quit();
    }
  }

  public static void main(String[] args) {
    // Standard output carries the session alone; anything else printed goes to standard error.
    System.setOut(System.err);
    Result result = new JUnitCore().run(Session.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
