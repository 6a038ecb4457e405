/*
 * Robolectric tests of ReadMessageActivity. The activity takes a link from a VIEW intent or from
 * the clipboard, then on "yes" reads the secret through the local server with an optional
 * password. Each secret can be read once, and a wrong password keeps it. One test talks to the
 * server directly, to check that the app sends the secret encrypted and the password as an MD5 hex
 * string. The last test covers Ots.isOtsInClipboard.
 */
package ms.sj.ots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import ms.sj.ots.utils.Ots;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadMessageActivityTest extends AppTest {

    /** Opens the read screen, from a VIEW intent when link is not null. */
    private static ReadMessageActivity open(String link) {
        // With a null intent buildActivity uses a default one, so the screen has to take its link
        // from the clipboard.
        Intent intent = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(ReadMessageActivity.class, intent).setup().get();
    }

    /** Answers yes with the password and waits for the secret or the answer buttons again. */
    private static void read(ReadMessageActivity activity, String password) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.editText3)).setText(password);
        // Other text is put on the clipboard first, so the final check shows the screen emptied
        // the clipboard instead of finding it already empty.
        clipboard().setPrimaryClip(ClipData.newPlainText("other", "something else"));
        activity.findViewById(R.id.button2).performClick();
        // Either outcome ends the wait: editText2 showing the secret, or button2 shown for another
        // try.
        waitFor(() -> activity.findViewById(R.id.editText2).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
        assertEquals("", clip());
    }

    /**
     * After a failure the err3 toast has been shown, both answer buttons are visible and the
     * secret field is hidden.
     */
    private static void assertFailed(ReadMessageActivity activity) {
        assertTrue(toasted(R.string.err3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editText2).getVisibility());
    }

    @Test
    public void readShowsTheSecretOnceFromTheLink() throws Exception {
        String link = link(share("read me\nonce", ""));
        ReadMessageActivity activity = open(link);
        assertEquals(link, text(activity, R.id.editText1));

        read(activity, "");

        assertEquals(View.GONE, activity.findViewById(R.id.button2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView3).getVisibility());
        assertEquals("read me\nonce", text(activity, R.id.editText2));

        // The first read removed the key on the server, so the same link now fails.
        ReadMessageActivity again = open(link);
        read(again, "");
        assertFailed(again);
    }

    @Test
    public void theLinkComesFromTheClipboardOnlyWhenItIsTheService() throws Exception {
        MainActivity main = share("clipped", "");
        // button3 copies the link, and open(null) then takes it from the clipboard.
        main.findViewById(R.id.button3).performClick();
        assertEquals(link(main), text(open(null), R.id.editText1));

        // A link on another host is ignored and the field stays empty.
        clipboard().setPrimaryClip(ClipData.newPlainText("other", "https://elsewhere.example/x"));
        assertEquals("", text(open(null), R.id.editText1));
    }

    @Test
    public void aLinkWithoutASecretFails() throws Exception {
        ReadMessageActivity activity = open("https://ots.example/about");
        read(activity, "");
        assertFailed(activity);
    }

    @Test
    public void passwordProtectsTheSecret() throws Exception {
        String link = link(share("top secret", "pw"));
        ReadMessageActivity activity = open(link);

        // A wrong passphrase makes the server answer 404 without removing the key, so the right
        // one still works on the same screen.
        read(activity, "wrong");
        assertFailed(activity);

        read(activity, "pw");
        assertEquals("top secret", text(activity, R.id.editText2));
    }

    @Test
    public void theApiGetsTheSecretEncryptedAndTheMd5OfThePassword() throws Exception {
        String key = link(share("top secret", "pw")).substring("https://ots.example/secret/".length());
        // signum 1 reads the digest bytes as a positive number, and %032x writes it as lowercase
        // hex padded with zeros to 32 characters.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("pw".getBytes(StandardCharsets.UTF_8))));

        // This posts to the server directly. The server compares passphrases as exact strings, so
        // it answers only if the app sent this same hex. A successful read also uses up the
        // secret.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("ots.api") + "secret/" + key).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("passphrase=" + md5).getBytes(StandardCharsets.UTF_8));
        }
        String value = new JSONObject(new String(connection.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getString("value");

        // The stored value lacks the plaintext, which shows the app encrypts the secret before
        // sending it.
        assertFalse(value.contains("top secret"));
    }

    @Test
    public void declineEmptiesTheFieldsAndTheClipboard() {
        ReadMessageActivity activity = open("https://ots.example/secret/abc");
        ((TextView) activity.findViewById(R.id.editText3)).setText("pw");

        // button1 declines, emptying the link field, the password field and the clipboard.
        activity.findViewById(R.id.button1).performClick();

        assertEquals("", text(activity, R.id.editText1));
        assertEquals("", text(activity, R.id.editText3));
        assertEquals("", clip());
    }

    @Test
    public void anotherStartsTheCreateStep() {
        ReadMessageActivity activity = open(null);

        activity.findViewById(R.id.button3).performClick();

        // "Another" starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the read screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void isOtsInClipboardFindsTheFirstServiceLink() {
        open(null);
        ClipData data = ClipData.newPlainText("text", "hello");
        data.addItem(new ClipData.Item("see https://ots.example/secret/abc"));
        clipboard().setPrimaryClip(data);
        // The whole text of the first item holding a secret link is returned, here the second
        // item, because "hello" is skipped.
        assertEquals("see https://ots.example/secret/abc", Ots.isOtsInClipboard());

        clipboard().setPrimaryClip(ClipData.newPlainText("text", "https://ots.example/about"));
        // A service link without the /secret/ path gives null.
        assertNull(Ots.isOtsInClipboard());
    }
}
