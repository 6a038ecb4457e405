package ms.sj.ots.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ms.sj.ots.MainActivity;
import ms.sj.ots.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Ots {

    // API endpoints
    private static final String BASE_URL       = "https://ots.example/";
    private static final String BASE_API_URL   = BASE_URL + "api/v1/";

    // Tag for debugging
    private static final String DTAG         = "Ots";

    // Async HTTP client
    private static AsyncHttpClient client    = new AsyncHttpClient(false, 80, 443);

    // static object so the network handlers can return data or errors to the caller
    private static OtsNetworkReply mResult   = null;

    public static void ShareSecret(String secret, String passphrase, OtsNetworkReply mRP) {
        mResult = mRP;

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
                d.putString("url", generateSharedLink(response.optString("secret_key")));

                returnOk(d);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                returnError((Bundle) null);
            }

            // handle a failed attempt to add a secret
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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

    public static void getSharedSecret(String url, String passphrase, OtsNetworkReply mRP) {
        mResult = mRP;
        int substrlocation;

        substrlocation = -1;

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

                if (passphrase != null) {
                    secret = Ots.decryptThis(secret, passphrase);
                }

                Bundle d = new Bundle();
                d.putString("secret", secret);
                returnOk(d);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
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

        ClipboardManager mgr= (ClipboardManager)MainActivity.getActivity().getSystemService(MainActivity.getActivity().CLIPBOARD_SERVICE);
        ClipData cdata = ClipData.newPlainText("OTS link", data);
        mgr.setPrimaryClip(cdata);

        return;
    }


    public static String isOtsInClipboard() {
        // look through the clipboard items for an OTS link
        String text;
        String otsUrl = null;
        int location = 0;

        if (MainActivity.getActivity() == null)
            return null;

        ClipboardManager mgr= (ClipboardManager)MainActivity.getActivity().getSystemService(MainActivity.getActivity().CLIPBOARD_SERVICE);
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
            if (location > 0) {
                otsUrl = text;
                break;
            }
        }

        return otsUrl;
    }


    private static String generateSharedLink(String secretKey) {
        String url = BASE_URL + "secret/" + secretKey;
        return url;
    }


    // handle encryption if passphrase is set
    @SuppressLint("TrulyRandom")
    private static String encryptThis(String message, String passphrase) {
        String secret = message;

        // TODO - handle encryption here

        return secret;
    }

    private static String decryptThis(String message, String passphrase) {
        String message2 = message;

        // TODO - handle decryption here
        return message2;
    }



    private static String md5This(String message) {
        return md5(message);
    }

    private static void returnError(String message) {
        Bundle d = new Bundle();
        d.putString("message", message);

        returnError(d);
    }

    // handler for returning errors to the Activity
    private static void returnError(Bundle d) {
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

        d.putBoolean("result", true);

        mResult.ok(d);
    }

    // Helper function to generate the MD5 hash
    private static String md5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);

        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    public interface OtsNetworkReply {
        void ok(Bundle data);
        void error(Bundle data);
    }
}
