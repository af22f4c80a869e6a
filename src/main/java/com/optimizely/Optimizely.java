/*
 * Holds the process-wide SDK instance and drives its startup. startOptimizelyInstance splits the
 * API token, stores the project id, loads the optional view and editor modules through
 * class-loader tasks and builds the network, event and audience components. It then loads the
 * local data file and fetches the remote one, and the fetch callback finishes in continueStart.
 * Start state goes from NOT_STARTED through STARTING to STARTED or STOPPED, while RESTARTING
 * reuses the components already built and only reloads data. A Handler timer downloads the data
 * file again while the app is in the foreground, and flushing of events and logs is handed to
 * OptlyIoService through intents started on the stored context.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.optimizely.Audiences.DimensionsEvaluatorFactory;
import com.optimizely.Audiences.OptimizelyAttributesManager;
import com.optimizely.Audiences.OptimizelyAudiencesManager;
import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.Core.OptimizelyBucketing;
import com.optimizely.Core.OptimizelyData;
import com.optimizely.Core.OptimizelyLifecycleCallbacks;
import com.optimizely.Core.OptimizelySegmentsManager;
import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.Core.OptimizelyUtils;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.LogAndEvent.OptimizelyDataStore;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyLogManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric;
import com.optimizely.LogAndEvent.Result;
import com.optimizely.Network.LoggingInterceptor;
import com.optimizely.Network.OptimizelyDownloader;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Network.OptimizelyPreRunActions;
import com.optimizely.Variable.OptimizelyVariables;
import com.optimizely.crashreporting.OptimizelyUncaughtExceptionHandler;
import com.optimizely.integration.IntegrationEventsDispatcher;
import com.optimizely.integration.OptimizelyClassLoaderTask;
import com.optimizely.integration.OptimizelyEventListener;
import com.optimizely.integration.OptimizelyExperimentData;
import com.optimizely.integration.PluginRegistry;
import com.optimizely.utils.OptimizelyLogBuffer;
import com.optimizely.utils.OptimizelySDKVerifier;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;
import com.optimizely.utils.VersionResolver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * The {@code Optimizely} class is to build an instance of Optimizely object
 * It provides function to initialize and run Optimizely
 */
public class Optimizely implements OptimizelyIo {

    /**
     * Besides logcat, logError and logDebug write to this logger, but only when isRoboUnitTest
     * reports a Robolectric run.
     */
    private static Logger logger = Logger.getLogger("Optimizely Logging");

    /**
     * Static, so it applies to every instance. When true, initializeSubComponentsAndSetDefaults
     * starts the uncaught exception handler.
     */
    private static boolean enableUncaughtExceptionHandler = true;

    /**
     * Cached by instanceGetUserId after the first lookup. Start clears it, together with the
     * stored random id, when the data reports an attempt to force bucketing.
     */
    String userId;

    /**
     * Gates dispatchEvents only. The static sendEvents flushes regardless of this flag.
     */
    boolean automaticEventSending = true;

    /**
     * Created lazily by startNetworkTimer with new Handler(), so it posts to the looper of the
     * thread that first starts the timer. stopOptimizely empties its queue.
     */
    private Handler dataDownloadHandler;

    // a period of time after which project data is automatically downloaded. Value is in ms. Set to zero to disable auto refresh
    private long dataFileDownloadInterval = 1000 * 60 * 2;

    private int networkTimeout = 2000;

    /**
     * When true, dispatchEvents also calls refreshExperiments if it runs while the app is not in
     * the foreground in NORMAL mode.
     */
    private boolean shouldReloadExperimentsOnForegrounding = true;

    /**
     * A change from false to true starts the download timer, and the timer reposts itself only
     * while this is true.
     */
    private boolean appInForeground = false;

    /**
     * Only takes effect through isEditGestureEnabled, which also requires that the app is not an
     * app-store build.
     */
    private boolean editGestureEnabled = false;

    private boolean visualExperiments = true;

    /**
     * When false, verboseLog prints nothing unless the running mode is PREVIEW. Its value is also
     * written to storage at start.
     */
    boolean verboseLogging;

    private boolean eventRecordingEnabled = true;

    /**
     * When true, start skips the pre-run endpoint check that can cancel startup.
     */
    private boolean disableKillSwitch = false;

    private boolean isRestarting = false;

    /**
     * Passed to editorModule.initialize during first-time setup.
     */
    private boolean showFloatingButton = true;

    /**
     * NORMAL enables time-series metrics, main event flushing and timer downloads. PREVIEW forces
     * the data download onto the main thread and enables verbose output. EDIT sets up the editor
     * instead of loading data.
     */
    OptimizelyRunningMode runningMode = OptimizelyRunningMode.NORMAL;

