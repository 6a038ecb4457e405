/*
 * Shares one-time secrets through a JSON HTTP API and fetches them back, using the clipboard to
 * carry links. ShareSecret can first encrypt the secret locally with a key derived from the
 * passphrase, sends an MD5 hex of that passphrase with it, and reports a link built from the
 * returned key. getSharedSecret takes the key from such a link, posts the same passphrase hash,
 * and decrypts the returned value. Each public network call stores its callback in the static
 * mResult, and every handler reports through returnOk or returnError, so results go to whichever
 * callback was registered most recently.
 */
package ms.sj.ots.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ms.sj.ots.MainActivity;
import ms.sj.ots.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Ots {

    // API endpoints
    private static final String BASE_URL       = "https://ots.example/";
    // the API base: the system property ots.api points the app at another server, such as the
    // stand-in in stubs/
    private static final String BASE_API_URL   = System.getProperty("ots.api", BASE_URL + "api/v1/");

    // sizes of the random salt and IV that go before each encrypted secret
    private static final int SALT_LENGTH     = 16;
    private static final int IV_LENGTH       = 16;

    // Tag for debugging
    private static final String DTAG         = "Ots";

    // Async HTTP client
    private static AsyncHttpClient client    = new AsyncHttpClient(false, 80, 443);

    // static object so the network handlers can return data or errors to the caller
    private static OtsNetworkReply mResult   = null;

    /**
     * A null or empty secret is reported at once with result false, before any request is made.
     */
    public static void ShareSecret(String secret, String passphrase, OtsNetworkReply reply) {
        mResult = reply;

        // check that data was provided
        if (secret == null || secret.length() < 1) {
            Bundle d = new Bundle();
            d.putBoolean("result", false);
            d.putString("message", MainActivity.getActivity().getString(R.string.err1));
            mResult.error(d);
            return;
        }

        String url = BASE_API_URL + "share";

        RequestParams params = new RequestParams();

        // Only a non-empty passphrase triggers encryption, and the server receives its MD5 hex
        // rather than the passphrase itself; without one the secret is posted as typed.
        if (passphrase != null && passphrase.length() > 0) {
            secret = encryptThis(secret, passphrase);
            params.add("passphrase", md5This(passphrase));
        }

        // add the new secret to the request params
        params.add("secret", secret);


        client.post(url, params, new JsonHttpResponseHandler() {

            // on success
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Bundle d = new Bundle();
                // optString gives an empty string when secret_key is absent, so the link then ends
                // in "secret/".
                d.putString("url", generateSharedLink(response.optString("secret_key")));

                returnOk(d);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A JSON array is not an accepted reply, so the bundle carries only result false
                // and no message.
                returnError((Bundle) null);
            }

            // handle a failed attempt to add a secret
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // For a body that is not JSON, the raw response text becomes the message.
                returnError(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                returnError((String) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                returnError((String) null);
            }
        });
    }

    /**
     * The key is taken from the first "secret/" in the link, and the passphrase hash must match
     * the one sent when the secret was shared.
     */
    public static void getSharedSecret(String url, String passphrase, OtsNetworkReply reply) {
        mResult = reply;
        int substrlocation = -1;

        // locate the secret in the url
        if (url != null)
            substrlocation = url.indexOf("secret/");

        // check that a secret exists in the url
        if (substrlocation == -1) {
            Bundle d = new Bundle();
            d.putString("message", MainActivity.getActivity().getString(R.string.err2));
            returnError(d);
            return;
        }

        // we have a valid url so extract the secret
        substrlocation += 7;
        final String secret_hash = url.substring(substrlocation);

        String api_call = BASE_API_URL + "secret/" + secret_hash;

        final RequestParams params = new RequestParams();
        if (passphrase != null && passphrase.length() > 0) {
            params.put("passphrase", md5This(passphrase));
        }
        client.post(api_call, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // extract the secret from the response
                String secret = response.optString("value");

                // If decryption throws, decryptThis hands back the value unchanged, so an
                // unencrypted value or a rejected passphrase still reaches ok as raw text.
                if (passphrase != null && passphrase.length() > 0) {
                    secret = Ots.decryptThis(secret, passphrase);
                }

                Bundle d = new Bundle();
                d.putString("secret", secret);
                returnOk(d);
            }

            // A plain-text success body triggers neither ok nor error on the callback.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Each failure path here overwrites the clipboard with empty text before
                // reporting.
                copyToClipboard("");
                returnError(response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // TODO - handle this more gracefully
                copyToClipboard("");

                returnError(MainActivity.getActivity().getString(R.string.err3));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // TODO - handle this more gracefully
                copyToClipboard("");

                returnError(MainActivity.getActivity().getString(R.string.err3));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                copyToClipboard("");

                returnError(MainActivity.getActivity().getString(R.string.err3));
            }

        });
    }


    public static void copyToClipboard(String data) {

        // Unlike isOtsInClipboard, this does not check for a missing activity first.
        ClipboardManager mgr= (ClipboardManager)MainActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cdata = ClipData.newPlainText("OTS link", data);
        mgr.setPrimaryClip(cdata);
    }


    /**
     * Returns the whole text of the first clip item that contains the link marker, not just the
     * link; null when there is no activity, no clip or no match.
     */
    public static String isOtsInClipboard() {
        // look through the clipboard items for an OTS link
        String text;
        String otsUrl = null;
        int location = 0;

        if (MainActivity.getActivity() == null)
            return null;

        ClipboardManager mgr= (ClipboardManager)MainActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cdata = mgr.getPrimaryClip();

        if (cdata == null)
            return null;

        for (int i = 0; i < cdata.getItemCount(); i++) {
            // items holding only a URI or intent have no text
            CharSequence itemText = cdata.getItemAt(i).getText();
            if (itemText == null)
                continue;
            text = itemText.toString();
            location = text.indexOf("ots.example/secret");
            if (location >= 0) {
                otsUrl = text;
                break;
            }
        }

        return otsUrl;
    }


    private static String generateSharedLink(String secretKey) {
        // Built on BASE_URL, not BASE_API_URL, so the ots.api property does not change the links
        // handed out.
        return BASE_URL + "secret/" + secretKey;
    }


    // handle encryption if passphrase is set: AES with a key derived from the passphrase; the
    // random salt and IV go before the ciphertext, all as Base64 text
    @SuppressLint("TrulyRandom")
    private static String encryptThis(String message, String passphrase) {
        // One fresh 32-byte block per call: bytes 0 to 15 are the salt and 16 to 31 the IV, so the
        // same message and passphrase give a different result each time.
        byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
        new SecureRandom().nextBytes(saltAndIv);

        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, passphrase, saltAndIv)
                    .doFinal(message.getBytes(StandardCharsets.UTF_8));
            // The layout is salt, IV, then ciphertext; a 5-byte message pads to 16 cipher bytes,
            // giving 48 bytes and 64 Base64 characters.
            byte[] out = Arrays.copyOf(saltAndIv, saltAndIv.length + data.length);
            System.arraycopy(data, 0, out, saltAndIv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Crypto errors become unchecked and propagate out of ShareSecret, so the callback is
            // not called.
            throw new IllegalStateException(e);
        }
    }

    // a value that is not this app's ciphertext comes back as it is
    private static String decryptThis(String message, String passphrase) {
        try {
            // Bad Base64 raises IllegalArgumentException, and so does input shorter than 32 bytes
            // when the IV spec is built; both are caught below.
            byte[] in = Base64.decode(message, Base64.NO_WRAP);
            int start = SALT_LENGTH + IV_LENGTH;
            byte[] data = cipher(Cipher.DECRYPT_MODE, passphrase, in)
                    .doFinal(in, start, in.length - start);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return message;
        }
    }

    // the cipher for a passphrase, with the salt and IV at the start of saltAndIv
    private static Cipher cipher(int mode, String passphrase, byte[] saltAndIv) throws GeneralSecurityException {
        byte[] salt = Arrays.copyOfRange(saltAndIv, 0, SALT_LENGTH);
        // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key; encryptThis and decryptThis
        // share these settings, so changing them makes earlier ciphertexts undecryptable.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 10000, 256)).getEncoded();

        // With CBC and PKCS5 padding, the ciphertext is the plaintext rounded up to the next
        // multiple of 16 bytes, always adding at least one byte.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(saltAndIv, SALT_LENGTH, IV_LENGTH));
        return cipher;
    }



    private static String md5This(String message) {
        return md5(message);
    }

    /**
     * A null message is stored as it is, so the callback may see a null "message" entry.
     */
    private static void returnError(String message) {
        Bundle d = new Bundle();
        d.putString("message", message);

        returnError(d);
    }

    // handler for returning errors to the Activity
    private static void returnError(Bundle d) {
        // Callers may pass null; result is then the only key in the bundle.
        if (d == null) {
            d = new Bundle();
        }

        d.putBoolean("result", false);

        mResult.error(d);
    }

    private static void returnOk(Bundle d) {
        if (d == null) {
            d = new Bundle();
        }

        // Set last, so it replaces any result key the caller's bundle already held.
        d.putBoolean("result", true);

        mResult.ok(d);
    }

    // Helper function to generate the MD5 hash
    private static String md5(String string) {
        byte[] hash;

        try {
            // getBytes uses the platform default charset, unlike the UTF-8 used for encryption, so
            // the hash of a non-ASCII passphrase follows that default.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The caller then sends an empty hash.
            return "";
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);

        for (byte b : hash) {
            // Pads single-digit values: 0x0A gives "0a", keeping the result at 32 hex characters.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    /**
     * ok receives result true plus "url" or "secret"; error receives result false and usually a
     * "message".
     */
    public interface OtsNetworkReply {
        void ok(Bundle data);
        void error(Bundle data);
    }
}
