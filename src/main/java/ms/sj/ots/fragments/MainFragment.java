/*
 * The first step is a form for a message and an optional password. Generate rejects an empty
 * message, changes the button label and calls Ots.ShareSecret. On success it clears the form and
 * passes the returned "url" and the password to MainActivity.fragmentCreated; on error it shows a
 * toast and restores the label. The underlined part of the paste-link text opens
 * ReadMessageActivity.
 */
package ms.sj.ots.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ms.sj.ots.MainActivity;
import ms.sj.ots.R;
import ms.sj.ots.ReadMessageActivity;
import ms.sj.ots.utils.Ots;

@SuppressWarnings("unused")
public class MainFragment extends Fragment {

	private final static String DTAG = "MainFragment";

	private ViewHolder mHolder = null;
	private boolean mLoading = false;
	private MainActivity mActivity = null;

	private class ViewHolder {
		EditText message;
		EditText pass;
		Button generate;
		TextView pasteLink;

		ViewHolder() {}
	}

	public MainFragment() {
		mHolder = new ViewHolder();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create, null, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity)activity;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new holder for each created view binds the widgets of a recreated view instead of
		// stale ones.
		mHolder = new ViewHolder();

		mHolder.message = view.findViewById(R.id.editText1);
		mHolder.pass = view.findViewById(R.id.editText2);
		mHolder.generate = view.findViewById(R.id.button1);
		mHolder.pasteLink = view.findViewById(R.id.textView1);

		// The listener is attached only if the inflated layout has the button.
		if (mHolder.generate != null) {
			mHolder.generate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonGenerateClicked();
				}
			});
		}

		// The trailing space keeps the separator outside the spans. If str1 plus the space is 13
		// characters and str1_or is 6, the underline and colour cover characters 13 to 19.
		String str1 = getResources().getString(R.string.str1) + " ";
		String str1_or = getResources().getString(R.string.str1_or);
		SpannableString content = new SpannableString(str1 + str1_or);
		content.setSpan(new UnderlineSpan(), str1.length(), str1.length() + str1_or.length(), 0);
		content.setSpan(new ForegroundColorSpan(Color.parseColor("#646299")), str1.length(), str1.length() + str1_or.length(), 0);

		mHolder.pasteLink.setText(content);
		mHolder.pasteLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ReadMessageActivity.class);
				getActivity().startActivity(intent);
			}
		});

	}

	private void buttonGenerateClicked() {
		// While a request is pending, mLoading makes further taps do nothing. An empty message
		// shows a toast and sends no request.
		if (!mLoading) {
			if (mHolder.message.getText().length() < 1) {
				Toast.makeText(mActivity, R.string.err4, Toast.LENGTH_LONG).show();
			} else {
				loadingShow();

				String msg = mHolder.message.getText().toString();
				String pass = mHolder.pass.getText().toString();

				Ots.ShareSecret(msg, pass, new Ots.OtsNetworkReply() {

					@Override
					public void ok(Bundle data) {
						String url = data.getString("url");
						// The password is read from the field at reply time and before
						// clearAllFields; reversing the two would pass an empty password.
						String pass = mHolder.pass.getText().toString();

						clearAllFields();

						mActivity.fragmentCreated(url, pass);
					}

					@Override
					public void error(Bundle data) {
						Toast.makeText(mActivity, R.string.err5, Toast.LENGTH_LONG).show();
						loadingHide();
					}
				});
			}
		}
	}

	private void loadingShow() {
		mLoading = true;
		mHolder.generate.setText(getString(R.string.btn2));
	}

	private void loadingHide() {
		mLoading = false;
		mHolder.generate.setText(getString(R.string.btn1));
	}

	private void clearAllFields() {
		mHolder.message.setText("");
		mHolder.pass.setText("");
		// Resetting mLoading reopens the guard in case this fragment instance is shown again.
		mLoading = false;
	}
}
