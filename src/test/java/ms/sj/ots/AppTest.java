/*
 * Shared base for the Robolectric tests of the app. Its static initializer starts the local
 * secrets server from stubs.SecretsApi and stores the server's base URL in the ots.api property.
 * The helpers build MainActivity, find fragments by tag, and read views, toasts and the clipboard.
 * Because replies arrive off the main thread, waitFor and animate run the main looper until the UI
 * catches up.
 */
package ms.sj.ots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SecretsApi;

/** Starts the API stand-in on a free port and points the app at it before Ots is loaded. */
abstract class AppTest {

    /**
     * All subclasses share this server, and so share its in-memory secrets; MainActivityTest stops
     * it and reassigns this field with a restarted one.
     */
    static HttpServer api;

    static {
        try {
            // Port 0 asks for any free port, and the chosen port is read back from getAddress
            // below.
            api = SecretsApi.start(0);
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so the failure is wrapped
            // and the class fails to load.
            throw new ExceptionInInitializerError(e);
        }
        // The trailing slash lets callers append "share" or "secret/KEY", as the MD5 test does.
        System.setProperty("ots.api", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/v1/");
    }

    /** Runs the main looper until done holds: the API answers on another thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds plus looper time, before
        // giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs tasks posted to the main thread, such as a request's result callback, before
            // done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again because the last idle may have made done true.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets the header and fragment animations end. */
    static void animate() {
        // Moves the looper clock ahead by one second, so delayed animation tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static boolean toasted(int id) {
        // The resource id is resolved through the activity returned by MainActivity.getActivity().
        return ShadowToast.showedToast(MainActivity.getActivity().getString(id));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static String clip() {
        // Only the first item of the primary clip is read.
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    static MainActivity start() {
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View fragmentView(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null means no fragment with that tag is attached, which callers treat as "that step has
        // not been reached".
        return f == null ? null : f.getView();
    }

    /** Shares a secret from the create step and waits for the result step. */
    static MainActivity share(String message, String password) throws InterruptedException {
        MainActivity activity = start();
        // In the create fragment, editText1 holds the message, editText2 the password and button1
        // sends them.
        View create = fragmentView(activity, "createfragment");
        ((TextView) create.findViewById(R.id.editText1)).setText(message);
        ((TextView) create.findViewById(R.id.editText2)).setText(password);
        create.findViewById(R.id.button1).performClick();
        // The result step counts as reached once a fragment tagged "createdfragment" exists.
        waitFor(() -> fragmentView(activity, "createdfragment") != null);
        return activity;
    }

    static String link(MainActivity activity) {
        return ((TextView) fragmentView(activity, "createdfragment").findViewById(R.id.editText1)).getText().toString();
    }
}
