/*
 * Second step of the flow. It shows the link received as the "url" argument and keeps "pass" for
 * later. copy puts the field text on the clipboard, email offers the link through a send chooser,
 * and create asks MainActivity to go back to step 1. burn requests the secret with the stored link
 * and password through Ots.getSharedSecret and reports only success or failure by toast, never
 * displaying the secret.
 */
package ms.sj.ots.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ms.sj.ots.MainActivity;
import ms.sj.ots.R;
import ms.sj.ots.utils.Ots;

public class CreatedFragment extends Fragment {

	private class ViewHolder {
		Button burn;
		Button copy;
		Button create;
		Button email;

		EditText url;
	}

	private ViewHolder mHolder = null;
	private String mUrl = null;
	private String mPass = null;
	private MainActivity mActivity = null;

	public CreatedFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast ties this fragment to MainActivity; any other host throws ClassCastException on
		// attach.
		mActivity = (MainActivity)activity;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_share, null,  false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		if (mHolder == null) {
			mHolder = new ViewHolder();
		}

		mHolder.url = v.findViewById(R.id.editText1);
		mHolder.copy = v.findViewById(R.id.button3);
		mHolder.email = v.findViewById(R.id.button4);
		mHolder.burn = v.findViewById(R.id.button1);
		mHolder.create = v.findViewById(R.id.button2);

		// With no arguments, mUrl and mPass stay null, the field stays empty and burn sends nulls.
		Bundle args = getArguments();

		if (args != null) {
			mUrl = args.getString("url");
			mPass = args.getString("pass");
		}

		if (mUrl != null) {
			mHolder.url.setText(mUrl);
		}

		setListeners();
	}

	private void setListeners() {
		mHolder.copy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the field's current text, which can differ from mUrl if the user edited
				// it.
				Ots.copyToClipboard(mHolder.url.getText().toString());
				Toast.makeText(MainActivity.getActivity(), R.string.str8, Toast.LENGTH_LONG).show();
			}
		});
		
		mHolder.create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.popFragment();
			}
		});
		
		mHolder.burn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses mUrl and mPass from the arguments, not the editable field.
				Ots.getSharedSecret(mUrl, mPass, new Ots.OtsNetworkReply() {
					
					@Override
					public void ok(Bundle data) {
						Toast.makeText(mActivity, R.string.str9, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void error(Bundle data) {
						Toast.makeText(mActivity, R.string.err5, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		
		mHolder.email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				// The recipient list is empty, so the user chooses recipients in the receiving
				// app; the body is mUrl.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { });
				i.putExtra(Intent.EXTRA_SUBJECT, "One Time Secret");
				i.putExtra(Intent.EXTRA_TEXT, mUrl);
				startActivity(Intent.createChooser(i, "Send"));
			}
		});
	}

}