    /**
     * isActive treats every state except NOT_STARTED and STOPPED as active.
     * startOptimizelyInstance only does work from NOT_STARTED or RESTARTING.
     */
    OptimizelyStartState startState = OptimizelyStartState.NOT_STARTED;

    /**
     * The second part of the API token, set by startOptimizelyInstance. getProjectId falls back to
     * an empty string while it is null.
     */
    String projectId;

    /**
     * The full, unsplit token passed to start.
     */
    String apiToken;

    /**
     * If set before first start, it is added as an OkHttp interceptor and a DUMP_NETWORK flag is
     * stored.
     */
    private LoggingInterceptor networkDebugger;

    /**
     * If still null at first start, it is built with HTTP/2 and HTTP/1.1 before the view module
     * receives it.
     */
    OkHttpClient httpClient;
    OptimizelyData data;
    OptimizelyEventsManager eventsManager;
    OptimizelySegmentsManager segmentsManager;
    OptimizelyAttributesManager attributesManager;
    OptimizelyAudiencesManager audiencesManager;
    OptimizelyCodeBlocks codeBlocks;
    OptimizelyVariables variables;
    public Application application;
    OptimizelyDownloader cdnDownloader;
    /**
     * Set to the Application by startOptimizelyInstance. Every service intent in this class is
     * started on it.
     */
    Context context;
    OptimizelyTimeSeriesEventsManager tsEventsManager;
    IntegrationEventsDispatcher integrationEventsDispatcher;
    private PluginRegistry pluginRegistry;

    private OptimizelyBucketing bucketing;
    OptimizelyLogManager logManager;
    /**
     * Null-checked before each use in trackGoal and verboseLog.
     */
    OptimizelyLogBuffer logBuffer;
    /**
     * One store shared by the time-series, event and log managers created in
     * initializeSubComponentsAndSetDefaults.
     */
    OptimizelyDataStore sharedDataStore;
    /**
     * Registered once on the first full start and unregistered by stopOptimizely.
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Lazily created by sharedInstance(), which every static entry point uses.
     */
    static Optimizely sharedInstance;

    /**
     * Stays null when no editor module is supplied through setEditorModule. Every use in this
     * class is null-checked.
     */
    EditorModule editorModule;

    /**
     * Supplied through setViewModule. Injection and linking are skipped while it is null.
     */
    ViewModule viewModule;

    /**
     * RESTARTING lets startOptimizelyInstance skip module injection and component setup and only
     * reload data.
     */
    public enum OptimizelyStartState {
        NOT_STARTED,
        STARTING,
        STARTED,
        STOPPED,
        RESTARTING;
    }

    /**
     * Builds only the parts that need no Context. Bucketing comes first because OptimizelyData is
     * constructed with it.
     */
    Optimizely() {
        bucketing = new OptimizelyBucketing(this);
        data = new OptimizelyData(this, bucketing);
        codeBlocks = new OptimizelyCodeBlocks(this);
        variables = new OptimizelyVariables(this);
        integrationEventsDispatcher = new IntegrationEventsDispatcher(this);
        pluginRegistry = new PluginRegistry(this);
    }

    /**
     * Flushes time-series events and logs whenever a context exists, and main events only in
     * NORMAL mode with an events manager. Unlike dispatchEvents, it ignores automaticEventSending
     * and the STOPPED state.
     */
    public static void sendEvents() {
        Optimizely mainInstance = sharedInstance();
        Context context = mainInstance.getCurrentContext();
        if (context != null) {
            context.startService(OptlyIoService.getFlushTsEventsIntent(context));
            context.startService(OptlyIoService.getFlushLogsIntent(context));
            if (getRunningMode() == OptimizelyRunningMode.NORMAL && mainInstance.eventsManager != null) {
                context.startService(OptlyIoService.getFlushEventsIntent(context));
            }
        }
    }

    /**
     * Goes through sharedInstance(), so calling it before start creates the instance in NORMAL
     * mode.
     */
    public static OptimizelyRunningMode getRunningMode() {
        return sharedInstance().runningMode;
    }

    public void setRunningMode(OptimizelyRunningMode runningMode) {
        this.runningMode = runningMode;
    }

    /**
     * Like getRunningMode, this creates the shared instance if none exists yet.
     */
    public static OptimizelyStartState getStartState() {
        return sharedInstance().startState;
    }

    public void setStartState(OptimizelyStartState state) {
        this.startState = state;
    }

    /**
     * Synchronized so two threads making the first call concurrently cannot each create and
     * publish their own instance.
     */
    static synchronized Optimizely sharedInstance() {
        if (sharedInstance != null) {
            return sharedInstance;
        } else {
            sharedInstance = new Optimizely();
            return sharedInstance;
        }
    }

