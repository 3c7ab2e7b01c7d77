/*
 * Builds the photo pager: a PhotoFragment at position 0 and an AlbumFragment at every other
 * position, all sharing one context and image loader. The page count comes from the constructor,
 * and titles are null. POSITION_NONE rebuilds the pages on each data set change.
 */
package man.love.movie.maker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewPagerMainAdapter extends FragmentStatePagerAdapter{

    Context pagerContext;
    int NumbOfTabs;
    ImageLoader imgLoader;

    public ViewPagerMainAdapter(FragmentManager fm) {
        super(fm);

    }

    public ViewPagerMainAdapter(FragmentManager fm, int NumbOfTabs, Context context,ImageLoader imgLoad) {
        super(fm);
        this.pagerContext = context;
        this.NumbOfTabs = NumbOfTabs;
        this.imgLoader=imgLoad;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;

        // With NumbOfTabs set to 3, positions 1 and 2 would both be albums.
        if(position==0) {
            f = new PhotoFragment(pagerContext, imgLoader);
        }
        else
        {
            f= new AlbumFragment(pagerContext, imgLoader);
        }
        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return null;
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
