/*
 * Serves NumbOfTabs pages, each a new MusicListFragment for the stored context. Titles are null,
 * and POSITION_NONE forces all pages to be rebuilt whenever the data set changes.
 */
package man.love.movie.maker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAudioAdapter extends FragmentStatePagerAdapter{

    Context mContext;
    int NumbOfTabs;

    /**
     * With this constructor the count stays 0 and the context stays null.
     */
    public ViewPagerAudioAdapter(FragmentManager fm) {
        super(fm);
    }

    public ViewPagerAudioAdapter(FragmentManager fm, int NumbOfTabs,Context context) {
        super(fm);
        this.mContext=context;
        this.NumbOfTabs = NumbOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        return new MusicListFragment(mContext);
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
