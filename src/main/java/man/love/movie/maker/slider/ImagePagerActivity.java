/*
 * Shows a swipeable list of help images whose addresses come from a string array resource.
 * onCreate sets up the shared image loader before the pager adapter asks it for pages. Each page
 * is a fresh ImageView that the loader fills in the background.
 */
package man.love.movie.maker.slider;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import man.love.movie.maker.R;

/**
 * The help pages: one image from the app's web server a page.
 */
public class ImagePagerActivity extends ActionBarActivity {

    ViewPager pager;
    String[] imageUrls;
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        // The page count equals this array's length.
        imageUrls = getResources().getStringArray(R.array.help_images);
        imageLoader = ImageLoader.getInstance();
        // The singleton loader is set up here, before the adapter below asks it to display
        // anything.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per address.
            return imageUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key and the view are the same
            // object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view for every page; the pager removes it again in destroyItem.
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The loader fills the view in the background; the page may show empty until the image
            // arrives.
            imageLoader.displayImage(imageUrls[position], imageView);
            // The view must be added to the container here, since the pager only keeps the
            // returned key.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
