/*
 * Runs a two-step flow in one fragment container: MainFragment writes a secret, and
 * CreatedFragment shows the link made for it. mCurrentFragment records which step is showing and
 * is saved across recreation. That value chooses the transition animations and what the back
 * button does, while changeStep cross-fades the header panels to match. MainFragment hands over
 * the result through fragmentCreated, and CreatedFragment returns through popFragment. A static
 * reference to the latest activity lets the fragments and ReadMessageActivity show toasts.
 */
package ms.sj.ots;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ms.sj.ots.fragments.CreatedFragment;
import ms.sj.ots.fragments.MainFragment;

public class MainActivity extends BaseActivity {

	private final static String 	DTAG = "MainActivity";
	private static Activity 	mCurrentActivity = null;
	private boolean 			mLoading = false;
	// will contain either 0 (createFragment) or 1 (createdFragment)
	private int 				mCurrentFragment = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isLarge = false;

		try {
			// If the resource is missing, the exception is swallowed and isLarge stays false,
			// which locks the screen to portrait.
			isLarge = getResources().getBoolean(R.bool.isLarge);
		} catch (Resources.NotFoundException e) {}

		if (!isLarge) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_main);
		setActivity(this);

		// On a first start mCurrentFragment is still 0, so no header animation runs and the forward
		// fragment animations are used. When the activity is recreated, e.g. turned, the fragment
		// manager brings back the step that was showing, and the header follows it.
		if (savedInstanceState == null) {
			fragmentCreate();
		} else {
			mCurrentFragment = savedInstanceState.getInt("currentFragment");
			if (mCurrentFragment == 1) {
				changeStep(2);
			}
		}

		AdView adview = findViewById(R.id.adView);
		AdRequest adreq = new AdRequest.Builder().build();
		adview.loadAd(adreq);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming puts this activity back as the static current activity after
		// ReadMessageActivity has replaced it.
		setActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back. Without it, a recreated activity restarts at 0 and the
		// header no longer matches the restored step 2 fragment.
		outState.putInt("currentFragment", mCurrentFragment);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back from step 2 runs a new transaction to step 1 instead of popping the back stack, so
		// the back animations and the header change apply. Back from step 1 closes the activity
		// even if transactions remain on the stack.
		if (mCurrentFragment == 1) {
			fragmentCreate();
		} else {
			finish();
		}
	}

	/**
	 * CreatedFragment calls this. It does nothing when step 1 is already showing.
	 */
	public void popFragment() {
		if (mCurrentFragment == 1) {
			fragmentCreate();
		}
	}

	/**
	 * The header fade starts before the transaction is committed, and mCurrentFragment is set
	 * last. The link and password reach CreatedFragment as the "url" and "pass" arguments.
	 */
	public void fragmentCreated(String url, String pass) {
		changeStep(2);

		Fragment f = new CreatedFragment();

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("pass", pass);
		f.setArguments(args);

		getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
		.replace(R.id.layoutFragment, f, "createdfragment")
		.addToBackStack("createdfragment")
		.commit();

		mCurrentFragment = 1;
	}

	/**
	 * Reuses the fragment tagged "createfragment" if the manager still holds one; otherwise it
	 * makes a new MainFragment. The step value read before the final assignment picks forward
	 * animations (from 0) or back animations (from 1).
	 */
	private void fragmentCreate() {
		if (mCurrentFragment != 0) {
			changeStep(1);
		}

		Fragment f = getSupportFragmentManager().findFragmentByTag("createfragment");
		if (f == null) {
			f = new MainFragment();
		}

		if (mCurrentFragment == 0) {
			getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
			.replace(R.id.layoutFragment, f, "createfragment")
			.addToBackStack("createfragment")
			.commit();
		}
		else {
			getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.fragment_back_enter, R.anim.fragment_back_exit)
			.replace(R.id.layoutFragment, f, "createfragment")
			.addToBackStack("createfragment")
			.commit();
		}

		mCurrentFragment = 0;
	}

	/**
	 * Only steps 1 and 2 have any effect. Each change chains two 200 ms fades, about 400 ms in
	 * total. The outgoing panel fades out while the title is blanked, and it is then set GONE. The
	 * incoming panel then fades in, and its title and description are set only when that fade
	 * ends.
	 */
	private void changeStep(int step) {
		final View v1 = findViewById(R.id.layoutStep1);
		final View v2 = findViewById(R.id.layoutStep2);
		final TextView title = findViewById(R.id.textView3);
		final TextView desc = findViewById(R.id.TextView01);

		final Animation fadein = new AlphaAnimation(0f, 1f);
		Animation fadeout = new AlphaAnimation(1f, 0f);

		fadein.setInterpolator(new DecelerateInterpolator());
		fadein.setDuration(200);

		fadeout.setInterpolator(new DecelerateInterpolator());
		fadeout.setDuration(200);

		if (step == 1) {
			fadein.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					v1.setAlpha(1f);
					v1.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					title.setText(R.string.str13);
					desc.setText(R.string.str3);
				}
			});

			fadeout.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					title.setText("");
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					v2.setVisibility(View.GONE);
					v1.startAnimation(fadein);
				}
			});

			v2.startAnimation(fadeout);
		}
		else if (step == 2) {
			fadein.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					v2.setAlpha(1f);
					v2.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					title.setText(R.string.str15);
					desc.setText(R.string.str7);
				}
			});

			fadeout.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					title.setText("");
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					v1.setVisibility(View.GONE);
					v2.startAnimation(fadein);
				}
			});

			v1.startAnimation(fadeout);
		}

	}

	private void stepShowTwo() {

	}

	/**
	 * Keeps the last activity passed in; getActivity returns null until the first call.
	 */
	public static void setActivity(Activity a) {
		mCurrentActivity = a;
	}

	public static Activity getActivity() {
		return mCurrentActivity;
	}

}
