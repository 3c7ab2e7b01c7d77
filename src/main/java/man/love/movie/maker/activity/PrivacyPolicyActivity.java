/*
 * Shows the bundled privacy policy page from the app's assets in a WebView with JavaScript
 * enabled; the back image closes the screen.
 */
package man.love.movie.maker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import man.love.movie.maker.R;

public class PrivacyPolicyActivity extends Activity {
	WebView wbPrivacyPolicy;
	 ImageView imageViewBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_privacy_policy);
       wbPrivacyPolicy =(WebView)findViewById(R.id.privacypolicyweb);
       imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
       wbPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
       wbPrivacyPolicy.loadUrl("file:///android_asset/html/privacypolicy.html");
       imageViewBack.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			// The back image reuses the system back handling, which finishes this activity.
			onBackPressed();
		}
	});
	}
}
