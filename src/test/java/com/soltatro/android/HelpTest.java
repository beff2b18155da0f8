/*
 * Robolectric tests that drive the TV activity through TvDevice with comma-separated remote
 * commands and check the text of the rendered screen. Further tests cover TvUi focus memory,
 * editor key navigation and right-to-left locale detection directly. go runs each command in order
 * and returns only the last output, and has asserts that this output contains every fragment. The
 * direct tests build a plain activity with a LinearLayout root through host(), which must be
 * called before view() because root is set only there.
 */
package com.soltatro.android;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import stubs.tv.TvDevice;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
  /**
   * Key scripts from the start screen to the Help page and to the Language page, which sits one
   * row lower.
   */
  static final String HELP = "left,down,down,down,ok", LANGUAGE = "left,down,down,down,down,ok";
  TvDevice tv;
  Activity host;
  LinearLayout root;

  String go(String script) throws Exception {
    String out = "";
    // Earlier outputs are discarded, so a script ends with screen or with the step whose output is
    // checked.
    for (String line : script.split(",")) out = tv.command(line);
    return out;
  }

  static void has(String out, String... parts) {
    for (String part : parts) assertTrue(out, out.contains(part));
  }

  Activity host() {
    if (host == null) {
      host = Robolectric.buildActivity(Activity.class).setup().get();
      host.setContentView(root = new LinearLayout(host));
    }
    return host;
  }

  <T extends View> T view(T view) {
    // Focusable in touch mode lets requestFocus succeed even while the window is in touch mode.
    view.setFocusableInTouchMode(true);
    // A generated id lets the view serve as a nextFocus target, as editorNavigation needs.
    view.setId(View.generateViewId());
    root.addView(view);
    return view;
  }

  @Test
  public void help() throws Exception {
    tv = TvDevice.start();
    has(go(HELP + ",screen"), "Help and support\nVPN is off\nAndroid ", "[Help and support] Check my IP address");
    // active is set only for one updateLiveUi and cleared at once, so the label keeps "VPN is on"
    // until the next refresh and the static flag does not carry into later steps.
    SoltaTroService.active = true;
    tv.activity().updateLiveUi();
    SoltaTroService.active = false;
    assertEquals("VPN is on", tv.activity().helpStatus.getText().toString());
    // Refreshing with active false sets the status back before the IP check runs.
    tv.activity().updateLiveUi();
    has(go("ok,wait 2,screen"), "The service sees your address 127.0.0.1 (NL)\n> OK\n");
    // Response time varies, so the latency line is matched with a pattern that accepts any number
    // of milliseconds.
    assertTrue(go("back,down,ok,wait 2,screen").matches("(?s).*\nThe service answered in \\d+ ms\\.\n> OK\n.*"));
    has(go("back,down,ok,screen"), "Open on your phone\n", "\n> https://vendor.example/support\n");
    has(go("back,down,ok"), "[Import subscription] ");
    has(go("back"), "[Help and support] Import a subscription link");
    has(go("down,ok,screen"), "\n> https://vendor.example/privacy\n");
    has(go("back,down,ok"), "[About] ");
  }

  @Test
  public void about() throws Exception {
    tv = TvDevice.start();
    has(go(HELP + ",down,down,down,down,down,ok,screen"), "About\nBack\nVersion 1.0.2\n> Source code\n",
        "\nLicences\nsing-box — GPL-3.0-or-later\n", "\nDependencies\nsing-box · Xray-core · amneziawg-go\n",
        "\nCredits\nSagerNet · Project X · Amnezia\n");
    has(go("ok,screen"), "Open on your phone\n", "\n> " + BuildConfig.KAA_SOURCE_URL + "\n");
    has(go("back,up"), "[About] Back");
    has(go("ok"), "[Help and support] About");
  }

  @Test
  public void language() throws Exception {
    tv = TvDevice.start();
    has(go(LANGUAGE + ",screen"), "Language\nBack\n> ✓ Device language · 🇬🇧 English\n🇬🇧 English\n🇷🇺 Русский\n");
    // The Russian label comes from LocaleIds instead of being spelled out, so the expected text
    // follows that method's format.
    String ru = LocaleIds.flagLabel("ru");
    has(go("down,down,ok,screen"), "Главная\nЛокации\nПодписка\nПомощь\n" + ru + "\n",
        "Язык\nНазад\nЯзык сохранён\n", "[Язык] ✓ " + ru);
    assertEquals("ru", AppLanguage.saved());
    // Quitting and starting a new device checks that the saved language survives a restart.
    tv.quit();
    tv = TvDevice.start();
    has(go("screen"), "Главная\nЛокации\n", "\n" + ru + "\n", "[Главная] ");
    has(go(LANGUAGE + ",ok,screen"), "Language saved\n> ✓ Device language", "\n🇬🇧 English\n");
    // Choosing the device language saves an empty string.
    assertEquals("", AppLanguage.saved());
    AppLanguage.save("ar");
    tv.recreate();
    // Saving Arabic and recreating must turn the window right-to-left; the setting is reset after,
    // so other tests run in the default language.
    assertEquals(View.LAYOUT_DIRECTION_RTL, tv.activity().getWindow().getDecorView().getLayoutDirection());
    AppLanguage.save("");
  }

  @Test
  public void back() throws Exception {
    tv = TvDevice.start();
    go("left,down,down,ok,wait 1");
    String code = tv.activity().tvQrCodeLabel.getText().toString();
    has(go("back,wait 1"), "[Home] Subscription");
    // Leaving the QR screen must hide it and leave no pending pairing cancellation, and the API
    // must already answer 404 for that code.
    assertFalse(tv.activity().tvQrShown || tv.activity().api.tvPairCancellationPending());
    assertEquals(404, ((HttpURLConnection) new URL(Api.BASE + "/tv?code=" + code).openConnection()).getResponseCode());
    has(go("ok,wait 1,down,ok,up,up,type anna@example.com,done,wait 2"), "[Enter the code] ");
    has(go("back"), "[Sign in] E-mail address");
    has(go("back"), "[Home] Subscription");
    has(go("back"), "[closed]");
    assertTrue(tv.activity().isFinishing());
  }

  @Test
  public void recreation() throws Exception {
    tv = TvDevice.start();
    has(go("left,down,down,ok,wait 1,down,ok,up"), "[Sign in] Send code");
    tv.recreate();
    has(go("screen"), "> Send code\n", "\nE-mail address\n", "[Sign in] Send code");
    // After recreation the e-mail fallback must stay chosen instead of the QR screen returning.
    assertTrue(tv.activity().tvEmailFallback && !tv.activity().tvQrShown);
    go("wait 1");
  }

  @Test
  public void focusMemory() {
    View[] v = {view(new Button(host())), view(new Button(host)), view(new Button(host))};
    TvUi.FocusMemory m = new TvUi.FocusMemory(), n = new TvUi.FocusMemory();
    m.begin("p", null);
    // add returns a key for each view: the first "row" is plain, and repeats get #2 and #3 in
    // order.
    assertEquals("row row#2 row#3", m.add("row", v[0], false) + " " + m.add("row", v[1], true) + " " + m.add("row", v[2], true));
    v[2].requestFocus();
    Bundle state = new Bundle();
    m.save(state, null);
    n.load(state);
    // The first pass restores focus to the saved v[2]; the second hides v[2] and expects v[1]
    // instead. Moving focus to v[0] first shows that restore, run by idling the main looper, did
    // the move.
    for (int hidden = 0; hidden < 2; hidden++) {
      n.begin("p", null);
      for (View each : v) n.add("row", each, each != v[0]);
      v[2].setVisibility(hidden == 1 ? View.GONE : View.VISIBLE);
      v[0].requestFocus();
      n.restore(root);
      shadowMainLooper().idle();
      assertTrue(v[2 - hidden].isFocused());
    }
  }

  boolean key(EditText field, int code, int caret) {
    field.requestFocus();
    field.setSelection(caret);
    // The key listener is taken from the view's private listener info by reflection and called
    // directly, so the result shows only whether that listener consumed the key.
    View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "mListenerInfo"), "mOnKeyListener");
    return listener.onKey(field, code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  @Test
  public void editorNavigation() {
    EditText field = view(new EditText(host()));
    Button target = view(new Button(host));
    I18n.init(host);
    boolean[] blocked = {false};
    TvUi.editorNavigation(field, () -> blocked[0]);
    field.setText("abc");
    field.setNextFocusLeftId(target.getId());
    field.setNextFocusRightId(target.getId());
    int left = KeyEvent.KEYCODE_DPAD_LEFT, right = KeyEvent.KEYCODE_DPAD_RIGHT;
    // With left-to-right text, left with the caret at 1 and right with the caret at the end of
    // "abc" are not consumed.
    assertFalse(key(field, left, 1) || key(field, right, 3));
    blocked[0] = true;
    // While the supplier reports blocked, even left at caret 0 is not consumed.
    assertFalse(key(field, left, 0));
    blocked[0] = false;
    // Unblocked, left at caret 0 is consumed and moves focus to the nextFocusLeft view.
    assertTrue(key(field, left, 0) && target.isFocused());
    AppLanguage.save("ar");
    // Under Arabic, the assertions expect left and right at caret 0 to be passed on, and right at
    // the end of the text to move to the target.
    assertFalse(key(field, left, 0) || key(field, right, 0));
    assertTrue(key(field, right, 3) && target.isFocused());
    field.setNextFocusRightId(View.NO_ID);
    // Without a next-focus id the key is not consumed.
    assertFalse(key(field, right, 3));
    AppLanguage.save("");
    // rtl must also accept a region-tagged id such as ar-EG, and must treat null as not
    // right-to-left.
    assertTrue(LocaleIds.rtl("ar") && LocaleIds.rtl("he") && LocaleIds.rtl("fa") && LocaleIds.rtl("ar-EG"));
    assertFalse(LocaleIds.rtl("en") || LocaleIds.rtl("ru") || LocaleIds.rtl(null));
  }
}
