/*
 * Offline assistant. Manages the on-device model through LocalModelFile (download with progress,
 * pause, resume, verify, remove) and, once the model is installed, answers prompts with the
 * LiteRT-LM engine. All model and engine work runs on one background thread; busy counts the tasks
 * in flight, and isUpdateBlocked reports it so an automatic update never replaces the app while a
 * download, a verification or an answer is running.
 */
package com.oblavo.liveui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ai.edge.litertlm.Content;
import com.google.ai.edge.litertlm.Conversation;
import com.google.ai.edge.litertlm.ConversationConfig;
import com.google.ai.edge.litertlm.Engine;
import com.google.ai.edge.litertlm.EngineConfig;
import com.google.ai.edge.litertlm.Message;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen is built in onCreate and first filled by refresh(null). Each action goes through run,
 * which raises the shared busy count, gives the task a fresh cancel flag and posts its result text
 * back to refresh on the UI thread. The engine and its conversation are created on the worker
 * during the first answer. closeEngine drops them on the UI thread and queues their closing on the
 * same worker, so it follows any answer in flight. Because the worker has one thread, queued tasks
 * run one at a time in submission order.
 */
public final class LocalAssistantActivity extends Activity {
    /**
     * Static, so isUpdateBlocked needs no instance and counts tasks started by every instance of
     * this activity.
     */
    private static final AtomicInteger busy = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LocalModelFile model;
    /**
     * Replaced for each download or verification; pause sets it so the running task stops at its
     * next chunk.
     */
    private volatile AtomicBoolean cancelled = new AtomicBoolean();
    private Engine engine;
    private Conversation conversation;
    private TextView status;
    private Button download;
    private Button pause;
    private Button verify;
    private Button remove;
    private EditText prompt;
    private Button ask;
    private TextView answer;

