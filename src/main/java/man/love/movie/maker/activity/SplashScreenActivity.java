/*
 * Shows a splash layout while an interstitial ad loads, then moves to MainActivity once storage
 * write permission is settled. If permission is already granted, or the device is below Android M,
 * a background thread waits six seconds. It then finishes this screen, starts MainActivity and
 * shows the ad if it has loaded. Otherwise the permission result decides: a grant opens
 * MainActivity at once, and a denial shows a toast and closes.
 */
package man.love.movie.maker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import man.love.movie.maker.R;

public class SplashScreenActivity extends Activity{

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		finish();
		// Back ends the whole process rather than only the activity, so a pending timer cannot
		// open MainActivity afterward.
		System.exit(0);
	}
	private InterstitialAd iad;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.mainsplash_screen);
		iad = new InterstitialAd(this);
		iad.setAdUnitId(getString(R.string.maninterestial));
		AdRequest adRequest = new AdRequest.Builder().build();
		iad.loadAd(adRequest);

		if (checkStoragePermission())  {
		Thread timerThread = new Thread(){
			public void run(){
				try{
					sleep(6000);
				}catch(InterruptedException e){
					e.printStackTrace();
				}finally{
					// finally runs even after an interruption, so the move still happens; the UI
					// work is posted with runOnUiThread because this runs on a worker thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {


							finish();
							Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
							startActivity(intent);

							if(iad.isLoaded()){
								iad.show();

							}

						}
					});

				}
			}
		};
		timerThread.start();
		}
	}
	/**
	 * Below Android M it always returns true.
	 */
	public boolean checkStoragePermission() {
		// Requests the storage permission when it is not granted yet
		boolean isgrant=true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int myPermission = ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(myPermission != PackageManager.PERMISSION_GRANTED){
				// Returns false right after requesting, so onCreate skips the timer and
				// onRequestPermissionsResult takes over.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_CODE);
				isgrant=false;
			}else{

				isgrant=true;
			}


		}

		return isgrant;
	}
	public final static int MY_PERMISSIONS_REQUEST_CAMERA = 99;
	private static final int PERMISSION_REQUEST_CODE=185;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					finish();
					Intent newIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);

				}
				else
				{
					Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
					finish();

				}
				break;
			default:
				break;
		}
	}

}
