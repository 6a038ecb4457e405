/*
 * Robolectric tests of MainActivity's two steps: a create step in MainFragment, and a result step
 * that appears after a share through the local server. The tests check orientation, button labels,
 * toasts, the clipboard, the mail chooser, burning a secret, back navigation, and opening
 * ReadMessageActivity. Each test builds a new activity, but the server and the secrets it stores
 * are static and carry over between tests.
 */
package ms.sj.ots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import ms.sj.ots.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Exactly one step layout must be visible. For step 1, layoutStep1 is VISIBLE and layoutStep2
     * is GONE. The step's title and description must show in textView3 and TextView01.
     */
    private static void assertStep(MainActivity activity, int step, int title, int description) {
        assertEquals(step == 1 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.layoutStep1).getVisibility());
        assertEquals(step == 2 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.layoutStep2).getVisibility());
        assertEquals(activity.getString(title), text(activity, R.id.textView3));
        assertEquals(activity.getString(description), text(activity, R.id.TextView01));
    }

    @Test
    public void startShowsTheCreateStepLockedToPortrait() {
        MainActivity activity = start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layoutFragment) instanceof MainFragment);
        assertStep(activity, 1, R.string.str13, R.string.str3);
        // In the stubs, AdView only turns VISIBLE inside loadAd, so this passes only if an ad
        // request was made.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * The "large" qualifier loads large-screen resources. On these the orientation is left
     * unspecified, not locked to portrait.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreensAreNotLockedAndKeepTheResultStepWhenTurned() throws Exception {
        MainActivity activity = share("turned", "");
        String link = link(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // recreate replaces the activity as a configuration change would, so the new instance is
        // fetched through MainActivity.getActivity.
        activity.recreate();
        animate();

        MainActivity turned = (MainActivity) MainActivity.getActivity();
        assertEquals(link, link(turned));
        assertStep(turned, 2, R.string.str15, R.string.str7);
        // Back on the restored result step must not finish the activity.
        turned.onBackPressed();
        assertFalse(turned.isFinishing());
    }

    @Test
    public void shareShowsTheLinkAndStepTwo() throws Exception {
        MainActivity activity = start();
        View create = fragmentView(activity, "createfragment");
        TextView message = create.findViewById(R.id.editText1);
        TextView button = create.findViewById(R.id.button1);
        message.setText("my secret");

        button.performClick();
        // The label changes as soon as the button is clicked, before the server has answered, so
        // no waiting is needed here.
        assertEquals(activity.getString(R.string.btn2), button.getText().toString());
        waitFor(() -> fragmentView(activity, "createdfragment") != null);
        animate();

        // The server makes its key as a 130-bit random number in base 36, which \w+ matches.
        assertTrue(link(activity).matches("https://ots\\.example/secret/\\w+"));
        assertEquals("", message.getText().toString());
        assertStep(activity, 2, R.string.str15, R.string.str7);
    }

    @Test
    public void emptyMessageSendsNothing() {
        MainActivity activity = start();
        TextView button = fragmentView(activity, "createfragment").findViewById(R.id.button1);

        // With an empty message nothing is sent, so the toast and the unchanged label can be
        // checked at once.
        button.performClick();

        assertTrue(toasted(R.string.err4));
        assertEquals(activity.getString(R.string.btn1), button.getText().toString());
    }

    @Test
    public void shareWithTheApiDownToastsAndRestoresTheButton() throws Exception {
        MainActivity activity = start();
        View create = fragmentView(activity, "createfragment");
        TextView button = create.findViewById(R.id.button1);
        ((TextView) create.findViewById(R.id.editText1)).setText("my secret");
        // The port is kept because ots.api was set once with it, so the restarted server has to
        // listen on the same port.
        int port = api.getAddress().getPort();
        // Stopping the server with no delay makes the next request fail.
        api.stop(0);
        try {
            button.performClick();
            waitFor(() -> toasted(R.string.err5));
        } finally {
            // finally restarts the server even if waitFor times out, so later tests still have
            // one; the new server starts with an empty map of secrets.
            api = stubs.SecretsApi.start(port);
        }

        assertEquals(activity.getString(R.string.btn1), button.getText().toString());
        assertNull(fragmentView(activity, "createdfragment"));
    }

    @Test
    public void copyPutsTheLinkOnTheClipboard() throws Exception {
        MainActivity activity = share("copied", "");

        fragmentView(activity, "createdfragment").findViewById(R.id.button3).performClick();

        assertEquals(link(activity), clip());
        assertTrue(toasted(R.string.str8));
    }

    @Test
    public void mailOffersTheLinkToSend() throws Exception {
        MainActivity activity = share("mailed", "");

        fragmentView(activity, "createdfragment").findViewById(R.id.button4).performClick();

        // Mail starts a chooser, and the ACTION_SEND intent it wraps is taken from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link(activity), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("One Time Secret", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void burnDestroysTheSecretOnce() throws Exception {
        MainActivity activity = share("burned", "pw");
        View burn = fragmentView(activity, "createdfragment").findViewById(R.id.button1);

        // The first burn makes the server remove the key and str9 is toasted. The second burn then
        // finds no key, so the server answers 404 and err5 is shown.
        burn.performClick();
        waitFor(() -> toasted(R.string.str9));
        burn.performClick();
        waitFor(() -> toasted(R.string.err5));
    }

    @Test
    public void anotherAndBackReturnToTheCreateStep() throws Exception {
        MainActivity activity = share("first", "");
        fragmentView(activity, "createdfragment").findViewById(R.id.button2).performClick();
        animate();
        assertStep(activity, 1, R.string.str13, R.string.str3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layoutFragment) instanceof MainFragment);

        // share builds a new MainActivity, so the reference is replaced and the earlier instance
        // is no longer checked.
        activity = share("second", "");
        animate();
        // Back first goes from step 2 to step 1 without finishing the activity; only a second
        // back, on the create step, finishes it.
        activity.onBackPressed();
        animate();
        assertStep(activity, 1, R.string.str13, R.string.str3);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pasteLinkOpensTheReadScreen() {
        MainActivity activity = start();

        // textView1 in the create fragment opens the read screen, which is checked through the
        // next started intent's component.
        fragmentView(activity, "createfragment").findViewById(R.id.textView1).performClick();

        assertEquals(ReadMessageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
