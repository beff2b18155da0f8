/*
 * Adapts the app's phone screens for a television remote: it rebuilds each page inside a frame
 * with a fixed sidebar and a scrolling content column, and gives every control a focus key, a
 * highlight background and explicit focus links so D-pad navigation is predictable. Sign-in
 * defaults to a device-pairing screen, with email sign-in as a fallback. The pairing screen runs a
 * loop on the main thread: a delayed tick reads a pairing snapshot and submits one background
 * request to a shared static job, and the observer reacts to the outcome by resetting, retrying
 * with backoff, rendering the code or finishing sign-in. The pairing loop runs only while the
 * activity is started, the pairing screen is showing and the page is "login". Page builders must
 * call shell first, which clears the previous page's view references and restores remembered
 * focus.
 */
package com.soltatro.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Overrides the parent's view factories (label, button, input, card, add) and page builders, so
 * shared page code picks up television sizing and focus handling without changes of its own.
 */
public class TvActivity extends MainActivity {
  /**
   * Fixed IDs given with setId to the sidebar rows, power control, back button and the email and
   * import fields, so focus links built before or after a rebuild can target these controls by a
   * known value.
   */
  public static final int ID_NAV_HOME = 520159233;
  public static final int ID_NAV_LOCATIONS = 520159234;
  public static final int ID_NAV_SUBSCRIPTION = 520159235;
  public static final int ID_NAV_HELP = 520159236;
  public static final int ID_POWER = 520159237;
  public static final int ID_EMAIL = 520159238;
  public static final int ID_IMPORT_URL = 520159239;
  public static final int ID_BACK = 520159240;
  public static final int ID_NAV_LANGUAGE = 520159241;
  /**
   * Maps focus keys to views for the current page and carries the focused key across rebuilds and
   * through the saved instance state.
   */
  final TvUi.FocusMemory tvFocus = new TvUi.FocusMemory();
  /**
   * The page that shell last built, kept separately from page, which callers set before they
   * build.
   */
  String renderedPage = "";
  LinearLayout tvFrame;
  LinearLayout tvSidebar;
  /**
   * The sidebar row for the current section; sideNav sets it only for the selected row, and it is
   * the target when content focus moves back toward the sidebar.
   */
  View activeNav;
  TextView tvSubtitle;
  LinearLayout tvFilters;
  /**
   * True while the pairing screen is meant to be visible; every step of the pairing loop checks it
   * and stops once it is false.
   */
  boolean tvQrShown;
  /**
   * Set when the user asks for a fresh code, or comes back from email sign-in, so the next tick or
   * observer call resets pairing before starting again.
   */
  boolean tvQrNew;
  /**
   * Once true, login opens email sign-in rather than pairing; it is saved in the instance state so
   * a rotation or process restore keeps the choice.
   */
  boolean tvEmailFallback;
  /**
   * Consecutive failed pairing requests, used for the retry backoff; any success resets it to
   * zero.
   */
  int tvQrFailures;
  /**
   * Set when a start request fails with status 404, 501 or 503; the tick then stops polling until
   * qrLogin or the new-code button clears it.
   */
  boolean tvQrUnavailable;
  ImageView tvQrImage;
  TextView tvQrCodeLabel;
  TextView tvQrStatus;
  /**
   * User code of the QR image now on screen, so the PNG is decoded again only when the code
   * changes.
   */
  String tvQrCode = "";
  Bitmap tvQrBitmap;
  /**
   * Main-thread handler that owns the delayed tvPairTick; scheduleTvPair always removes pending
   * ticks first, so at most one tick is waiting at a time.
   */
  final Handler tvQrTimer = new Handler(Looper.getMainLooper());
  /**
   * Static so a pairing request keeps running when the activity is recreated; the single-thread
   * executor runs the network call and the results are posted back through a main-looper handler,
   * where the observer handles them.
   */
  static final RetainedJob<String> TV_PAIR_WORK =
      new RetainedJob<>(
          Executors.newSingleThreadExecutor(),
          new Handler(Looper.getMainLooper())::post);
  /**
   * Runs on the main thread when a pairing job finishes and chooses the next step from the job's
   * metadata, which is the action string submitTvPair passed in. After every branch, either one
   * more job is submitted, a tick is scheduled through showTvPair or scheduleTvPair, or the loop
   * stops.
   */
  final RetainedJob.Observer<String> tvPairObserver =
      job -> {
        // The static job can finish after this activity instance is gone, so its views must not be
        // touched.
        if (isDestroyed()) return;
        // The user has left pairing; a server-side pairing is cancelled, but a finished cancel job
        // is not followed by another so this cannot loop.
        if (!tvQrShown || tvEmailFallback || !"login".equals(page)) {
          if (!"cancel".equals(job.metadata)) submitTvPair("cancel");
          return;
        }
        // A fresh code was requested: reset first, and the reset branch below then clears tvQrNew
        // and starts again.
        if (tvQrNew && !"reset".equals(job.metadata)) {
          submitTvPair("reset");
        } else if (job.failure != null) {
          // Only a failed start with one of these statuses marks pairing as unavailable; the
          // return skips rescheduling, so ticks stop.
          if ("start".equals(job.metadata)
              && job.failure instanceof SubscriptionFetch.Failure) {
            int status = ((SubscriptionFetch.Failure) job.failure).status;
            if (status == 404 || status == 501 || status == 503) {
              tvQrUnavailable = true;
              if (tvQrStatus != null)
                tvQrStatus.setText(I18n.text(R.string.kaa_message_f94cb64a07));
              return;
            }
          }
          tvQrFailures++;
          if (tvQrStatus != null)
            tvQrStatus.setText(I18n.text(R.string.kaa_message_d05a7065d9));
          // Backoff in seconds is 5 times 2 to the power of the failure count, with the power
          // capped at 3: one failure gives 10, two give 20, three or more give 40; the cap of 60
          // matters only through the server hint below.
          int retryDelay =
              Math.min(60, 5 * (1 << Math.min(tvQrFailures, 3)));
          // A server-supplied retry time can lengthen the wait but never beyond 60 seconds: after
          // two failures with retrySeconds 90 the delay is max(20, 60) = 60.
          if (job.failure instanceof SubscriptionFetch.Failure) {
            retryDelay =
                Math.max(
                    retryDelay,
                    Math.min(
                        60,
                        ((SubscriptionFetch.Failure) job.failure).retrySeconds));
          }
          scheduleTvPair(retryDelay);
        } else {
          tvQrFailures = 0;
          // A successful reset does not render anything; it chains straight into a start request
          // for a new code.
          if ("reset".equals(job.metadata)) {
            tvQrNew = false;
            submitTvPair("start");
          } else if (job.result instanceof JSONObject) {
            showTvPair((JSONObject) job.result);
          }
        }
      };
  /**
   * One step of the polling loop. It does nothing when the screen is gone, a job is already in
   * flight or pairing is marked unavailable, so repeated or late ticks are harmless.
   */
  final Runnable tvPairTick =
      () -> {
        if (!started || !tvQrShown || tvEmailFallback || !"login".equals(page)
            || TV_PAIR_WORK.pending() || tvQrUnavailable) return;
        try {
          JSONObject snapshot = api.tvPairingSnapshot();
          String status = snapshot.optString("status");
          // Order of precedence: a requested reset wins; a "new" status, or a pending one that has
          // no code yet, needs a start; a pending one with a code needs a poll; any other status
          // is rendered straight away with no network job.
          if (tvQrNew) status = "reset";
          else if ("new".equals(status)
              || ("pending".equals(status) && snapshot.optString("user_code").isEmpty()))
            status = "start";
          else if ("approved".equals(status) || !"pending".equals(status))
            {
              showTvPair(snapshot);
              return;
            }
          else status = "poll";
          submitTvPair(status);
        } catch (Exception ignored) {
          if (tvQrStatus != null)
            tvQrStatus.setText(I18n.text(R.string.kaa_message_48a69f9641));
        }
      };
  LinearLayout tvBody;

