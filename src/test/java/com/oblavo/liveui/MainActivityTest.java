/*
 * Drives MainActivity and the updater through Robolectric against the local stub. It covers
 * sign-in validation and saved credentials, the first-run tour, the account menu, session expiry,
 * downloads, file choosers, and the update flow from offer to install. Helpers find views by text
 * or hint, walk the view tree for the web view, and drain the main looper until a condition holds.
 * The signed-in session and the foreground updater are static, so each test ends by clearing them
 * through reflection, and the next test starts signed out. Two shadow classes fill in platform
 * behaviour that Robolectric lacks when an update APK and its signers are checked.
 */
package com.oblavo.liveui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass public static void startStub() throws Exception {
        Stub.start();
    }

    /** The signed-in session is static and outlives an activity, as in one app process. */
    @After public void endProcess() throws Exception {
        // Both fields are private statics, so reflection is the only way to reset them; passing
        // null as the target works because they are static.
        java.lang.reflect.Field session = MainActivity.class.getDeclaredField("currentSession");
        session.setAccessible(true);
        session.set(null, null);
        // The updater field holds a weak reference, so it is cleared with an empty one rather than
        // with null.
        java.lang.reflect.Field updater = AppUpdater.class.getDeclaredField("foreground");
        updater.setAccessible(true);
        updater.set(null, new java.lang.ref.WeakReference<AppUpdater>(null));
    }

    /**
     * Depth-first search for the first text view whose text, or else hint, equals the string; it
     * returns null when no view in the tree matches.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(((TextView) view).getHint()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Polls up to 200 times, draining the main looper and then sleeping 50 ms each time, so it
     * gives up after about ten seconds. Background work that posts back to the main thread only
     * runs during those idles. The final assertion fails the test if the condition never became
     * true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static MainActivity launch() {
        // setup takes the activity through create, start and resume; the extra idle runs work
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Skips the tour, saves the workspace credentials, launches and waits for the web view. */
    private static MainActivity openWorkspace() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Marking the tour as seen keeps its dialog from covering the workspace.
        app.getSharedPreferences("experience", 0).edit().putBoolean("guide_seen_v1", true).commit();
        // These credentials match the address and account the stub expects in the other tests.
        new CredentialStore(app).save("https://workspace.example/liveui/", "ann", "reading-list");
        MainActivity activity = launch();
        // The web view exists only once the saved credentials have been accepted and the workspace
        // has opened.
        await(() -> web(activity.getWindow().getDecorView()) != null);
        return activity;
    }

    /** Opens the account menu and taps the item at the given index. */
    private static void chooseFromMenu(MainActivity activity, int item) {
        // "···" is the label of the account menu button.
        find(activity.getWindow().getDecorView(), "···").performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Types the credentials, taps Sign in and returns the red status line once it shows. */
    private static String signIn(MainActivity activity, String user, String password) throws Exception {
        View root = activity.getWindow().getDecorView();
        ((EditText) find(root, "Username")).setText(user);
        ((EditText) find(root, "Password")).setText(password);
        find(root, "Sign in").performClick();
        // The Sign in button is disabled while an attempt runs; once it is found enabled again,
        // the attempt has ended.
        await(() -> find(activity.getWindow().getDecorView(), "Sign in") != null
            && find(activity.getWindow().getDecorView(), "Sign in").isEnabled());
        TextView status = find(activity.getWindow().getDecorView(), "Show password");
        ViewGroup form = (ViewGroup) status.getParent();
        // The status line sits two views after "Show password" in the same form; when it is
        // hidden, no error is shown and null is returned.
        TextView line = (TextView) form.getChildAt(form.indexOfChild(status) + 2);
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    /** Adds the text, or else the hint, of each shown text view, in screen order. */
    private static void shownTexts(View view, java.util.List<String> texts) {
        // Hidden views and their whole subtrees are skipped, so only what a user would see is
        // collected.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** stubs/start runs this case and prints what the sign-in screen shows. */
    @Test public void launchShowsSignIn() {
        View root = launch().getWindow().getDecorView();
        assertNotNull(find(root, "Sign in"));
        java.util.List<String> texts = new java.util.ArrayList<>();
        shownTexts(root, texts);
        System.out.println("The sign-in screen shows:\n  " + String.join("\n  ", texts));
    }

    @Test public void signInRejectsBadInputAndWrongPasswordThenSavesGoodCredentials() throws Exception {
        MainActivity activity = launch();
        // The colon in "an:n" makes the input invalid before any password is checked.
        assertEquals("Enter a valid username and password.", signIn(activity, "an:n", "reading-list"));
        assertEquals("Incorrect username or password. Please try again.", signIn(activity, "ann", "wrong"));
        // Neither failed attempt may leave credentials saved.
        assertNull(new CredentialStore(activity).load());
        // A null status line means no error was shown, and the good credentials are then stored.
        assertNull(signIn(activity, "ann", "reading-list"));
        assertEquals("ann", new CredentialStore(activity).load().getString("user"));
    }

    @Test public void restoreSignsInWithSavedCredentialsAndTourCanBeSkipped() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The saved credentials use the workspace address, so launch restores the session instead
        // of showing the sign-in form.
        new CredentialStore(app).save("https://workspace.example/liveui/", "ann", "reading-list");
        MainActivity activity = launch();
        // The automatic update offer may show before or after the tour, so the tour is looked up.
        await(() -> shownDialog("Start with an idea.") != null);
        View page = shownDialog("Start with an idea.").getWindow().getDecorView();
        // Skip records guide_seen_v1, which the assertion below reads, and lets the workspace
        // start opening.
        find(page, "Skip").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("experience", 0).getBoolean("guide_seen_v1", false));
        assertNotNull(find(activity.getWindow().getDecorView(), "Opening workspace"));
    }

    @Test public void credentialsSavedForAnotherAddressAreErased() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Credentials saved for an address other than the workspace are not used; launch shows the
        // sign-in form and erases them.
        new CredentialStore(app).save("https://other.example/liveui/", "ann", "reading-list");
        assertNotNull(find(launch().getWindow().getDecorView(), "Sign in"));
        assertNull(new CredentialStore(app).load());
    }

    @Test public void accountMenuOpensItsScreensAndSignOutErasesTheSavedAccount() throws Exception {
        MainActivity activity = openWorkspace();
        // Menu items 0, 3, 4 and 7 each start something. The recorded value is the component's
        // class name when the intent names one, and its action otherwise.
        String[] started = new String[4];
        int[] items = {0, 3, 4, 7};
        for (int i = 0; i < items.length; i++) {
            chooseFromMenu(activity, items[i]);
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            started[i] = next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
        }
        // In menu order: the local assistant, a view intent, a share chooser, and the image
        // viewer.
        assertEquals("com.oblavo.liveui.LocalAssistantActivity|android.intent.action.VIEW|"
            + "android.intent.action.CHOOSER|com.oblavo.liveui.ImageViewerActivity", String.join("|", started));
        // Item 5 asks for confirmation first; its positive button signs out.
        chooseFromMenu(activity, 5);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Signing out erases the stored account and removes the web view.
        assertNull(new CredentialStore(activity).load());
        assertNull(web(activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first search for the first WebView in the tree, or null when none is present.
     */
    private static android.webkit.WebView web(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = web(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void workspaceLoadsEndpointAndExpiredSessionOffersSignInAgain() throws Exception {
        MainActivity activity = openWorkspace();
        android.webkit.WebView web = web(activity.getWindow().getDecorView());
        // The workspace address saved in openWorkspace is loaded as given.
        assertEquals("https://workspace.example/liveui/", shadowOf(web).getLastLoadedUrl());
        // A minimal main-frame GET for the workspace address, just enough for the client's HTTP
        // error callback.
        android.webkit.WebResourceRequest main = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://workspace.example/liveui/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
        // A 401 on the main frame is what ends the session in this test.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, main,
            new android.webkit.WebResourceResponse("text/plain", "utf-8", 401, "Unauthorized", java.util.Map.of(), null));
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Your session has expired. Please sign in again."));
        assertNotNull(find(root, "Sign in again"));
        find(root, "···").performClick();
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // After expiry, the account menu still offers ten entries.
        assertEquals(10, menu.getListView().getAdapter().getCount());
    }

    @Test public void sameOriginDownloadIsFetchedWithCredentialsAndOfferedForSaving() throws Exception {
        MainActivity activity = openWorkspace();
        android.webkit.WebView web = web(activity.getWindow().getDecorView());
        // The download comes from the same origin as the workspace. The app is expected to fetch
        // it itself and then ask where to save it.
        shadowOf(web).getDownloadListener().onDownloadStart("https://workspace.example/liveui/files/notes.txt",
            "UlemiMobile/1", "attachment; filename=\"notes.txt\"", "text/plain", 30);
        await(() -> {
            android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
            // Peeking leaves the intent queued, so getNextStartedActivity below can still take it.
            return next != null && android.content.Intent.ACTION_CREATE_DOCUMENT.equals(next.getAction());
        });
        android.content.Intent save = shadowOf(activity).getNextStartedActivity();
        // The file name from Content-Disposition becomes the suggested document title.
        assertEquals("notes.txt", save.getStringExtra(android.content.Intent.EXTRA_TITLE));
        File target = new File(activity.getCacheDir(), "saved.txt");
        // Clearing old toasts makes the wait below see only the toast from this save.
        org.robolectric.shadows.ShadowToast.reset();
        // Returning a file URI as the chosen location makes the app write the fetched bytes there.
        shadowOf(activity).receiveResult(save, android.app.Activity.RESULT_OK,
            new android.content.Intent().setData(android.net.Uri.fromFile(target)));
        await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertEquals("File saved.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The saved bytes must equal what the stub serves for notes.txt.
        assertEquals("Reading list\n- finished books\n",
            new String(java.nio.file.Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    /**
     * File-chooser parameters for one accept type and a capture flag, in single-file open mode.
     * createIntent returns null, so the app must build its own intent.
     */
    private static android.webkit.WebChromeClient.FileChooserParams chooser(boolean capture, String type) {
        return new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public android.content.Intent createIntent() { return null; }
        };
    }

    @Test public void fileChoosersUseTheCameraForImageCaptureAndThePickerOtherwise() throws Exception {
        // Camera permission is granted before launch, so an image request with capture enabled
        // goes straight to the camera.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity activity = openWorkspace();
        android.webkit.WebView web = web(activity.getWindow().getDecorView());
        android.net.Uri[][] answer = new android.net.Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answer[0] = uris, chooser(true, "image/*"));
        android.content.Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app creates a cache file named with the ulemi-capture- prefix before starting the
        // camera. Writing three bytes into it plays the part of the camera app filling it.
        File[] photos = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("ulemi-capture-"));
        java.nio.file.Files.write(photos[0].toPath(), new byte[] {1, 2, 3});
        // The camera returns no data intent; the app answers the page with a content URI under its
        // own file provider authority.
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertEquals("com.example.liveui.files", answer[0][0].getAuthority());

        // Without capture and with a text type, the document picker is used instead.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answer[0] = uris, chooser(false, "text/plain"));
        android.content.Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
            new android.content.Intent().setData(android.net.Uri.parse("file:///etc/passwd")));
        // A file URI returned by the picker is not passed on, so the page receives null.
        assertNull(answer[0]);
    }

    /** Robolectric cannot map an APK into memory to check its signing block, so it is read instead. */
    @org.robolectric.annotation.Implements(android.os.incremental.IncrementalManager.class)
    public static class ReadApkWhole {
        @org.robolectric.annotation.Implementation
        protected static boolean isIncrementalFileFd(java.io.FileDescriptor descriptor) {
            // Reporting every descriptor as incremental makes the platform read the archive rather
            // than map it.
            return true;
        }
    }

    /** Robolectric reads an archive's signatures but leaves signingInfo empty; this fills it. */
    @org.robolectric.annotation.Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveSigners extends org.robolectric.shadows.ShadowApplicationPackageManager {
        @org.robolectric.annotation.Implementation @Override
        protected android.content.pm.PackageInfo getPackageArchiveInfo(String path, int flags) {
            // GET_SIGNATURES is added to whatever the caller asked for, so signatures are read
            // even when only signingInfo was requested; they are then copied into signingInfo.
            android.content.pm.PackageInfo info =
                super.getPackageArchiveInfo(path, flags | android.content.pm.PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null) info.signingInfo = signedBy(info.signatures);
            return info;
        }
    }

    /** Lets the app install packages and gives it the stub's certificate as its signer. */
    private static void allowInstallsSignedByTheStub(android.app.Application app) throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(
            new android.content.pm.Signature(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("target/stubs/server.cer"))));
    }

    /**
     * Fills the signature list of a new SigningInfo through Robolectric's shadow.
     */
    private static android.content.pm.SigningInfo signedBy(android.content.pm.Signature... signers) {
        android.content.pm.SigningInfo info = new android.content.pm.SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }

    @Test @org.robolectric.annotation.Config(shadows = {ReadApkWhole.class, ArchiveSigners.class})
    public void updateIsOfferedOnAMeteredNetworkDownloadedVerifiedAndInstalled() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        allowInstallsSignedByTheStub(app);
        // A check made just now holds back the automatic one, so the offer comes from the menu's.
        AppUpdater.prefs(app).edit().putLong("last_check", System.currentTimeMillis()).commit();
        MainActivity activity = openWorkspace();
        // Item 6 is the manual update check; its offer is accepted, and then the install is
        // started.
        chooseFromMenu(activity, 6);
        clickWhenShown("Ulemi 1.2 is available", "Download now");
        clickWhenShown("Update ready", "Update now");
        android.content.SharedPreferences updates = AppUpdater.prefs(app);
        // A committed status means the install session was handed to the installer.
        await(() -> "committed".equals(updates.getString("install_status", "")));
        // Robolectric's installer drops its result extras, so they are added to the app's own intent.
        int session = updates.getInt("session_id", -1);
        // FLAG_NO_CREATE makes getBroadcast return null until the app has created this pending
        // intent, so the wait below lasts until it exists. The session id is its request code.
        java.util.function.Supplier<android.app.PendingIntent> pending = () -> android.app.PendingIntent.getBroadcast(app, session,
            new android.content.Intent(app, UpdateInstallReceiver.class).setAction(AppUpdater.ACTION),
            android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
        await(() -> pending.get() != null);
        // Copies the intent the app saved and adds the session id and a success status.
        android.content.Intent result = new android.content.Intent(shadowOf(pending.get()).getSavedIntent())
            .putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS);
        // The same result carrying a different session token leaves the status at committed, so a
        // result that does not match the saved attempt is ignored.
        app.sendBroadcast(new android.content.Intent(result).putExtra("ulemi_session_token", "another attempt"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("committed", updates.getString("install_status", ""));
        app.sendBroadcast(result);
        // The unaltered result moves the status to installed.
        await(() -> "installed".equals(updates.getString("install_status", "")));
    }

    /** The periodic check downloads on Wi-Fi while the app is hidden; the install waits for the idle assistant. */
    @Test @org.robolectric.annotation.Config(shadows = {ReadApkWhole.class, ArchiveSigners.class})
    public void periodicCheckDownloadsAndTheInstallJobWaitsWhileTheAssistantIsBusy() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        allowInstallsSignedByTheStub(app);
        // An active Wi-Fi connection lets the periodic check download without asking.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The process is reported as cached, meaning the app is not in the foreground.
        android.app.ActivityManager.RunningAppProcessInfo hidden = new android.app.ActivityManager.RunningAppProcessInfo();
        hidden.pid = android.os.Process.myPid();
        hidden.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.List.of(hidden));
        // The assistant's private static counter is raised to mark it busy. The finally block
        // lowers it again even if an assertion fails, so later tests see it idle.
        java.lang.reflect.Field busy = LocalAssistantActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicInteger) busy.get(null)).incrementAndGet();
        android.content.SharedPreferences updates = AppUpdater.prefs(app);
        try {
            runJob(AppUpdater.JOB);
            // The update is downloaded and announced, and an install job is queued, but no install
            // has started while the assistant is busy.
            assertNotNull(updates.getString("ready", null));
            assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(AppUpdater.NOTICE));
            assertNotNull(app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(AppUpdater.INSTALL_JOB));
            assertEquals("", updates.getString("install_status", ""));
        } finally {
            ((java.util.concurrent.atomic.AtomicInteger) busy.get(null)).decrementAndGet();
        }
        // With the counter back to zero, the queued install job commits the session.
        runJob(AppUpdater.INSTALL_JOB);
        assertEquals("committed", updates.getString("install_status", ""));
    }

    private static void runJob(int id) throws Exception {
        // The job service is created directly and handed job parameters that carry only the job
        // id.
        UpdateJobService service = Robolectric.buildService(UpdateJobService.class).create().get();
        // onStartJob must return true, meaning the work continues elsewhere; the wait then lasts
        // until the service calls jobFinished.
        assertTrue(service.onStartJob(new android.app.job.JobParameters(null, null, id, null, null, null, 0,
            false, false, false, null, null, null)));
        await(() -> shadowOf(service).getIsJobFinished());
    }

    /** The dialog on screen that shows the text, or null. */
    private static android.app.Dialog shownDialog(String text) {
        // getShownDialogs can include dialogs that were since dismissed, so only those still
        // showing and containing the text are considered.
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
            && find(dialog.getWindow().getDecorView(), text) != null).findFirst().orElse(null);
    }

    /**
     * Waits for the titled dialog, checks the label of its positive button, then taps it.
     */
    private static void clickWhenShown(String title, String button) throws Exception {
        await(() -> shownDialog(title) != null);
        Thread.sleep(200); // lets the check that showed the dialog finish
        android.widget.Button positive = ((android.app.AlertDialog) shownDialog(title))
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(button, positive.getText().toString());
        positive.performClick();
    }
}
