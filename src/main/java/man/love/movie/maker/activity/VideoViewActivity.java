/*
 * Plays one video file, whose path comes in the "videourl" extra, with a play/pause button, a seek
 * bar and elapsed/total time labels, and lets the user share or delete that file from the toolbar
 * menu. onCreate loads an interstitial and a banner ad and wires the toolbar, then FindByID binds
 * the views, and after that initVideoView attaches the player listeners that use those views.
 * While the video plays, seekrunnable reposts itself on the shared handler every 100 ms to move
 * the seek bar; pausing, completion, errors and back all remove it. Leaving the screen leads to
 * MainActivity, either directly, after the delete delay, or through a counter-driven rate-us
 * dialog, and the interstitial is shown after those navigations only if it has loaded.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.concurrent.TimeUnit;

import man.love.movie.maker.PreferenceManager;
import man.love.movie.maker.R;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.view.CustomTextView;

/**
 * Implements the seek bar listener itself, so a drag on seekVideo reaches onProgressChanged below.
 */
public class VideoViewActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	VideoView videoview;
	SeekBar seekVideo;
	ImageButton ivBtnBack, ivBtnPreview;
	String videoPath;
	LinearLayout sk;
	RelativeLayout rlScreenView;
	/**
	 * Created while the activity is constructed on the main thread, so both seekrunnable and the
	 * delete runnable run on the UI thread and can touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Stays null until the delete OK button creates it, which is why runnable checks it for null
	 * before dismissing.
	 */
	ProgressDialog pd = null;
	Toolbar mToolBar;
	Context mContext;
	private static final int RESULT_FROM_RATE_US = 99;
	/**
	 * Length in milliseconds, taken when the player is prepared; it is also the seek bar maximum,
	 * so seek bar progress is measured in milliseconds.
	 */
	int duration = 0;
	CustomTextView tvSeekLeft, tvSeekRight;
	/**
	 * Null when the "fromactivity" extra is absent; onBackPressed compares it as
	 * "vmaker".equals(fromActivity), so null simply means the direct route home.
	 */
	String fromActivity = "";
	private InterstitialAd iad;
	/**
	 * Cleared by the player error listener. While false, backing out from "vmaker" skips the
	 * rate-us prompt and goes home.
	 */
	boolean isVideoPlayable = true;

	View.OnClickListener onclickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();

		}
	};

	/**
	 * Toggles playback and the tick loop together; once the player stops, seekrunnable stops
	 * rescheduling itself, so every start has to post it again.
	 */
	View.OnClickListener onclickPreview = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (videoview != null) {
				if (videoview.isPlaying()) {
					videoview.pause();
					ivBtnPreview.setImageResource(R.drawable.btn_music_play);
					handler.removeCallbacks(seekrunnable);
				} else {
					videoview.start();
					ivBtnPreview.setImageResource(R.drawable.btn_music_pause);
					handler.postDelayed(seekrunnable, 100);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake during playback; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		videoPath = this.getIntent().getStringExtra("videourl");
		fromActivity = this.getIntent().getStringExtra("fromactivity");

		setContentView(R.layout.activity_view_share);
        
		// The ad is requested once here; each later show is guarded by isLoaded(), so nothing
		// appears if it has not finished loading.
		iad = new InterstitialAd(this);
		iad.setAdUnitId(getString(R.string.maninterestial));
		AdRequest adRequest = new AdRequest.Builder().build();
		iad.loadAd(adRequest);
		
		/** ---------------------Adview Banner Add------------------------- **/
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest bannerRequest = new AdRequest.Builder().build();
		adView.loadAd(bannerRequest);
		

		/** -----------------ToolBar--------------------- **/
		mContext = this;
		mToolBar = (Toolbar) this.findViewById(R.id.maintoolbar);
		mToolBar.inflateMenu(R.menu.menu_share_video);
		mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final int id = item.getItemId();
				switch (id) {
				case R.id.action_share:
					// Playback is paused before the chooser opens, so the video does not keep
					// running behind it.
					if (videoview != null) {
						if (videoview.isPlaying()) {
							videoview.pause();
							ivBtnPreview
									.setImageResource(R.drawable.btn_music_play);
						}
					}
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					// The file from the "videourl" extra is sent as the share stream, a content Uri
					// that the receiving app is allowed to read.
					Uri videoUri = FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", new File(videoPath));
					sharingIntent.setType("video/*");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
					sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(sharingIntent,
							"Share Video using"));
					// The interstitial is shown right after the chooser is launched.
					if (iad.isLoaded()) {
						iad.show();
					}
					break;
				case R.id.action_delete:
					if (videoview != null) {
						if (videoview.isPlaying()) {
							videoview.pause();
						}
						// The icon is reset to play even when the video was already paused.
						ivBtnPreview.setImageResource(R.drawable.btn_music_play);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							VideoViewActivity.this, R.style.AppDialogTheme);
					builder.setMessage("Delete this Video?");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									// Runs only after the user confirms in the dialog.
									File videoFile = new File(videoPath);
									try {
										// The MediaStore row is matched by its DATA path and
										// removed as well, also when the file is already gone,
										// so it stops being listed in the media index. Any
										// exception here is ignored, and the progress dialog
										// still follows.
										if (videoFile.exists())
											videoFile.delete();
										Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
										getContentResolver().delete(
												uri,
												MediaStore.Video.Media.DATA
														+ "=?",
												new String[] { videoPath });
									} catch (Exception e) {
									}

									pd = new ProgressDialog(mContext,
											R.style.AppDialogTheme);
									pd.setMessage("Deleting Video...");
									pd.setCancelable(false);
									pd.show();
									// After 2000 ms, runnable closes this progress dialog and goes
									// to MainActivity.
									handler.postDelayed(runnable, 2000);
									dialog.dismiss();
								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									// Cancel leaves the video paused at its current position; the
									// user must press play to continue.
									ivBtnPreview
											.setImageResource(R.drawable.btn_music_play);
									dialog.dismiss();
								}
							});
					Dialog alertDialog = builder.create();
					alertDialog.show();
					break;
				default:
					break;
				}
				return true;
			}
		});

		// Must run before initVideoView, whose listeners use the views bound here.
		FindByID();
		initVideoView();
	}

	private void FindByID() {

		ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(onclickBack);

		sk = (LinearLayout) findViewById(R.id.sk);
		rlScreenView = (RelativeLayout) findViewById(R.id.rlScreenView);

		// display video on screen
		videoview = (VideoView) findViewById(R.id.vvScreen);

		ivBtnPreview = (ImageButton) findViewById(R.id.ivBtnPreview);
		ivBtnPreview.setOnClickListener(onclickPreview);

		// display seekbar
		seekVideo = (SeekBar) findViewById(R.id.seekVideo);
		seekVideo.setOnSeekBarChangeListener(this);

		tvSeekLeft = (CustomTextView) findViewById(R.id.tvSeekLeft);
		tvSeekRight = (CustomTextView) findViewById(R.id.tvSeekRight);

		// make the video area square once its width is known
		ViewTreeObserver observer = rlScreenView.getViewTreeObserver();
		// Sets the height equal to the measured width, so a 1080 px wide area becomes 1080 x 1080.
		// The listener then removes itself, so this happens on the first layout pass only.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Log.e("", "width == " + rlScreenView.getWidth());
				rlScreenView.getLayoutParams().height = rlScreenView.getWidth();
				rlScreenView.requestLayout();
				rlScreenView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			}
		});
	}

	private void initVideoView() {
		videoview.setVideoPath(videoPath);
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Moves to 100 ms without starting playback, and resets the button, bar and left
				// label to the start state.
				videoview.seekTo(100);
				ivBtnPreview.setImageResource(R.drawable.btn_music_play);
				seekVideo.setProgress(0);
				tvSeekLeft.setText("00:00");
				duration = mp.getDuration();
				// A 95000 ms video gives a seek bar maximum of 95000 and a right label of "01:35".
				seekVideo.setMax(duration);
				try {
					tvSeekRight.setText("" + formatTimeUnit(duration));
				} catch (Exception e) {
				}

				// Set again on each successful prepare, so a later prepare clears an earlier error
				// state.
				isVideoPlayable =true;
			}
		});

		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				// Returning true marks the error as handled, so VideoView neither shows its own
				// error dialog nor calls the completion listener.
				isVideoPlayable =false;
				Toast.makeText(mContext, "Video Player Supporting issue.",Toast.LENGTH_SHORT).show();
				try {
					handler.removeCallbacks(seekrunnable);
				} catch (Exception e) {
				}
				return true;
			}
		});

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Returns the screen to the same state onPrepared leaves it in, ready to play
				// again from near the start.
				videoview.seekTo(100);
				ivBtnPreview.setImageResource(R.drawable.btn_music_play);
				seekVideo.setProgress(0);
				tvSeekLeft.setText("00:00");
				handler.removeCallbacks(seekrunnable);
			}
		});
	}

	/* --------Thread for auto change seek--------- */
	Runnable seekrunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick copies the position in milliseconds to the bar and the left label, and
			// reschedules itself only while playing, so the loop ends on its own after a pause.
			if (videoview != null) {
				if (videoview.isPlaying()) {
					int curPos = videoview.getCurrentPosition();
					seekVideo.setProgress(curPos);
					try {
						tvSeekLeft.setText("" + formatTimeUnit(curPos));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					handler.postDelayed(seekrunnable, 100);
				}
			}
		}
	};

	/**
	 * Gives whole minutes, then the seconds left over after them, and drops milliseconds: 95000 ms
	 * is 1 minute and 95 - 60 = 35 seconds, so "01:35". Minutes are not wrapped at an hour, so
	 * 3723000 ms gives "62:03".
	 */
	public static String formatTimeUnit(long millis) throws ParseException {
		String formatted = String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(millis)));

		return formatted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked, so any result from the store, including a cancel,
		// leads to MainActivity.
		if (requestCode == RESULT_FROM_RATE_US) {
			Intent in = new Intent(this, MainActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}
	}

	@Override
	public void onBackPressed() {

		// Pause and suspend happen only if the video is playing at that moment.
		if (videoview != null) {
			if (videoview.isPlaying()) {
				videoview.pause();
				videoview.suspend();
				ivBtnPreview.setImageResource(R.drawable.btn_music_play);
			}
		}

		try {
			handler.removeCallbacks(seekrunnable);
		} catch (Exception e) {
		}

		// From "vmaker" with a playable video, back leads to the rate-us flow. Otherwise it opens
		// MainActivity straight away.
		if ("vmaker".equals(fromActivity) && isVideoPlayable) {
			openRateusDialog();
		}else{
			Intent in = new Intent(this, MainActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			if (iad.isLoaded()) {
				iad.show();
			}
		}

	}

	/**
	 * Delete completion: unlike the back paths, this also finishes the activity, so the deleted
	 * video's screen is not left in the back stack.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
			handler.removeCallbacks(runnable);

			Intent in = new Intent(VideoViewActivity.this, MainActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			finish();

			if (iad.isLoaded()) {
				iad.show();
			}

		}
	};

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
		// setProgress calls from seekrunnable trigger this callback too; the fromUser check makes
		// sure only a drag seeks the player.
		if (fromUser) {
			videoview.seekTo(progress);

			try {
				tvSeekLeft.setText("" + formatTimeUnit(progress));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {

	}

	/* --------rateus dialog-------------- */
	private void openRateusDialog() {

		// The counter is read before it is incremented, so rem is 0 when the stored count is 0, 5,
		// 10 and so on. For example, a count of 5 is stored as 6 and the prompt is considered,
		// while 7 gives rem 2 and goes straight home.
		int countRate = PreferenceManager.getVideoCounter();
		int rem = countRate % 5;

		PreferenceManager.setVideoCounter(countRate+1);
		if (rem == 0) {
			// The prompt is suppressed after two "yes" taps or three "no" taps; in those cases the
			// activity only finishes, without starting MainActivity.
			if (PreferenceManager.getRateYesCounter() > 1) {
				finish();
			} else {
				if (PreferenceManager.getRateNoCounter() > 2) {
					finish();
				} else {
					final Dialog dialog = new Dialog(mContext);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					dialog.setContentView(R.layout.dialog_rate_us);
					// Not cancelable, so the dialog can only be left through its two buttons.
					dialog.setCancelable(false);
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = dialog.getWindow();
					lp.copyFrom(window.getAttributes());

					// When Utils.getScreenWidth() is at least 720, the width comes from
					// Utils.dpToPx(320); otherwise the dialog fills the window width.
					if (Utils.getScreenWidth() >= 720) {
						lp.width = Utils.dpToPx(320);
					} else {
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					}
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					lp.gravity = Gravity.CENTER_HORIZONTAL;

					window.setAttributes(lp);

					CustomTextView tvCancel = (CustomTextView) dialog
							.findViewById(R.id.tvCancel);
					CustomTextView tvSave = (CustomTextView) dialog
							.findViewById(R.id.tvSave);

					tvCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Each decline adds one; once the count passes 2, later rate-us checks
							// skip the dialog.
							int countRate = PreferenceManager.getRateNoCounter();
							PreferenceManager.setRateNoCounter(countRate + 1);
							dialog.dismiss();
							Intent in = new Intent(VideoViewActivity.this,
									MainActivity.class);
							in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(in);
							if (iad.isLoaded()) {
								iad.show();
							}
						}
					});

					tvSave.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Each accept adds one; once the count passes 1, later checks skip the
							// dialog.
							int countRate = PreferenceManager.getRateYesCounter();
							PreferenceManager.setRateYesCounter(countRate + 1);
							Uri uri = Uri.parse("market://details?id="
									+ getPackageName());
							Intent goToMarket = new Intent(
									Intent.ACTION_VIEW, uri);
							// Started for a result with RESULT_FROM_RATE_US, so returning from the
							// store opens MainActivity through onActivityResult.
							startActivityForResult(goToMarket, RESULT_FROM_RATE_US);
							dialog.dismiss();
						}
					});

					dialog.show();
				}
			}
		} else {
			// Calls that do not land on a multiple of 5 go straight to MainActivity.
			Intent in = new Intent(this, MainActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			if (iad.isLoaded()) {
				iad.show();
			}
		}
	}
}
