/*
 * Holds the app's state and the flows behind every page: sign-in by emailed code, the dashboard,
 * the catalog of nodes, node selection, VPN start and stop, and node pings. Nodes, selection,
 * dashboard and catalog time are kept in the "kaa" preferences, and the page and its inputs in the
 * instance state, so a recreated activity draws at once and refreshes afterwards. Blocking work
 * goes through the shared WORK job, whose Done runs on whichever activity is attached. Other work
 * runs on BACKGROUND and comes back through handler. updateLiveUi copies service flags, the
 * selected node, the catalog status and pings into whatever views the current page drew.
 */
package com.soltatro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's state and flows. TvActivity draws the pages for the TV; the drawing primitives it
 * overrides without calling through are abstract here.
 */
public abstract class MainActivity extends Activity implements SoltaTroService.Listener {
  /**
   * Runs on the main thread with the activity that received the result, which may be a recreated
   * one. Anything it throws is caught by workObserver and shown with showFailure.
   */
  interface Done { void run(MainActivity activity, Object value) throws Exception; }

  /** Static, so a job in flight outlives a recreated activity; its result goes to the current one. */
  static final RetainedJob<Done> WORK =
      new RetainedJob<>(Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper())::post);
  /**
   * Runs work that does not set busy: dashboard loads, catalog refreshes and ping rounds.
   */
  static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
  /** Connect times by node id in ms; -1 no response, -2 not measurable (UDP only). */
  static final Map<String, Long> PINGS = new ConcurrentHashMap<>();
  /**
   * Counts SUBSCRIPTION_NODES_PREPARING answers in a row: catalogAttempt goes 1 to 4 with a retry
   * after each, and the fifth such answer becomes a PreparingTimeout.
   */
  static final int PREPARING_ATTEMPTS = 5;
  /**
   * Request code for the VPN permission screen, checked in onActivityResult.
   */
  static final int VPN_REQUEST = 7;

  Api api;
  /**
   * Name of the page last drawn. It is saved in the instance state and decides where Back goes.
   */
  String page = "";
  boolean started;
  /**
   * True while a WORK job runs, even one submitted by an earlier activity. While set, job refuses
   * new work.
   */
  boolean busy;
  JSONObject dashboard;
  List<JSONObject> nodes = new ArrayList<>();
  /**
   * Index into nodes. It can point past the end after the list shrinks, so reads go through
   * selectedNode, which clamps it.
   */
  int selected;
  /**
   * Bumped on each code sign-in, so a dashboard load started before it is ignored when it returns.
   */
  int accountGeneration;
  final CatalogRefresh catalog = new CatalogRefresh();
  /**
   * Ticket of the catalog refresh in flight or waiting for a retry, else null.
   * catalog.current(catalogLoading) is how the code tells that a load is under way.
   */
  CatalogRefresh.Ticket catalogLoading;
  /**
   * Consecutive "preparing" answers; catalogDone resets it on any other result.
   */
  int catalogAttempt;
  String catalogFailure = "";
  final AtomicInteger heroState = new AtomicInteger();
  /**
   * The supplier reads the nodes field on each call, so it follows setNodes replacing the list.
   */
  final LocationPresentation liveLocations = new LocationPresentation(() -> nodes);
  /**
   * Ping labels by node id for the rows currently drawn; appendLocationPing fills it and
   * resetLocationUi empties it.
   */
  final Map<String, TextView> locationPings = new LinkedHashMap<>();
  boolean pinging;
  String locationQuery = "";
  int locationFilter;
  String googleProof = "";
  String challenge = "";
  /**
   * Set before recreate() after a language change, so the recreated language page shows the saved
   * notice once.
   */
  boolean languageSaved;
  /**
   * The start intent kept across the VPN permission screen, so onActivityResult can start it if
   * permission is granted.
   */
  Intent pendingVpn;
  final Handler handler = new Handler(Looper.getMainLooper());
  SharedPreferences preferences;

  LinearLayout column;
  LinearLayout bottomBar;
  ScrollView mainScroll;
  TextView titleView;
  LinearLayout homeAccess;
  /**
   * State the access card was last drawn for; updateLiveUi redraws the card when
   * currentHomeAccessKey no longer matches.
   */
  String homeAccessKey = "";
  /**
   * Counter behind actionKey; each key it hands out takes the next value.
   */
  int uiOrdinal;
  TextView catalogNote;
  TextView live;
  TextView liveLocation;
  TextView locationDetail;
  ImageView liveFlag;
  String liveFlagCode = "";
  TextView connectionNote;
  Button connectButton;
  PowerConnectView power;
  TextView helpStatus;
  LinearLayout locationRows;
  EditText emailField;
  TextView pingNote;
  TextView busyNote;

  final RetainedJob.Observer<Done> workObserver =
      job -> {
        // Clears busy and the progress note for any outcome before the result is handled.
        busy = false;
        if (busyNote != null && busyNote.getParent() != null)
          ((ViewGroup) busyNote.getParent()).removeView(busyNote);
        busyNote = null;
        // A failed task never reaches Done; an exception thrown inside Done is shown the same way.
        if (job.failure != null) showFailure(job.failure);
        else
          try {
            job.metadata.run(this, job.result);
          } catch (Exception failure) {
            showFailure(failure);
          }
        updateLiveUi();
      };

  /**
   * Pages and drawing primitives the subclass provides.
   */
  abstract void home();
  abstract void locations();
  abstract void help();
  abstract void login();
  abstract void importPage();
  abstract void renderLocations();
  abstract void renderHomeAccess(LinearLayout access);
  abstract void open(String web);
  abstract void shell(String headingText);
  abstract Button button(String value, boolean primary, Runnable action);
  abstract EditText input(String hint, int type);
  abstract LinearLayout actionRow(String icon, String label, String detail, Runnable action);
  abstract GradientDrawable box(int fill);
  abstract LinearLayout card();
  abstract void add(View view, int top);
  abstract void tappable(View view, Runnable action);
  abstract boolean isTv();

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Must come before any I18n.text call.
    I18n.init(this);
    // Direction follows the app language, not the device's, so a right-to-left choice mirrors the
    // layout.
    getWindow().getDecorView().setLayoutDirection(
        LocaleIds.rtl(AppLanguage.current()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    preferences = getSharedPreferences("kaa", MODE_PRIVATE);
    api = new Api(this);
    try {
      // Cached nodes and dashboard let the first page draw before the network answers. Bad JSON
      // stops reading and keeps the nodes read so far.
      JSONArray stored = new JSONArray(preferences.getString("nodes", "[]"));
      for (int index = 0; index < stored.length(); index++) nodes.add(stored.getJSONObject(index));
      if (preferences.contains("dashboard")) dashboard = new JSONObject(preferences.getString("dashboard", "{}"));
    } catch (JSONException ignored) {}
    // The stored selection is a node id, not an index, so it survives a reordered list.
    selected = Configs.preferredIndex(nodes, preferences.getString("selected", ""), "");
    // A job still pending from a destroyed activity keeps this one busy until its result arrives.
    busy = WORK.pending();
    String target = "home";
    // Restore page state only on recreation; a fresh start opens Home.
    if (saved != null) {
      target = saved.getString("page", "home");
      challenge = saved.getString("challenge", "");
      locationQuery = saved.getString("location_query", "");
      locationFilter = saved.getInt("location_filter", 0);
      languageSaved = saved.getBoolean("language_saved", false);
    }
    switch (target) {
      case "locations": locations(); break;
      case "account": account(); break;
      case "help": help(); break;
      case "about": about(); break;
      case "import": importPage(); break;
      case "login": login(); break;
      // The code page needs a challenge; without one it falls back to sign-in.
      case "code": if (challenge.isEmpty()) login(); else codePage(); break;
      case "language": chooseLanguage(); break;
      default: home();
    }
    // With a stored session, refresh the dashboard and the catalog; refreshCatalog(false) may keep
    // a fresh saved catalog.
    if (api.canResumeSession()) {
      loadDashboard();
      refreshCatalog(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    started = true;
    // Status and job results are attached only while started, and onStop detaches both, so they
    // reach the visible activity.
    SoltaTroService.STATUS.claim(this);
    WORK.attach(workObserver);
    // Status may have changed while stopped.
    updateLiveUi();
  }

  @Override
  public void onStop() {
    started = false;
    SoltaTroService.STATUS.release(this);
    WORK.detach(workObserver);
    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("page", page);
    state.putString("challenge", challenge);
    state.putString("location_query", locationQuery);
    state.putInt("location_filter", locationFilter);
    state.putBoolean("language_saved", languageSaved);
  }

  @Override
  public void onDestroy() {
    // Drops pending catalog retries and posted background results, so none runs on a destroyed
    // activity.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back on Home leaves the activity; on any other page it navigates through pageBack.
    if ("home".equals(page)) super.onBackPressed();
    else pageBack();
  }

  /** About and import (opened from Help) go back to Help, the code page to sign-in, the rest to Home. */
  void pageBack() {
    switch (page) {
      case "about": case "import": help(); break;
      case "code": login(); break;
      case "home": finish(); break;
      default: home();
    }
  }

  @Override
  public void vpnStatus(String message) {
    // Only pages that drew connectionNote show the message; the live views update either way.
    if (connectionNote != null) {
      connectionNote.setText(message);
      connectionNote.setVisibility(View.VISIBLE);
    }
    updateLiveUi();
  }

  // Pages.

  /** Without a session the Subscription section is the sign-in page. */
  void account() {
    // Without a session, the Subscription section shows sign-in instead.
    if (!api.canResumeSession()) {
      login();
      return;
    }
    page = "account";
    shell(I18n.text(R.string.kaa_nav_subscription));
    LinearLayout access = card();
    homeAccess = access;
    renderHomeAccess(access);
    // Record what the card was drawn for, so updateLiveUi redraws it only after a change.
    homeAccessKey = currentHomeAccessKey();
    add(access, 0);
    actionRow("link", R.string.kaa_message_d2c134f3fb, I18n.text(R.string.kaa_message_4774334eda), this::importPage);
    // The card redraws through homeAccessKey when the new dashboard arrives.
    loadDashboard();
  }

  void codePage() {
    page = "code";
    shell(I18n.text(R.string.kaa_code_heading));
    text(I18n.text(R.string.kaa_code_prompt), 18, 0xFF9FB0A7);
    EditText field = input(R.string.kaa_code_field, InputType.TYPE_CLASS_NUMBER);
    Runnable submit = () -> {
      String code = field.getText().toString().trim();
      // The task copies challenge and api first. Done then works only on the activity it is given,
      // because that may not be this one.
      String id = challenge;
      Api current = api;
      job(R.string.kaa_progress_wait, () -> {
        JSONObject answer = current.post("/api/pay/v1/email/verify", Api.obj("challenge_id", id, "code", code));
        // The session is stored in the background before Done runs, so finishAccountLogin already
        // finds it.
        current.saveSession(answer.getString("session"));
        return answer;
      }, (activity, value) -> {
        // Bumping the generation drops dashboard loads started before sign-in, and invalidating
        // the catalog drops refreshes started then. Both happen before the catalog is refreshed
        // with force.
        activity.challenge = "";
        activity.accountGeneration++;
        activity.catalog.invalidate();
        activity.catalogAttempt = 0;
        activity.finishAccountLogin();
      });
    };
    button(R.string.kaa_message_ea1ba1436b, true, submit);
    field.setOnEditorActionListener((ignored, action, event) -> {
      // Done on the keyboard submits unless a job runs; job would refuse it then anyway.
      if (action == EditorInfo.IME_ACTION_DONE && !busy) {
        submit.run();
        return true;
      }
      return false;
    });
  }

  void about() {
    page = "about";
    shell(I18n.text(R.string.kaa_about_title));
    text(format(R.string.kaa_about_version, BuildConfig.VERSION_NAME), 18, 0xFFF3F6F4);
    actionRow("link", R.string.kaa_about_source, I18n.text(R.string.kaa_about_source_hint), () -> open(BuildConfig.KAA_SOURCE_URL));
    aboutCard(R.string.kaa_about_licenses, "sing-box — GPL-3.0-or-later\nXray-core — MPL-2.0\namneziawg-go — MIT");
    aboutCard(R.string.kaa_about_dependencies, "sing-box · Xray-core · amneziawg-go");
    aboutCard(R.string.kaa_about_credits, "SagerNet · Project X · Amnezia");
  }

  private void aboutCard(int heading, String body) {
    LinearLayout card = card();
    card.addView(label(I18n.text(heading), 18, 0xFFF3F6F4, true));
    gap(card, 8);
    card.addView(label(body, 15, 0xFF9FB0A7, false));
    add(card, 12);
  }

  /** The device language, then each supported one; a choice is saved and every text follows it. */
  void chooseLanguage() {
    page = "language";
    shell(I18n.text(R.string.kaa_language_title));
    // The notice shows once: the flag is cleared after drawing, so later redraws omit it.
    if (languageSaved) text(I18n.text(R.string.kaa_language_saved), 15, 0xFF19C37D);
    languageSaved = false;
    String saved = AppLanguage.saved();
    // Tag "" means the device language; it is marked when nothing has been saved.
    languageChoice("", I18n.text(R.string.kaa_language_device) + " · " + LocaleIds.flagLabel(Locale.getDefault().getLanguage()), saved);
    for (String tag : LocaleIds.SUPPORTED) languageChoice(tag, LocaleIds.flagLabel(tag), saved);
  }

  private void languageChoice(String tag, String name, String saved) {
    // The saved choice gets a check mark and the primary style.
    button((tag.equals(saved) ? "✓ " : "") + name, tag.equals(saved), () -> {
      // A failed write keeps the old language. Otherwise recreate() redraws everything, and I18n
      // picks up the new tag.
      if (!AppLanguage.save(tag)) {
        error(I18n.text(R.string.kaa_language_failed));
        return;
      }
      languageSaved = true;
      recreate();
    });
  }

  // Account and catalog.

  void finishAccountLogin() {
    Api current = api;
    // After a code sign-in, load the dashboard, go Home and force a catalog refresh.
    job(R.string.kaa_progress_wait, current::dashboard, (activity, value) -> {
      activity.setDashboard((JSONObject) value);
      activity.home();
      activity.refreshCatalog(true);
    });
  }

  void loadDashboard() {
    Api current = api;
    // A result from before a sign-in is dropped by comparing generations.
    int generation = accountGeneration;
    background(current::dashboard, value -> {
      if (generation != accountGeneration) return;
      // A failure arrives as a Throwable. Only when the request also ended the session is the
      // cached dashboard cleared; other failures keep it.
      if (value instanceof JSONObject) setDashboard((JSONObject) value);
      else if (!current.canResumeSession()) setDashboard(null);
    });
  }

  void setDashboard(JSONObject value) {
    dashboard = value;
    // Persisted so the next onCreate can show it before loading.
    if (value == null) preferences.edit().remove("dashboard").apply();
    else preferences.edit().putString("dashboard", value.toString()).apply();
    updateLiveUi();
  }

  /** Imports a subscription link; a failure keeps the nodes that were there. */
  @SuppressWarnings("unchecked")
  void refresh(String url) {
    // The nodes are saved with catalog time 0, so catalogStatus labels them as imported.
    job(R.string.kaa_progress_wait, () -> Configs.parse(SubscriptionFetch.fetch(url)), (activity, value) -> {
      activity.setNodes((List<JSONObject>) value, false);
      activity.home();
    });
  }

  /** A saved catalog is reused while fresh unless forced; a refresh from before an account change is dropped. */
  void refreshCatalog(boolean force) {
    // Nothing to do when signed out, or while a refresh is in flight or waiting for its retry.
    if (!api.canResumeSession() || catalog.current(catalogLoading)) {
      updateLiveUi();
      return;
    }
    // An unforced refresh is skipped while nodes exist and ConnectionCache calls the saved catalog
    // fresh.
    if (!force && !nodes.isEmpty()
        && ConnectionCache.isFresh(preferences.getLong("catalog_saved", 0), System.currentTimeMillis())) return;
    // The ticket is checked in the task before parsing and again in catalogDone. A refresh from
    // before catalog.invalidate() therefore never replaces nodes.
    CatalogRefresh.Ticket ticket = catalog.ticket();
    catalogLoading = ticket;
    catalogFailure = "";
    Api current = api;
    background(() -> {
      String body = current.catalog();
      catalog.requireCurrent(ticket);
      return Configs.parse(body);
    }, result -> catalogDone(ticket, result));
    updateLiveUi();
  }

  @SuppressWarnings("unchecked")
  void catalogDone(CatalogRefresh.Ticket ticket, Object result) {
    // A stale ticket means the account changed; its result is ignored.
    if (!catalog.current(ticket)) return;
    catalogLoading = null;
    // "Preparing" waits retrySeconds, at least 1 s, so 0 gives 1000 ms and 10 gives 10000 ms.
    // catalogLoading holds the ticket meanwhile, so the status reads loading and no other refresh
    // starts.
    if (result instanceof SubscriptionFetch.Failure
        && "SUBSCRIPTION_NODES_PREPARING".equals(((SubscriptionFetch.Failure) result).code)) {
      if (++catalogAttempt < PREPARING_ATTEMPTS) {
        catalogLoading = ticket;
        handler.postDelayed(() -> {
          // The account may change during the wait, so the ticket is checked again. catalogLoading
          // is cleared so the forced refresh gets past its in-flight check.
          if (!catalog.current(ticket)) return;
          catalogLoading = null;
          refreshCatalog(true);
        }, Math.max(1, ((SubscriptionFetch.Failure) result).retrySeconds) * 1000L);
        return;
      }
      // After the last allowed attempt, the failure is shown like any other.
      result = new SubscriptionFetch.PreparingTimeout();
    }
    catalogAttempt = 0;
    // A failure keeps the nodes already shown and only sets the status text.
    if (result instanceof Throwable) catalogFailure = UserErrors.message((Throwable) result);
    else setNodes((List<JSONObject>) result, true);
    renderLocations();
    updateLiveUi();
  }

  void setNodes(List<JSONObject> list, boolean fromCatalog) {
    // Keeps the same node selected across the new list by id. Nodes, selection and catalog time
    // are persisted together; time 0 marks an import.
    JSONObject previous = selectedNode();
    nodes = new ArrayList<>(list);
    selected = Configs.preferredIndex(nodes, Configs.id(previous), "");
    preferences.edit().putString("nodes", new JSONArray(nodes).toString())
        .putString("selected", Configs.id(selectedNode()))
        .putLong("catalog_saved", fromCatalog ? System.currentTimeMillis() : 0).apply();
  }

  String catalogStatus() {
    // Loading, then the last failure, then empty, imported or the update time, in that priority.
    if (catalog.current(catalogLoading)) return I18n.text(R.string.kaa_catalog_loading);
    if (!catalogFailure.isEmpty()) return catalogFailure;
    long saved = preferences.getLong("catalog_saved", 0);
    if (nodes.isEmpty()) return api.canResumeSession() ? "" : I18n.text(R.string.kaa_catalog_signed_out);
    if (saved == 0) return I18n.text(R.string.kaa_catalog_imported);
    return format(R.string.kaa_catalog_updated,
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, I18n.locale()).format(new Date(saved)));
  }

  /**
   * Clamps a stale index: selected 5 with 3 nodes reads node 2.
   */
  JSONObject selectedNode() { return nodes.isEmpty() ? null : nodes.get(Math.min(selected, nodes.size() - 1)); }

  // Connection.

  void selectLocation(int index) {
    JSONObject node = nodes.get(index);
    // An unsupported node shows why and leaves the selection as it was.
    if (!Configs.supported(node)) {
      error(Configs.unsupportedReason(node));
      return;
    }
    selected = index;
    preferences.edit().putString("selected", Configs.id(node)).apply();
    // While connected or connecting, the new node is started at once.
    if (SoltaTroService.active || SoltaTroService.connecting) startVpn(node);
    home();
  }

  /** Disconnects while connected or connecting, else starts the selected node. */
  void connect() {
    // A second press while connecting also stops the service.
    if (SoltaTroService.active || SoltaTroService.connecting) {
      startService(new Intent(this, SoltaTroService.class).setAction(SoltaTroService.ACTION_STOP));
      return;
    }
    JSONObject node = selectedNode();
    if (node != null) startVpn(node);
  }

  void startVpn(JSONObject node) {
    String config;
    try {
      // A config that cannot be built is shown and nothing is started.
      config = Configs.build(node);
    } catch (Exception failure) {
      showFailure(failure);
      return;
    }
    pendingVpn = new Intent(this, SoltaTroService.class).putExtra(SoltaTroService.EXTRA_CONFIG, config)
        .putExtra(SoltaTroService.EXTRA_TITLE, LocationPresentation.item(nodes.indexOf(node), node).title);
    // prepare returns null when the app may already run a VPN; otherwise the user must confirm
    // first.
    Intent permission = VpnService.prepare(this);
    if (permission != null) startActivityForResult(permission, VPN_REQUEST);
    else startService(pendingVpn);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other requests, and a result with no start waiting.
    if (request != VPN_REQUEST || pendingVpn == null) return;
    if (result == RESULT_OK) startService(pendingVpn);
    else error(I18n.text(R.string.kaa_vpn_start_denied));
  }

  void verifyEgress() {
    Api current = api;
    job(R.string.kaa_message_90028924db, current::egress, (activity, value) -> {
      JSONObject egress = (JSONObject) value;
      // The exit IP and country are shown in a dialog.
      activity.error(activity.format(R.string.kaa_egress_result, egress.optString("ip"), egress.optString("country_code")));
    });
  }

  // Live state.

  void updateLiveUi() {
    // Views this page did not draw are null; updateText skips them, and the other updates check
    // first.
    boolean active = SoltaTroService.active, connecting = SoltaTroService.connecting;
    heroState.set(active ? PowerConnectView.CONNECTED : connecting ? PowerConnectView.CONNECTING : PowerConnectView.DISCONNECTED);
    if (power != null) power.invalidate();
    updateText(live, I18n.text(active ? R.string.kaa_vpn_connected
        : connecting ? R.string.kaa_vpn_connecting : R.string.kaa_vpn_disconnected));
    if (live != null) live.setTextColor(active ? 0xFF19C37D : 0xFF9FB0A7);
    JSONObject node = selectedNode();
    if (node != null) {
      LocationPresentation.Item item = LocationPresentation.item(selected, node);
      updateText(liveLocation, item.countryName + " · " + item.title);
      updateText(locationDetail, item.protocol);
      // The flag drawable is replaced only when the country changes.
      if (liveFlag != null && !item.countryCode.equals(liveFlagCode)) {
        liveFlag.setImageDrawable(KaaUi.flag(item.countryCode));
        liveFlagCode = item.countryCode;
      }
    }
    updateText(helpStatus, I18n.text(active ? R.string.kaa_message_eaa18cd1cc
        : connecting ? R.string.kaa_vpn_connecting : R.string.kaa_message_3ae423b7a1));
    updateText(catalogNote, catalogStatus());
    // The card is rebuilt only when the dashboard, session or language changed.
    if (homeAccess != null && !homeAccessKey.equals(currentHomeAccessKey())) {
      homeAccess.removeAllViews();
      renderHomeAccess(homeAccess);
      homeAccessKey = currentHomeAccessKey();
    }
    updateLocationPings();
  }

  /** Redraws the power control only while some of it is on screen. */
  void updateHeroVisibility() {
    // getLocalVisibleRect is false when the control is wholly off screen.
    if (power != null && power.getLocalVisibleRect(new Rect())) power.invalidate();
  }

  String currentHomeAccessKey() {
    // Any change in the dashboard JSON, the session or the language yields a different key.
    return dashboard + "|" + api.canResumeSession() + "|" + AppLanguage.current();
  }

  void resetLocationUi() {
    // The labels belong to the previous drawing of the list; the next drawing adds fresh ones.
    locationPings.clear();
    pingNote = null;
  }

  // Pings.

  void pingControls() {
    actionRow("refresh", R.string.kaa_ping_refresh, I18n.text(R.string.kaa_ping_hint), () -> startLocationPings(true));
    // Hidden until a ping round runs.
    pingNote = text(I18n.text(R.string.kaa_ping_refreshing), 14, 0xFF9FB0A7);
    pingNote.setVisibility(View.GONE);
  }

  /** Measures the nodes not measured yet, or all of them when forced. */
  void startLocationPings(boolean force) {
    // One round at a time.
    if (pinging) return;
    List<JSONObject> targets = new ArrayList<>();
    for (JSONObject node : nodes) if (force || !PINGS.containsKey(Configs.id(node))) targets.add(node);
    if (targets.isEmpty()) return;
    // Removing old values first makes labels show "…" during the round.
    for (JSONObject node : targets) PINGS.remove(Configs.id(node));
    pinging = true;
    updateLocationPings();
    background(() -> {
      // Nodes are measured one after another on a pool thread. PINGS is a concurrent map because
      // it is read on the main thread meanwhile.
      for (JSONObject node : targets) PINGS.put(Configs.id(node), ping(node));
      return null;
    }, ignored -> {
      pinging = false;
      updateLocationPings();
    });
  }

  /** TCP connect time to the node's server; UDP-only protocols can't be measured this way. */
  static long ping(JSONObject node) {
    // Returns milliseconds, truncated: a 42.7 ms connect gives 42. Hysteria2, AmneziaWG or no
    // server gives -2; a failed, timed-out or invalid connect gives -1.
    String type = node.optString("type");
    if ("hysteria2".equals(type) || "amneziawg".equals(type) || node.optString("server").isEmpty()) return -2;
    long start = System.nanoTime();
    try (Socket socket = new Socket()) {
      // Gives up after 3000 ms; the port defaults to 443.
      socket.connect(new InetSocketAddress(node.optString("server"), node.optInt("server_port", 443)), 3000);
      return (System.nanoTime() - start) / 1_000_000L;
    } catch (IOException | IllegalArgumentException unreachable) {
      return -1;
    }
  }

  void appendLocationPing(LinearLayout row, JSONObject node) {
    // Unsupported nodes get no ping label.
    if (!Configs.supported(node)) return;
    TextView value = label("", 14, 0xFF9FB0A7, false);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Margin at the end side, so it mirrors in right-to-left layouts.
    params.setMarginEnd(dp(12));
    row.addView(value, params);
    locationPings.put(Configs.id(node), value);
  }

  void updateLocationPings() {
    for (Map.Entry<String, TextView> entry : locationPings.entrySet()) {
      Long ms = PINGS.get(entry.getKey());
      // No value shows "…" during a round and nothing otherwise; -1 and -2 get their own texts.
      updateText(entry.getValue(), ms == null ? (pinging ? "…" : "")
          : ms == -1 ? I18n.text(R.string.kaa_ping_no_response)
          : ms == -2 ? I18n.text(R.string.kaa_ping_unavailable)
          : format(R.string.kaa_ping_value, I18n.number(ms)));
    }
    if (pingNote != null) pingNote.setVisibility(pinging ? View.VISIBLE : View.GONE);
  }

  // Jobs.

  /** Runs task on the retained job; busy until it ends, then done (or the failure) reaches the current activity. */
  void job(int progress, Callable<?> task, Done done) {
    // A refused job shows nothing. The empty key is passed to WORK.submit for every job.
    if (busy || !WORK.submit("", task, done)) return;
    busy = true;
    // The note is removed by workObserver when the job ends.
    busyNote = text(I18n.text(progress), 15, 0xFF9FB0A7);
    updateLiveUi();
  }

  /** Work that does not block the page; done runs on the main thread with the result or the failure. */
  void background(Callable<?> task, Consumer<Object> done) {
    // Unlike job, nothing sets busy, and the result is dropped if this activity is gone rather
    // than passed to a new one.
    BACKGROUND.execute(() -> {
      Object result;
      try {
        result = task.call();
      } catch (Throwable failure) {
        // A failure is passed as the value, so each done must check its type, as loadDashboard and
        // catalogDone do.
        result = failure;
      }
      Object value = result;
      handler.post(() -> {
        if (!isDestroyed()) done.accept(value);
      });
    });
  }

  void error(String message) {
    // Also shows plain results, such as the egress check.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(I18n.text(R.string.kaa_action_ok), null).show();
  }

  void showFailure(Throwable failure) { error(UserErrors.message(failure)); }

  // Building blocks.

  int dp(int value) { return KaaUi.dp(this, value); }

  /**
   * Both the text and its number formatting follow the app language.
   */
  String format(int id, Object... values) { return String.format(I18n.locale(), I18n.text(id), values); }

  void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

  LinearLayout horizontal() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  LinearLayout vertical() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  TextView label(String value, int sp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  TextView text(String value, int sp, int color) {
    TextView view = label(value, sp, color, false);
    add(view, 8);
    return view;
  }

  void badge(LinearLayout row, String value) {
    TextView badge = label(value, 13, 0xFF05070A, true);
    badge.setPadding(dp(10), dp(4), dp(10), dp(4));
    badge.setBackground(KaaUi.background(this, 0xFF19C37D, 12));
    row.addView(badge);
  }

  void progress(LinearLayout parent, long used, long total) {
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(1000);
    // Scale 0 to 1000: used 3 of total 4 gives 750. A total of 0 or less gives 0, and use over the
    // total stops at 1000.
    bar.setProgress(total <= 0 ? 0 : (int) Math.min(1000, used * 1000 / total));
    gap(parent, 8);
    parent.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
  }

  /** Bytes as GiB with at most one decimal, in the app language. */
  String gbNumber(long bytes) {
    NumberFormat number = NumberFormat.getNumberInstance(I18n.locale());
    number.setMaximumFractionDigits(1);
    // 1_073_741_824 is 2^30, so 1_610_612_736 bytes reads 1.5.
    return number.format(bytes / 1_073_741_824.0);
  }

  String expiryLabel(String iso) {
    try {
      // Instant.parse needs an ISO-8601 instant; a bad or null string falls to the unknown text.
      return format(R.string.kaa_expires_at,
          DateFormat.getDateInstance(DateFormat.MEDIUM, I18n.locale()).format(new Date(Instant.parse(iso).toEpochMilli())));
    } catch (RuntimeException unknown) {
      return I18n.text(R.string.kaa_date_unknown);
    }
  }

  void updateText(TextView view, String value) {
    // Skips setText when the text is unchanged, since updateLiveUi calls this often.
    if (view != null && !value.contentEquals(view.getText())) view.setText(value);
  }

  /** Links focus on the start side (left, or right in right-to-left layouts). */
  void focusStart(View view, int id) {
    if (LocaleIds.rtl(AppLanguage.current())) view.setNextFocusRightId(id);
    else view.setNextFocusLeftId(id);
  }

  void focusEnd(View view, int id) {
    if (LocaleIds.rtl(AppLanguage.current())) view.setNextFocusLeftId(id);
    else view.setNextFocusRightId(id);
  }

  /** Keys in build order, so the same control gets the same key each time a page is drawn. */
  String actionKey(String base) { return base + ":" + uiOrdinal++; }

  /**
   * Resource-id overloads that resolve the text through I18n before calling the subclass versions.
   */
  Button button(int label, boolean primary, Runnable action) { return button(I18n.text(label), primary, action); }

  EditText input(int hint, int type) { return input(I18n.text(hint), type); }

  LinearLayout actionRow(String icon, int label, String detail, Runnable action) {
    return actionRow(icon, I18n.text(label), detail, action);
  }
}
