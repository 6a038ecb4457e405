/*
 * Opens a secret from a link. The link field is filled from the launching intent's data, or else
 * from clipboard text that contains a fixed substring. The yes button sends the link and password
 * to Ots.getSharedSecret and shows the returned "secret" string. Widgets and listeners are bound
 * again on every resume, so the holder is ready before the prefill runs.
 */
package ms.sj.ots;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ms.sj.ots.utils.Ots;

public class ReadMessageActivity extends BaseActivity {

	private class ViewHolder {
		TextView 	textview;
		EditText 	url;
		EditText 	pass;
		EditText 	message;
		Button 		yes;
		Button 		no;
		Button 		another;
	}

	private final static String DTAG = "ReadMessageActivity";

	private ViewHolder mHolder = null;
	private boolean mLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readmessage);

		// Registered as the current activity so that toasts built from MainActivity.getActivity
		// use this screen.
		MainActivity.setActivity(this);

		AdView adview = findViewById(R.id.adView);
		AdRequest adreq = new AdRequest.Builder().build();
		adview.loadAd(adreq);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MainActivity.setActivity(this);
		setViewHolder();
		setListeners();

		try {
			Uri data = getIntent().getData();
			// Intent data takes precedence, and the clipboard is read only when there is none. Any
			// failure, such as no primary clip or text that is not a String, is caught and logged,
			// and the field keeps its current text.
			if (data != null) {
				mHolder.url.setText(data.toString());
			}
			else {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData.Item item=clipboard.getPrimaryClip().getItemAt(0);
				String pasteData = (String) item.getText();
				if (pasteData != null && !pasteData.isEmpty()) {
					if (pasteData.contains("ots.example")) {
						mHolder.url.setText(pasteData);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(ReadMessageActivity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Hiding yes and no blocks a second request while one is pending. Only the error reply shows
	 * them again, so after a success they stay hidden.
	 */
	private void loadingShow() {
		mLoading = true;
		mHolder.yes.setVisibility(View.GONE);
		mHolder.no.setVisibility(View.GONE);
	}

	private void loadingHide() {
		mLoading = false;

		mHolder.yes.setVisibility(View.VISIBLE);
		mHolder.no.setVisibility(View.VISIBLE);
	}

	private void setViewHolder() {
		if (mHolder == null) {
			mHolder = new ViewHolder();
		}

		mHolder.textview = findViewById(R.id.textView3);
		mHolder.url = findViewById(R.id.editText1);
		mHolder.pass = findViewById(R.id.editText3);
		mHolder.message = findViewById(R.id.editText2);
		mHolder.yes = findViewById(R.id.button2);
		mHolder.no = findViewById(R.id.button1);
		mHolder.another = findViewById(R.id.button3);
	}

	private void showSecret(String s) {
		mHolder.message.setText(s);
		mHolder.textview.setVisibility(View.VISIBLE);
		mHolder.message.setVisibility(View.VISIBLE);
	}

	private void setListeners() {
		mHolder.another.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReadMessageActivity.this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward and removes the activities
				// above it. This screen also finishes itself.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		mHolder.yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingShow();

				Ots.getSharedSecret(
						mHolder.url.getText().toString(), 
						mHolder.pass.getText().toString(), 
						new Ots.OtsNetworkReply() {

					@Override
					public void ok(Bundle data) {
						showSecret(data.getString("secret"));
						// After either reply, Ots.copyToClipboard is given an empty string,
						// replacing the clipboard text that may have filled the link.
						Ots.copyToClipboard("");
					}

					@Override
					public void error(Bundle data) {
						Toast.makeText(MainActivity.getActivity(), R.string.err3, Toast.LENGTH_LONG).show();
						loadingHide();
						Ots.copyToClipboard("");
					}
				});
			}
		});

		mHolder.no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears only the two inputs; a secret already shown stays visible.
				mHolder.url.setText("");
				mHolder.pass.setText("");
				Ots.copyToClipboard("");
			}
		});
	}

}
