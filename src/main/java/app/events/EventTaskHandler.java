/*
 * Bundles many small callbacks into one class: the int kind chosen at construction decides which
 * behaviour a shared interface method runs. The target and payload fields hold the two captured
 * values, and each case casts them to the types it expects. runTask and loadEventsWithMetadata
 * work on the event database: the first deletes rows or records drops, the second assembles a
 * batch of events with their metadata. startAsync begins an asynchronous camera, surface or GL
 * operation that later completes the given handle, and returns a label for it. apply chains
 * capture, close and timeout futures.
 */
package app.events;

import executors.ThreadPools;

import futures.AsyncAdapter;

import activityresult.EventPublisher;
import callbacks.InitCallback;
import camera2.CloseableOwner;
import camera2.FlashOwner;
import camera2.FocusOwner;
import cameraimpl.AttachCallback;
import cameraimpl.CallbackRegistry;
import cameraimpl.CaptureItem;
import cameraimpl.CloseListener;
import cameraimpl.ConfigCallback;
import cameraimpl.ConfigOption;
import cameraimpl.OptionConfig;
import cameraimpl.RecognizeTask;
import collection.PendingMessages;
import components.EmptyComponentContext;
import components.StateHandler;
import app.events.TaskFactory;
import controls.ZoomOwner;
import devserver.ResultHolder;
import devtools.FrameListener;
import eventapi.EventPriority;
import futureadapter.AsyncAdapterSource;
import futureadapter.AsyncResultHandle;
import futureadapter.CameraInitializer;
import futureutils.FailedFuture;
import futureutils.FutureChains;
import futureutils.ResultHolderSource;
import gl.GlChecks;
import gl.OutputFormat;
import imagecapture.CaptureNode;
import imagecapture.ImageOwner;
import listenable.TaskResult;
import metrics.EventFailure;
import notices.DispatchSource;
import notices.EventNotice;
import outputs.CaptureRegistry;
import persistence.EventDatabase;
import persistence.EventMetadataEntry;
import persistence.EventQueryLimits;
import persistence.EventRecord;
import persistence.EventSink;
import persistence.SurfaceSource;
import pipeline.PipelineHandle;
import platform.NameProvider;
import platform.NamedValue;
import preview.PreviewListener;
import preview.ResultCallbackImpl;
import preview.SurfaceState;
import processing.CaptureStep;
import processing.FrameListenerImpl;
import processing.FrameListenerState;
import processing.SurfaceCallback;
import renderer.RendererOwner;
import scheduling.SyncStore;
import sequential.SerialExecutor;
import support.DebugLog;
import synchronization.EventRecordSink;
import tasks.CompletionListener;
import tasks.ComponentInitializer;
import tasks.ResponseHandler;
import tasks.ScanMessages;
import timeout.TimeoutTask;
import transport.EventBuilder;
import transport.EventContext;
import updates.ConfigUpdater;
import zoom.ZoomParams;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Surface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.runtime.ReactHostImpl;
import com.brinovel.attestation.AttestationModule;
import com.brinovel.petphoto.PetPhotoPickerModule;
import com.google.firebase.messaging.EnhancedIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class EventTaskHandler implements CameraInitializer, ConfigCallback, DispatchSource, FrameListener, EventPublisher, ResultSource, ResultHolderSource, EventRecordSink, SurfaceSource, ConfigUpdater, ResponseHandler, ComponentInitializer, StateHandler, CompletionListener {
    /**
     * Second captured value; each kind casts it to its own type, such as a list, a config or a
     * map.
     */
    public final Object payload;
    /**
     * First captured value, usually the object the action runs on; each kind casts it to its own
     * type.
     */
    public final Object target;
    // Selects which of the bundled actions this instance performs.
    public final int kind;

    /**
     * Fixes kind 18, which startAsync uses to register a capture-result callback on the scan item
     * and keep it in the list.
     */
    public EventTaskHandler(ScanItem scanItem, PreviewListener previewListener, ArrayList arrayList) {
        this.kind = 18;
        this.target = scanItem;
        this.payload = arrayList;
    }

    /**
     * Fixes kind 7, which startAsync uses to submit GL renderer initialisation to the frame
     * listener.
     */
    public EventTaskHandler(FrameListenerImpl frameListener, GlConfig glConfig) {
        this.kind = 7;
        Map emptyMap = Collections.EMPTY_MAP;
        this.target = frameListener;
        this.payload = glConfig;
    }

    /**
     * Fixes kind 9, which startAsync uses to submit GL renderer initialisation to the renderer
     * owner.
     */
    public EventTaskHandler(RendererOwner rendererOwner, GlConfig glConfig) {
        this.kind = 9;
        Map emptyMap = Collections.EMPTY_MAP;
        this.target = rendererOwner;
        this.payload = glConfig;
    }

    /**
     * General constructor: the caller must pass a kind whose case expects these argument types,
     * otherwise the casts in the called method throw ClassCastException.
     */
    public EventTaskHandler(Object object, int kind, Object targetObject) {
        this.kind = kind;
        this.target = object;
        this.payload = targetObject;
    }

    /**
     * Kind 12 deletes event rows by id; every other kind treats the payload as a map from name to
     * Integer count and records one drop entry per pair.
     */
    @Override
    public Object runTask() {
        switch (this.kind) {
            case 12  : {
                SyncStore syncStore = (SyncStore) this.target;
                Iterable iterable = (Iterable) this.payload;
                EventDatabase eventDatabase = (EventDatabase) syncStore.eventStore;
                eventDatabase.getClass();
                // An empty id collection issues no DELETE statement at all.
                if (iterable.iterator().hasNext()) {
                    String statement = new StringBuilder().append("DELETE FROM events WHERE _id in ").append(EventDatabase.joinIds(iterable)).toString();
                    eventDatabase.getDatabase().compileStatement(statement).execute();
                }
                return null;
            }
            default : {
                SyncStore syncStore = (SyncStore) this.target;
                // Each Integer count is widened to long; for example an entry of name "x" with
                // value 3 records 3 dropped events for "x" under the INVALID_PAYLOD reason.
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.payload).entrySet()) {
                    EventSink eventSink = (EventSink) syncStore.eventSink;
                    long count = ((Integer) entry.getValue()).intValue();
                    String string = (String) entry.getKey();
                    EventDatabase eventDatabase = (EventDatabase) eventSink;
                    eventDatabase.recordDrop(count, EventFailure.INVALID_PAYLOD, string);
                }
                return null;
            }
        }
    }

    @Override
    public Object loadEventsWithMetadata(Object object) {
        EventDatabase eventDatabase = (EventDatabase) this.target;
        EventContext eventContext = (EventContext) this.payload;
        SQLiteDatabase database = (SQLiteDatabase) object;
        EventQueryLimits limits = eventDatabase.limits;
        int batchSize = limits.batchSize;
        ArrayList<EventRecord> arrayList = eventDatabase.loadEvents(database, eventContext, batchSize);
        EventPriority[] eventPriorityArr = EventPriority.values();
        int length = eventPriorityArr.length;
        for (int index = 0; index < length; index++) {
            EventPriority priority = eventPriorityArr[index];
            // The context's own priority was already loaded above, so it is skipped here to avoid
            // loading it twice.
            if (priority == eventContext.priority) continue;
            // The remaining capacity shrinks as earlier priorities fill the list.
            int remaining = limits.batchSize - arrayList.size();
            // Once the batch is full, no further priorities are queried.
            if (remaining <= 0) {
                break;
            }
            arrayList.addAll(eventDatabase.loadEvents(database, eventContext.withPriority(priority), remaining));
        }
        HashMap<Long, HashSet<EventMetadataEntry>> hashMap = new HashMap<>();
        // Builds a comma-separated id list such as "event_id IN (4,7,9)"; no comma follows the
        // last id.
        StringBuilder stringBuilder = new StringBuilder("event_id IN (");
        for (int position = 0; position < arrayList.size(); ++position) {
            stringBuilder.append(((EventRecord) arrayList.get(position)).id);
            if (position < arrayList.size() - 1) {
                stringBuilder.append(',');
            }
        }
        stringBuilder.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, stringBuilder.toString(), null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                Long eventKey = eventId;
                // Groups metadata rows by event id so each record's entries can be added in a
                // single pass below.
                HashSet hashSet = (HashSet) hashMap.get(eventKey);
                if (hashSet == null) {
                    hashSet = new HashSet<>();
                    hashMap.put(eventKey, hashSet);
                }
                hashSet.add(new EventMetadataEntry(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        // ListIterator.set replaces each record in place, so the list order and each record's id
        // and context are kept. Records with no metadata rows are left as loaded.
        ListIterator<EventRecord> listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            EventRecord record = (EventRecord) listIterator.next();
            long recordId = record.id;
            Long recordKey = recordId;
            if (!hashMap.containsKey(recordKey)) continue;
            EventBuilder eventBuilder = record.event.toBuilder();
            for (EventMetadataEntry eventMetadataEntry : (HashSet<EventMetadataEntry>) hashMap.get(recordKey)) {
                eventBuilder.addMetadata(eventMetadataEntry.name, eventMetadataEntry.value);
            }
            listIterator.set(new EventRecord(recordId, record.context, eventBuilder.build()));
        }
        return arrayList;
    }

    @Override
    public void attach(AttachCallback callback) {
        switch (this.kind) {
            case 1  : {
                ResultRegistry resultRegistry = (ResultRegistry) this.target;
                ConfigCallback configCallback = (ConfigCallback) this.payload;
                resultRegistry.getClass();
                configCallback.attach(resultRegistry);
                return;
            }
            default : {
                CaptureRegistry captureRegistry = (CaptureRegistry) this.target;
                ConfigCallback configCallback = (ConfigCallback) this.payload;
                captureRegistry.getClass();
                configCallback.attach(captureRegistry);
            }
        }
    }

    @Override
    public void dispatchEvent(EventNotice notice) {
        DispatchSource firstSource = (DispatchSource) this.target;
        DispatchSource secondSource = (DispatchSource) this.payload;
        firstSource.dispatchEvent(notice);
        secondSource.dispatchEvent(notice);
    }

    @Override
    public void applyOutputFormat(FrameResult frameResult) {
        FrameListenerImpl frameListener = (FrameListenerImpl) this.target;
        SurfaceRequestOwner surfaceRequest = (SurfaceRequestOwner) this.payload;
        frameListener.getClass();
        OutputFormat format = surfaceRequest.camera.supportsYuv() && frameResult.yuvRequested ? OutputFormat.YUV : OutputFormat.DEFAULT;
        FrameListenerState state = frameListener.state;
        GlChecks.checkState((AtomicBoolean) state.initialized, true);
        GlChecks.checkThread((Thread) state.glThread);
        // The state is reconfigured only when the format actually changes, so repeated calls with
        // the same format do no work.
        if ((OutputFormat) state.outputFormat != format) {
            state.outputFormat = format;
            state.reconfigure(state.config);
        }
    }

    @Override
    public Object traceCall(EmptyComponentContext context) {
        switch (this.kind) {
            case 20  : {
                String string = (String) this.target;
                String name = ((NameProvider) this.payload).getName((Context) context.get(Context.class));
                return new NamedValue(string, name);
            }
            default : {
                String string = (String) this.target;
                TaskFactory taskFactory = (TaskFactory) this.payload;
                try {
                    Trace.beginSection(string);
                    return taskFactory.factory.traceCall(context);
                } finally {
                    // endSection in finally keeps beginSection and endSection paired even when the
                    // wrapped call throws.
                    Trace.endSection();
                }
            }
        }
    }

    @Override
    public void onMetroRunningResult(boolean running) {
        ReactHostImpl cyviRixImpl = (ReactHostImpl) this.target;
        ResultHolder resultHolder = (ResultHolder) this.payload;
        AtomicInteger atomicInteger = ReactHostImpl.A;
        cyviRixImpl.h("isMetroRunning()", "Async result = " + running);
        resultHolder.resolve(running);
    }

    @Override
    public Object removePendingMessage(ScanMessages task) {
        com.google.firebase.messaging.i messaging = (com.google.firebase.messaging.i) this.target;
        String string = (String) this.payload;
        synchronized (messaging) {
            ((PendingMessages) messaging.b).remove(string);
            return task;
        }
    }

    @Override
    public void handleIntent(ScanMessages task) {
        EnhancedIntentService enhancedIntentService = (EnhancedIntentService) this.target;
        Intent intent = (Intent) this.payload;
        int serviceFlag = EnhancedIntentService.a;
        enhancedIntentService.a(intent);
    }

    @Override
    public void onActivityResult(Object object) {
        PetPhotoPickerModule.onPhotoPicked((PetPhotoPickerModule) this.target, (Uri) object, (String) this.payload);
    }

    @Override
    public void onFailure(Exception exception) {
        AttestationModule.handleFailure((Promise) this.target, (AttestationModule) this.payload, exception);
    }

    @Override
    public Object startAsync(AsyncResultHandle handle) {
        switch (this.kind) {
            case 0  : {
                ScanListener scanListener = (ScanListener) this.target;
                Context context = (Context) this.payload;
                // Initialisation runs on the listener's executor, and the current elapsedRealtime
                // is passed in as a start timestamp.
                scanListener.executor.execute(new InitRunnable(scanListener, context, scanListener.executor, 1, handle, SystemClock.elapsedRealtime()));
                return "CameraX initInternal";
            }
            case 2  : {
                SurfaceRequestOwner surfaceRequest = (SurfaceRequestOwner) this.target;
                ((AtomicReference) this.payload).set(handle);
                return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")";
            }
            case 7  : {
                FrameListenerImpl frameListener = (FrameListenerImpl) this.target;
                GlConfig glSetup = (GlConfig) this.payload;
                Map emptyMap = Collections.EMPTY_MAP;
                frameListener.submit(new RecognizeTask(frameListener, glSetup, handle), new InitCallback(6));
                return "Init GlRenderer";
            }
            case 9  : {
                RendererOwner rendererOwner = (RendererOwner) this.target;
                GlConfig glSetup = (GlConfig) this.payload;
                Map emptyMap = Collections.EMPTY_MAP;
                rendererOwner.submit(new RecognizeTask(rendererOwner, glSetup, handle), new InitCallback(6));
                return "Init GlRenderer";
            }
            case 18  : {
                ScanItem scanItem = (ScanItem) this.target;
                ArrayList arrayList = (ArrayList) this.payload;
                ResultCallbackImpl resultCallback = new ResultCallbackImpl(handle, scanItem);
                // The callback is kept in the list as well as registered. Registering with the
                // direct executor means it runs on whichever thread delivers the capture result.
                arrayList.add(resultCallback);
                ((CallbackRegistry) scanItem).addCallback(ThreadPools.directExecutor(), resultCallback);
                return "waitForCaptureResult";
            }
            case 19  : {
                SurfaceState surfaceState = (SurfaceState) this.target;
                Surface surface = (Surface) this.payload;
                DebugLog.log("TextureViewImpl");
                // The SurfaceCallback wraps the handle, so the handle completes when the request
                // reports back about the provided surface.
                surfaceState.surfaceRequest.provideSurface(surface, ThreadPools.directExecutor(), new SurfaceCallback(4, handle));
                return "provideSurface[request=" + surfaceState.surfaceRequest + " surface=" + surface + "]";
            }
            case 26  : {
                FlashOwner flashOwner = (FlashOwner) this.target;
                AtomicReference atomicReference = (AtomicReference) this.payload;
                // On-screen flash start is posted to the main thread executor.
                ThreadPools.mainThreadExecutor().execute(new com.th3rdwave.safeareacontext.a_2(flashOwner, atomicReference, handle, 6));
                return "OnScreenFlashStart";
            }
            case 27  : {
                FocusOwner focusOwner = (FocusOwner) this.target;
                FocusParams focusParams = (FocusParams) this.payload;
                // Focus and metering work runs on the focus owner's own executor.
                focusOwner.executor.execute(new com.th3rdwave.safeareacontext.a_2(focusOwner, handle, focusParams, 7));
                return "startFocusAndMetering";
            }
        }
        ZoomOwner zoomOwner = (ZoomOwner) this.target;
        ZoomParams zoomParams = (ZoomParams) this.payload;
        ((SerialExecutor) zoomOwner.executor).execute(new com.th3rdwave.safeareacontext.a_2(zoomOwner, handle, zoomParams, 8));
        return "setZoomRatio";
    }

    @Override
    public TaskResult apply(Object object) {
        switch (this.kind) {
            case 10  : {
                CaptureNode captureNode = (CaptureNode) this.target;
                ArrayList arrayList = (ArrayList) this.payload;
                Void unused = (Void) object;
                CaptureContext captureContext = captureNode.context;
                // Quality is read from the first capture item, so the list must not be empty. It
                // defaults to 100 when the option lookup throws IllegalArgumentException.
                OptionConfig qualityConfig = ((CaptureItem) arrayList.get(0)).config;
                ConfigOption qualityOption = CaptureItem.QUALITY_OPTION;
                Object qualityValue = 100;
                try {
                    qualityValue = qualityConfig.retrieveOption(qualityOption);
                } catch (IllegalArgumentException illegalArgumentException) {}
                Integer qualityInteger = (Integer) qualityValue;
                Objects.requireNonNull(qualityInteger);
                int quality = qualityInteger;
                OptionConfig rotationConfig = ((CaptureItem) arrayList.get(0)).config;
                // Rotation is read from the same first item and defaults to 0 when the option is
                // absent.
                ConfigOption rotationOption = CaptureItem.ROTATION_OPTION;
                Object rotationValue = 0;
                try {
                    rotationValue = rotationConfig.retrieveOption(rotationOption);
                } catch (IllegalArgumentException illegalArgumentException) {}
                Integer rotationInteger = (Integer) rotationValue;
                Objects.requireNonNull(rotationInteger);
                int rotation = rotationInteger;
                PipelineHandle pipeline = ((ImageOwner) captureContext.owner).pipeline;
                // Without a pipeline, the caller receives an already-failed future instead of a
                // capture.
                TaskResult result = pipeline != null ? FutureChains.wrap(AsyncAdapter.getFuture(new CaptureStep(((FrameListenerImpl) pipeline.processor), quality, rotation))) : new FailedFuture(1, new Exception("Failed to take picture: pipeline is not ready."));
                return result;
            }
            case 24  : {
                CloseableOwner kotlinJob = (CloseableOwner) this.target;
                CloseListener transportEngine = (EmptyResultCallback) this.payload;
                Void unused = (Void) object;
                // The job is closed before the listener is told it closed; the returned future
                // comes from the same job.
                kotlinJob.close();
                transportEngine.onClosed();
                return kotlinJob.closeFuture();
            }
        }
        FlashOwner callbackEntry = (FlashOwner) this.target;
        AsyncAdapterSource adapterSource = (AsyncAdapterSource) this.payload;
        // Three seconds converts to 3000 milliseconds and is passed to the timeout task, together
        // with the owner's scheduler.
        long timeoutMillis = TimeUnit.SECONDS.toMillis(3L);
        ScheduledExecutorService scheduledExecutorService = callbackEntry.scheduler;
        return AsyncAdapter.getFuture(new TimeoutTask(adapterSource, scheduledExecutorService, timeoutMillis, 2));
    }
}
