/*
 * Builds the audio-gallery page: a vertical list fed by a MediaStore cursor over all external
 * audio, sorted by title. The cursor goes straight into AudioListAdapter, which reads the rows
 * from it.
 */
package man.love.movie.maker.audio;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import man.love.movie.maker.R;
import man.love.movie.maker.adapter.AudioListAdapter;

/**
 * The AUDIO GALLERY page: the device's audio from MediaStore. A tap returns the track through
 * AudioListAdapter.
 */
public class FragmentVideo extends Fragment {

    RecyclerView rvAlubmPhotos;
    AudioListAdapter audioListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_album_photos, container, false);
        rvAlubmPhotos = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);
        // A vertical list, one track per row.
        rvAlubmPhotos.setLayoutManager(new LinearLayoutManager(getActivity()));

        // AudioListAdapter returns column 2 as the name, so the title comes third.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE};
        // No selection arguments, so every audio row on external storage is returned, sorted A to
        // Z by title.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        // The adapter receives the open cursor and reads its rows in the projection's column
        // order.
        audioListAdapter = new AudioListAdapter(getActivity(), cursor);
        rvAlubmPhotos.setAdapter(audioListAdapter);
        return v;
    }
}
