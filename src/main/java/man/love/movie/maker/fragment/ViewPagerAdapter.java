/*
 * Serves NumbOfTabs pages, each a new MyVideoFragment built with the same context and image loader
 * whatever the position. Page titles are null. Returning POSITION_NONE makes the pager rebuild
 * every page on notifyDataSetChanged.
 */
package man.love.movie.maker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    Context pagerContext;
    int NumbOfTabs;
    ImageLoader imgLoader;

    /**
     * Leaves NumbOfTabs at its default of 0, so the pager shows no pages.
     */
    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ViewPagerAdapter(FragmentManager fm, int NumbOfTabs,Context mContext,ImageLoader imgLoad) {
        super(fm);
        this.pagerContext =mContext;
        this.NumbOfTabs = NumbOfTabs;
        this.imgLoader=imgLoad;
    }

    @Override
    public Fragment getItem(int position) {

        return new MyVideoFragment(pagerContext,imgLoader);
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