    /**
     * Passes true for downloadOnMainThread, so the local and remote data loads run on the main
     * thread whatever the mode.
     */
    public static void startOptimizelyWithAPIToken(String apiToken, Application application) {
        sharedInstance().startOptimizelyInstance(apiToken, application, true);
    }

    /**
     * Returns a Map of Experiment ID String to OptimizelyExperimentData for all experiments
     * that have been visited at any point in this app's history.
     * @return Map of String to OptimizelyExperimentData objects.
     */
    public static Map<String, OptimizelyExperimentData> getVisitedExperiments() {
        // Returns an empty map when no data exists. Otherwise it keeps experiments that were ever
        // visited and whose state is not the disabled state string.
        HashMap<String, OptimizelyExperimentData> visitedStates = new HashMap<>();

        OptimizelyData data = Optimizely.sharedInstance().getOptimizelyData();

        if (data != null) {
            for (String experimentId : data.getExperimentsById().keySet()) {
                OptimizelyExperiment experiment = data.getExperimentsById().get(experimentId);

                if (experiment != null) {
                    OptimizelyExperimentData experimentData = IntegrationEventsDispatcher.getStateForExperiment(data, experiment);

                    if (experimentData.visitedEver && !experimentData.state.equals("optimizelyExperimentDataStateDisabled")) {
                        visitedStates.put(experimentId, experimentData);
                    }
                }
            }
        }

        return visitedStates;
    }

    /**
     * Only honoured in NORMAL or PREVIEW mode and before start or during a restart. In any other
     * case the call is silently ignored.
     */
    public static void forceVariation(String variationId, String experimentId) {

        if ((sharedInstance().runningMode == OptimizelyRunningMode.NORMAL ||
                sharedInstance().runningMode == OptimizelyRunningMode.PREVIEW) &&
                (sharedInstance().startState == OptimizelyStartState.NOT_STARTED ||
                        sharedInstance().startState == OptimizelyStartState.RESTARTING)) {

            sharedInstance().data.forceVariationForExperiment(variationId, experimentId);
        }
    }

    public static OptimizelyCodeBlocks.OptimizelyCodeBlockBuilder codeBlock(String codeBlockName) {

        return sharedInstance().getOptimizelyCodeBlocks().blockBuilder(codeBlockName);
    }

    /**
     * Set a custom tag to be sent along with visitor event data to Optimizely.
     * @param key A tag key
     * @param value A tag value.
     */
    public static void setCustomTag(String key, String value) {
        // The tag is dropped without notice when the data object is null.
        Optimizely mainInstance = sharedInstance();

        if (mainInstance.data != null) {
            mainInstance.data.setCustomTag(key, value);
        }
    }

    public static void refreshExperiments() {
        Optimizely mainInstance = sharedInstance();

        if (mainInstance.data != null) {
            mainInstance.data.reloadData();
        }
    }

    /**
     * Assumes integrationEventsDispatcher exists, which the constructor guarantees for every
     * instance.
     */
    public static void addOptimizelyEventListener(OptimizelyEventListener listener) {
        Optimizely mainInstance = sharedInstance();

        mainInstance.integrationEventsDispatcher.addListener(listener);
    }

    private static void logError(String txt) {
        Log.e("Optimizely Logging", txt);
        // Logcat always receives the message. The java.util.logging copy is written only under
        // Robolectric.
        if (isRoboUnitTest()) {
            logger.log(Level.SEVERE, txt);
        }
    }

    private static void logDebug(String txt) {
        Log.d("Optimizely Logging", txt);
        if (isRoboUnitTest()) {
            logger.log(Level.INFO, txt);
        }
    }

    /**
     * isRoboTest holds the cached answer and checkedForRobo marks that the single lookup has
     * already happened.
     */
    private static boolean isRoboTest = false;
    private static boolean checkedForRobo = false;

    /**
     * Looks up the Robolectric class once with initialize=false, so none of its static code runs,
     * and reuses the cached answer on later calls.
     */
    static boolean isRoboUnitTest() {
        if (checkedForRobo) {
            return isRoboTest;
        }
        else {
            try {
                Class.forName("org.robolectric.Robolectric", false, ClassLoader.getSystemClassLoader());
                isRoboTest = true;
            } catch (ClassNotFoundException e) {
                isRoboTest = false;
            }

            checkedForRobo = true;
            return isRoboTest;
        }
    }

    public static boolean getAppInForeground() {
        return sharedInstance().appInForeground;
    }

    /**
     * Only a change from background to foreground starts the timer, so repeated true calls do not
     * post extra timer runnables.
     */
    public static void setAppInForeground(boolean appInForeground) {
        Optimizely mainInstance = sharedInstance();

        if (mainInstance.appInForeground == false && appInForeground) {
            mainInstance.startNetworkTimer();
        }
        mainInstance.appInForeground = appInForeground;
    }

    public static String getUserId(Context context) {
        return sharedInstance().instanceGetUserId(context);
    }

