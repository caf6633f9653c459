/*
 * Packs many deferred actions into one Runnable so they can be posted to executors or handlers.
 * The int kind picks the action, and target plus up to three arguments, captured at construction,
 * are cast per case. Kinds 0 to 11 are handled in the switch: camera capture forwarding, React
 * dev-support UI updates, per-session metadata writes, event scheduling, surface release and work
 * rescheduling. Any other kind writes a tunnel packet through the VPN service.
 */
package app.events;

import backends.TransportFactory;
import camera2.CaptureCallbackWrapper;
import app.events.CallbackWrapper;
import common.IoUtils;
import devtools.ErrorType;
import eventapi.EventCallback;
import futureadapter.AsyncAdapterSource;
import metadata.MetadataStore;
import persistence.EventDatabase;
import preview.SurfaceState;
import redbox.RedBoxHandler;
import registry.TransportBackend;
import scheduler.EventProcessor;
import support.DebugLog;
import support.RedBoxSurface;
import support.WorkId;
import synchronization.EventRunner;
import transport.EventContext;
import transport.EventPayload;
import tunnel.TunnelPacket;
import tunnel.TunnelSession;
import workscheduling.Scheduler;
import workscheduling.Schedulers;

import android.app.Dialog;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;
import android.view.Surface;
import android.widget.TextView;

import androidx.appcompat.widget.D1_2;
import androidx.work.impl.WorkDatabase;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.camera.ImageStoreManager;
import com.brinovel.enforcement.BrinoVelVpnService;
import com.brinovel.petphoto.PetPhotoPickerModule;
import com.mrousavy.camera.core.extensions.ImageCapture_takePictureKt$takePicture$2$1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

/**
 * Each instance is immutable once built, so it can be queued and run on any thread; run decides
 * what happens purely from kind.
 */
public final class RunnableTask implements Runnable {
    /**
     * First argument after the target; its type depends on kind.
     */
    public final Object arg1;
    /**
     * Second argument; its type depends on kind.
     */
    public final Object arg2;
    /**
     * Third argument; its type depends on kind.
     */
    public final Object arg3;
    /**
     * Object the action is performed on or forwarded to; for kind 4 it instead holds the progress
     * count.
     */
    public final Object target;
    // Selects which of the bundled actions this instance performs.
    public final int kind;

