/*
 * Keeps app-wide flags, sizes, references and settings in static fields, reached through the
 * single INSTANCE, so every caller reads and writes the same shared values. Each getter returns
 * its static field and each setter overwrites it, with no validation, events or combined updates,
 * so keeping related flags consistent is up to the callers. Only timeoutTask is volatile; the
 * other fields are plain statics without synchronization. Preferences need one extra step:
 * getPrefs throws until setPrefs has stored an instance, or sharedPrefs has been assigned
 * directly.
 */
package app.ads;

import app.camera.ui.QrScanFragment;
import app.listeners.AdStateListener;

import androidx.fragment.app.Fragment;

import com.example.commoncodelibrary.utils.SecurePrefs;

import java.util.concurrent.ScheduledFuture;

public final class AppState {

    /**
     * Since the constructor is private, this is the only instance; it holds no fields of its own,
     * and all state lives in statics shared by the whole process.
     */
    public static final AppState INSTANCE = new AppState();

    private static boolean active;
    private static boolean debug;
    /**
     * mode starts at 1, while the other numeric fields start at 0, the booleans at false and the
     * references at null.
     */
    private static int mode = 1;
    private static AdStateListener networkListener;
    private static int screenHeight;
    private static int screenWidth;
    private static boolean loaded;
    /**
     * appLanguage starts as an empty string rather than null, but setAppLanguage stores whatever
     * it is given, null included.
     */
    private static String appLanguage = "";
    private static long startTime;
    private static boolean locked;
    private static boolean closed;
    private static boolean failed;
    private static boolean shown;
    private static boolean versionRequested;
    /**
     * Defaults to 6677 until setServerPort replaces it.
     */
    private static int serverPort = 6677;
    private static boolean passwordUpdated;
    private static Fragment fragment;
    private static QrScanFragment qrScanFragment;
    private static String token;
    private static boolean checked;
    private static boolean tablet;
    /**
     * Being volatile, a future stored by setTimeoutTask on one thread is visible to getTimeoutTask
     * on another without extra locking.
     */
    private static volatile ScheduledFuture timeoutTask;
    private static boolean dismissed;
    private static boolean enabled;
    private static boolean skipped;
    private static boolean ready;
    private static boolean consent;
    private static boolean idleShutdownScheduled;
    private static int zoomButtonState;
    /**
     * Public, so code can assign it directly and bypass setPrefs; it stays null until one of the
     * two assigns it.
     */
    public static SecurePrefs sharedPrefs;

    /**
     * Private, so no second instance can exist; INSTANCE is the only way in.
     */
    private AppState() {
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean value) {
        active = value;
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean value) {
        debug = value;
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int value) {
        mode = value;
    }

    public final AdStateListener getNetworkListener() {
        return networkListener;
    }

    public final void setNetworkListener(AdStateListener value) {
        networkListener = value;
    }

    public final void setScreenHeight(int value) {
        screenHeight = value;
    }

    public final void setScreenWidth(int value) {
        screenWidth = value;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void setLoaded(boolean value) {
        loaded = value;
    }

    public final void setAppLanguage(String value) {
        appLanguage = value;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setStartTime(long value) {
        startTime = value;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(boolean value) {
        locked = value;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void setClosed(boolean value) {
        closed = value;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final void setFailed(boolean value) {
        failed = value;
    }

    public final boolean isShown() {
        return shown;
    }

    public final void setShown(boolean value) {
        shown = value;
    }

    public final boolean isVersionRequested() {
        return versionRequested;
    }

    public final void setVersionRequested(boolean value) {
        versionRequested = value;
    }

    public final int getServerPort() {
        return serverPort;
    }

    /**
     * Stores any int with no range check, replacing the 6677 default for every later getServerPort
     * call.
     */
    public final void setServerPort(int value) {
        serverPort = value;
    }

    public final boolean isPasswordUpdated() {
        return passwordUpdated;
    }

    public final void setPasswordUpdated(boolean value) {
        passwordUpdated = value;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    public final void setFragment(Fragment value) {
        fragment = value;
    }

    public final QrScanFragment getQrScanFragment() {
        return qrScanFragment;
    }

    public final void setQrScanFragment(QrScanFragment value) {
        qrScanFragment = value;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String value) {
        token = value;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean value) {
        checked = value;
    }

    public final boolean isTablet() {
        return tablet;
    }

    public final void setTablet(boolean value) {
        tablet = value;
    }

    public final ScheduledFuture getTimeoutTask() {
        return timeoutTask;
    }

    /**
     * Only swaps the reference: a future already stored here is not cancelled, so a caller that
     * replaces a pending timeout must cancel the old one first.
     */
    public final void setTimeoutTask(ScheduledFuture scheduledFuture) {
        timeoutTask = scheduledFuture;
    }

    public final boolean isDismissed() {
        return dismissed;
    }

    public final void setDismissed(boolean value) {
        dismissed = value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final boolean isSkipped() {
        return skipped;
    }

    public final void setSkipped(boolean value) {
        skipped = value;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean value) {
        ready = value;
    }

    public final void setConsent(boolean value) {
        consent = value;
    }

    public final boolean isIdleShutdownScheduled() {
        return idleShutdownScheduled;
    }

    /**
     * Records the flag only; nothing here schedules or cancels any task.
     */
    public final void setIdleShutdownScheduled(boolean value) {
        idleShutdownScheduled = value;
    }

    public final int getZoomButtonState() {
        return zoomButtonState;
    }

    public final void setZoomButtonState(int value) {
        zoomButtonState = value;
    }

    public final SecurePrefs getPrefs() {
        // Reads the static once into a local, so the null check and the returned value come from
        // the same read even if sharedPrefs changes in between.
        SecurePrefs securePrefs = sharedPrefs;
        if (securePrefs != null) {
            return securePrefs;
        }
        // Reached when neither setPrefs nor a direct assignment has stored an instance, for
        // example if getPrefs is called before startup has set one up.
        throw new IllegalStateException("sharedPrefs has not been initialized");
    }

    /**
     * Passing null is allowed and makes later getPrefs calls throw again until another instance is
     * stored.
     */
    public final void setPrefs(SecurePrefs securePrefs) {
        sharedPrefs = securePrefs;
    }
}