    public OptimizelyLogManager getLogManager() {
        return logManager;
    }

    public OptimizelyCodeBlocks getOptimizelyCodeBlocks() {
        return codeBlocks;
    }

    public OptimizelyVariables getOptimizelyVariables() {
        return variables;
    }

    /**
     * Builds "[component] text" from the format and args. For example, component "Net", logLine
     * "code %d" and args 5 give "[Net] code 5". While active, this message goes to the log manager
     * and, in NORMAL mode, an ERROR_OCCURRED metric is sent. The console line is prefixed with
     * "(ERROR) ".
     */
    public void errorInComponent (boolean isFatal, String componentName, String exceptionMessage, String logLine, Object... args) {

        String message = String.format("[%1$s] %2$s", componentName, String.format(logLine, args));

        if (isActive()) {
            if (this.logManager != null) {
                Intent intent = logManager.log(exceptionMessage, message, isFatal);

                if (intent != null) {
                    this.context.startService(intent);
                }
            }
            if (this.runningMode == OptimizelyRunningMode.NORMAL) {
                Intent intent = tsEventsManager.buildTsEventIntent(OptimizelyTimeSeriesMetric.ERROR_OCCURRED);

                if (intent != null) {
                    context.startService(intent);
                }
            }
        }

        // The raw logLine and args are passed on so verboseLog formats them itself. This runs even
        // when the SDK is not active.
        verboseLog(true, componentName, "(ERROR) " + logLine, args);
    }

    /**
     * The formatted goal goes to the log buffer when one exists and is echoed as a debug line when
     * verbose.
     */
    public void trackGoal (String componentName, String logLine, Object... args) {
        String goal = String.format(logLine, args);

        if (this.logBuffer != null) {
            this.logBuffer.goal(String.format("[%s] %s", componentName, goal));
        }

        verboseLog(false, componentName, logLine, args);
    }

    public void verboseLog(String componentName, String logLine, Object... args) {
        verboseLog(false, componentName, logLine, args);
    }

    /**
     * Formats the args first and then wraps the result as "[component] message". Error messages
     * also go to the log buffer, while debug messages go only to logcat.
     */
    public void verboseLog (boolean error, String componentName, String logLine, Object... args) {
        if (verboseLogging || getRunningMode() == OptimizelyRunningMode.PREVIEW) {
            String message = String.format(logLine, args);
            message = String.format("[%1$s] %2$s", componentName, message);
            if (error) {
                logError(message);

                if (this.logBuffer != null) {
                    this.logBuffer.error(message);
                }
            }
            else {
                logDebug(message);
            }
        }
    }