  @Override
  public void onCreate(Bundle saved) {
    // Focus memory and the email fallback flag are restored ahead of super.onCreate, so they are
    // already set if the parent builds a page during creation.
    tvFocus.load(saved);
    tvEmailFallback = saved != null && saved.getBoolean("tv_email_fallback", false);
    // Resize mode lets the insets listener in shell lift the content above the on-screen keyboard.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    super.onCreate(saved);
    getWindow().setNavigationBarColor(0xFF05070A);
    getWindow().setStatusBarColor(0xFF05070A);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves the focused control's key, so the same control can be focused again after recreation.
    tvFocus.save(state, getCurrentFocus());
    state.putBoolean("tv_email_fallback", tvEmailFallback);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reattaching delivers the outcomes of pairing jobs that ran while the activity was stopped or
    // being recreated.
    TV_PAIR_WORK.attach(tvPairObserver);
    if (tvQrShown && !tvEmailFallback) {
      // Polling was stopped in onStop, so it restarts at once if the pairing screen is still up.
      scheduleTvPair(0);
    } else if (api != null) {
      try {
        // Sends a cancellation that was requested but not yet sent, for example when the app
        // stopped before the cancel job could run.
        if (api.tvPairCancellationPending()) submitTvPair("cancel");
      } catch (Exception ignored) {}
    }
  }

  @Override
  public void onStop() {
    // Stops the loop and observation while the activity is not visible; onStart restarts both.
    tvQrTimer.removeCallbacks(tvPairTick);
    TV_PAIR_WORK.detach(tvPairObserver);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    tvQrTimer.removeCallbacks(tvPairTick);
    TV_PAIR_WORK.detach(tvPairObserver);
    // Frees the QR bitmap memory along with the activity.
    releaseTvQr();
    super.onDestroy();
  }

  @Override
  void account() {
    // Leaving the pairing screen has to cancel pairing first; if that request fails, navigation is
    // blocked and the user stays on the screen.
    if (!tvQrShown || leaveTvQr()) super.account();
  }

  @Override
  public void onBackPressed() {
    if (!tvQrShown || leaveTvQr()) super.onBackPressed();
  }

  /**
   * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
   * bitmap; clearing tvQrImage also makes later updates skip the old view.
   */
  void releaseTvQr() {
    if (tvQrImage != null) tvQrImage.setImageDrawable(null);
    if (tvQrBitmap != null) {
      tvQrBitmap.recycle();
      tvQrBitmap = null;
    }
    tvQrImage = null;
  }

  /**
   * Returns true when navigation may go on. The cancel request is recorded with the API first, so
   * a failure there leaves tvQrShown unchanged and returns false after showing an error.
   */
  boolean leaveTvQr() {
    if (!tvQrShown) return true;
    try {
      api.requestTvPairCancel();
      tvQrShown = false;
      tvQrTimer.removeCallbacks(tvPairTick);
      submitTvPair("cancel");
      return true;
    } catch (Exception ignored) {
      error(I18n.text(R.string.kaa_message_cd503708e1));
      return false;
    }
  }

  /**
   * Runs at most one pairing request at a time: while a job is pending, new submissions are
   * dropped, and the observer decides the follow-up when the running job ends.
   */
  void submitTvPair(String action) {
    if (api == null || TV_PAIR_WORK.pending()) return;
    // The API object is captured on the main thread, so the background call uses the instance that
    // was current at submit time.
    Api current = api;
    // Device label sent with start, built from the manufacturer and model reported by the system.
    String device = "Android TV · " + Build.MANUFACTURER + " " + Build.MODEL;
    TV_PAIR_WORK.submit(
        "",
        () -> {
          switch (action) {
            case "start":
              return current.tvPairStart(device);
            case "poll":
              return current.tvPairPoll();
            // Reset and cancel return a synthetic status object, so the observer always receives a
            // JSONObject result on success.
            case "reset":
              current.tvPairReset();
              return Api.obj("status", "new");
            // Any action other than start, poll or reset is treated as cancel.
            default:
              current.tvPairCancel();
              return Api.obj("status", "cancelled");
          }
        },
        action);
  }

  /**
   * Replaces any waiting tick. Negative delays are clamped to zero, and nothing is posted unless
   * the pairing screen is live, so scheduling from a stale state does nothing.
   */
  void scheduleTvPair(int seconds) {
    tvQrTimer.removeCallbacks(tvPairTick);
    if (started && tvQrShown && !tvEmailFallback)
      tvQrTimer.postDelayed(tvPairTick, Math.max(0, seconds) * 1000L);
  }

  void showTvPair(JSONObject snapshot) {
    // Ignores snapshots that arrive after the user left pairing or switched to email.
    if (!started || !tvQrShown || tvEmailFallback || !"login".equals(page)) return;
    String status = snapshot.optString("status");
    // Approved: accept on the server, stop the loop, free the QR bitmap, then invalidate
    // per-account state (bumping the generation and clearing the catalog and its retry count)
    // before finishing sign-in. If accept throws, the failure is shown and tvQrShown stays true.
    if ("approved".equals(status)) {
      try {
        api.tvPairAccept();
        tvQrShown = false;
        tvQrTimer.removeCallbacks(tvPairTick);
        releaseTvQr();
        accountGeneration++;
        catalog.invalidate();
        catalogAttempt = 0;
        finishAccountLogin();
      } catch (Exception failure) {
        showFailure(failure);
      }
      return;
    }
    if ("pending".equals(status)) {
      // An empty code keeps the placeholder text and leaves the QR image unchanged.
      String code = snapshot.optString("user_code");
      if (tvQrCodeLabel != null)
        tvQrCodeLabel.setText(
            code.isEmpty()
                ? I18n.text(R.string.kaa_message_64e7db591b)
                : code);
      // Minutes left are rounded up and never shown as less than 1: expires_in 61 gives (61 + 59)
      // / 60 = 2, and 0 gives 59 / 60 = 0, which is raised to 1.
      if (tvQrStatus != null)
        tvQrStatus.setText(
            I18n.text(R.string.kaa_message_e998c83e7c)
                + I18n.number(Math.max(1, (snapshot.optLong("expires_in") + 59) / 60))
                + I18n.text(R.string.kaa_message_09c856218d));
      if (!code.isEmpty() && !code.equals(tvQrCode)) {
        try {
          byte[] png = Base64.decode(snapshot.getString("qr_png"), Base64.DEFAULT);
          // Rejects payloads larger than 256 KiB before any decoding.
          if (png.length > 256 * 1024) throw new IllegalArgumentException();
          // Only accept a square image of sane size before decoding it fully.
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          // With inJustDecodeBounds only the header is read, so the size check needs no pixel
          // memory; an unreadable header leaves the sizes below 64 and fails the check.
          BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
          if (bounds.outWidth < 64
              || bounds.outHeight < 64
              || bounds.outWidth > 1024
              || bounds.outHeight > 1024
              || bounds.outWidth != bounds.outHeight)
            throw new IllegalArgumentException();
          Bitmap qr = BitmapFactory.decodeByteArray(png, 0, png.length);
          if (qr == null) throw new IllegalArgumentException();
          if (tvQrImage != null) tvQrImage.setImageBitmap(qr);
          // The new bitmap is shown before the old one is recycled and the code is recorded only
          // after success, so a failed decode keeps the previous image and the same code is tried
          // again on the next pending snapshot.
          if (tvQrBitmap != null) tvQrBitmap.recycle();
          tvQrBitmap = qr;
          tvQrCode = code;
        } catch (Exception rendering) {
          if (tvQrStatus != null)
            tvQrStatus.setText(I18n.text(R.string.kaa_message_d28ae0616a));
        }
      }
      // The server's interval is honoured with a floor of 2 seconds, and 5 seconds is used when it
      // is missing.
      scheduleTvPair(Math.max(2, snapshot.optInt("interval", 5)));
      return;
    }
    // Any other status (denied, expired and so on) only shows a message and schedules nothing, so
    // polling ends until the user asks for a new code.
    if (tvQrStatus != null)
      tvQrStatus.setText("denied".equals(status)
          ? I18n.text(R.string.kaa_message_5923eefd86)
          : I18n.text(R.string.kaa_message_d5d8357035));
  }

