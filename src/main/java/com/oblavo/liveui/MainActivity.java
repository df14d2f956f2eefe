/*
 * Runs a single-activity client that moves from a launch splash, through stored-credential restore
 * or a sign-in form, into a WebView workspace that loads one fixed endpoint. Sign-in runs on a
 * single background executor: an unauthenticated probe must first return a Basic challenge, and
 * only then is a request with credentials sent. A volatile generation counter, changed under
 * credentialLock, lets the UI thread discard results from stale sign-ins and downloads. Once the
 * workspace is open, WebView callbacks route file choosers, permission prompts, exports,
 * downloads, pop-ups and device readings through helper objects and request codes that
 * onActivityResult dispatches. Each screen builder calls makeRoot, which replaces the whole
 * content view.
 */
package com.oblavo.liveui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Download cap of 32 MiB, which is 33,554,432 bytes. It is checked against the declared content
   * length and again against the running byte total.
   */
  private static final long MAX_DOWNLOAD = 32L * 1024 * 1024;
  /**
   * Request codes that onActivityResult compares. DEVICE_ACCESS is handled first and returns, so
   * the other results are never processed for it.
   */
  private static final int PICK_FILE = 40;
  private static final int SAVE_FILE = 41;
  private static final int DEVICE_ACCESS = 12870;

  /**
   * Sign-in state kept in a static field, so it outlives this activity instance while the process
   * lives. Each Session creates its own AuthBootstrap for the endpoint, and openWorkspace adopts
   * that object.
   */
  private static final class Session {
    final URI endpoint;
    final String username;
    final String password;
    final AuthBootstrap authBootstrap;
    Session(URI endpoint, String username, String password) {
      this.endpoint = endpoint;
      this.username = username;
      this.password = password;
      authBootstrap = new AuthBootstrap(endpoint);
    }
  }
  /**
   * Set only after a sign-in succeeds and cleared in logout. restoreAccount reuses it without a
   * network round trip.
   */
  private static Session currentSession;
  /**
   * A single thread, so sign-in probes, downloads and save copies run one at a time in submission
   * order. onDestroy calls shutdownNow, which interrupts this work.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Main-thread handler for delayed steps. onDestroy removes every pending callback posted through
   * it.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private AppUpdater updater;
  private CredentialStore store;
  private AuthBootstrap authBootstrap;
  private WebCapabilityPermissions capabilities;
  private ImageCapture capture;
  private WebView web;
  /**
   * File-chooser callback the WebView is waiting on. Each path here that answers it also sets this
   * field to null, so a callback is answered at most once by this class.
   */
  private ValueCallback<Uri[]> upload;
  private URI endpoint;
  private String username = "";
  private String password = "";
  /**
   * Nonce of the blob export currently in flight. onJsPrompt accepts only an envelope that carries
   * this value, and clears it once the envelope is accepted.
   */
  private String blobNonce;
  private String blobFilename;
  /**
   * Temporary file that holds downloaded or exported bytes until the user picks a destination in
   * the SAVE_FILE result.
   */
  private File pendingDownload;
  private FrameLayout workspace;
  private LinearLayout handoff;
  private TextView handoffText;
  private BrandMotionView handoffMotion;
  private Dialog guide;
  private Button retryLoad;
  private EditText userInput;
  private EditText passwordInput;
  private TextView status;
  private View loginHeader;
  private View loginWaitlist;
  private Button connect;
  private View nativeBar;
  private LinearLayout root;
  /**
   * Becomes true only after a successful sign-in or session reuse. The WebView capability gate,
   * HTTP auth replies and the menu prompt all require it.
   */
  private boolean authenticated = false;
  /**
   * Incremented under credentialLock by each sign-in attempt and by invalidateConnection.
   * Background tasks capture the value and drop their result when it has changed.
   */
  private volatile int connectionGeneration = 0;
  private final Object credentialLock = new Object();
  private boolean launchHandled;
  private boolean restoring;
  private boolean loadFailed;
  /**
   * Incremented by reloadWorkspace. Polls and chooser callbacks that captured an older attempt
   * stop when they see the new value.
   */
  private int workspaceAttempt;
  /**
   * Blocks a second download or export while one is being fetched or is waiting for a save
   * destination.
   */
  private boolean downloadBusy = false;
  private boolean pickerActive;
  /**
   * Device reading returned by DeviceAccessActivity and not yet confirmed in the draft. The
   * WebView and account recorded when that screen opened must still match when the reading is
   * delivered.
   */
  private String pendingDeviceObservation;
  private WebView deviceObservationWeb;
  private String deviceObservationAccount;

  /**
   * The capability gate allows a request only when the user is signed in, the WebView exists, and
   * both the requesting URL and the current page URL pass ConnectionPolicy.sameOrigin against
   * endpoint. The second lambda reports busy while a capture or a file picker is active.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    updater = new AppUpdater(this);
    store = new CredentialStore(this);
    capture = new ImageCapture(this);
    capabilities = new WebCapabilityPermissions(this,
        url -> authenticated && web != null && ConnectionPolicy.sameOrigin(endpoint, url)
            && ConnectionPolicy.sameOrigin(endpoint, web.getUrl()),
        () -> capture.busy() || pickerActive);
    // Clear temporary export, download and capture files left in the cache.
    File[] stale = getCacheDir().listFiles((ignored, name) ->
        name.startsWith("liveui-export-") || name.startsWith("liveui-download-")
            || name.startsWith("ulemi-capture-"));
    // listFiles returns null when the cache directory cannot be listed, so the loop is skipped in
    // that case.
    if (stale != null) for (File file : stale) file.delete();
    // Remote WebView debugging follows the debuggable flag of the installed build.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    // On API 30 and later the window draws behind the system bars, and makeRoot pads each root by
    // the reported insets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    showLaunch();
  }

  private boolean animate() {
    return ValueAnimator.areAnimatorsEnabled();
  }

  /**
   * Fades the view in from 10dp below over 260 ms. It does nothing when system animations are off.
   */
  private void reveal(View view) {
    if (!animate()) return;
    view.setAlpha(0f);
    view.setTranslationY(dp(10));
    view.animate().alpha(1f).translationY(0f).setDuration(260).start();
  }

  /**
   * Both a tap on the panel and the delayed post call restoreAccount, and launchHandled lets only
   * the first of them proceed. The delay is 280 ms when animations are on, just past the 260 ms
   * reveal, and 0 otherwise.
   */
  private void showLaunch() {
    root = makeRoot();
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    panel.addView(new BrandMotionView(this), new LinearLayout.LayoutParams(dp(160), dp(160)));
    TextView name = text("Ulemi", 28, 0xff171717);
    name.setPadding(0, dp(18), 0, 0);
    name.setGravity(Gravity.CENTER);
    panel.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    reveal(panel);
    panel.setOnClickListener(click -> restoreAccount());
    ui.postDelayed(this::restoreAccount, animate() ? 280 : 0);
  }

  /**
   * Chooses one of three starts: reuse the in-memory session, sign in again with stored
   * credentials, or show an empty login form.
   */
  private void restoreAccount() {
    if (isFinishing() || isDestroyed() || launchHandled) return;
    launchHandled = true;
    // A session for any other endpoint is discarded through logout, which ends the process.
    if (currentSession != null && !"https://workspace.example/liveui/".equals(currentSession.endpoint.toString())) { logout(); return; }
    if (currentSession != null) {
      endpoint = currentSession.endpoint;
      username = currentSession.username;
      password = currentSession.password;
      authenticated = true;
      enterAccount();
      return;
    }
    // getString throws when the user or password key is missing. The catch below then erases the
    // store and asks the user to sign in again.
    try {
      JSONObject saved = store.load();
      if (saved != null && "https://workspace.example/liveui/".equals(saved.optString("url"))) {
        username = saved.getString("user");
        password = saved.getString("password");
        // The login form is built before the restoring screen replaces it, because connect reads
        // userInput and passwordInput and updates connect and status. Those views stay referenced
        // even though they are no longer on screen.
        showLogin(null);
        userInput.setText(username);
        passwordInput.setText(password);
        restoring = true;
        showRestoring();
        connect();
      } else {
        // Credentials saved for a different URL are erased rather than sent.
        if (saved != null) store.clear();
        showLogin(null);
      }
    } catch (Exception ex) { store.clear(); showLogin("Sign in again to continue."); }
  }

  private void showRestoring() {
    root = makeRoot();
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    panel.addView(new BrandMotionView(this), new LinearLayout.LayoutParams(dp(112), dp(112)));
    TextView label = text("Opening workspace", 13, 0xff646464);
    label.setTypeface(Typeface.MONOSPACE); label.setPadding(0, dp(16), 0, 0); label.setGravity(Gravity.CENTER);
    panel.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Returns the app icon marked as decorative for accessibility. The caller sets its size through
   * layout params.
   */
  private ImageView icon(int size) {
    ImageView image = new ImageView(this);
    image.setImageResource(R.drawable.liveui_icon);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image;
  }

  /**
   * Size is in scaled pixels, which is the default unit of setTextSize, and the color is ARGB.
   */
  private TextView text(String value, int size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  private GradientDrawable rounded(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private Button button(String label, boolean primary) {
    return NativeStyle.button(this, label, primary);
  }

  /**
   * Converts density-independent pixels to pixels, rounding to nearest. For example, dp(10) at
   * density 2.75 gives 27.5, which rounds to 28.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Each call builds a fresh vertical root and makes it the activity's content view, so the
   * previous screen is dropped.
   */
  private LinearLayout makeRoot() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xfffafaf8);
    layout.setOnApplyWindowInsetsListener((view, insets) -> {
      // On API 30 and later the bottom padding is the larger of the bar inset and the keyboard
      // inset, which keeps inputs above the keyboard.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      // Before API 30 the keyboard is assumed to be open when the bottom inset exceeds 120dp.
      boolean keyboardVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? insets.isVisible(WindowInsets.Type.ime()) : insets.getSystemWindowInsetBottom() > dp(120);
      // The header and waitlist button are hidden while typing only on the current login root. A
      // WebView existing means the login form is not showing.
      if (view == root && web == null) {
        if (loginHeader != null) loginHeader.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        if (loginWaitlist != null) loginWaitlist.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
      }
      // The insets are consumed so child views do not apply the same padding again.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
    });
    setContentView(layout);
    // Asks for insets at once so the new root is padded on its first layout.
    layout.requestApplyInsets();
    return layout;
  }

  /**
   * Adds a 56dp single-line field with a 10dp gap below it. Autofill is switched off for the
   * field.
   */
  private EditText input(LinearLayout parent, String hint, int type) {
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setTextSize(17);
    input.setHint(hint);
    input.setContentDescription(hint);
    input.setInputType(type);
    input.setTextColor(0xff000000);
    input.setHintTextColor(0xff777777);
    input.setPadding(dp(16), 0, dp(16), 0);
    input.setBackground(rounded(0xffffffff, 18));
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
    params.bottomMargin = dp(10);
    parent.addView(input, params);
    return input;
  }

  /**
   * Clears restoring, so later sign-in failures appear inline rather than rebuilding the screen.
   */
  private void showLogin(String error) {
    restoring = false;
    root = makeRoot();
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout panel = new LinearLayout(this);
    panel.setGravity(Gravity.CENTER);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(24), dp(20), dp(24), dp(20));
    scroll.addView(panel);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // Content width is the smaller of the screen width minus 48dp and 420dp. For example, a
    // 360dp-wide screen at density 1 gives 312 pixels.
    panel.addView(content, new LinearLayout.LayoutParams(
        Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(420)), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.VERTICAL);
    loginHeader = header;
    content.addView(header);
    header.addView(icon(58), new LinearLayout.LayoutParams(dp(58), dp(58)));
    TextView title = text("Ulemi", 36, 0xff171717);
    title.setPadding(0, dp(10), 0, dp(8));
    header.addView(title);
    TextView description = text("Your ideas, made yours.", 18, 0xff777771);
    description.setPadding(0, 0, 0, dp(20));
    header.addView(description);

    userInput = input(content, "Username", InputType.TYPE_CLASS_TEXT);
    userInput.setText(username);
    userInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    passwordInput = input(content, "Password", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    passwordInput.setOnEditorActionListener((view, action, event) -> {
      // Acts only while the button is enabled, so pressing Done during a sign-in does not start a
      // second one.
      if (action == EditorInfo.IME_ACTION_DONE && connect.isEnabled()) { connect(); return true; }
      return false;
    });

    CheckBox check = new CheckBox(this);
    check.setText("Show password");
    check.setTextColor(0xff555555);
    check.setTextSize(14);
    check.setOnCheckedChangeListener((view, checked) -> {
      // A null transformation shows plain text. The cursor is moved to the end because swapping
      // the transformation can reset the selection.
      passwordInput.setTransformationMethod(checked
          ? null : PasswordTransformationMethod.getInstance());
      passwordInput.setSelection(passwordInput.length());
    });
    content.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

    connect = button("Sign in", true);
    connect.setOnClickListener(view -> connect());
    LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
    connectParams.topMargin = dp(8);
    content.addView(connect, connectParams);

    status = text(error == null ? "" : error, 14, 0xffad3333);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(0, dp(14), 0, 0);
    content.addView(status);
    // The red status line stays hidden until there is a message.
    status.setVisibility(error == null || error.isEmpty() ? View.GONE : View.VISIBLE);
    Button waitlist = button("Join the waitlist", false);
    loginWaitlist = waitlist;
    waitlist.setTextSize(14);
    waitlist.setOnClickListener(view -> external("https://docs.google.com/forms/d/e/FORM_ID/viewform"));
    LinearLayout.LayoutParams waitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    waitParams.topMargin = dp(12);
    content.addView(waitlist, waitParams);
    Button localAssistant = button("Offline assistant", false);
    localAssistant.setOnClickListener(view ->
        startActivity(new Intent(this, LocalAssistantActivity.class)));
    LinearLayout.LayoutParams localParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    localParams.topMargin = dp(12);
    content.addView(localAssistant, localParams);
    Button imageViewer = button("Open image", false);
    imageViewer.setOnClickListener(view ->
        startActivity(new Intent(this, ImageViewerActivity.class)));
    content.addView(imageViewer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
    Button deviceAccess = button("Devices & sensors", false);
    deviceAccess.setOnClickListener(view ->
        startActivity(new Intent(this, DeviceAccessActivity.class)));
    LinearLayout.LayoutParams deviceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    deviceParams.topMargin = dp(10);
    content.addView(deviceAccess, deviceParams);
    reveal(content);
  }

  /**
   * The tour is shown once, until the guide_seen_v1 preference is set, and then the workspace
   * opens directly.
   */
  private void enterAccount() {
    SharedPreferences prefs = getSharedPreferences("experience", MODE_PRIVATE);
    if (prefs.getBoolean("guide_seen_v1", false)) openWorkspace(); else showGuide();
  }

  private void showGuide() {
    if (guide != null && guide.isShowing()) return;
    // Full-screen dialog. Cancelling it with Back is treated the same as finishing it.
    guide = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
    guide.setCancelable(true);
    guide.setOnCancelListener(dialog -> finishGuide());
    renderGuide(0);
    guide.show();
    if (guide.getWindow() != null) {
      guide.getWindow().setStatusBarColor(0xffffffff);
      guide.getWindow().setNavigationBarColor(0xffffffff);
      guide.getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
  }

  /**
   * Rebuilds the whole dialog content for one page. page must be 0, 1 or 2, because titles, bodies
   * and pages each hold three entries.
   */
  private void renderGuide(int page) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xfffafaf8);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(26), dp(18), dp(26), dp(24));
    scroll.addView(content);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(icon(36), new LinearLayout.LayoutParams(dp(36), dp(36)));
    top.addView(new android.widget.Space(this), new LinearLayout.LayoutParams(0, 1, 1f));
    Button skip = button("Skip", false);
    skip.setContentDescription("Skip introduction");
    skip.setOnClickListener(click -> finishGuide());
    top.addView(skip, new LinearLayout.LayoutParams(dp(80), dp(48)));
    content.addView(top);
    content.addView(new android.widget.Space(this), new LinearLayout.LayoutParams(1, dp(24), 1f));

    String[] titles = {"Start with an idea.", "Make it your own.", "Pick up where you left off."};
    String[] bodies = {
        "Tell Ulemi what you need. It creates an app for you.",
        "Keep the conversation going. Shape the features and interface as you use them.",
        "Your apps stay in your space, ready whenever you are."
    };
    TextView title = text(titles[page], 28, 0xff000000);
    title.setTypeface(null, Typeface.BOLD);
    content.addView(title);
    TextView body = text(bodies[page], 17, 0xff555555);
    body.setLineSpacing(dp(5), 1f);
    body.setPadding(0, dp(16), 0, dp(28));
    content.addView(body);

    LinearLayout example = new LinearLayout(this);
    example.setOrientation(LinearLayout.VERTICAL);
    example.setPadding(dp(20), dp(22), dp(20), dp(22));
    example.setBackground(rounded(0xfff5f5f5, 22));
    String[] samples = {"Make me a reading list", "An idea is all you need"};
    String[] more = {"Group the books I have finished", "Keep shaping the same app"};
    String[] home = {"Your apps", "Open an app and carry on"};
    String[][] pages = {samples, more, home};
    // Each page shows two sample lines: the first large and black, the second smaller and grey.
    for (int i = 0; i < 2; i++) {
      TextView line = text(pages[page][i], i == 0 ? 19 : 15, i == 0 ? 0xff000000 : 0xff777777);
      line.setPadding(0, i == 0 ? 0 : dp(14), 0, 0);
      example.addView(line);
    }
    example.setContentDescription("Example of using Ulemi");
    content.addView(example, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    content.addView(new android.widget.Space(this), new LinearLayout.LayoutParams(1, dp(30), 1f));

    LinearLayout dots = new LinearLayout(this);
    dots.setGravity(Gravity.CENTER);
    dots.setContentDescription("Step " + (page + 1) + " of 3");
    // The dot for the current page is 22dp wide and the others are 7dp, so on page 1 the dots read
    // 7, 22 and 7.
    for (int i = 0; i < 3; i++) {
      View dot = new View(this);
      dot.setBackground(rounded(i == page ? 0xff000000 : 0xffdddddd, 4));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(i == page ? 22 : 7), dp(7));
      params.setMargins(dp(4), 0, dp(4), dp(22));
      dots.addView(dot, params);
    }
    content.addView(dots);

    Button next = button(page == 2 ? "Let's begin" : "Continue", true);
    // The last page ends the tour, and any other page renders the next one.
    next.setOnClickListener(click -> { if (page == 2) finishGuide(); else renderGuide(page + 1); });
    content.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
    guide.setContentView(scroll);
    reveal(content);
  }

  /**
   * Persists the seen flag first. It opens the workspace only when none exists yet, so replaying
   * the tour from the account menu does not rebuild it.
   */
  private void finishGuide() {
    getSharedPreferences("experience", MODE_PRIVATE).edit().putBoolean("guide_seen_v1", true).apply();
    if (guide != null) { guide.dismiss(); guide = null; }
    if (web == null && authenticated) openWorkspace();
  }

  /**
   * Validates the form on the UI thread, then signs in on the network thread. A colon is rejected
   * because the Basic credential is joined as user:password, and CR and LF are rejected as header
   * characters.
   */
  private void connect() {
    String nextUser = userInput.getText().toString().trim();
    String nextPassword = passwordInput.getText().toString();
    URI nextEndpoint;
    try {
      nextEndpoint = ConnectionPolicy.parse("https://workspace.example/liveui/");
      if (nextUser.isEmpty() || nextPassword.isEmpty()
          || nextUser.contains(":") || nextUser.contains("\n") || nextUser.contains("\r")) {
        throw new IllegalArgumentException("Enter a valid username and password.");
      }
    } catch (Exception ex) {
      status.setText(ex.getMessage());
      status.setVisibility(View.VISIBLE);
      return;
    }

    int generation;
    // Taking a new generation makes any earlier attempt that is still running discard its outcome.
    synchronized (credentialLock) { generation = ++connectionGeneration; }
    connect.setEnabled(false);
    connect.setText("Signing in…");
    status.setText("");
    status.setVisibility(View.GONE);
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    // Starts from a generic failure message. An SSLException leaves that message in place, while
    // the other catch chooses between known messages.
    network.execute(() -> {
      String result = "A secure sign-in could not be established. Please try again.";
      try {
        // The server must answer with a valid Basic challenge before credentials are sent.
        HttpsURLConnection challenge = connection(nextEndpoint.toString());
        int challengeCode = challenge.getResponseCode();
        String authenticate = challenge.getHeaderField("WWW-Authenticate");
        challenge.disconnect();
        // Credentials are sent only when the bare request answered 401 with a header that
        // ConnectionPolicy.validBasicChallenge accepts.
        if (challengeCode != 401 || !ConnectionPolicy.validBasicChallenge(authenticate)) {
          throw new IOException("Sign-in is unavailable. Please try again.");
        }
        HttpsURLConnection connection = connection(nextEndpoint.toString());
        connection.setRequestProperty("Authorization", authorization(nextUser, nextPassword));
        int code = connection.getResponseCode();
        connection.disconnect();
        // A 401 or 403 with credentials means they were refused. Any other code except 200 counts
        // as unavailable.
        if (code == 401 || code == 403) {
          throw new IOException("Incorrect username or password. Please try again.");
        }
        if (code != 200) {
          throw new IOException("Sign-in is unavailable. Please try again.");
        }
        // The check and the save share the lock with invalidateConnection. Credentials are
        // therefore never stored after a logout or a newer attempt, and a stale attempt returns
        // without touching the UI.
        synchronized (credentialLock) {
          if (generation != connectionGeneration) return;
          store.save(nextEndpoint.toString(), nextUser, nextPassword);
          result = null;
        }
      } catch (SSLException ex) {
      } catch (Exception ex) {
        // Only the two messages raised above reach the user. Timeouts and other exceptions become
        // the connection hint.
        result = ex instanceof IOException
            && ("Incorrect username or password. Please try again.".equals(ex.getMessage())
                || "Sign-in is unavailable. Please try again.".equals(ex.getMessage()))
            ? ex.getMessage() : "Check your connection and try again.";
      }
      final String finalResult = result;
      runOnUiThread(() -> {
        // The button and status are left alone if a newer attempt has started since this one.
        if (isFinishing() || generation != connectionGeneration) return;
        connect.setEnabled(true);
        connect.setText("Sign in");
        if (finalResult != null) {
          // During a restore the restoring screen is showing, so the login form is rebuilt with
          // the error.
          if (restoring) showLogin(finalResult);
          else { status.setText(finalResult); status.setVisibility(View.VISIBLE); }
          return;
        }
        endpoint = nextEndpoint;
        username = nextUser;
        password = nextPassword;
        currentSession = new Session(nextEndpoint, nextUser, nextPassword);
        authenticated = true;
        restoring = false;
        enterAccount();
      });
    });
  }

  /**
   * Opens a connection with a 15 s connect timeout and a 30 s read timeout, without caching.
   * Redirects are not followed, so callers decide where credentials go next. A non-HTTPS URL fails
   * the cast and throws.
   */
  private HttpsURLConnection connection(String url) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) URI.create(url).toURL().openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    return connection;
  }

  /**
   * Builds the Basic header from UTF-8 bytes without line wrapping. For example, user ann and
   * password pw give "ann:pw", which becomes "Basic YW5uOnB3".
   */
  private String authorization(String user, String pass) {
    return "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /**
   * Lays out a hidden native bar above a frame that holds the WebView under a loading overlay. The
   * overlay is clickable and focusable, so the page receives no touches until it is revealed.
   */
  private void openWorkspace() {
    root = makeRoot();
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(20), dp(4), dp(16), dp(4));
    TextView title = new TextView(this);
    title.setText(R.string.app_name);
    title.setTextSize(18);
    title.setTextColor(0xff171717);
    title.setGravity(Gravity.CENTER_VERTICAL);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    Button account = button("···", false);
    account.setTextSize(22);
    account.setPadding(0, 0, 0, 0);
    account.setContentDescription("Account menu");
    account.setOnClickListener(this::showMenu);
    bar.addView(account, new LinearLayout.LayoutParams(dp(48), dp(48)));
    nativeBar = bar;
    bar.setVisibility(View.GONE);
    root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
    workspace = new FrameLayout(this);
    root.addView(workspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    web = new WebView(this);
    web.setBackgroundColor(0xffffffff);
    workspace.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    handoff = new LinearLayout(this);
    handoff.setOrientation(LinearLayout.VERTICAL);
    handoff.setGravity(Gravity.CENTER);
    handoff.setPadding(dp(28), dp(28), dp(28), dp(28));
    handoff.setBackgroundColor(0xfffafaf8);
    handoffMotion = new BrandMotionView(this);
    handoff.addView(handoffMotion, new LinearLayout.LayoutParams(dp(112), dp(112)));
    handoffText = text("Opening workspace", 13, 0xff646464);
    handoffText.setTypeface(Typeface.MONOSPACE);
    handoffText.setGravity(Gravity.CENTER);
    handoffText.setLineSpacing(dp(4), 1f);
    handoffText.setPadding(0, dp(16), 0, dp(16));
    handoffText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    handoff.addView(handoffText);
    retryLoad = button("Try again", true);
    retryLoad.setVisibility(View.GONE);
    retryLoad.setOnClickListener(view -> reloadWorkspace());
    handoff.addView(retryLoad, new LinearLayout.LayoutParams(dp(180), dp(52)));
    handoff.setClickable(true);
    handoff.setFocusable(true);
    workspace.addView(handoff, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    loadFailed = false;

    WebSettings settings = web.getSettings();
    // Appends a token to the WebView's default user agent string.
    settings.setUserAgentString(settings.getUserAgentString() + " UlemiMobile/1");
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // File and content URL access are off, and mixed content is never loaded. Multiple windows are
    // supported, but scripts cannot open them without a gesture.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setBuiltInZoomControls(false);
    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // currentSession is set before enterAccount on both sign-in paths, so it is non-null here.
    authBootstrap = currentSession.authBootstrap;

    web.setWebViewClient(new WebViewClient() {
      // A new navigation cancels pending permission prompts and capture, and answers any open file
      // chooser with null.
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        capabilities.cancel();
        capture.cancel();
        if (upload != null) { upload.onReceiveValue(null); upload = null; }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        // URLs that pass the origin check load in place. Other subframe loads are blocked except
        // about:blank, and other main-frame loads go to an outside app.
        if (ConnectionPolicy.sameOrigin(endpoint, target)) return false;
        if (!request.isForMainFrame()) return !target.equals("about:blank");
        external(target);
        return true;
      }
      @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
          String host, String realm) {
        // Stored credentials are given only while signed in and when the bootstrap accepts this
        // page, host and realm. Every other challenge is cancelled.
        if (!authenticated || authBootstrap == null
            || !authBootstrap.take(view.getUrl(), host, realm)) {
          handler.cancel();
          return;
        }
        handler.proceed(username, password);
      }
      @Override public void onPageCommitVisible(WebView view, String url) {
        // Closes the bootstrap once a page becomes visible, then polls for readiness under the
        // current attempt unless the load has already failed.
        if (authBootstrap != null) authBootstrap.close();
        if (!loadFailed) awaitWorkspace(workspaceAttempt, 0);
      }
      @Override public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
        // Any certificate error cancels the load and shows the error overlay.
        handler.cancel();
        workspaceError("A secure connection could not be established.", false);
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
        // Errors in subresources are ignored. Only a failing main frame replaces the page with the
        // overlay.
        if (request.isForMainFrame()) workspaceError("Check your connection and try again.", false);
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse response) {
        if (request.isForMainFrame()) {
          // A 401 or 403 on the main frame counts as an expired session, and the retry button then
          // signs the user out.
          boolean expired = response.getStatusCode() == 401 || response.getStatusCode() == 403;
          workspaceError(expired
              ? "Your session has expired. Please sign in again."
              : "Your space is unavailable. Please try again.", expired);
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Rejects a chooser at once while a capture or picker is active, and answers any older
      // chooser with null. It then asks the capability gate. If granted, a capture-enabled,
      // image-only, single-file request uses the camera and any other request uses the document
      // picker. If denied, the chooser gets null.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          WebChromeClient.FileChooserParams params) {
        if (capture.busy() || pickerActive) { callback.onReceiveValue(null); return true; }
        if (upload != null) upload.onReceiveValue(null);
        upload = callback;
        int attempt = workspaceAttempt;
        capabilities.capture(view.getUrl(), () -> {
          // Abandons the grant if another chooser replaced this one or the workspace was reloaded
          // in the meantime.
          if (upload != callback || attempt != workspaceAttempt) {
            capabilities.finishCapture();
            return;
          }
          if (params.isCaptureEnabled() && ImageCapture.imageOnly(params.getAcceptTypes())
              && params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            capture.start(uri -> {
              capabilities.finishCapture();
              if (upload == callback) {
                upload = null;
                callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
              }
            }, () -> {
              if (upload != callback || attempt != workspaceAttempt) {
                capabilities.finishCapture();
                return;
              }
              chooseUpload(params);
            });
          } else chooseUpload(params);
        }, () -> {
          if (upload != callback) return;
          upload = null;
          capture.cancel();
          callback.onReceiveValue(null);
        });
        return true;
      }

      private void chooseUpload(WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        String[] types = params.getAcceptTypes();
        if (types != null && types.length > 0 && !types[0].isEmpty())
          intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
            params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
          // Set before launching, so a second chooser is refused until onActivityResult or the
          // catch below clears it.
          pickerActive = true;
          startActivityForResult(intent, PICK_FILE);
        }
        catch (ActivityNotFoundException ex) {
          pickerActive = false;
          if (upload != null) upload.onReceiveValue(null);
          upload = null;
          capabilities.finishCapture();
          notice("No file picker is available.");
        }
      }

      @Override public boolean onJsPrompt(WebView view, String origin, String message,
          String defaultValue, android.webkit.JsPromptResult result) {
        // Page prompts act as a message channel. The menu message opens the account menu only when
        // both the prompt origin and the current page pass the origin check.
        if ("__ulemi_menu_v1__".equals(message)) {
          result.cancel();
          if (authenticated && ConnectionPolicy.sameOrigin(endpoint, origin)
              && ConnectionPolicy.sameOrigin(endpoint, view.getUrl())) showAccountMenu();
          return true;
        }
        if (!"liveui.export.v1".equals(message)) return false;
        // Cancelling the prompt answers the page's prompt() with null.
        result.cancel();
        // Only a pending export from the workspace origin is answered.
        if (blobNonce == null || !ConnectionPolicy.sameOrigin(endpoint, origin)) return true;
        try {
          // The envelope may be up to 12,582,912 characters, which is 12 MiB, and the decoded data
          // up to 8,388,608 bytes, which is 8 MiB. The Base64 text of 8 MiB is about 11,184,811
          // characters, so it fits inside the envelope limit.
          if (defaultValue == null || defaultValue.length() > 12582912) throw new IOException();
          JSONObject envelope = new JSONObject(defaultValue);
          // A wrong nonce is ignored and leaves the pending export untouched.
          if (!blobNonce.equals(envelope.optString("nonce"))) return true;
          // The nonce is consumed so each export is answered once.
          blobNonce = null;
          if (envelope.has("error")) throw new IOException();
          byte[] data = Base64.decode(envelope.getString("data"), Base64.NO_WRAP);
          if (data.length > 8388608) throw new IOException();
          File pending = File.createTempFile("liveui-export-", ".tmp", getCacheDir());
          try (FileOutputStream output = new FileOutputStream(pending)) { output.write(data); }
          pendingDownload = pending;
          chooseDownloadDestination(blobFilename, envelope.optString("mime", "application/octet-stream"));
        } catch (Exception ex) {
          blobNonce = null;
          downloadBusy = false;
          notice("Export this temporary file in your browser.");
        }
        return true;
      }

      @Override public void onPermissionRequest(android.webkit.PermissionRequest request) {
        capabilities.media(request);
      }

      @Override public void onPermissionRequestCanceled(android.webkit.PermissionRequest request) {
        capabilities.canceled(request);
      }

      @Override public void onGeolocationPermissionsShowPrompt(String origin,
          android.webkit.GeolocationPermissions.Callback callback) {
        capabilities.location(origin, callback);
      }

      @Override public void onGeolocationPermissionsHidePrompt() {
        capabilities.cancelLocation();
      }

      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
        // Only windows opened by a user gesture are created. The pop-up WebView is never shown:
        // its first navigation goes to an outside app and the pop-up is destroyed.
        if (!gesture) return false;
        WebView popup = new WebView(MainActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
            external(request.getUrl().toString()); popup.destroy(); return true; }
        });
        ((WebView.WebViewTransport) message.obj).setWebView(popup); message.sendToTarget(); return true;
      }
    });
    web.setDownloadListener((url, userAgent, disposition, mimeType, length) ->
        download(url, disposition, mimeType));
    web.loadUrl(endpoint.toString());
  }

  // Polls the page until the composer is visible, then hides the loading overlay.
  private void awaitWorkspace(int attempt, int remaining) {
    // Stops when the WebView is gone, the load failed, a reload started or the activity is
    // finishing.
    if (web == null || loadFailed || attempt != workspaceAttempt || isFinishing()) return;
    // The script marks the document, reports ready when any textarea has layout boxes, and reports
    // menu when a native-menu element is visible and accepts pointer events.
    String script = "(() => { document.documentElement.dataset.ulemiShell='true';"
        + " return {ready: [...document.querySelectorAll('textarea')]"
        + ".some(element => element.getClientRects().length),"
        + " menu: [...document.querySelectorAll('[data-ulemi-native-menu=\"true\"]')]"
        + ".some(element => element.getClientRects().length"
        + " && getComputedStyle(element).visibility !== 'hidden'"
        + " && getComputedStyle(element).pointerEvents !== 'none')}; })()";
    // Repeats the guard, because the result arrives asynchronously and the state may have changed
    // since the script was sent.
    web.evaluateJavascript(script, result -> {
      if (web == null || loadFailed || attempt != workspaceAttempt || isFinishing()) return;
      boolean ready = false;
      try {
        JSONObject status = new JSONObject(result);
        ready = status.optBoolean("ready");
        // The native bar is shown only when the page offers no menu of its own.
        if (ready) nativeBar.setVisibility(status.optBoolean("menu") ? View.GONE : View.VISIBLE);
      } catch (Exception ignored) {}
      // Polls every 250 ms with remaining running from 0 to 60. That allows 61 checks, about 15
      // seconds, before the timeout error.
      if (ready) revealWorkspace();
      else if (remaining >= 60) workspaceError("This is taking longer than expected.", false);
      else ui.postDelayed(() -> awaitWorkspace(attempt, remaining + 1), 250);
    });
  }

  private void revealWorkspace() {
    // Returns if the overlay is already hidden, so repeated ready results do nothing.
    if (handoff.getVisibility() != View.VISIBLE) return;
    handoffMotion.setActive(false);
    if (!animate()) {
      handoff.setVisibility(View.GONE);
      return;
    }
    handoff.animate().alpha(0f).setDuration(220).withEndAction(() ->
        handoff.setVisibility(View.GONE)).start();
  }

  /**
   * Setting loadFailed stops polling. The native bar becomes visible so the account menu stays
   * reachable, and the retry action is rebound for this error.
   */
  private void workspaceError(String message, boolean logout) {
    loadFailed = true;
    nativeBar.setVisibility(View.VISIBLE);
    handoffMotion.setActive(false);
    handoff.animate().cancel();
    handoff.setAlpha(1f);
    handoff.setVisibility(View.VISIBLE);
    handoffText.setText(message);
    retryLoad.setVisibility(View.VISIBLE);
    retryLoad.setText(logout ? "Sign in again" : "Try again");
    retryLoad.setOnClickListener(view -> {
      if (logout) logout();
      else reloadWorkspace();
    });
  }

  /**
   * Bumps workspaceAttempt so pending polls and chooser callbacks from the previous load stop.
   */
  private void reloadWorkspace() {
    loadFailed = false;
    workspaceAttempt++;
    nativeBar.setVisibility(View.GONE);
    handoffMotion.setActive(true);
    handoff.animate().cancel();
    handoff.setAlpha(1f);
    handoff.setVisibility(View.VISIBLE);
    handoffText.setText("Opening workspace");
    retryLoad.setVisibility(View.GONE);
    web.loadUrl(endpoint.toString());
  }

  private void showMenu(View anchor) {
    showAccountMenu();
  }

  private void showAccountMenu() {
    if (isFinishing() || isDestroyed()) return;
    // The order of items must match the switch indexes below.
    String[] items = { "Offline assistant", "Quick tour", "Reload workspace",
        "Open in browser", "Share Ulemi", "Sign out", "Check for updates", "Open image",
        "Permissions", "Devices & sensors" };
        new AlertDialog.Builder(this).setTitle("Ulemi").setItems(items, (dialog, which) -> {
      switch (which) {
        case 0: startActivity(new Intent(this, LocalAssistantActivity.class)); break;
        case 1: showGuide(); break;
        case 2: reloadWorkspace(); break;
        case 3: external(endpoint.toString()); break;
        case 4: startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, endpoint.toString()),
                "Share Ulemi")); break;
        // Signing out asks for confirmation first, because logout ends the process.
        case 5: {
          new AlertDialog.Builder(this)
              .setMessage("Signing out closes Ulemi. Your apps and content stay saved. Open Ulemi again to sign in.")
              .setNegativeButton("Cancel", null)
              .setPositiveButton("Sign out", (ignored, button) -> logout())
              .show();
          break;
        }
        case 6: updater.manualCheck(); break;
        case 7: startActivity(new Intent(this, ImageViewerActivity.class)); break;
        case 8: capabilities.settings(); break;
        case 9: openDeviceAccess(); break;
      }
    }).setNegativeButton("Cancel", null).show();
  }

  /**
   * If a reading is still waiting, offers to add it or discard it and open the device screen
   * again. Otherwise it records the WebView and account that delivery must match, and tells the
   * device screen whether the workspace page is currently loaded.
   */
  private void openDeviceAccess() {
    if (pendingDeviceObservation != null) {
      new AlertDialog.Builder(this)
          .setTitle("Device reading is ready")
          .setMessage("Your reading has not been added to the workspace yet.")
          .setPositiveButton("Add to draft", (dialog, which) -> deliverDeviceObservation())
          .setNegativeButton("Take new reading", (dialog, which) -> {
            pendingDeviceObservation = null;
            openDeviceAccess();
          })
          .show();
      return;
    }
    boolean workspaceAvailable = authenticated && web != null && endpoint != null
        && ConnectionPolicy.sameOrigin(endpoint, web.getUrl());
    deviceObservationAccount = username;
    deviceObservationWeb = web;
    startActivityForResult(new Intent(this, DeviceAccessActivity.class)
        .putExtra("workspaceAvailable", workspaceAvailable), DEVICE_ACCESS);
  }

  /**
   * Adds the reading in two steps: the composer script stages it, then after 200 ms a second
   * script confirms it. Delivery is refused if the WebView object, username or page origin differs
   * from when the device screen was opened.
   */
  private void deliverDeviceObservation() {
    if (pendingDeviceObservation == null) return;
    if (!authenticated || web == null || web != deviceObservationWeb
        || !Objects.equals(username, deviceObservationAccount)
        || endpoint == null || !ConnectionPolicy.sameOrigin(endpoint, web.getUrl())) {
      deviceDeliveryError("Return to the signed-in workspace that requested this reading.");
      return;
    }
    String observation = pendingDeviceObservation;
    try {
      String targetOrigin = endpoint.getScheme() + "://" + endpoint.getHost()
          + (endpoint.getPort() >= 0 && endpoint.getPort() != 443
          ? ":" + endpoint.getPort() : "");
      web.evaluateJavascript(DeviceObservation.composerScript(observation, targetOrigin), result -> {
        // evaluateJavascript returns a JSON-quoted string. If the pending reading was replaced or
        // cleared meanwhile, this result is dropped.
        if (!observation.equals(pendingDeviceObservation)) return;
        if ("\"already_added\"".equals(result)) {
          pendingDeviceObservation = null;
          notice("Device reading is already in your draft.");
        } else if ("\"staged\"".equals(result)) {
          ui.postDelayed(() -> acknowledgeDeviceObservation(observation, targetOrigin), 200);
        } else {
          deviceDeliveryError("\"draft_too_long\"".equals(result)
              ? "Your draft and reading exceed this message field's limit. Shorten the draft, then retry."
              : "The message composer is not ready. Your reading is kept for retry.");
        }
      });
    } catch (Exception ex) {
      deviceDeliveryError("This reading could not be added. It has been kept for retry.");
    }
  }

  /**
   * Checks the session again after the delay, then confirms the draft. Only the result "added"
   * clears the pending reading.
   */
  private void acknowledgeDeviceObservation(String observation, String targetOrigin) {
    if (!observation.equals(pendingDeviceObservation)) return;
    if (!authenticated || web != deviceObservationWeb
        || !Objects.equals(username, deviceObservationAccount)
        || !ConnectionPolicy.sameOrigin(endpoint, web.getUrl())) {
      deviceDeliveryError("Return to the signed-in workspace that requested this reading.");
      return;
    }
    try {
      web.evaluateJavascript(DeviceObservation.acknowledgementScript(observation, targetOrigin), result -> {
        if (!observation.equals(pendingDeviceObservation)) return;
        if ("\"added\"".equals(result)) {
          pendingDeviceObservation = null;
          notice("Device reading added to your draft. Send when ready.");
        } else {
          deviceDeliveryError("The draft did not keep the reading. Your capture is available for retry.");
        }
      });
    } catch (Exception ex) {
      deviceDeliveryError("Could not confirm the draft. Your reading is kept for retry.");
    }
  }

  /**
   * The reading stays pending on either choice. Retry delivers it again, and the next
   * openDeviceAccess offers it again.
   */
  private void deviceDeliveryError(String message) {
    if (isFinishing() || isDestroyed()) return;
    new AlertDialog.Builder(this)
        .setTitle("Reading not added")
        .setMessage(message)
        .setPositiveButton("Retry", (dialog, which) -> deliverDeviceObservation())
        .setNegativeButton("Keep for later", null)
        .show();
  }

  /**
   * Opens only http, https and mailto links in another app, and refuses links that carry user
   * info. A missing handler or an unparsable link ends up in the catch.
   */
  private void external(String target) {
    try {
      Uri uri = Uri.parse(target);
      String scheme = uri.getScheme();
      if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)
          && !"mailto".equalsIgnoreCase(scheme)) { notice("This link is not supported."); return; }
      if (uri.getUserInfo() != null) {
        notice("This link contains account information and was not opened.");
        return;
      }
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (Exception ex) { notice("No app is available to open this link."); }
  }

  private void notice(String message) {
    if (!isFinishing()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Runs under the same lock as the sign-in save, so a save can never land after this erase.
   */
  private void invalidateConnection(boolean eraseCredential) {
    synchronized (credentialLock) {
      connectionGeneration++;
      if (eraseCredential) store.clear();
    }
  }

  /**
   * Clears reading state and cancels prompts and capture. It then invalidates work, erases stored
   * credentials and drops the session before wiping the WebView, HTTP auth data, web storage and
   * cookies. The task finishes and the process is killed only from the nested callbacks after
   * cookie removal.
   */
  private void logout() {
    pendingDeviceObservation = null;
    deviceObservationWeb = null;
    deviceObservationAccount = null;
    capabilities.cancel();
    capture.cancel();
    invalidateConnection(true);
    currentSession = null;
    authenticated = false;
    if (authBootstrap != null) authBootstrap.close();
    password = "";
    if (upload != null) { upload.onReceiveValue(null); upload = null; }
    if (web != null) {
      web.stopLoading();
      web.loadUrl("about:blank");
      web.clearHistory();
      web.clearCache(true);
      web.clearFormData();
      if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
      web.destroy();
      web = null;
    }
    WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
    WebStorage.getInstance().deleteAllData();
    android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
    cookies.removeAllCookies(removed -> {
      android.webkit.CookieManager.getInstance().flush();
      WebStorage.getInstance().getOrigins(values -> { finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid()); });
    });
  }

  @Override public void onBackPressed() {
    if (web == null) { super.onBackPressed(); return; }
    // Back first clicks the last visible sheet-close button on the page. If there is none, it goes
    // back in the WebView history, and with no history it moves the task to the background instead
    // of finishing.
    web.evaluateJavascript("(()=>{const bs=[...document.querySelectorAll('button.sheet-close')]"
        + ".filter(b=>b.getClientRects().length);const b=bs[bs.length-1];if(b){b.click();return true}"
        + "return false})()", result -> {
      if ("true".equals(result)) return;
      if (web != null && web.canGoBack()) web.goBack(); else moveTaskToBack(true);
    });
  }

  /**
   * Asks the user where to save pendingDownload. A MIME type with parameters, such as "text/plain;
   * charset=utf-8", fails the pattern and becomes application/octet-stream.
   */
  private void chooseDownloadDestination(String filename, String mime) {
    try {
      startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(mime != null && mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
                  ? mime : "application/octet-stream")
               .putExtra(Intent.EXTRA_TITLE, ConnectionPolicy.safeFilename(filename)),
          SAVE_FILE);
    } catch (ActivityNotFoundException ex) {
      // With no save app available, the temporary file is deleted and the download slot is freed.
      if (pendingDownload != null) pendingDownload.delete();
      pendingDownload = null;
      downloadBusy = false;
      notice("No file-saving app is available.");
    }
  }

  private void exportBlob(String url, String disposition, String mime) {
    // Only blobs of the workspace origin, requested from a workspace page, are exported.
    if (!url.startsWith("blob:") || !ConnectionPolicy.sameOrigin(endpoint, url.substring(5))
        || !ConnectionPolicy.sameOrigin(endpoint, web.getUrl())) {
      notice("Export this temporary file in your browser."); return;
    }
    downloadBusy = true; blobNonce = java.util.UUID.randomUUID().toString();
    blobFilename = ConnectionPolicy.safeFilename(URLUtil.guessFileName(url, disposition, mime));
    // The script rejects blobs over 8 MiB, reads the blob as a data URL and keeps the Base64 part
    // after the comma. Any failure reports error:true with the same nonce.
    String script = "(async()=>{const nonce=" + JSONObject.quote(blobNonce) + ";try{"
        + "const response=await fetch(" + JSONObject.quote(url) + ");"
        + "const blob=await response.blob();if(blob.size>8388608)throw Error('size');"
        + "const data=await new Promise((resolve,reject)=>{const r=new FileReader();"
        + "r.onload=()=>resolve(String(r.result).split(',')[1]);r.onerror=reject;r.readAsDataURL(blob)});"
        + "prompt('liveui.export.v1',JSON.stringify({nonce,data,mime:blob.type}));"
        + "}catch(e){prompt('liveui.export.v1',JSON.stringify({nonce,error:true}));}})()";
    web.evaluateJavascript(script, null);
    String activeNonce = blobNonce;
    // After 15 s, if this same nonce is still pending, the export is abandoned and the download
    // slot freed.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (activeNonce.equals(blobNonce)) {
        blobNonce = null; downloadBusy = false;
        notice("Export did not finish. Please try in your browser.");
      }
    }, 15000);
  }

  /**
   * Allows one download at a time. Blob URLs are exported through the page, and URLs from other
   * origins go to an outside app.
   */
  private void download(String url, String disposition, String mime) {
    if (downloadBusy || pendingDownload != null) { notice("Finish saving the current file first."); return; }
    if (url.startsWith("blob:")) { exportBlob(url, disposition, mime); return; }
    if (!ConnectionPolicy.sameOrigin(endpoint, url)) { external(url); return; }
    downloadBusy = true; String filename = ConnectionPolicy.safeFilename(URLUtil.guessFileName(url, disposition, mime));
    // Captures the generation so that a logout or destroy during the download stops it and
    // discards the file.
    int generation = connectionGeneration; notice("Preparing your file…");
    network.execute(() -> {
      File pending = null;
      try {
        pending = File.createTempFile("liveui-download-", ".tmp", getCacheDir());
        HttpsURLConnection connection = null;
        String requestUrl = url; int redirects = 0;
        // Follows redirects manually and checks each target's origin before sending the
        // credentials and cookies. At most four requests are made, so at most three redirects are
        // followed. A final code other than 200 throws.
        while (redirects < 4) {
          if (!ConnectionPolicy.sameOrigin(endpoint, requestUrl))
            throw new IOException("Download stopped after a redirect to another service.");
          connection = connection(requestUrl);
          connection.setRequestProperty("Authorization", authorization(username, password));
          String cookies = android.webkit.CookieManager.getInstance().getCookie(requestUrl);
          if (cookies != null) connection.setRequestProperty("Cookie", cookies);
          int code = connection.getResponseCode();
          if (code < 300 || code >= 400) break;
          String location = connection.getHeaderField("Location");
          connection.disconnect();
          if (location == null) throw new IOException("The download address is invalid.");
          // Relative Location values are resolved against the current request URL.
          requestUrl = URI.create(requestUrl).resolve(location).toString();
          redirects++;
        }
        if (connection == null || connection.getResponseCode() != 200) {
          if (connection != null) connection.disconnect();
          throw new IOException("Too many download redirects.");
        }
        // An unknown length (-1) passes here, and the running total below enforces the same cap.
        if (connection.getContentLengthLong() > MAX_DOWNLOAD) {
          connection.disconnect();
          throw new IOException("For files over 32 MB, download in your browser.");
        }
        try (InputStream stream = connection.getInputStream();
             OutputStream output = new FileOutputStream(pending)) {
          byte[] buffer = new byte[32 * 1024]; int read; long total = 0;
          while ((read = stream.read(buffer)) != -1) {
            total += read;
            if (total > MAX_DOWNLOAD || generation != connectionGeneration)
              throw new IOException("Download stopped.");
            output.write(buffer, 0, read);
          }
        } finally { connection.disconnect(); }
        // pending is set to null so the catch block cannot delete a file that has been handed to
        // the UI thread.
        File ready = pending; pending = null;
        runOnUiThread(() -> {
          // A generation change or a finishing activity deletes the file instead of offering it
          // for saving.
          if (generation != connectionGeneration || isFinishing()) {
            ready.delete(); return;
          }
          pendingDownload = ready; chooseDownloadDestination(filename, mime);
        });
      } catch (Exception ex) {
        if (pending != null) pending.delete();
        runOnUiThread(() -> { downloadBusy = false; notice("Download did not finish. Try again or use your browser."); });
      }
    });
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A device reading is delivered at once. A missing extra produces a notice instead.
    if (request == DEVICE_ACCESS && result == RESULT_OK && data != null) {
      pendingDeviceObservation = data.getStringExtra("deviceObservation");
      if (pendingDeviceObservation != null) deliverDeviceObservation();
      else notice("No device reading was returned. Open Devices to try again.");
      return;
    }
    // Every other result goes to capture and resumes the capability gate, even when it is not a
    // capture request.
    capture.result(request, result);
    capabilities.resume();
    if (request == PICK_FILE) {
      pickerActive = false;
      ValueCallback<Uri[]> callback = upload;
      if (callback != null) {
        upload = null;
        // UploadSelection.parse builds the URI array or null from the picker result, and the page
        // receives it.
        callback.onReceiveValue(UploadSelection.parse(result, data));
      }
      capabilities.finishCapture();
      capabilities.resume();
    }
    if (request == SAVE_FILE && pendingDownload != null) {
      // The slot is freed before the copy starts. The temporary file is deleted in the finally
      // block, or right away if the user cancelled.
      File source = pendingDownload; pendingDownload = null; downloadBusy = false;
      if (result == RESULT_OK && data != null && data.getData() != null) {
        Uri destination = data.getData();
        network.execute(() -> {
          try (InputStream input = new FileInputStream(source);
               OutputStream output = getContentResolver().openOutputStream(destination)) {
            // openOutputStream can return null, which counts as a failed save.
            if (output == null) throw new IOException();
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            runOnUiThread(() -> notice("File saved."));
          } catch (Exception ex) { runOnUiThread(() ->
              notice("The file was not saved. Please download again.")); }
          finally { source.delete(); }
        });
      } else source.delete();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (updater != null) updater.resume();
  }

  @Override protected void onPause() {
    if (updater != null) updater.pause();
    super.onPause();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so getIntent returns the newest one.
    setIntent(intent);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards every permission result to the capability gate and to capture, whichever of them
    // asked.
    capabilities.result(requestCode);
    capture.permissions(requestCode);
    capabilities.resume();
  }

  /**
   * Cancels prompts and advances the generation without erasing stored credentials, so an
   * in-flight sign-in or download discards its result. It also removes the tour dialog's cancel
   * listener before dismissing it, so finishGuide does not run.
   */
  @Override protected void onDestroy() {
    capabilities.cancel();
    capture.cancel();
    invalidateConnection(false);
    ui.removeCallbacksAndMessages(null);
    if (guide != null) { guide.setOnCancelListener(null); guide.dismiss();
      guide = null; }
    if (upload != null) { upload.onReceiveValue(null); upload = null; }
    if (web != null) {
      web.stopLoading();
      if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
      web.destroy(); web = null;
    }
    if (pendingDownload != null) pendingDownload.delete();
    network.shutdownNow();
    super.onDestroy();
  }
}
