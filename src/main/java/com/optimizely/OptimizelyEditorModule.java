/*
 * Drives the live editor and preview flows for an Optimizely instance and is kept as a
 * process-wide singleton. initialize builds the screenshot helper and the preview manager from the
 * current view module. setupEditMode opens an OptimizelySocket and registers the message
 * listeners; setupPreviewMode prepares a log buffer and class loading without a socket. sendMap,
 * sendObjectImmediate and socketBatchEnd check the socket and treat an IllegalStateException as a
 * closed socket that stops Optimizely. Activity callbacks show or hide the floating button and
 * pass launch intents to the short-link handler.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Core.OptimizelyUtils;
import com.optimizely.Network.OptimizelyScreenshot;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Network.Socket.Listeners.AssetListener;
import com.optimizely.Network.Socket.Listeners.ChangeVariationListener;
import com.optimizely.Network.Socket.Listeners.CodeBlockListener;
import com.optimizely.Network.Socket.Listeners.DeviceInfoListener;
import com.optimizely.Network.Socket.Listeners.EditorClearChangesListener;
import com.optimizely.Network.Socket.Listeners.EditorDisconnectedListener;
import com.optimizely.Network.Socket.Listeners.FontsListener;
import com.optimizely.Network.Socket.Listeners.NoOpListener;
import com.optimizely.Network.Socket.Listeners.RegisterCodeBlockListener;
import com.optimizely.Network.Socket.Listeners.RegisterVariableListener;
import com.optimizely.Network.Socket.Listeners.ScreenshotListener;
import com.optimizely.Network.Socket.Listeners.StartPreviewListener;
import com.optimizely.Network.Socket.Listeners.VariableListener;
import com.optimizely.Network.Socket.Listeners.ViewListener;
import com.optimizely.Network.Socket.Listeners.ViewPropertyListener;
import com.optimizely.Network.Socket.Listeners.ViewsHierarchyListener;
import com.optimizely.Preview.OptimizelyPreview;
import com.optimizely.Preview.PreviewFloatingActionButton;
import com.optimizely.Preview.ShortLinkHandler;
import com.optimizely.View.EditGestureListener;
import com.optimizely.integration.OptimizelyClassLoaderTask;
import com.optimizely.utils.OptimizelyLogBuffer;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class OptimizelyEditorModule implements EditorModule {

    /**
     * Singleton slot, filled on the first call to sharedInstance(Optimizely).
     */
    static OptimizelyEditorModule sharedInstance;
    OptimizelyPreview previewManager;
    OptimizelyScreenshot screenshot;
    OptimizelySocket socket;
    Optimizely optimizely;
    private ViewModule viewModule;

    public void launchPreviewActivity(final PendingIntent pendingIntent) {
        previewManager.setPreviewPendingIntent(pendingIntent);

        // The pending intent is stored first, and the runnable posted to the main Looper then
        // calls startPreviewActivity on the UI thread, whatever thread this method is called from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getPreviewManager().startPreviewActivity();
            }
        });
    }

    /**
     * Constructor for this internal class, do not use. Use sharedInstance.
     *
     * @param optimizely The sharedInstance optimizely
     */
    OptimizelyEditorModule(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * Only the first call creates the instance and captures its Optimizely. Later calls register
     * the existing instance on the instance passed in, but leave the stored optimizely field
     * unchanged unless setOptimizely is called.
     */
    static synchronized OptimizelyEditorModule sharedInstance(Optimizely optimizelyInstance) {
        if (sharedInstance == null) {
            sharedInstance = new OptimizelyEditorModule(optimizelyInstance);
        }
        optimizelyInstance.setEditorModule(sharedInstance);
        return sharedInstance;
    }

    private static void setSocketHost(String host) {
        OptimizelySocket.SOCKET_HOSTNAME = host;
    }

    public void setOptimizely(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public ViewModule getViewModule() {
        return viewModule;
    }

    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    /**
     * Initialize the screenshot and preview flow classes based on application state.
     */
    public void initialize(boolean sendPreviewNotification) {
        // With no application set, nothing is built and previewManager and screenshot keep their
        // old values. Methods that use them, such as sendScreenShotToEditor and
        // getPreviewSettings, depend on this branch having run.
        if (optimizely.getApplication() != null) {
            // screenshot is built only when a view module is set, so setViewModule has to come
            // before initialize. OptimizelyPreview receives viewModule even when it is null.
            if (viewModule != null) {
                screenshot = new OptimizelyScreenshot(optimizely, this, viewModule);
            }
            previewManager = new OptimizelyPreview(optimizely, this, viewModule, sendPreviewNotification);
        }
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void start() {
        // Intentional no-op
    }

    /**
     * Sends data to the live editor via a socket.
     *
     * @param rawData The map that you would like sent.
     */
    @Override
    public boolean sendMap(Map<String, Object> rawData) {
        // The result is false when there is no socket or when the send throws
        // NullPointerException.
        boolean success;
        if (socket == null) {
            success = false;
            optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        } else {
            try {
                socket.sendMap(rawData);
                success = true;
            } catch (NullPointerException npe) {
                success = false;
                optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            } catch (IllegalStateException ise) {
                // An IllegalStateException is taken as a socket closed for inactivity. The result
                // stays true, the running mode drops to NORMAL, and Optimizely is stopped.
                success = true;
                optimizely.verboseLog(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app and" +
                        "re-enter edit mode when you're ready to continue editing.");
                optimizely.runningMode = OptimizelyRunningMode.NORMAL;
                optimizely.stopOptimizely();
            }
        }
        return success;
    }

    /**
     * Same null-socket and exception handling as sendMap, applied to socket.sendObjectImmediate
     * with a JsonObject.
     */
    public boolean sendObjectImmediate(JsonObject jsonObject) {
        boolean success;
        if (socket == null) {
            success = false;
            optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        } else {
            try {
                socket.sendObjectImmediate(jsonObject);
                success = true;
            } catch (NullPointerException npe) {
                success = false;
                optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            } catch (IllegalStateException ise) {
                success = true;
                optimizely.verboseLog(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app and" +
                        "re-enter edit mode when you're ready to continue editing.");
                optimizely.runningMode = OptimizelyRunningMode.NORMAL;
                optimizely.stopOptimizely();
            }
        }
        return success;
    }

    @Override
    public void socketBatchBegin() {
        // Unlike the other send methods, this one catches no exception from batchBegin.
        if (socket == null) {
            optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message on null socket");
        } else {
            socket.batchBegin();
        }
    }

    @Override
    public void socketBatchEnd() {
        if (socket == null) {
            optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        } else {
            try {
                // An IOException from batchEnd is only logged. Only the IllegalStateException case
                // below changes the running mode and stops Optimizely.
                socket.batchEnd();
            } catch (IOException e) {
                optimizely.verboseLog(true, "Optimizely Logging", "Error sending messages " + e.getLocalizedMessage());
            } catch (NullPointerException npe) {
                optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            } catch (IllegalStateException ise) {
                optimizely.verboseLog(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app and" +
                        "re-enter edit mode when you're ready to continue editing.");
                optimizely.runningMode = OptimizelyRunningMode.NORMAL;
                optimizely.stopOptimizely();
            }
        }
    }

    /**
     * Starts the floating button, starts the socket, and registers the socket listeners.
     */
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void setupEditMode() {

        // The floating button starts first, then a new socket replaces any earlier one, and every
        // listener is added before startSocket is called.
        PreviewFloatingActionButton.start(optimizely, viewModule, this);

        socket = new OptimizelySocket(optimizely.apiToken, OptimizelyUtils.deviceId(), optimizely);
        // DeviceInfoListener is added for "getAll" whether or not visual experiments are enabled,
        // as are the code block and variable listeners below.
        socket.addListener("getAll", new DeviceInfoListener(optimizely, this));
        if (optimizely.isVisualExperimentsEnabled()) {
            socket.addListener("getAll", new EditorClearChangesListener(optimizely, this, viewModule));
            socket.addListener("getAll", new ViewsHierarchyListener(optimizely, viewModule, this));
            // The "getAll" screenshot listener is skipped when screenshot is null, but the
            // "getScreenshot" listener below is built with whatever screenshot holds.
            if (screenshot != null) {
                socket.addListener("getAll", new ScreenshotListener(screenshot));
            }
            socket.addListener("getView", new ViewListener(optimizely, viewModule, this));
            socket.addListener("setViewProperty", new ViewPropertyListener(optimizely, viewModule));
            socket.addListener("getScreenshot", new ScreenshotListener(screenshot));
            socket.addListener("highlightView", new NoOpListener());
            socket.addListener("getAll", new AssetListener(this, viewModule));
            socket.addListener("getAll", new FontsListener(viewModule));
        }

        socket.addListener("clearChanges", new EditorClearChangesListener(optimizely, this, viewModule));
        // The listener receives the Optimizely instance's codeBlocks and variables collections,
        // the same ones passed to the registration listeners below.
        socket.addListener("changeVariation", new ChangeVariationListener(optimizely, viewModule, optimizely.codeBlocks, optimizely.variables));

        socket.addListener("getAll", new CodeBlockListener(optimizely.codeBlocks));
        socket.addListener("getAll", new VariableListener(optimizely.variables));
        socket.addListener("setCodeTest", new RegisterCodeBlockListener(optimizely.codeBlocks, optimizely));
        socket.addListener("setVariable", new RegisterVariableListener(optimizely.variables, optimizely));
        socket.addListener("startPreview", new StartPreviewListener(optimizely, this));
        socket.addListener("editorDisconnected", new EditorDisconnectedListener(this));

        socket.startSocket();
        // The task runs on the shared thread pool while get() blocks this thread. The
        // editor-enabled event below is sent only after fields and plugins have loaded or the wait
        // has failed.
        final AsyncTask<Void, Void, Void> classLoaderFields = new OptimizelyClassLoaderTask(optimizely)
                .loadFields(true)
                .loadPlugins(true)
                .executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        try {
            classLoaderFields.get();
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or a task exception, the error is reported and setup goes on to send
            // the editor-enabled event.
            optimizely.errorInComponent(false, OptimizelyClassLoaderTask.class.getSimpleName(), e.getClass().getSimpleName(), "Unable to finish class loader task when starting edit mode");
        }

        optimizely.integrationEventsDispatcher.sendOptimizelyEditorEnabled();
    }

    public void tearDownEditMode() {
        if (socket != null) {
            // The field still refers to the stopped socket afterwards, so later send calls reach
            // that socket instead of the null-socket branch.
            socket.stopSocket();
        }
    }

    /**
     * Initializes the log buffer, loads plugins and fields, and starts the floating button.
     */
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void setupPreviewMode() {
        // Every call creates a new log buffer that replaces the one on the Optimizely instance.
        optimizely.logBuffer = new OptimizelyLogBuffer();

        // This task starts before the floating button, so the button is set up while loading runs;
        // get() then waits for loading to finish.
        final AsyncTask<Void, Void, Void> classLoaderPlugins = new OptimizelyClassLoaderTask(optimizely)
                .loadPlugins(true)
                .loadFields(true)
                .executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        PreviewFloatingActionButton.start(optimizely, viewModule, this);

        try {
            classLoaderPlugins.get();
        } catch (InterruptedException | ExecutionException e) {
            optimizely.errorInComponent(false, OptimizelyClassLoaderTask.class.getSimpleName(), e.getClass().getSimpleName(), "Unable to finish class loader task when starting preview");
        }
    }

    /**
     * Responsible for gathering a screenshot of your current view and transmitting the screenshot
     * to the editor.
     */
    @Override
    public void sendScreenShotToEditor() {
        // Uses screenshot directly, so initialize must already have run with a view module set.
        screenshot.sendScreenShotToEditor();
    }

    /**
     * Binds the {@link EditGestureListener} to a view and handles all gestures to control the Live
     * Editor.
     *
     * @param view The View to bind the {@link EditGestureListener} to.
     */
    @Override
    public void enableGesture(View view) {
        if (viewModule != null) {
            // Gestures are bound only when a view module exists; otherwise the view is left
            // unwrapped.
            EditGestureListener.wrap(view, optimizely, this, viewModule);
        }
    }

    public void onActivityCreated(@SuppressWarnings("unused") Activity activity) {
        // Intentional no-op
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PreviewFloatingActionButton.show(activity);
        // Runs on every resume, so the same launching intent is handed to ShortLinkHandler each
        // time the activity comes back.
        ShortLinkHandler.handleStartActivityIntent(activity.getIntent(), optimizely, this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PreviewFloatingActionButton.hide(activity);
    }

    public OptimizelyPreview getPreviewManager() {
        return previewManager;
    }

    public OptimizelySocket getSocket() {
        return socket;
    }

    public OptimizelyScreenshot getScreenshot() {
        return screenshot;
    }

    public Map<String, String> getPreviewSettings() {
        return getPreviewManager().loadPreviewSettings();
    }

    public void replayPreviewSettings() {
        // Existing force-bucketing settings are cleared before the stored preview settings are
        // applied, so only the stored ones take effect. An empty map leaves nothing forced.
        optimizely.getOptimizelyData().clearForceBucketingSettings();
        Map<String, String> devicePreviewSettingsMap = getPreviewSettings();
        for (Map.Entry<String, String> devicePreviewSettingsEntry: devicePreviewSettingsMap.entrySet()) {
            // Each entry's value is passed as the first argument and its key as the second, so an
            // entry mapping "k" to "v" becomes forceVariation("v", "k").
            Optimizely.forceVariation(devicePreviewSettingsEntry.getValue(), devicePreviewSettingsEntry.getKey());
        }
    }
}