    /**
     * The argument types must match the case selected by kind, otherwise run throws
     * ClassCastException on its casts.
     */
    public RunnableTask(Object object, Object firstArg, Object secondArg, Object thirdArg, int kind) {
        this.kind = kind;
        this.target = object;
        this.arg1 = firstArg;
        this.arg2 = secondArg;
        this.arg3 = thirdArg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((CaptureQueue) this.target).takePicture((SelectedItem) this.arg1, (Executor) this.arg2, (ImageCapture_takePictureKt$takePicture$2$1) this.arg3);
                return;
            case 1:
                PetPhotoPickerModule.sendResult((PetPhotoPickerModule) this.target, (String) this.arg1, (WritableMap) this.arg2, (String) this.arg3);
                return;
            case 2: {
                D1_2 switchAccess = (D1_2) this.target;
                String sessionId = (String) this.arg1;
                Map keyData = (Map) this.arg2;
                List rollouts = (List) this.arg3;
                MetadataStore metadataStore = (MetadataStore) switchAccess.a;
                // The user id is written only when the marked reference currently holds one.
                if ((String) ((AtomicMarkableReference) switchAccess.g).getReference() != null) {
                    metadataStore.writeUserId(sessionId, (String) ((AtomicMarkableReference) switchAccess.g).getReference());
                }
                // Key data is written only when there is at least one entry; false is passed
                // through to writeKeyData unchanged.
                if (!keyData.isEmpty()) {
                    metadataStore.writeKeyData(keyData, sessionId, false);
                }
                if (!rollouts.isEmpty()) {
                    // Rollout state goes to a per-session file named "rollouts-state".
                    File rolloutsFile = metadataStore.files.getSessionFile(sessionId, "rollouts-state");
                    if (rollouts.isEmpty()) {
                        MetadataStore.deleteWithReason(rolloutsFile, "Rollout state is empty for session: " + sessionId);
                        return;
                    }
                    Writer writer = null;
                    try {
                        String string = MetadataStore.serializeRollouts(rollouts);
                        // The file is opened fresh, replacing earlier content, and written with
                        // the store's charset.
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rolloutsFile), MetadataStore.CHARSET));
                        writer.write(string);
                        writer.flush();
                    }
                    catch (Exception exception) {
                        // On any serialisation or write error, the failure is logged and the file
                        // is deleted so a partial rollout file is not left behind.
                        Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", exception);
                        MetadataStore.deleteFile(rolloutsFile);
                    } finally {
                        // The writer is closed on every path, including after a failure.
                        IoUtils.closeQuietly(writer, "Failed to close rollouts state file.");
                    }
                }
                return;
            }
            case 3: {
                EventProcessor eventProcessor = (EventProcessor) this.target;
                EventContext eventContext = (EventContext) this.arg1;
                String string = eventContext.backendName;
                EventCallback eventCallback = (EventCallback) this.arg2;
                EventPayload eventPayload = (EventPayload) this.arg3;
                eventProcessor.getClass();
                Logger logger = EventProcessor.logger;
                try {
                    // The backend is looked up by the context's backend name.
                    TransportBackend transportBackend = eventProcessor.registry.get(string);
                    // An unregistered backend completes the callback with an
                    // IllegalArgumentException naming the backend, and nothing is scheduled.
                    if (transportBackend == null) {
                        String message = "Transport backend '" + string + "' is not registered";
                        logger.warning(message);
                        eventCallback.complete(new IllegalArgumentException(message));
                    } else {
                        // The payload is decorated by the backend before being wrapped and run
                        // through the database's guarded runner; the callback then completes with
                        // null for success.
                        EventPayload decoratedPayload = ((TransportFactory) transportBackend).decorate(eventPayload);
                        EventRunner backend = eventProcessor.runner;
                        CallbackWrapper callbackWrapper = new CallbackWrapper(eventProcessor, eventContext, decoratedPayload, 2);
                        ((EventDatabase) backend).runGuarded(callbackWrapper);
                        eventCallback.complete(null);
                    }
                }
                catch (Exception exception) {
                    logger.warning("Error scheduling event " + exception.getMessage());
                    eventCallback.complete(exception);
                }
                return;
            }
            case 4: {
                Integer progress = (Integer) this.target;
                Integer total = (Integer) this.arg1;
                com.facebook.react.devsupport.x_2 progressHost = (com.facebook.react.devsupport.x_2) this.arg2;
                String status = (String) this.arg3;
                String percentText;

                // The percentage is shown only when both counts are present and the total is
                // positive, which avoids dividing by zero. For example, 3 of 4 gives " 75.0%",
                // using the default locale's decimal separator.
                if (progress != null && total != null && total > 0) {
                    float percentage = ((float) progress / total) * 100;
                    percentText = String.format(Locale.getDefault(), " %.1f%%", percentage);
                } else {
                    percentText = "";
                }

                TextView updateProgressView = (TextView) progressHost.c;
                if (updateProgressView != null) {
                    // A null status falls back to "Loading", so 3 of 4 with no status shows
                    // "Loading 75.0%…".
                    if (status == null) {
                        status = "Loading";
                    }
                    updateProgressView.setText(status + percentText + "\u2026");
                }
                return;
            }
            case 5: {
                com.facebook.react.devsupport.a_2 devInitiationHandler = (com.facebook.react.devsupport.a_2) this.target;
                String errorMessage = (String) this.arg1;
                com.facebook.react.devsupport.Y_2[] frames = (com.facebook.react.devsupport.Y_2[]) this.arg2;
                ErrorType errorType = (ErrorType) this.arg3;
                // The message, stack frames and error type are stored before showing, so the
                // surface displays the latest error.
                devInitiationHandler.i_2 = errorMessage;
                devInitiationHandler.j = frames;
                devInitiationHandler.k = errorType;

                // The red-box surface is created lazily, only once, and reused on later errors.
                if (devInitiationHandler.q == null) {
                    RedBoxSurface newSurface = new RedBoxSurface();
                    newSurface.devSupport = devInitiationHandler;
                    newSurface.handler = new RedBoxHandler();
                    newSurface.init("RedBox");
                    devInitiationHandler.q = newSurface;
                }

                boolean showing = false;
                RedBoxSurface currentSurface = devInitiationHandler.q;
                if (currentSurface != null) {
                    Dialog devRedBoxDialog = (com.facebook.react.devsupport.E_2) currentSurface.dialog;
                    if (devRedBoxDialog != null && devRedBoxDialog.isShowing()) {
                        showing = true;
                    }
                }

                // The surface is shown only when its dialog is not already visible, so repeated
                // errors update the stored data without stacking dialogs.
                if (!showing) {
                    RedBoxSurface surfaceToShow = devInitiationHandler.q;
                    if (surfaceToShow != null) {
                        surfaceToShow.show();
                    }
                }
                return;
            }
            case 6 : {
                SurfaceState surfaceState = (SurfaceState) this.target;
                Surface surface = (Surface) this.arg1;
                AsyncAdapterSource surfaceHandle = (AsyncAdapterSource) this.arg2;
                SurfaceRequestOwner surfaceRequest = (SurfaceRequestOwner) this.arg3;
                DebugLog.log("TextureViewImpl");
                CallbackWrapper pendingCallback = surfaceState.pendingCallback;
                // Any pending callback is finished and cleared before the surface is released.
                if (pendingCallback != null) {
                    pendingCallback.finish();
                    surfaceState.pendingCallback = null;
                }
                surface.release();
                // Each field is cleared only if it still refers to the captured instance, so a
                // newer future or request set in the meantime is kept.
                if (surfaceState.releaseFuture == surfaceHandle) {
                    surfaceState.releaseFuture = null;
                }
                if (surfaceState.surfaceRequest == surfaceRequest) {
                    surfaceState.surfaceRequest = null;
                }
                return;
            }
            case 7:
                ImageStoreManager.a((ImageStoreManager) this.target, (String) this.arg1, (Callback) this.arg2, (Callback) this.arg3);
                return;
            case 8: {
                List list = (List) this.target;
                WorkId workId = (WorkId) this.arg1;
                androidx.work.a_2 configuration = (androidx.work.a_2) this.arg2;
                WorkDatabase workDatabase = (WorkDatabase) this.arg3;
                Iterator it = list.iterator();
                // The work spec is cancelled on every scheduler in the list before the same list
                // is scheduled again with the configuration.
                while (it.hasNext()) {
                    Scheduler scheduler = (Scheduler) it.next();
                    scheduler.cancel(workId.workSpecId);
                }
                Schedulers.schedule(configuration, workDatabase, list);
                return;
            }
            case 9: {
                CaptureCallbackWrapper captureCallbackDispatcher = (CaptureCallbackWrapper) this.target;
                CameraCaptureSession cameraCaptureSession = (CameraCaptureSession) this.arg1;
                CaptureRequest captureRequest = (CaptureRequest) this.arg2;
                TotalCaptureResult totalCaptureResult = (TotalCaptureResult) this.arg3;
                ((CameraCaptureSession.CaptureCallback) captureCallbackDispatcher.callback).onCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
                return;
            }
            case 10 : {
                CaptureCallbackWrapper progressDispatcher = (CaptureCallbackWrapper) this.target;
                CameraCaptureSession progressSession = (CameraCaptureSession) this.arg1;
                CaptureRequest progressRequest = (CaptureRequest) this.arg2;
                CaptureResult partialResult = (CaptureResult) this.arg3;
                ((CameraCaptureSession.CaptureCallback) progressDispatcher.callback).onCaptureProgressed(progressSession, progressRequest, partialResult);
                return;
            }
            case 11: {
                CaptureCallbackWrapper callbackList = (CaptureCallbackWrapper) this.target;
                CameraCaptureSession cameraCaptureSession2 = (CameraCaptureSession) this.arg1;
                CaptureRequest captureRequest2 = (CaptureRequest) this.arg2;
                CaptureFailure captureFailure = (CaptureFailure) this.arg3;
                ((CameraCaptureSession.CaptureCallback) callbackList.callback).onCaptureFailed(cameraCaptureSession2, captureRequest2, captureFailure);
                return;
            }
        }
        BrinoVelVpnService vpnService = (BrinoVelVpnService) this.target;
        FileOutputStream outputStream = (FileOutputStream) this.arg1;
        TunnelPacket packet = (TunnelPacket) this.arg2;
        TunnelSession session = (TunnelSession) this.arg3;
        // Any kind outside 0 to 11 reaches this point and writes the packet for the session to the
        // given output stream.
        BrinoVelVpnService.writePacket(vpnService, outputStream, packet, session);
    }
}
