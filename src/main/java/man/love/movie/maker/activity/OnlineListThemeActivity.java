/*
 * Lists frame themes: folders already saved under the app's private VideoFrame directory appear
 * first, ready to apply, then PrefetchData fetches remote theme names and onlistLoaded appends the
 * ones containing thumb that are not stored locally. Tapping a row or its button either starts
 * DownloadData for a remote theme or, for a local one, calls onDownloadCompleted directly, which
 * records the theme folder in Utils and returns RESULT_OK. The progress dialog opened in onCreate
 * is closed by the list callback or the connectivity callbacks.
 */
package man.love.movie.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.webservice.DownloadData;
import man.love.movie.maker.webservice.HsItem;
import man.love.movie.maker.webservice.MyDownloadListener;
import man.love.movie.maker.webservice.PrefetchData;
import man.love.movie.maker.webservice.onDataLoad;

public class OnlineListThemeActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
        onDataLoad, MyDownloadListener {

    ImageButton ivBtnBack;
    /**
     * Rows shown by SimpleAdapter: local themes first, then remote ones appended in onlistLoaded.
     */
    ArrayList<HsItem> data = new ArrayList<>();
    SimpleAdapter adapter;
    ProgressDialog pd;

    /**
     * Local themes only, used by onlistLoaded to skip remote names already stored.
     */
    ArrayList<HsItem> list = new ArrayList<>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_list_theme);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Utils.width = metrics.widthPixels;
        Utils.height = metrics.heightPixels;

        // Cannot be cancelled, so it stays up until the theme list or a connectivity callback
        // closes it.
        pd = new ProgressDialog(this);
        pd.setMessage("Loading theme...");
        pd.setCancelable(false);
        pd.show();

        ListView lv = (ListView) findViewById(R.id.listView1);
        ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new SimpleAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // Each subfolder is one downloaded theme, expected to contain frame.png, and its folder
        // name is the theme name. They are shown first, ready to apply.
        File root = new File(getFilesDir() + "/VideoFrame");
        if (!root.exists())
            root.mkdirs();
        File[] localList = root.listFiles();
        for (File path : localList)
            list.add(new HsItem("file://" + path.getAbsolutePath() + "/frame.png", path.getName(), true));
        data.addAll(list);
        // Results come back through onlistLoaded or the internet callbacks of onDataLoad.
        new PrefetchData(this, "n").execute();
    }

    @Override
    public void onlistLoaded(String[] paths) {
        // The inner loop leaves addItem true only when no local folder name equals st, and an
        // empty local list sets it true directly. E.g. with local folder n_thumb_tv_1, the remote
        // name n_thumb_tv_1 is skipped.
        boolean addItem = false;

        for (String st : paths) {
            // skip themes that are already stored locally
            for (HsItem localItem : list) {
                File frameFile = new File(localItem.path);
                if (frameFile.getParentFile().getName().equals(st)) {
                    addItem = false;
                    break;
                }
                addItem = true;
            }
            if (list.size() == 0)
                addItem = true;

            if (addItem) {
                // Only names containing thumb become rows, each with a .png image URL built from
                // the name.
                if (st.contains("thumb")) {
                    String path = "http://themes.example/moviemaker/themes/" + st + ".png";
                    data.add(new HsItem(path, st, false));
                }
            }
        }

        adapter.notifyDataSetChanged();
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Override
    public void isInternetAvailable(boolean isInternetAvailable) {
        // True is ignored; false closes a still-open dialog and leaves the screen.
        if (!isInternetAvailable && pd != null && pd.isShowing()) {
            pd.dismiss();
            finish();
        }
    }

    /**
     * Unlike isInternetAvailable(false), this always finishes and also opens MainActivity.
     */
    @Override
    public void isInternetNotAvailable() {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        finish();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    @Override
    public void onItemClick(AdapterView<?> adaptertextview, View view, int position, long id) {
    }

    class SimpleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater mInflater = (LayoutInflater) OnlineListThemeActivity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.raw_online_theme, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.tvDownload = (TextView) convertView.findViewById(R.id.tvDownload);
                holder.btndownload = (ImageButton) convertView.findViewById(R.id.btndownload);
                holder.ll_row = (LinearLayout) convertView.findViewById(R.id.ll_row);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Alternates two backgrounds: even positions get list_thumb_2, odd ones list_thumb_1.
            if (position % 2 == 0) {
                holder.ll_row.setBackgroundResource(R.drawable.list_thumb_2);
            } else {
                holder.ll_row.setBackgroundResource(R.drawable.list_thumb_1);
            }

            HsItem mItem = (HsItem) getItem(position);

            Picasso.with(getApplicationContext()).load(mItem.path)
                    .into(holder.imageView);

            // Title drops the n_thumb_ prefix and everything from the last underscore, so names
            // need an underscore after the prefix: n_thumb_tv_3 becomes tv and then the label TV
            // Frame.
            String fileName = mItem.filename.replace("n_thumb_", "");
            fileName = fileName.substring(0, fileName.lastIndexOf("_"));
            if (fileName.contains("wooodn")) {
                fileName = "Wooden Frame";
            } else if (fileName.contains("tv")) {
                fileName = "TV Frame";
            }
            holder.tvTitle.setText("" + fileName);

            if (mItem.isAvailable)
                holder.tvDownload.setText("Apply");
            else
                holder.tvDownload.setText("Download");
            // The button and the whole row share one handler for the position captured when the
            // row was bound.
            holder.btndownload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    runOnGridItemClick(position);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnGridItemClick(position);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView tvTitle, tvDownload;
            ImageButton btndownload;
            LinearLayout ll_row;
        }

    }

    /**
     * For remote items the base URL is the path minus /filename.png, e.g. .../themes/X.png with
     * filename X gives .../themes; local items pass their frame.png URI straight on.
     */
    void runOnGridItemClick(int pos) {
        HsItem mItem = data.get(pos);
        if (!mItem.isAvailable)
            new DownloadData(this, mItem.path.replace("/" + mItem.filename + ".png", ""), mItem.filename).execute();
        else
            onDownloadCompleted(mItem.path);
    }

    @Override
    public void onDownloadStarted(String srcLink) {
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDownloadCompleted(String destPath) {
        Utils.isFromOnlineFrame = true;
        Utils.onlineFramePath = destPath.replace("file://", "").replace("/frame.png", "");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDownloadInterrupted() {
    }
}
