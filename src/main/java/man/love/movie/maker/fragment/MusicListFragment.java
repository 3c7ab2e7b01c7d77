/*
 * Builds a list of the songs shipped in the assets music folder and hands it to
 * StaticAudioListAdapter. Each entry gets its index, a title without the .mp3 ending and its asset
 * path. The context comes from the constructor or from onAttach, and onAttach always runs before
 * onCreateView.
 */
package man.love.movie.maker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.audio.StaticAudioListAdapter;
import man.love.movie.maker.audio.StaticData;

/**
 * Lists the songs bundled under assets/music. A tap copies the song out through
 * StaticAudioListAdapter.
 */
@SuppressLint("ValidFragment")
public class MusicListFragment extends Fragment {

    Context mContext;
    RecyclerView rvAlubmPhotos;
    ArrayList<StaticData> audioList = new ArrayList<StaticData>();

    /**
     * The system needs this no-argument constructor to recreate the fragment.
     */
    public MusicListFragment() {
    }

    public MusicListFragment(Context context) {
        this.mContext = context;
    }

    /** A fragment that the system recreates comes through the no-argument constructor. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Overwrites any constructor value, so mContext is set in both creation paths before
        // onCreateView.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_album_photos, container, false);
        rvAlubmPhotos = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);
        rvAlubmPhotos.setLayoutManager(new LinearLayoutManager(mContext));

        // onCreateView can run again for the same fragment, so the list is emptied first to avoid
        // duplicate rows.
        audioList.clear();
        try {
            String[] files = mContext.getAssets().list("music");
            for (int i = 0; i < files.length; i++) {
                // Every ".mp3" in the name is removed: "song.mp3" becomes title "song" with path
                // "music/song.mp3" and id equal to its index.
                audioList.add(new StaticData(i, files[i].replace(".mp3", ""), "music/" + files[i]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        rvAlubmPhotos.setAdapter(new StaticAudioListAdapter(mContext, audioList));
        return v;
    }
}