  /**
   * Builds the pairing page. page is set before shell so the sidebar highlights the account
   * section, and the flags are reset so a reopened screen starts without the old code or the
   * unavailable state.
   */
  void qrLogin() {
    page = "login";
    shell(I18n.text(R.string.kaa_message_176ee1dd5f));
    tvQrShown = true;
    tvQrUnavailable = false;
    tvQrCode = "";
    text(
        I18n.text(R.string.kaa_message_0d8bf3d158),
        17,
        0xFF9FB0A7);
    LinearLayout content = horizontal();
    content.setGravity(Gravity.CENTER_VERTICAL);
    // Padding on a white background leaves a light margin around the code inside the 218dp box.
    tvQrImage = new ImageView(this);
    tvQrImage.setBackgroundColor(Color.WHITE);
    tvQrImage.setPadding(dp(10), dp(10), dp(10), dp(10));
    tvQrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    tvQrImage.setContentDescription(
        I18n.text(R.string.kaa_message_9425e5c1a2));
    content.addView(
        tvQrImage, new LinearLayout.LayoutParams(dp(218), dp(218)));
    LinearLayout details = vertical();
    LinearLayout.LayoutParams detailsParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    detailsParams.setMarginStart(dp(24));
    content.addView(details, detailsParams);
    details
        .addView(
            label(
                I18n.text(R.string.kaa_message_8e0018f5d7),
                15,
                0xFF9FB0A7,
                false));
    gap(details, 8);
    tvQrCodeLabel = label(
            I18n.text(R.string.kaa_message_64e7db591b),
            29,
            0xFFF3F6F4,
            true);
    // The code is forced left-to-right, so it reads in the same order in right-to-left languages.
    tvQrCodeLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
    tvQrCodeLabel.setLayoutDirection(
        View.LAYOUT_DIRECTION_LTR);
    details.addView(tvQrCodeLabel);
    gap(details, 14);
    tvQrStatus =
        label(
            I18n.text(R.string.kaa_message_d34355d9f2),
            16,
            0xFF9FB0A7,
            false);
    details.addView(tvQrStatus);
    gap(details, 12);
    details
        .addView(
            label(
                I18n.text(R.string.kaa_message_1d7ddfd830),
                14,
                0xFF9FB0A7,
                false));
    add(content, 14);
    // New code: record the cancel, clear the unavailable flag and set tvQrNew, so the immediate
    // tick resets pairing and starts a new one.
    button(
        R.string.kaa_message_f3cd6da7b8,
        false,
        () -> {
          try {
            api.requestTvPairCancel();
            tvQrUnavailable = false;
            tvQrNew = true;
            if (tvQrStatus != null)
              tvQrStatus.setText(
                  I18n.text(R.string.kaa_message_02df9b00cc));
            scheduleTvPair(0);
          } catch (Exception failure) {
            showFailure(failure);
          }
        });
    // Switches to email: pairing is cancelled and polling stopped before emailLogin, and the
    // fallback flag makes later login calls open email as well.
    button(
        R.string.kaa_message_f42f834967,
        false,
        () -> {
          try {
            api.requestTvPairCancel();
            tvQrShown = false;
            tvEmailFallback = true;
            tvQrTimer.removeCallbacks(tvPairTick);
            submitTvPair("cancel");
            emailLogin();
          } catch (Exception failure) {
            showFailure(failure);
          }
        });
    text(
        I18n.text(R.string.kaa_message_4c9a488058),
        14,
        0xFF9FB0A7);
    // Shows an existing pending or finished pairing at once; a "new" snapshot is left to the tick,
    // which starts a pairing.
    try {
      JSONObject snapshot = api.tvPairingSnapshot();
      if (!"new".equals(snapshot.optString("status"))) showTvPair(snapshot);
    } catch (Exception ignored) {}
    // Starts the loop right away; the tick itself decides whether to start, poll or reset.
    scheduleTvPair(0);
  }

  /**
   * Turns a null string into an empty one before it reaches a view.
   */
  String tvCopy(String value) {
    return value == null ? "" : value;
  }

  @Override
  TextView label(String value, int sp, int color, boolean bold) {
    // Text is never smaller than 14sp here, so callers that want smaller sidebar or hint text call
    // setTextSize again after label.
    TextView view = super.label(tvCopy(value), Math.max(14, sp), color, bold);
    view.setLineSpacing(dp(3), 1.08f);
    return view;
  }

  @Override
  GradientDrawable box(int fill) {
    // Rounded background with a 1dp outline, shared by cards and the sidebar.
    GradientDrawable drawable = KaaUi.background(this, fill, 18);
    drawable.setStroke(dp(1), 0xFF24382D);
    return drawable;
  }

  @Override
  LinearLayout card() {
    LinearLayout layout = vertical();
    layout.setPadding(dp(20), dp(18), dp(20), dp(18));
    layout.setBackground(box(0xFF101915));
    layout.setClipChildren(false);
    return layout;
  }

  @Override
  void add(View view, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The top margin is capped at 12dp, so add(note, 18) still gets 12dp and spacing stays uniform
    // on the television layout.
    params.topMargin = dp(Math.min(top, 12));
    column.addView(view, params);
  }