    /**
     * Returns true when a restart finishes, when a first start has been scheduled (the download
     * result arrives later in continueStart), or when the SDK is already STARTING, STARTED or
     * STOPPED, in which case nothing happens. Returns false for an unsupported API level, an
     * invalid token, a kill-switch cancel or a crash-disabled version.
     */
    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected boolean startOptimizelyInstance(String apiToken, Application application, boolean downloadOnMainThread) {

        boolean success = false;

        this.application = application;
        this.context = application;

        if (!isAndroidSDKSupported()) {
            Log.e("Optimizely Logging", "Not initializing OptimizelySDK as this Android API Version is not supported.");
        }
        else if (startState == OptimizelyStartState.NOT_STARTED || startState == OptimizelyStartState.RESTARTING) {

            // The token must split into exactly two parts. For example, "abc~123" gives project id
            // "123". "abc~" splits to one part because Java drops trailing empty strings, so that
            // token is rejected.
            String[] components = apiToken.split("~");
            if (validateOptimizelyInstall(components)) {
                this.apiToken = apiToken;
                this.projectId = components[1];
                OptimizelyStorage storage = OptimizelyStorageFactory.getStorageInstance(context);
                storage.putBoolean("com.optimizely.VERBOSE_LOGGING", this.verboseLogging);
                storage.putString("com.optimizely.PROJECT_ID", this.projectId);

                // This order matters on first start: both modules must be loaded and linked before
                // initializeSubComponentsAndSetDefaults calls their initialize methods.
                if (startState != OptimizelyStartState.RESTARTING) {
                    injectViewModule();
                    injectEditorModule();
                    linkModules();
                    initializeSubComponentsAndSetDefaults();
                }

                // Preview settings are replayed for both the restart path and the first-start
                // path.
                if (runningMode == OptimizelyRunningMode.PREVIEW && editorModule != null) {
                    editorModule.replayPreviewSettings();
                }
                
                // A restart reloads data and re-enters the current mode synchronously, becoming
                // STARTED without waiting for any download.
                if (startState == OptimizelyStartState.RESTARTING) {
                    data.reloadData();

                    if (runningMode == OptimizelyRunningMode.EDIT && editorModule != null) {

                        editorModule.setupEditMode();
                    }
                    else if (runningMode == OptimizelyRunningMode.PREVIEW && editorModule != null) {
                        editorModule.setupPreviewMode();
                    }

                    startState = OptimizelyStartState.STARTED;
                    success = true;
                }
                else {
                    // Stays STARTING until continueStart moves it to STARTED or stopOptimizely
                    // moves it to STOPPED.
                    startState = OptimizelyStartState.STARTING;

                    this.lifecycleCallbacks = new OptimizelyLifecycleCallbacks(this, editorModule, viewModule);
                    application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);

                    if (!OptimizelyUtils.isAppStoreApp(application))
                        OptimizelySDKVerifier.verifySDKInstallation(getProjectId(), Build.sdkVersion(), this);

                    // In EDIT mode with an editor module, none of the data loading below runs and
                    // the method goes straight to scheduling the I/O service.
                    if (runningMode == OptimizelyRunningMode.EDIT && editorModule != null) {
                        editorModule.setupEditMode();
                    }
                    else {
                        if (runningMode == OptimizelyRunningMode.PREVIEW && editorModule != null) {
                            editorModule.setupPreviewMode();
                        }
                        else {
                            // Plugins are loaded in the background in every case except PREVIEW
                            // with an editor module, so this includes EDIT or PREVIEW when no
                            // editor was loaded.
                            new OptimizelyClassLoaderTask(this).loadPlugins(true).executeOnExecutor(OptimizelyThreadPoolExecutor.instance());
                        }

                        OptimizelyData data = sharedInstance().data;

                        // Clearing both the cached and the stored random id makes
                        // instanceGetUserId generate a new UUID on its next call, unless a PPID is
                        // stored.
                        if (data.isImplementorAttemptingToForceBucket()) {
                            sharedInstance().userId = null;
                            storage = OptimizelyStorageFactory.getStorageInstance(getCurrentContext());
                            storage.remove("OptimizelyUserId");
                        }

                        // The timer starts before the kill-switch and crash checks. If either
                        // check stops the SDK, stopOptimizely empties the handler queue again.
                        startNetworkTimer();

                        final Long timeStarted = System.currentTimeMillis();

                        if (!disableKillSwitch) {
                            // A cancel here returns false before the I/O service is scheduled, and
                            // listeners are told startup failed.
                            if (!OptimizelyPreRunActions.checkIfOptimizelyShouldRun(this)) {
                                verboseLog(false, "Optimizely Logging", "Start was cancelled by action endpoint check");
                                stopOptimizely();
                                integrationEventsDispatcher.sendOptimizelyFailedToStart("Optimizely start was cancelled by the kill switch");
                                return success;
                            }
                        }
                        // After stopping, the state is reset to NOT_STARTED rather than left
                        // STOPPED, so a later start call is not ignored.
                        if (OptimizelyUtils.isDisabled(this, new VersionResolver(this))) {
                            stopOptimizely();
                            startState = OptimizelyStartState.NOT_STARTED;
                            verboseLog(true, "Optimizely Logging", "Optimizely is disabled for this version on this device because of a crash.");
                            return success;
                        }

                        // PREVIEW forces main-thread loading even when the caller asked for a
                        // background download.
                        boolean runOnMainThread = runningMode == OptimizelyRunningMode.PREVIEW || downloadOnMainThread;

                        // Shared between the local load and the remote callback: if the remote
                        // fetch fails, start can only go on when the local file loaded
                        // successfully.
                        final Result<Void> loadedFileResult = new Result<>();

                        getOptimizelyData().loadLocalDataFile(loadedFileResult, runOnMainThread);

                        getOptimizelyData().fetchRemoteDataFile(loadedFileResult, new OptimizelyNetworkResult<String>() {

                            @Override
                            public void onDownloadFinished(String remoteDataString) {
                                if (runningMode == OptimizelyRunningMode.NORMAL) {
                                    // Reports the wait time measured from timeStarted, which is
                                    // captured before the checks and both loads.
                                    Intent intent = getOptimizelyTimeSeriesEventManager().buildTsEventIntent(OptimizelyTimeSeriesMetric.WAIT_FOR_DATA_FILE, System.currentTimeMillis() - timeStarted);
                                    if (intent != null) {
                                        context.startService(intent);
                                    }
                                }
                                continueStart(true);
                            }

                            @Override
                            public void onDownloadError(int errorCode) {

                                // Any error, even with a loaded local file, ends in a failed start
                                // when the code equals 3585.
                                continueStart(loadedFileResult.getSuccess() && errorCode != 3585);
                            }

                        }, runOnMainThread);
                    }

                    // Kick off the OptlyIOService.
                    context.startService(OptlyIoService.getScheduleIntent(context));
                    verboseLog(false, "Optimizely Logging", "Scheduled Optly I/O service");
                    success = true;
                }
            }
        }
        else {
            // Covers STARTING, STARTED and STOPPED. The call returns true without any side effect,
            // so a stopped SDK is not restarted here.
            success = true;
        }