    static boolean isUpdateBlocked() {
        return busy.get() > 0;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        model = new LocalModelFile(new File(getFilesDir(), "models"));
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * density);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xfffafaf8);
        scroll.setFitsSystemWindows(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        TextView title = new TextView(this);
        title.setText("Offline assistant");
        title.setTextSize(26);
        title.setTextColor(0xff171717);
        content.addView(title);
        TextView about = new TextView(this);
        about.setText(LocalModelFile.NAME + " runs on this device. Prompts and answers stay here.\nSource: "
            + LocalModelFile.SOURCE);
        about.setTextColor(0xff555555);
        about.setPadding(0, pad / 2, 0, pad / 2);
        content.addView(about);
        status = new TextView(this);
        status.setTextColor(0xff171717);
        // A polite live region lets screen readers announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        download = add(content, "Download model", true, view -> startDownload());
        pause = add(content, "Pause download", false, view -> pause());
        verify = add(content, "Verify model", false, view -> verifyModel());
        remove = add(content, "Remove model", false, view -> removeModel());
        prompt = new EditText(this);
        prompt.setHint("Ask something");
        prompt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        prompt.setTextColor(0xff000000);
        content.addView(prompt, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ask = add(content, "Ask", true, view -> askModel());
        answer = new TextView(this);
        answer.setTextColor(0xff171717);
        answer.setTextIsSelectable(true);
        answer.setPadding(0, pad / 2, 0, 0);
        content.addView(answer);
        setContentView(scroll);
        // Sets the first status text and button states from what is already on disk.
        refresh(null);
    }

    private Button add(LinearLayout parent, String label, boolean primary, View.OnClickListener action) {
        Button button = NativeStyle.button(this, label, primary);
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        parent.addView(button, params);
        return button;
    }

    /**
     * Shows message, or the model's state when message is null, and enables only the actions that
     * fit that state.
     */
    private void refresh(String message) {
        // While a task runs, every action except pause is disabled. The prompt stays editable
        // whenever the model is installed. Remove is also offered for a partial download.
        boolean running = isUpdateBlocked();
        boolean installed = model.installed();
        long saved = model.downloaded();
        download.setText(saved > 0 ? "Resume download" : "Download model");
        download.setEnabled(!running && !installed);
        pause.setEnabled(running && !cancelled.get());
        verify.setEnabled(!running && installed);
        remove.setEnabled(!running && (installed || saved > 0));
        ask.setEnabled(!running && installed);
        prompt.setEnabled(installed);
        if (message != null) status.setText(message);
        else if (installed) status.setText("The model is installed.");
        else if (saved > 0) status.setText("Download paused at " + percent(saved) + ".");
        else status.setText(String.format(Locale.ROOT, "Download the model (%.1f GB) to use the assistant offline.",
            LocalModelFile.SIZE / 1_000_000_000.0));
    }

    /**
     * Share of LocalModelFile.SIZE with one decimal; a quarter of SIZE gives "25.0%". Locale.ROOT
     * keeps the decimal point whatever the device language.
     */
    private static String percent(long bytes) {
        return String.format(Locale.ROOT, "%.1f%%", bytes * 100.0 / LocalModelFile.SIZE);
    }

    /**
     * Runs work on the background thread with the busy count held; failures carrying one of
     * LocalModelFile's user messages are shown as they are, others as a generic hint.
     */
    private void run(String started, Task task) {
        // Counted before refresh so refresh already sees a task running and disables the other
        // actions.
        busy.incrementAndGet();
        // A new flag per task means a pause of an earlier task cannot cancel this one; the task
        // keeps its own reference.
        cancelled = new AtomicBoolean();
        AtomicBoolean flag = cancelled;
        refresh(started);
        worker.execute(() -> {
            String result;
            try {
                result = task.run(flag);
            } catch (Throwable ex) {
                // Any Throwable is caught, so the busy count below is always decremented.
                result = LocalModelFile.isUserMessage(ex.getMessage()) ? ex.getMessage()
                    : "Something went wrong. Please try again.";
            }
            // Decremented before the refresh is posted, so that refresh sees no task running and
            // enables actions again.
            busy.decrementAndGet();
            String message = result;
            // The activity may be destroyed before the task ends; the status is then left alone,
            // but busy has already dropped.
            runOnUiThread(() -> { if (!isDestroyed()) refresh(message); });
        });
    }

    private interface Task { String run(AtomicBoolean cancelled) throws Exception; }

    private void startDownload() {
        run("Starting download…", flag -> {
            // Progress arrives on the worker thread and is posted to the UI thread.
            model.download(flag, (downloaded, verifying) -> runOnUiThread(() -> {
                if (!isDestroyed()) status.setText(verifying ? "Verifying the model…"
                    : "Downloading " + percent(downloaded) + "…");
            }));
            // Reached only when download returns normally; if it throws, run shows its message
            // instead.
            return "The model is installed.";
        });
    }

    private void pause() {
        // The current task's flag stays set, so refresh keeps pause disabled until the next task
        // replaces it.
        cancelled.set(true);
        model.cancel();
        pause.setEnabled(false);
    }

    private void verifyModel() {
        run("Verifying the model…", flag -> model.verify(flag) ? "The model is verified."
            : "Model verification failed. Please download again.");
    }

    private void removeModel() {
        // Its closing job is queued before the delete task, so the engine built from the model
        // file is closed before the file is removed.
        closeEngine();
        run("Removing the model…", flag -> { model.delete(); return "The model was removed."; });
    }

    /**
     * Loads the engine on first use. Where its native library cannot load on this device, the
     * screen says so and the model actions stay available.
     */
    private void askModel() {
        String text = prompt.getText().toString().trim();
        // An empty prompt starts no task and leaves the busy count unchanged.
        if (text.isEmpty()) { status.setText("Type a question first."); return; }
        answer.setText("");
        run("Thinking…", flag -> {
            String reply;
            try {
                if (engine == null) {
                    // Assigned to engine only after initialize succeeds, so a failed start leaves
                    // engine null and the next question tries again.
                    Engine created = new Engine(new EngineConfig(model.model().getPath()));
                    created.initialize();
                    engine = created;
                    // One conversation is reused, so later prompts continue it until the engine is
                    // closed.
                    conversation = engine.createConversation(new ConversationConfig());
                }
                Message message = conversation.sendMessage(text);
                StringBuilder out = new StringBuilder();
                for (Content part : message.getContents().getContents()) {
                    // Only text parts are kept; other content kinds are dropped.
                    if (part instanceof Content.Text) out.append(((Content.Text) part).getText());
                }
                reply = out.toString();
            } catch (Throwable unavailable) {
                return "The offline engine cannot run on this device.";
            }
            // Posted before run posts its refresh, so the answer text appears first and the status
            // line follows.
            runOnUiThread(() -> answer.setText(reply));
            return "The model is installed.";
        });
    }

    private void closeEngine() {
        // Nulling the fields here makes the next question build a new engine; the old objects are
        // closed on the worker after any running answer.
        Conversation oldConversation = conversation;
        Engine oldEngine = engine;
        conversation = null;
        engine = null;
        worker.execute(() -> {
            try {
                if (oldConversation != null) oldConversation.close();
                if (oldEngine != null) oldEngine.close();
            } catch (Throwable ignored) {}
        });
    }

    @Override protected void onDestroy() {
        // Stops a running download or verification before the worker is shut down; shutdown lets
        // queued tasks, including the engine closing, finish.
        pause();
        closeEngine();
        worker.shutdown();
        super.onDestroy();
    }
}