  /**
   * Finds a spoken name for a view: its content description, else its text, else the first
   * non-empty result from its children in order, and "control" when nothing matches.
   */
  String semantic(View view) {
    if (view.getContentDescription() != null) return view.getContentDescription().toString();
    if (view instanceof TextView) return ((TextView) view).getText().toString();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        String value = semantic(group.getChildAt(index));
        if (!value.isEmpty()) return value;
      }
    }
    return "control";
  }

  /**
   * Action views also get focus links between content and sidebar: the new view's start direction
   * points at the active nav row, and the nav row's end direction points at the first content view
   * registered so far.
   */
  void register(View view, String base, boolean action) {
    tvFocus.add(base, view, action);
    if (action && activeNav != null) {
      focusStart(view, activeNav.getId());
      View first = tvFocus.firstContent();
      if (first != null) focusEnd(activeNav, first.getId());
    }
  }

  /**
   * Fields get fixed IDs after input has registered them, so the nav row's end link is rebuilt
   * with the new ID when this field is the first content view.
   */
  void bindId(View view, int id) {
    view.setId(id);
    if (activeNav != null && tvFocus.firstContent() == view)
      focusEnd(activeNav, id);
  }

  /**
   * Makes a view a focusable remote target with the shared highlight background; clicks are
   * ignored while busy, so a second press cannot start work on top of a running job.
   */
  void tvAction(
      View view, String base, boolean primary, boolean selected, Runnable action) {
    TvUi.focusable(view);
    view.setBackground(TvUi.background(this, primary, selected));
    view.setOnClickListener(
        ignored -> {
          if (!busy) action.run();
        });
    register(view, base, true);
  }

  @Override
  void tappable(View view, Runnable action) {
    // actionKey gives a key for each tappable, so focus can come back to it after a rebuild.
    tvAction(view, actionKey("action"), false, false, action);
  }

  /**
   * Rebuilds the whole window for the current page. Fields holding the previous page's views are
   * nulled first, so live updates never write into detached views, and focus memory records the
   * outgoing page before new controls register.
   */
  @Override
  void shell(String headingText) {
    resetLocationUi();
    homeAccess = null;
    homeAccessKey = "";
    releaseTvQr();
    tvFocus.begin(page, getCurrentFocus());
    renderedPage = page;
    uiOrdinal = 0;
    catalogNote = null;
    live = null;
    liveLocation = null;
    locationDetail = null;
    liveFlag = null;
    liveFlagCode = "";
    connectionNote = null;
    connectButton = null;
    power = null;
    helpStatus = null;
    locationRows = null;
    tvFilters = null;
    emailField = null;
    tvFrame = horizontal();
    tvFrame.setGravity(Gravity.TOP);
    tvFrame.setBackgroundColor(0xFF05070A);
    tvFrame.setClipChildren(false);
    // Short screens (under 500dp tall) get 20dp side padding, others 28dp; the insets listener
    // below reuses the same value.
    int side =
        getResources().getConfiguration().screenHeightDp < 500 ? 20 : 28;
    tvFrame.setPadding(dp(side), dp(24), dp(side), dp(24));
    tvSidebar = vertical();
    tvSidebar.setPadding(dp(14), dp(18), dp(14), dp(16));
    tvSidebar.setBackground(box(0xFF0B1210));
    tvSidebar.setClipChildren(false);
    tvFrame.addView(tvSidebar, new LinearLayout.LayoutParams(dp(190), LinearLayout.LayoutParams.MATCH_PARENT));
    LinearLayout brand = horizontal();
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.kaa_mark);
    mark.setContentDescription(I18n.text(R.string.kaa_message_adb046f715));
    brand.addView(mark, new LinearLayout.LayoutParams(dp(27), dp(34)));
    TextView appName = label("ACME TUNNEL", 20, 0xFFF3F6F4, true);
    LinearLayout.LayoutParams nameParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    nameParams.setMarginStart(dp(9));
    brand.addView(appName, nameParams);
    tvSidebar.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
    gap(tvSidebar, 4);
    TextView subtitle =
        label(I18n.text(R.string.kaa_message_a90df61219),
            10,
            0xFF9FB0A7,
            true);
    // Set again because label raises sizes under 14sp to 14sp.
    subtitle.setTextSize(10);
    subtitle.setLetterSpacing(0.12f);
    subtitle.setSingleLine(true);
    subtitle.setHorizontallyScrolling(false);
    // Auto-sizing shrinks the single-line subtitle from 10sp down to 8sp when it would not fit.
    subtitle.setAutoSizeTextTypeUniformWithConfiguration(
        8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
    tvSidebar.addView(subtitle);
    gap(tvSidebar, 16);
    // Maps the page to the sidebar section to highlight: account pages such as login, import and
    // code light up the subscription row, help and about light up help, and any unlisted page
    // falls back to home.
    String section =
        "locations".equals(page)
            ? "locations"
            : "help".equals(page) || "about".equals(page)
                ? "help"
                : Arrays.asList(
                        "account",
                        "profile",
                        "devices",
                        "trial_devices",
                        "import",
                        "login",
                        "code")
                        .contains(page)
                    ? "account"
                    : "home";
    // The language row is never shown as selected, so it never becomes activeNav.
    View[] navigation =
        new View[] {
          sideNav(
              "home",
              I18n.text(R.string.kaa_nav_home),
              ID_NAV_HOME,
              "home".equals(section),
              this::home),
          sideNav(
              "location",
              I18n.text(R.string.kaa_nav_locations),
              ID_NAV_LOCATIONS,
              "locations".equals(section),
              this::locations),
          sideNav(
              "subscription",
              I18n.text(R.string.kaa_nav_subscription),
              ID_NAV_SUBSCRIPTION,
              "account".equals(section),
              this::account),
          sideNav(
              "help",
              I18n.text(R.string.kaa_nav_help),
              ID_NAV_HELP,
              "help".equals(section),
              this::help),
          sideNav(
              "profile",
              LocaleIds.flagLabel(AppLanguage.current()),
              ID_NAV_LANGUAGE,
              false,
              this::chooseLanguage)
        };
    // Up and down are clamped at the ends, so Up on the first row and Down on the last stay put
    // rather than leaving the sidebar; each row's start direction points at itself.
    for (int index = 0; index < navigation.length; index++) {
      navigation[index].setNextFocusUpId(
          navigation[Math.max(0, index - 1)].getId());
      navigation[index].setNextFocusDownId(
          navigation[Math.min(navigation.length - 1, index + 1)].getId());
      focusStart(navigation[index], navigation[index].getId());
    }
    // A weighted spacer pushes the instructions and version label to the bottom of the sidebar.
    tvSidebar.addView(new View(this),
        new LinearLayout.LayoutParams(1, 0, 1));
    TextView instructions =
        label(
            I18n.text(R.string.kaa_message_0639012f42),
            11,
            0xFF9FB0A7,
            false);
    instructions.setTextSize(11);
    instructions.setTag("tv_instructions");
    tvSidebar.addView(instructions);
    gap(tvSidebar, 10);
    TextView version = label("ACME · 1.0.2", 10, 0xFF9FB0A7, false);
    version.setTextSize(10);
    version.setTag("tv_version");
    tvSidebar.addView(version);
    mainScroll = new ScrollView(this);
    mainScroll.setFillViewport(true);
    mainScroll.setClipToPadding(false);
    mainScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
    // The scroll view is not focusable itself, and its children get first chance at focus, so the
    // D-pad lands on controls rather than the container.
    mainScroll.setFocusable(false);
    mainScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    LinearLayout.LayoutParams scrollParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    scrollParams.setMarginStart(dp(28));
    tvFrame.addView(mainScroll, scrollParams);
    column = vertical();
    column.setPadding(dp(3), dp(8), dp(6), dp(12));
    column.setClipChildren(false);
    column.setClipToPadding(false);
    mainScroll.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout titleRow = horizontal();
    titleView = label(headingText, 30, 0xFFF3F6F4, true);
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleView.setAccessibilityHeading(true);
    titleRow.addView(
        titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // Only pages outside the four top-level sections get a back control in the title row.
    if (!Arrays.asList("home", "locations", "account", "help").contains(page)) {
      TextView back =
          label(I18n.text(R.string.kaa_action_back),
              14, 0xFF9FB0A7, true);
      back.setGravity(Gravity.CENTER);
      back.setPadding(dp(15), dp(10), dp(15), dp(10));
      TvUi.focusable(back);
      back.setId(ID_BACK);
      back.setContentDescription(
          I18n.text(R.string.kaa_action_back));
      back.setBackground(TvUi.background(this, false, false));
      back.setOnClickListener(
          ignored -> {
            if (!busy) pageBack();
          });
      // Registered as a non-action, so it does not take over the nav row's end link; its own start
      // link is set just below.
      register(back, "back", false);
      if (activeNav != null) focusStart(back, activeNav.getId());
      titleRow.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(46)));
    }
    column.addView(titleRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    gap(column, 12);
    bottomBar = new LinearLayout(this);
    bottomBar.setVisibility(View.GONE);
    setContentView(tvFrame);
    // Draws behind the system bars in immersive mode, which is why the frame pads itself from the
    // insets below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    tvFrame.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          // Keyboard height comes from the IME insets on Android 11 and later, and from the bottom
          // system-window inset on older versions.
          int keyboard =
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                  ? insets.getInsets(WindowInsets.Type.ime()).bottom
                  : insets.getSystemWindowInsetBottom();
          // Bottom padding is at least 24dp and grows to the keyboard height, so focused fields
          // stay visible above it.
          view.setPadding(
              dp(side), dp(24), dp(side), Math.max(dp(24), keyboard));
          return insets;
        });
    tvFrame.requestApplyInsets();
    // Runs last, once every control of the page is registered, so remembered focus can find its
    // view.
    tvFocus.restore(tvFrame);
  }

  /**
   * Builds one sidebar row, registers it under a key made from its ID, and records it as activeNav
   * when it is the selected section.
   */
  View sideNav(
      String icon,
      String label,
      int id,
      boolean selectedState,
      Runnable action) {
    LinearLayout row = horizontal();
    row.setPadding(dp(13), dp(12), dp(10), dp(12));
    row.setMinimumHeight(dp(52));
    // The language row shows only its label, so it has no icon and no start margin.
    boolean languageControl = id == ID_NAV_LANGUAGE;
    if (!languageControl) {
      row.addView(
          KaaUi.iconView(
              this, icon, selectedState ? 0xFF19C37D : 0xFF9FB0A7, 23),
          new LinearLayout.LayoutParams(dp(23), dp(23)));
    }
    TextView labelView =
        label(label, 16, selectedState ? 0xFFF3F6F4 : 0xFF9FB0A7,
            true);
    labelView.setTag("tv_nav_label");
    labelView.setSingleLine(true);
    labelView.setHorizontallyScrolling(false);
    labelView.setEllipsize(TextUtils.TruncateAt.END);
    labelView.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1,
        TypedValue.COMPLEX_UNIT_SP);
    LinearLayout.LayoutParams labelParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    if (!languageControl) labelParams.setMarginStart(dp(10));
    row.addView(labelView, labelParams);
    TvUi.focusable(row);
    row.setId(id);
    row.setContentDescription(label);
    row.setSelected(selectedState);
    row.setBackground(TvUi.background(this, false, selectedState));
    tvFocus.add("nav:" + id, row, false);
    // Rows are disabled and their clicks ignored until an API object exists.
    row.setEnabled(api != null);
    row.setOnClickListener(
        ignored -> {
          if (!busy && api != null) action.run();
        });
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
    params.bottomMargin = dp(7);
    tvSidebar.addView(row, params);
    if (selectedState) activeNav = row;
    return row;
  }

  @Override
  Button button(String value, boolean primary, Runnable action) {
    Button control = new Button(this);
    control.setAllCaps(false);
    control.setText(tvCopy(value));
    control.setTextSize(17);
    control.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    control.setTextColor(primary ? 0xFF05070A : 0xFFF3F6F4);
    control.setBackgroundTintList(null);
    control.setPadding(dp(20), dp(10), dp(20), dp(10));
    control.setMinHeight(dp(52));
    control.setMinimumHeight(dp(52));
    tvAction(control, actionKey("button"), primary, false, action);
    add(control, 10);
    return control;
  }

  @Override
  EditText input(String hint, int type) {
    EditText field = new EditText(this);
    field.setHint(tvCopy(hint));
    field.setTextColor(0xFFF3F6F4);
    field.setHintTextColor(0xFF9FB0A7);
    field.setTextSize(18);
    field.setSingleLine(true);
    field.setInputType(type);
    // Numbers, email addresses and URIs are kept left-to-right even in right-to-left locales.
    if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
        || (type & InputType.TYPE_MASK_VARIATION)
            == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        || (type & InputType.TYPE_MASK_VARIATION)
            == InputType.TYPE_TEXT_VARIATION_URI) {
      field.setTextDirection(View.TEXT_DIRECTION_LTR);
      field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
    field.setPadding(dp(20), dp(12), dp(20), dp(12));
    field.setMinHeight(dp(56));
    field.setBackground(TvUi.background(this, false, false));
    field.setSelectAllOnFocus(false);
    field.setId(View.generateViewId());
    field.setFocusable(true);
    field.setFocusableInTouchMode(true);
    // No extract UI keeps the television from swapping to a full-screen text editor; Done is the
    // action that the callers' editor listeners check for.
    field.setImeOptions(
        EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    field.setContentDescription(hint);
    register(field, "input:" + hint, true);
    add(field, 12);
    // TvUi.editorNavigation gets a way to ask whether the keyboard is visible when handling remote
    // keys.
    TvUi.editorNavigation(field, () -> keyboardVisible(field));
    // A remote click opens the keyboard explicitly, since focus alone may not show it.
    field.setOnClickListener(
        ignored -> {
          field.requestFocus();
          ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
              .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        });
    return field;
  }

  /**
   * Android 11 and later ask the insets directly and treat missing insets as visible; older
   * versions count the keyboard as visible when the bottom inset, or the gap between the root
   * height and the visible frame, is more than 120dp.
   */
  boolean keyboardVisible(View field) {
    WindowInsets insets = field.getRootWindowInsets();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      return insets == null || insets.isVisible(WindowInsets.Type.ime());
    if (insets != null && insets.getSystemWindowInsetBottom() > dp(120))
      return true;
    View root = field.getRootView();
    Rect visible = new Rect();
    root.getWindowVisibleDisplayFrame(visible);
    return root.getHeight() > 0
        && root.getHeight() - visible.height() > dp(120);
  }

  @Override
  LinearLayout actionRow(
      String icon,
      String label,
      String detail,
      Runnable action) {
    LinearLayout row = horizontal();
    row.setPadding(dp(18), dp(14), dp(18), dp(14));
    row.setMinimumHeight(dp(62));
    row.addView(
        KaaUi.iconView(this, icon, 0xFF19C37D, 25),
        new LinearLayout.LayoutParams(dp(25), dp(25)));
    LinearLayout texts = vertical();
    texts.addView(label(label, 17, 0xFFF3F6F4, true));
    if (detail != null && !detail.isEmpty()) {
      gap(texts, 5);
      texts.addView(label(detail, 14, 0xFF9FB0A7, false));
    }
    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    textParams.setMarginStart(dp(16));
    textParams.setMarginEnd(dp(14));
    row.addView(texts, textParams);
    row.addView(KaaUi.iconView(this, "chevron", 0xFF9FB0A7, 20));
    row.setContentDescription(tvCopy(label));
    tvAction(row, actionKey("action"), false, false, action);
    add(row, 10);
    return row;
  }

  @Override
  void home() {
    if (tvQrShown && !leaveTvQr()) return;
    page = "home";
    shell(I18n.text(R.string.kaa_home_heading));
    tvSubtitle =
        label(I18n.text(R.string.kaa_message_e2100eb045),
            16, 0xFF9FB0A7, false);
    this.column.addView(tvSubtitle);
    gap(this.column, 16);
    LinearLayout hero = horizontal();
    hero.setGravity(Gravity.CENTER_VERTICAL);
    hero.setClipChildren(false);
    add(hero, 0);
    // Power control size in dp is 46% of the screen width minus the 260dp sidebar allowance, with
    // that base at least 480 and the result clamped to 230–378: a 960dp screen gives 700 × 0.46 =
    // 322, a 1280dp screen is clamped to 378 and a 600dp screen to 230.
    int heroSize =
        Math.min(
            378,
            Math.max(230, (int) (Math.max(480,
                getResources().getConfiguration().screenWidthDp - 260) * 0.46f)));
    LinearLayout powerColumn = vertical();
    powerColumn.setGravity(Gravity.CENTER);
    powerColumn.setClipChildren(false);
    hero.addView(powerColumn, new LinearLayout.LayoutParams(dp(heroSize), LinearLayout.LayoutParams.WRAP_CONTENT));
    power = new PowerConnectView(this, heroState);
    power.setId(ID_POWER);
    power.setContentDescription(I18n.text(R.string.kaa_message_25d7671517));
    register(power, "home:power", true);
    power.setOnClickListener(ignored -> homeConnect());
    powerColumn.addView(
        power, new LinearLayout.LayoutParams(dp(heroSize), dp(heroSize)));
    TextView hint =
        label(I18n.text(R.string.kaa_message_b809520c5e),
            13, 0xFF9FB0A7, false);
    hint.setTextSize(13);
    hint.setGravity(Gravity.CENTER);
    powerColumn.addView(hint);
    gap(powerColumn, 5);
    TextView controlsHint =
        label(I18n.text(R.string.kaa_message_acdd7ffa33),
            12, 0xFF9FB0A7, false);
    controlsHint.setTextSize(12);
    controlsHint.setGravity(Gravity.CENTER);
    powerColumn.addView(controlsHint);
    LinearLayout content = vertical();
    content.setClipChildren(false);
    LinearLayout.LayoutParams contentParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    contentParams.setMarginStart(dp(20));
    hero.addView(content, contentParams);
    // Points column at the right-hand panel for a while, so button, text and add place their views
    // there; the outer column is restored once the panel is built.
    LinearLayout outerColumn = this.column;
    this.column = content;
    live = label("", 17, 0xFF9FB0A7, true);
    live.setPadding(dp(16), dp(9), dp(16), dp(9));
    live.setBackground(KaaUi.background(this, 0xFF0B1210, 20));
    content.addView(live, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout locationRow = horizontal();
    locationRow.setPadding(dp(17), dp(16), dp(17), dp(16));
    liveFlag = new ImageView(this);
    liveFlag.setImageDrawable(KaaUi.flag("OTHER"));
    locationRow.addView(liveFlag, new LinearLayout.LayoutParams(dp(40), dp(40)));
    LinearLayout locationText = vertical();
    liveLocation = label(I18n.text(R.string.kaa_message_8eed8fa5f6), 21, 0xFFF3F6F4, true);
    locationDetail = label(
      nodes.isEmpty()
        ? I18n.text(R.string.kaa_message_6238265570)
        : "",
      14, 0xFF9FB0A7, false);
    locationText.addView(liveLocation);
    gap(locationText, 6);
    locationText.addView(locationDetail);
    LinearLayout.LayoutParams locationTextParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    locationTextParams.setMarginStart(dp(14));
    locationTextParams.setMarginEnd(dp(8));
    locationRow.addView(locationText, locationTextParams);
    locationRow.addView(KaaUi.iconView(this, "chevron", 0xFF9FB0A7, 20));
    locationRow.setContentDescription(I18n.text(R.string.kaa_message_1e07705ee0));
    tvAction(locationRow, "home:location", false, false, this::locations);
    add(locationRow, 12);
    connectButton = button(R.string.kaa_message_25d7671517, true, this::homeConnect);
    LinearLayout access = card();
    access.setPadding(dp(17), dp(14), dp(17), dp(14));
    homeAccess = access;
    renderHomeAccess(access);
    homeAccessKey = currentHomeAccessKey();
    access.setContentDescription(I18n.text(R.string.kaa_message_70f81dc7f9));
    tvAction(access, "home:access", false, false, this::account);
    add(access, 12);
    connectionNote = text("", 14, 0xFF9FB0A7);
    connectionNote.setVisibility(View.GONE);
    this.column = outerColumn;
    // Right from the power control goes to the location row, and start from any panel control goes
    // back to power.
    focusEnd(power, locationRow.getId());
    focusStart(locationRow, ID_POWER);
    focusStart(connectButton, ID_POWER);
    focusStart(access, ID_POWER);
    // The hero is updated on scroll and whenever the power control is laid out again.
    mainScroll.setOnScrollChangeListener(
        (view,x,y,oldX,oldY) -> updateHeroVisibility());
    power.addOnLayoutChangeListener(
        (view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom) -> updateHeroVisibility());
    updateLiveUi();
  }

  /**
   * Chooses one of three states: full access shows the expiry date; a trial shows expiry or a
   * waiting note, a usage bar and used and total amounts; anything else shows a hint that depends
   * on whether a session can be resumed. A chevron appears only in that last state, and a badge in
   * the other two.
   */
  @Override
  void renderHomeAccess(LinearLayout access) {
    boolean fullAccess = dashboard != null && dashboard.optBoolean("entitled");
    JSONObject trial =
        dashboard == null || fullAccess ? null : dashboard.optJSONObject("home_trial");
    LinearLayout row = horizontal();
    row.addView(
        label(
            fullAccess
                ? I18n.text(R.string.kaa_message_80f48b7684)
                : trial != null
                    ? I18n.text(R.string.kaa_access_trial)
                    : I18n.text(R.string.kaa_message_0ff13535b1),
            16,
            0xFFF3F6F4,
            true),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    if (!fullAccess && trial == null)
      row.addView(KaaUi.iconView(this, "chevron", 0xFF9FB0A7, 19));
    else
      badge(
          row,
          trial != null && "DAILY_LIMIT".equals(trial.optString("state"))
              ? I18n.text(R.string.kaa_message_65530fd463)
              : I18n.text(R.string.kaa_message_a87a4b39c3));
    access.addView(row);
    gap(access, 8);
    if (trial != null) {
      access.addView(
          label(
              trial.optBoolean("waiting_first_connection")
                  ? I18n.text(R.string.kaa_message_0e0264ac6c)
                  : expiryLabel(trial.optString("expires")),
              14,
              0xFF9FB0A7,
              false));
      progress(access, trial.optLong("used_bytes"), trial.optLong("total_bytes"));
      gap(access, 7);
      access.addView(
          label(
              gbNumber(trial.optLong("used_bytes"))
                  + I18n.text(R.string.kaa_message_e029cc4b39)
                  + gbNumber(trial.optLong("total_bytes"))
                  + I18n.text(R.string.kaa_message_9fd219660f),
              14,
              0xFF9FB0A7,
              false));
    } else {
      access.addView(
          label(
              fullAccess
                  ? expiryLabel(dashboard.optString("expires"))
                  : api != null && api.canResumeSession()
                      ? I18n.text(R.string.kaa_message_eb5a7dae9d)
                      : I18n.text(R.string.kaa_message_813678f58a),
              14,
              0xFF9FB0A7,
              false));
    }
  }

  /**
   * A running or connecting tunnel always goes to connect, to toggle it; with no locations loaded,
   * the user is sent to the account page when a session can be resumed and to login otherwise.
   */
  void homeConnect() {
    if (busy || api == null) return;
    if (SoltaTroService.active || SoltaTroService.connecting) {
      connect();
    } else if (nodes.isEmpty()) {
      if (api.canResumeSession()) account();
      else login();
    } else {
      connect();
    }
  }

  @Override
  void updateLiveUi() {
    super.updateLiveUi();
    if (connectButton != null) {
      // Label priority: busy, then connecting, then active, then no locations (resume or sign in),
      // then the plain connect label.
      String buttonText =
        busy
            ? I18n.text(R.string.kaa_progress_wait)
            : SoltaTroService.connecting
            ? I18n.text(R.string.kaa_message_a40513ede5)
                : SoltaTroService.active
            ? I18n.text(R.string.kaa_message_d53ed34281)
                    : nodes.isEmpty()
                ? (api != null && api.canResumeSession()
            ? I18n.text(R.string.kaa_message_48989e029b)
                        : I18n.text(R.string.kaa_message_ea1ba1436b))
                : I18n.text(R.string.kaa_message_25d7671517);
      updateText(connectButton, buttonText);
      connectButton.setContentDescription(buttonText);
      connectButton.setEnabled(!busy);
    }
    // With no locations and no active tunnel, the detail line keeps a prompt in place of location
    // details.
    if (nodes.isEmpty() && !SoltaTroService.active) {
      updateText(
          locationDetail,
          I18n.text(R.string.kaa_message_8ca17c9fd4));
    }
  }

  @Override
  void login() {
    // The fallback flag makes the choice between the two sign-in pages.
    if (tvEmailFallback) {
      emailLogin();
    } else {
      qrLogin();
    }
  }

  /**
   * Clears any earlier proof before a new email attempt; page is set before shell so the account
   * section is highlighted.
   */
  void emailLogin() {
    googleProof = "";
    page = "login";
    shell(I18n.text(R.string.kaa_login_heading));
    text(
        I18n.text(R.string.kaa_message_1a315824a1),
        18, 0xFF9FB0A7);
    final EditText email =
        input(
            R.string.kaa_message_42228c06d1,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    bindId(email, ID_EMAIL);
    emailField = email;
    email.setAutofillHints("emailAddress");
    final Runnable submit =
        () -> {
          final String value = email.getText().toString().trim();
          // The trimmed address must match the platform email pattern; otherwise the field shows
          // an error and keeps focus, and no request is sent.
          if (!android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            email.setError(
                I18n.text(R.string.kaa_message_604cdb9ce9));
            email.requestFocus();
            return;
          }
          ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(email.getWindowToken(), 0);
          // The API object is captured here, so the background request uses the instance current
          // at submit time.
          final Api current = api;
          job(
              R.string.kaa_message_4f961894b3,
              () -> current.post("/api/pay/v1/email/start", Api.obj("email", value)),
              (activity, response) -> {
                activity.googleProof = "";
                // The challenge ID from the response is what the code page needs; a response
                // without it makes getString throw.
                activity.challenge = ((JSONObject) response).getString("challenge_id");
                activity.codePage();
              });
        };
    button(
        R.string.kaa_message_94b683c81c,
        true,
        submit);
    // Done on the remote keyboard submits as the button does, but not while a job is busy.
    email.setOnEditorActionListener(
        (ignored, action, event) -> {
          if (action == EditorInfo.IME_ACTION_DONE && !busy) {
            submit.run();
            return true;
          }
          return false;
        });
    LinearLayout note = card();
    note.addView(label(I18n.text(R.string.kaa_message_0776f73db5), 18, 0xFFF3F6F4, true));
    gap(note, 8);
    note.addView(label(I18n.text(R.string.kaa_message_744e1acff3), 16, 0xFF9FB0A7, false));
    add(note, 18);
    button(
        R.string.kaa_message_9bd7961bef,
        false,
        () -> {
          // Returning to pairing clears the fallback and forces a reset, so an old pairing is not
          // reused.
          tvEmailFallback = false;
          tvQrNew = true;
          qrLogin();
        });
    actionRow(
        "shield",
        R.string.kaa_message_3ba8eaa5d6,
        I18n.text(R.string.kaa_message_6d0a87cad7),
        () -> open("https://vendor.example/privacy"));
  }

  @Override
  void codePage() {
    super.codePage();
    // The parent builds the code page with its own controls, so the nav row's end link is pointed
    // again at the first content view registered.
    if (activeNav != null && tvFocus.firstContent() != null)
      focusEnd(
          activeNav,
          tvFocus.firstContent().getId());
  }

  @Override
  void importPage() {
    page = "import";
    shell(I18n.text(R.string.kaa_message_19bb65cdf3));
    text(I18n.text(R.string.kaa_message_0ebfc4fd16), 17, 0xFF9FB0A7);
    final EditText field = input(R.string.kaa_message_f018f4925f, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    field.setHint("https://app.vendor.example/sub/…");
    bindId(field, ID_IMPORT_URL);
    final Runnable submit = () -> {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(field.getWindowToken(), 0);
      // The trimmed URL goes to refresh; the keyboard is hidden first so it does not cover the
      // result.
      refresh(field.getText().toString().trim());
    };
    button(
        R.string.kaa_message_71038c53bb, true, submit);
    field.setOnEditorActionListener((ignored, action, event) -> {
      if (action == EditorInfo.IME_ACTION_DONE && !busy) {
        submit.run();
        return true;
      }
      return false;
    });
    text(I18n.text(R.string.kaa_message_05332eb6e0), 15, 0xFF9FB0A7);
    button(R.string.kaa_message_ad94907f64, false, this::home);
  }

  @Override
  void locations() {
    // Leaving pairing must succeed before the page can change.
    if (tvQrShown && !leaveTvQr()) return;
    page = "locations";
    shell(I18n.text(R.string.kaa_nav_locations));
    catalogNote = text(catalogStatus(), 15, 0xFF9FB0A7);
    EditText search = input(R.string.kaa_message_7639f3fbbb, InputType.TYPE_CLASS_TEXT);
    search.setText(locationQuery);
    search.setOnEditorActionListener((ignored, action, event) -> {
      // Done hides the keyboard and moves focus to the selected filter chip rather than
      // submitting.
      if (action == EditorInfo.IME_ACTION_DONE) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(search.getWindowToken(), 0);
        if (tvFilters != null && tvFilters.getChildCount() > 0)
          tvFilters.getChildAt(locationFilter).requestFocus();
        return true;
      }
      return false;
    });
    tvFilters = horizontal();
    String[] labels = new String[] {
      I18n.text(R.string.kaa_message_215816bf42),
      I18n.text(R.string.kaa_message_d40de76d56),
      I18n.text(R.string.kaa_message_42c6778f94),
      I18n.text(R.string.kaa_location_lte)
    };
    // Each chip's index is its filter value; selecting one recolours and reselects every chip in
    // place and re-renders only the location rows, not the whole page.
    for (int index = 0; index < labels.length; index++) {
      final int filter = index;
      TextView chip = label(labels[index], 15,
          index == locationFilter ? 0xFF19C37D : 0xFF9FB0A7, true);
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(dp(12), dp(12), dp(12), dp(12));
      tvAction(chip, "filter:" + filter, false, filter == locationFilter, () -> {
        locationFilter = filter;
        for (int tab = 0; tab < tvFilters.getChildCount(); tab++) {
          TextView item = (TextView) tvFilters.getChildAt(tab);
          item.setTextColor(tab == filter ? 0xFF19C37D : 0xFF9FB0A7);
          item.setSelected(tab == filter);
          item.setBackground(TvUi.background(this, false, tab == filter));
        }
        renderLocations();
      });
      chip.setSelected(index == locationFilter);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
      if (index > 0) params.setMarginStart(dp(10));
      tvFilters.addView(chip, params);
    }
    // Chips are linked to their neighbours in the start and end directions; the first has no start
    // link and the last no end link.
    for (int index = 0; index < tvFilters.getChildCount(); index++) {
      View chip = tvFilters.getChildAt(index);
      if (index > 0) focusStart(chip, tvFilters.getChildAt(index - 1).getId());
      if (index + 1 < tvFilters.getChildCount())
        focusEnd(chip, tvFilters.getChildAt(index + 1).getId());
    }
    add(tvFilters, 12);
    pingControls();
    locationRows = vertical();
    locationRows.setClipChildren(false);
    add(locationRows, 4);
    // Each keystroke stores the query and rebuilds the list, so the filter is live.
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        locationQuery = value.toString();
        renderLocations();
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    renderLocations();
    startLocationPings(false);
    refreshCatalog(false);
    // With no locations the row leads to the account page; otherwise it forces a catalog refresh.
    actionRow(
        nodes.isEmpty() ? "subscription" : "refresh",
        nodes.isEmpty()
            ? I18n.text(R.string.kaa_message_48989e029b)
            : I18n.text(R.string.kaa_message_33d59927fb),
        nodes.isEmpty()
            ? I18n.text(R.string.kaa_message_f15db33b3d)
            : I18n.text(R.string.kaa_message_c259efc74c),
        nodes.isEmpty() ? this::account : () -> refreshCatalog(true));
    text(I18n.text(R.string.kaa_message_464e3cce4b), 14, 0xFF9FB0A7);
  }

  /**
   * Rebuilds only the rows under locationRows. If a location row had focus, its key is remembered
   * before the old rows and their focus keys are removed, and it is restored after the rows are
   * rebuilt.
   */
  @Override
  void renderLocations() {
    if (locationRows == null) return;
    String selectedFocus = tvFocus.keyOf(getCurrentFocus());
    boolean restoreFocus = selectedFocus.startsWith("node:");
    tvFocus.removePrefix("node:");
    locationPings.clear();
    locationRows.removeAllViews();
    List<LocationPresentation.Item> visible =
        LocationPresentation.filter(liveLocations.items(), locationQuery, locationFilter);
    // An empty result still shows a card, with different text for an empty catalog and for a
    // filter that matched nothing.
    if (visible.isEmpty()) {
      LinearLayout empty = card();
      empty.addView(label(nodes.isEmpty()
          ? I18n.text(R.string.kaa_message_97598681e8)
          : I18n.text(R.string.kaa_message_3c7e260dd2), 19, 0xFFF3F6F4, true));
      gap(empty, 9);
      empty.addView(label(nodes.isEmpty()
          ? I18n.text(R.string.kaa_message_1544086f06)
          : I18n.text(R.string.kaa_message_3135c4f4e0), 16, 0xFF9FB0A7, false));
      locationRows.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    // Groups keep the order in which each country code first appears in the filtered list; the
    // "OTHER" group is taken out and put back so it always comes last.
    Map<String, List<LocationPresentation.Item>> groups = new LinkedHashMap<>();
    for (LocationPresentation.Item item : visible) {
      groups
          .computeIfAbsent(item.countryCode, ignored -> new ArrayList<>())
          .add(item);
    }
    List<LocationPresentation.Item> unknown = groups.remove("OTHER");
    if (unknown != null) groups.put("OTHER", unknown);
    View firstRow = null;
    for (List<LocationPresentation.Item> group : groups.values()) {
      final LocationPresentation.Item header = group.get(0);
      LinearLayout countryRow = horizontal();
      ImageView flag = new ImageView(this);
      flag.setImageDrawable(KaaUi.flag(header.countryCode));
      countryRow.addView(
          flag, new LinearLayout.LayoutParams(dp(30), dp(30)));
      TextView countryName = label(header.countryName, 20, 0xFFF3F6F4, true);
      LinearLayout.LayoutParams countryParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      countryParams.setMarginStart(dp(12));
      countryRow.addView(countryName, countryParams);
      LinearLayout.LayoutParams groupParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      groupParams.topMargin = dp(20);
      groupParams.bottomMargin = dp(10);
      locationRows.addView(countryRow, groupParams);
      for (final LocationPresentation.Item item : group) {
        // Unsupported locations stay listed with a note, but never show as selected.
        boolean supported =
            Configs.supported(nodes.get(item.index));
        boolean selected = supported && item.index == this.selected;
        LinearLayout row = horizontal();
        row.setPadding(dp(19), dp(15), dp(19), dp(15));
        row.setMinimumHeight(dp(72));
        LinearLayout body = vertical();
        body.addView(label(item.title, 19, 0xFFF3F6F4, true));
        gap(body, 6);
        body.addView(
            label(
                item.protocol
                    + (supported
                        ? ""
                        : I18n.text(R.string.kaa_message_8371e71d37)),
                14,
                0xFF9FB0A7,
                false));
        row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        appendLocationPing(row, nodes.get(item.index));
        row.addView(
            KaaUi.iconView(
                this,
                selected ? "check" : "chevron",
                selected ? 0xFF19C37D : 0xFF9FB0A7,
                24));
        row.setContentDescription(
            item.countryName
                + ", "
                + item.title
                + ", "
                + item.protocol
                + (selected
                    ? I18n.text(R.string.kaa_message_fc0ea36228)
                    : "")
                + (supported
                    ? ""
                    : I18n.text(R.string.kaa_message_512208dc39)));
        // Row focus keys come from the node's config ID, so focus can follow the same location
        // even when filtering moves it.
        tvAction(
            row,
            "node:" + Configs.id(nodes.get(item.index)),
            false,
            selected,
            () -> selectLocation(item.index));
        row.setSelected(selected);
        LinearLayout.LayoutParams rowParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(9);
        locationRows.addView(row, rowParams);
        if (firstRow == null) firstRow = row;
      }
    }
    updateLocationPings();
    // If the focused location is gone, focus falls back to the first row, and with no rows at all
    // to the selected filter chip.
    if (restoreFocus) {
      if (firstRow == null && tvFilters != null)
        firstRow = tvFilters.getChildAt(locationFilter);
      tvFocus.restoreKey(selectedFocus, firstRow);
    }
  }

  @Override
  void help() {
    // Leaving pairing must succeed before the page can change.
    if (tvQrShown && !leaveTvQr()) return;
    page = "help";
    shell(I18n.text(R.string.kaa_message_67c6d85f58));
    LinearLayout status = card();
    helpStatus = label(
        SoltaTroService.active
            ? I18n.text(R.string.kaa_message_eaa18cd1cc)
            : SoltaTroService.connecting
                ? I18n.text(R.string.kaa_vpn_connecting)
                : I18n.text(R.string.kaa_message_3ae423b7a1),
        22, 0xFFF3F6F4, true);
    status.addView(helpStatus);
    gap(status, 9);
    status.addView(label("Android " + Build.VERSION.RELEASE + " · " + Build.MANUFACTURER + " " + Build.MODEL,
        15, 0xFF9FB0A7, false));
    add(status, 0);
    actionRow("check", R.string.kaa_message_c686c08e54, I18n.text(R.string.kaa_message_efac837f0f), this::verifyEgress);
    final Api current = api;
    // Times one request in milliseconds (nanoseconds divided by 1,000,000) on the background
    // thread, then shows the result through error.
    actionRow("refresh", R.string.kaa_message_61f876ccff, I18n.text(R.string.kaa_message_a6ff3052a3), () -> job(R.string.kaa_message_90028924db, () -> {
      long started = System.nanoTime();
      current.request("https://app.vendor.example/health", null, false);
      return (System.nanoTime() - started) / 1_000_000L;
    }, (activity, milliseconds) -> activity.error(
        I18n.text(R.string.kaa_message_012061fac2) + milliseconds
            + I18n.text(R.string.kaa_message_d4af0aaf32))));
    actionRow("help", R.string.kaa_message_40dbb1a2e5, I18n.text(R.string.kaa_message_6d0a87cad7), () -> open("https://vendor.example/support"));
    actionRow("link", R.string.kaa_message_d2c134f3fb, I18n.text(R.string.kaa_message_4774334eda), this::importPage);
    actionRow("shield", R.string.kaa_message_6d5c249677, I18n.text(R.string.kaa_message_1163d91e05), () -> open("https://vendor.example/privacy"));
    LinearLayout about = card();
    about.addView(label(I18n.text(R.string.kaa_message_99266faf49), 19, 0xFFF3F6F4, true));
    gap(about, 9);
    about.addView(label(I18n.text(R.string.kaa_message_e91e319f6d), 16, 0xFF9FB0A7, false));
    add(about, 16);
    actionRow("help", R.string.kaa_about_title, I18n.text(R.string.kaa_about_hint), this::about);
  }

  /**
   * Rather than launching anything, shows the address as selectable text in a dialog.
   */
  @Override
  void open(String web) {
    LinearLayout body = vertical();
    body.setPadding(dp(26), dp(18), dp(26), dp(12));
    body.addView(label(I18n.text(R.string.kaa_message_97687f31ab), 18, 0xFFF3F6F4, false));
    gap(body, 18);
    TextView address = label(web, 22, 0xFF19C37D, true);
    address.setTextIsSelectable(true);
    address.setContentDescription(I18n.text(R.string.kaa_message_51fe1de4fb) + web);
    body.addView(address);
    gap(body, 16);
    body.addView(label(
        I18n.text(R.string.kaa_message_ed0a4d853a), 16,
        0xFF9FB0A7, false));
    new AlertDialog.Builder(this)
        .setTitle(I18n.text(R.string.kaa_message_85d45e8e57))
        .setView(body)
        .setPositiveButton(I18n.text(R.string.kaa_action_ok), null)
        .show();
  }

  @Override
  boolean isTv() {
    // Tells shared code to take its television paths.
    return true;
  }
}
