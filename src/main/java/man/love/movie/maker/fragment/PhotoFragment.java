/*
 * Lists the device's images in a three-column grid, leaving out the bucket named by the app folder
 * string. When the view is created, a background task clears the shared Utils.imageUri2 list and
 * refills it from a MediaStore query. When the task ends, it either attaches a PhotoListAdapter or
 * shows a toast. The adapter is given only the context and image loader. onResume refreshes any
 * attached adapter and reports the size of Utils.listBid to AlbumListActivity.
 */
package man.love.movie.maker.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import man.love.movie.maker.R;
import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.adapter.PhotoListAdapter;
import man.love.movie.maker.object.AlbumImageSelect;
import man.love.movie.maker.utils.Utils;

public class PhotoFragment extends Fragment {

    Context mContext;
    ImageLoader imageLoader;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it blocks the screen for the
     * whole query.
     */
    ProgressDialog pdSelection=null;
    RecyclerView rvAlbumLList;
    PhotoListAdapter albumAdapter;
    /**
     * The bucket display name the query excludes; it is set on each getMedia call.
     */
    String Appname;
    public PhotoFragment() {
    }

    /**
     * The pager adapters use this constructor; the no-argument one leaves mContext and imageLoader
     * to onAttach.
     */
    @SuppressLint("ValidFragment")
    public PhotoFragment(Context context,ImageLoader loader)
    {
        this.mContext=context;
        this.imageLoader=loader;
    }

    /**
     * A fragment that the system recreates comes through the no-argument constructor, so it takes
     * its screen and the shared image loader here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.view_album_photos, container, false);

        setupRecyclerFeed(v);

        return v;


    }
    /**
     * The adapter is attached only when the task finishes, so the grid stays empty while the query
     * runs.
     */
    private void setupRecyclerFeed(View v) {
        rvAlbumLList = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);
        GridLayoutManager manager =
                new GridLayoutManager(mContext, 3);
        rvAlbumLList.setLayoutManager(manager);

        // A new task starts every time the view is inflated, for example when the pager recreates
        // the page.
        new getMediaAsync().execute();
    }
    /**
     * Runs on the AsyncTask's worker thread and only appends to Utils.imageUri2; clearing the list
     * is left to onPreExecute.
     */
    private void getMedia()
    {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        // Falls back to a fixed name if the resource lookup throws, for example when the fragment
        // is no longer attached.
        try {
            Appname = getResources().getString(R.string.app_folder_name);
        } catch (Exception e) {
            Appname = "MovieMaker";
        }
        String[] selectionArgs = { Appname };
        // Rows are ordered by _ID descending, so higher ids come first. Under SQL rules a row
        // whose bucket name is NULL also fails the "!=" test.
        Cursor cursor = mContext.getContentResolver().query(uri, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ?", selectionArgs, MediaStore.Images.Media._ID + " DESC");

        if (cursor.getCount() >= 0) {
            // An empty result makes moveToFirst return false, so nothing is added and
            // onPostExecute shows the toast.
            if (cursor.moveToFirst()) {
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                do {
                    int image_id = cursor.getInt(idColumn);
                    // The item URI is the images content URI with the numeric id appended as a
                    // path segment; id 42 gives ".../42".
                    Uri imguri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(image_id));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File image = new File(path);
                    // Index rows whose file is gone from disk are skipped, so the list holds only
                    // files that exist at query time.
                    if(image.exists())
                    {
                        AlbumImageSelect obj=new AlbumImageSelect();

                        obj.bucketId = cursor.getString(bucketColumn);
                        obj.imgId = image_id;
                        obj.imgUri = imguri;
                        obj.imgPos =-1;
                        // The list is shared through a static field, so other screens see the same
                        // items this fragment loaded.
                        Utils.imageUri2.add(obj);
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
        }

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // albumAdapter stays null until a task finds at least one image; the refresh picks up
        // changes made while the screen was away.
        if (albumAdapter != null)
            albumAdapter.notifyDataSetChanged();
        AlbumListActivity.setPicCounter(Utils.listBid.size());
    }


    class getMediaAsync extends AsyncTask<Void, Void, String>
    {

        @Override
        protected void onPreExecute() {
            pdSelection =new ProgressDialog(mContext,R.style.AppDialogTheme);
            pdSelection.setMessage("Preparing...");
            pdSelection.setCancelable(false);
            pdSelection.show();

            // The list is cleared on the UI thread before the worker fills it, so recreating the
            // view does not duplicate entries.
            if (Utils.imageUri2.size()>0)
                Utils.imageUri2.clear();
        }

        @Override
        protected String doInBackground(Void... voids) {

            getMedia();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Checked in case the dialog was never created or has already closed.
            if (pdSelection != null && pdSelection.isShowing())
                pdSelection.dismiss();

            // With no images no adapter is set, so albumAdapter stays null and later onResume
            // calls skip the refresh.
            if(Utils.imageUri2.size()>0)
            {
                albumAdapter=new PhotoListAdapter(mContext,imageLoader);
                rvAlbumLList.setAdapter(albumAdapter);

            }

            else {
                Toast.makeText(mContext,"No Media Record Found",Toast.LENGTH_SHORT).show();
            }

        }

    }

}