        return success;
    }

    /**
     * Runs the class-loader task on the shared pool, then blocks on get() so the view module is in
     * place before it is handed to bucketing and data. If loading fails, a debug line is logged
     * and viewModule stays null.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    void injectViewModule() {
        AsyncTask<Void, Void, Void> viewModuleTask = null;

        viewModuleTask = new OptimizelyClassLoaderTask(this).loadViewModule(true).executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        try {
            viewModuleTask.get();
        }
        catch (InterruptedException | ExecutionException e) {
            verboseLog(false, "Optimizely Logging", "Unable to load view module");
        }

        if (viewModule != null) {
            bucketing.setViewModule(viewModule);
            data.setViewModule(viewModule);
        }
    }

    /**
     * Blocks in the same way as injectViewModule. It starts the editor only after the code blocks,
     * variables and bucketing hold a reference to it.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    void injectEditorModule() {

        AsyncTask<Void, Void, Void> editorTask = new OptimizelyClassLoaderTask(this).loadEditorModule(true).executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        try {
            editorTask.get();
        }
        catch (InterruptedException | ExecutionException e) {
            verboseLog(false, "Optimizely Logging", "Unable to load editor module");
        }

        if (editorModule != null) {
            codeBlocks.setEditorModule(editorModule);
            variables.setEditorModule(editorModule);
            bucketing.setEditorModule(editorModule);

            editorModule.start();
        }
    }

    /**
     * The link is made only when both modules loaded. If either is missing, neither module gets a
     * reference to the other.
     */
    void linkModules() {

        if (editorModule != null && viewModule != null) {
            viewModule.setEditorModule(editorModule);
            editorModule.setViewModule(viewModule);
        }
    }

    /**
     * Ends the asynchronous start. If a new file was downloaded but has no runnable experiments or
     * plugins, the state stays STARTING and listeners get a failure. If it has some, the state
     * becomes STARTED and plugins start. If nothing was downloaded, the SDK stops.
     */
    void continueStart(boolean downloadedNewFile) {
        // Cleared in every outcome before the branch is chosen.
        getOptimizelyData().setShouldLoadData(false);

        if (downloadedNewFile) {
            if (!getOptimizelyData().hasRunnableExperimentsOrPlugins()) {
                if (runningMode == OptimizelyRunningMode.NORMAL) {
                    Intent intent = getOptimizelyTimeSeriesEventManager().buildTsEventIntent(OptimizelyTimeSeriesMetric.NO_RUNNING_EXP);

                    if (intent != null) {
                        context.startService(intent);
                    }
                }
                String dataError = "Optimizely is not starting because there are no running experiments.";
                verboseLog("Optimizely Logging", dataError);

                integrationEventsDispatcher.sendOptimizelyFailedToStart(dataError);
                if (!verboseLogging) {
                    logPrompt();
                }
            } else {
                startState = OptimizelyStartState.STARTED;
                verboseLog("Optimizely Logging", "Optimizely SDK version " + Build.sdkVersion() + " started");
                verboseLog("Optimizely Logging", String.format("Running in %s mode.", runningMode));

                if (!verboseLogging) {
                    verboseLog("Optimizely Logging", "Set verboseLogging(true) to see debug output");
                }

                if (runningMode == OptimizelyRunningMode.NORMAL) {
                    Intent intent = getOptimizelyTimeSeriesEventManager().buildTsEventIntent(OptimizelyTimeSeriesMetric.START_SUCCESS);
                    if (intent != null) {
                        context.startService(intent);
                    }
                }

                integrationEventsDispatcher.sendOptimizelyStarted();

                // Plugin configs must be loaded before the delayed plugins are started.
                getPluginRegistry().loadPluginConfigs();
                getPluginRegistry().startDelayedPlugins();
            }
        } else {
            if (runningMode == OptimizelyRunningMode.NORMAL) {
                Intent intent = getOptimizelyTimeSeriesEventManager().buildTsEventIntent(OptimizelyTimeSeriesMetric.START_FAILED);
                if (intent != null) {
                    context.startService(intent);
                }
            }
            String dataError = "Optimizely failed to start because it could not download the data file.";
            verboseLog(true, "Optimizely Logging", dataError);

            integrationEventsDispatcher.sendOptimizelyFailedToStart(dataError);
            if (!verboseLogging) {
                logPrompt();
            }

            // One more background fetch is started without a result holder, and then the SDK
            // stops. stopOptimizely also cancels the periodic timer.
            getOptimizelyData().fetchRemoteDataFile(null, false);
            stopOptimizely();
        }
    }

    private void logPrompt() {

        verboseLog(true, "Optimizely Logging", "Set verboseLogging(true) to see debug output");
    }

    /**
     * Accepts API level 14 (ICE_CREAM_SANDWICH) and above. Any exception while checking counts as
     * unsupported.
     */
    private boolean isAndroidSDKSupported() {
        boolean supportedSDK = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                supportedSDK = true;
            }
        }
        catch (Exception ex) {
            // Absorb the exception and return false.
        }

        return supportedSDK;
    }

    /**
     * Sets STOPPED first. removeCallbacksAndMessages(null) removes every pending timer runnable,
     * so no further periodic downloads fire.
     */
    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void stopOptimizely() {
        startState = OptimizelyStartState.STOPPED;
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        if (dataDownloadHandler != null)
            dataDownloadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rejects any token that does not split into exactly two parts, logging only in verbose mode.
     */
    private boolean validateOptimizelyInstall(String[] components) {
        boolean validated = false;

        if (components.length != 2) {
            verboseLog("Optimizely Logging", "Invalid Optimizely API Token");
        }
        else {
            validated = true;
        }

        return validated;
    }

    /**
     * The HTTP client must exist before the view module's initialize receives it, and the shared
     * data store must exist before the three managers built on it.
     */
    void initializeSubComponentsAndSetDefaults() {

        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                    .build();
        }

        if (networkDebugger != null) {
            OptimizelyStorageFactory.getStorageInstance(context).putBoolean("com.optimizely.DUMP_NETWORK", true);
            // newBuilder keeps the existing client settings and adds the debugging interceptor on
            // top.
            httpClient = httpClient.newBuilder().addInterceptor(networkDebugger).build();
        }

        this.sharedDataStore = new OptimizelyDataStore(this);
        this.cdnDownloader = new OptimizelyDownloader(this);
        this.tsEventsManager = new OptimizelyTimeSeriesEventsManager(this, sharedDataStore);
        this.eventsManager = new OptimizelyEventsManager(this, sharedDataStore);
        this.logManager = new OptimizelyLogManager(this, sharedDataStore);

        if (editorModule != null) {
            editorModule.initialize(showFloatingButton);
        }

        if (viewModule != null) {
            viewModule.initialize(httpClient);
        }

        // Built here unconditionally, which replaces any manager that
        // getOptimizelyAttributesManager created lazily before start.
        this.attributesManager = new OptimizelyAttributesManager(this, OptimizelyStorageFactory.getStorageInstance(getCurrentContext()), getOptimizelySegmentsManager());

        this.audiencesManager = new OptimizelyAudiencesManager(this, new DimensionsEvaluatorFactory(this));

        // Start the uncaught exception handler.
        if (enableUncaughtExceptionHandler) {
            OptimizelyUncaughtExceptionHandler.start(this);
        }
    }

    /**
     * With the default interval of 1000*60*2 = 120000 ms, the first download happens two minutes
     * after the timer starts. It then repeats every two minutes while the app stays in the
     * foreground. Nothing is scheduled when the interval is zero or less, or when the SDK is
     * STOPPED.
     */
    private void startNetworkTimer() {

        if (dataDownloadHandler == null) {
            dataDownloadHandler = new Handler();
        }

        if (dataFileDownloadInterval > 0 && !Optimizely.getStartState().equals(OptimizelyStartState.STOPPED)) {
            dataDownloadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Outside NORMAL mode the runnable neither downloads nor reposts, so the chain
                    // ends there.
                    if (Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL) {
                        verboseLog(false, "Optimizely Network Timer", "Downloading data file from CDN");

                        getOptimizelyData().fetchRemoteDataFile(null, false);

                        if (getAppInForeground()) {
                            // Emptying the queue before reposting leaves exactly one pending
                            // runnable. Once the app is in the background the chain stops until
                            // setAppInForeground(true) starts it again.
                            dataDownloadHandler.removeCallbacksAndMessages(null);
                            dataDownloadHandler.postDelayed(this, dataFileDownloadInterval);
                        }
                    }
                }
            }, dataFileDownloadInterval);
        }
    }

    /**
     * Needs a non-null current context. It does nothing when automatic sending is off or the SDK
     * is STOPPED.
     */
    public void dispatchEvents() {
        if (automaticEventSending && !getStartState().equals(OptimizelyStartState.STOPPED)) {
            Context context = getCurrentContext();
            context.startService(OptlyIoService.getFlushTsEventsIntent(context));
            context.startService(OptlyIoService.getFlushLogsIntent(context));
            if (getRunningMode() == OptimizelyRunningMode.NORMAL) {
                context.startService(OptlyIoService.getFlushEventsIntent(context));

                if (!appInForeground && shouldReloadExperimentsOnForegrounding) {
                    Optimizely.refreshExperiments();
                }
            }
        }
    }

    /**
     * Logs an error and returns an empty string instead of null when start has not stored a
     * project id.
     */
    public String getProjectId() {
        if (this.projectId == null) {
            verboseLog(true, "Optimizely Logging", "Tried to access project ID while Optimizely was not initialized. Returning dummy id");
            return "";
        } else {
            return this.projectId;
        }
    }

    /**
     * Uses the same fallback as getProjectId, but for the token.
     */
    public String getApiToken() {
        if (this.apiToken == null) {
            verboseLog(true, "Optimizely Logging", "Tried to access API token while Optimizely was not initialized. Returning dummy token");
            return "";
        } else {
            return this.apiToken;
        }
    }

    public OptimizelyData getOptimizelyData() {
        return data;
    }

    public OptimizelyTimeSeriesEventsManager getOptimizelyTimeSeriesEventManager() {
        return tsEventsManager;
    }

    public OptimizelyEventsManager getOptimizelyEventsManager() {
        return eventsManager;
    }

    public IntegrationEventsDispatcher getIntegrationEventsDispatcher() {
        return integrationEventsDispatcher;
    }

    public OptimizelyDataStore getDataStore() {
        return sharedDataStore;
    }

    /**
     * Looks in this order: the cached id, then a stored PPID, then the stored or newly generated
     * random id. The result is cached. A null context returns null and caches nothing.
     */
    public String instanceGetUserId(Context context) {

        String toReturn;

        if (context == null) {
            verboseLog(true, "User ID", "Context can't be null.");
            toReturn = null;
        }
        else if (userId != null) {
            toReturn = userId;
        } else {
            toReturn = getPPID(context);
            if (toReturn == null) {
                toReturn = getRandomUserId(context);
            }
            userId = toReturn;
        }

        return toReturn;
    }

    /**
     * Only reads the "OptimizelyPPID" storage key and returns null when it is absent.
     */
    public String getPPID(Context context) {
        String toReturn = null;

        if (context == null) {
            verboseLog(true, "PPID", "Context can't be null.");
        }
        else {
            toReturn = OptimizelyStorageFactory.getStorageInstance(context).getString("OptimizelyPPID", null);
        }

        return toReturn;
    }

    /**
     * Generates a UUID only when none is stored, then persists it, so the same id is returned
     * across launches until start removes it.
     */
    public String getRandomUserId(Context context) {

        String toReturn = null;

        if (context == null) {
            verboseLog(true, "User ID", "Context can't be null.");
        }
        else {
            OptimizelyStorage storage = OptimizelyStorageFactory.getStorageInstance(context);

            toReturn = storage.getString("OptimizelyUserId", null);

            if (toReturn == null) {
                toReturn = UUID.randomUUID().toString();
                storage.putString("OptimizelyUserId", toReturn);
            }
        }
        return toReturn;
    }

    /**
     * Builds the manager lazily with storage from the given context, but only if start has not
     * already created one.
     */
    public OptimizelyAttributesManager getOptimizelyAttributesManager(Context context) {
        if (attributesManager == null) {
            this.attributesManager = new OptimizelyAttributesManager(this, OptimizelyStorageFactory.getStorageInstance(context), getOptimizelySegmentsManager());
        }
        return attributesManager;
    }

    /**
     * Lazily created, so the attributes manager can get a segments manager before or after start.
     */
    public OptimizelySegmentsManager getOptimizelySegmentsManager() {
        if (segmentsManager == null) {
            segmentsManager = new OptimizelySegmentsManager(this);
        }
        return segmentsManager;
    }

    public Context getCurrentContext() {
        return this.context;
    }

    public Boolean isEditorEnabled() {
        // Returns a boxed Boolean that is true only in EDIT mode.
        return runningMode == OptimizelyRunningMode.EDIT;
    }

    public boolean isEditGestureEnabled() {
        return editGestureEnabled && !OptimizelyUtils.isAppStoreApp(getCurrentContext());
    }

    public boolean isVisualExperimentsEnabled() {
        return visualExperiments;
    }

    public int getNetworkTimeout() {
        return networkTimeout;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * True for STARTING, STARTED and RESTARTING.
     */
    public boolean isActive() { return (startState != OptimizelyStartState.NOT_STARTED && startState != OptimizelyStartState.STOPPED); }

    public OptimizelyDownloader getDownloader() {
        return cdnDownloader;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    public OptimizelyLogBuffer getLogBuffer() {
        return logBuffer;
    }

    public OptimizelyAudiencesManager getAudiencesManager() {
        return audiencesManager;
    }

    public EditorModule getEditorModule() {
        return editorModule;
    }

    /**
     * The start sequence reads this field, and the wiring in injectEditorModule runs only on first
     * start. Setting it afterwards does not repeat that wiring.
     */
    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }
}
