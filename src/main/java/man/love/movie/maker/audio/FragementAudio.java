/*
 * Lists songs for the user to pick, downloads chosen ones, and refreshes the list. The list joins
 * two sources: song files already in the app folder's music subfolder, and names fetched from a
 * SOAP web service. onCreateView resolves the folder, scans local files into arrList and the
 * static arrNameList, builds the FreeAudioListAdapter, then starts load_media_from_url when
 * online. The adapter calls downloadMusic when a download button is tapped. downloadMusicTask
 * streams the file into the music folder, then rescans so the adapter can hide that row's download
 * button.
 */
package man.love.movie.maker.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import man.love.movie.maker.R;
import man.love.movie.maker.utils.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FragementAudio extends Fragment{
	FreeAudioListAdapter freeAudioAdapter;
	ArrayList<String> arrList;
	RecyclerView rvAlubmPhotos;
	/**
	 * Empty until onCreateView fills it; getMediaFileName and downloadMusicTask rebuild it
	 * themselves if it is still empty.
	 */
	private static String folderPath = "";
	/**
	 * Every entry found in the music folder, .nomedia included; the adapter reads it to decide
	 * whether a song is already downloaded, and each scan replaces it with a new list.
	 */
	public static ArrayList<String> arrNameList;
	Context mContext;

	/**
	 * The system recreates the fragment through this constructor; onAttach then sets mContext.
	 */
	public FragementAudio() {
	}

	/**
	 * onAttach later replaces mContext with the host activity, so the context given here only
	 * lasts until attachment.
	 */
	public FragementAudio(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	
		Log.e("", "on attch");
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_album_photos, container, false);
		
		folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name);
		
		arrList=new ArrayList<String>();
		
		// Must run before setupRecyclerFeed, because the adapter copies arrList when it is built.
		getMediaFileName();
		setupRecyclerFeed(v);
		return v;

	}
	
	private void setupRecyclerFeed(View view) {
		rvAlubmPhotos = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);

		// Lays out an extra 300 pixels beyond the visible area, so nearby rows are ready before
		// they scroll into view.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext) {
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				return 300;
			}
		};
		rvAlubmPhotos.setLayoutManager(linearLayoutManager);

		freeAudioAdapter = new FreeAudioListAdapter(mContext,arrList,FragementAudio.this);
		rvAlubmPhotos.setAdapter(freeAudioAdapter);

		if (Utils.isInternetConnected(mContext)) {
			new load_media_from_url().execute();
		} else {
			Toast.makeText(mContext, "Please connect to Internet...", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Example: a folder holding Rain.mp3 and .nomedia gives arrNameList [Rain.mp3, .nomedia] and
	 * adds only Rain.mp3 to arrList. A missing folder leaves arrNameList empty and arrList
	 * unchanged.
	 */
	private void getMediaFileName() {
		if (folderPath == null || folderPath.equals("")) {
			folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name);
		}
		String StorePath=folderPath+"/music";
		File mfile=new File(StorePath);
		arrNameList = new ArrayList<>();
		if(mfile.exists() ){
		String[] files = mfile.list();
		if (files != null && files.length > 0) {
			for (String file : files) {
				// list() returns bare names, so getName gives back the same string.
				File f=new File(file);
				String musicname=""+f.getName();
				arrNameList.add(musicname);
				if(! arrList.contains(musicname) && ! musicname.equals(".nomedia")){
					arrList.add(musicname);
				}
			}
		}
		}		
	}
	/**
	 * Called by the adapter with the full file name of the tapped row.
	 */
	public void downloadMusic(String mname){
		if (Utils.isInternetConnected(mContext)) {
			new downloadMusicTask(mname).execute();
		} else {
			Toast.makeText(mContext, "Please Connect to Internet For Load More Music...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a horizontal progress dialog that cannot be cancelled, downloads one song in the
	 * background and reports success as a Boolean.
	 */
	class downloadMusicTask extends AsyncTask<Void, Integer, Boolean> {
		String musicname="";
		ProgressDialog mProgressDialog = null;

		public downloadMusicTask(String mname) {
			musicname=mname;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext,R.style.AppDialogTheme);
			mProgressDialog.setMessage("Downloading Music..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String uri = "http://audio-server.example/lovemoviemaker/songs/"+musicname;
			if (folderPath == null || folderPath.equals("")) {
				folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name);
			}
			String StorePath=folderPath+"/music";
			File file=new File(StorePath);
			if(!file.exists()){
				file.mkdirs();
			}
			// The song name is appended straight onto the folder path, so the canonical check
			// below decides whether the target stays inside the music folder.
			StorePath=folderPath+"/music/"+musicname;
		
			try {
				String musicDir = file.getCanonicalPath() + File.separator;
				// A name such as ../x.mp3 resolves outside the folder, so nothing is downloaded
				// and the task reports failure.
				if (!new File(StorePath).getCanonicalPath().startsWith(musicDir)) {
					return false;
				}
				URL url = new URL(uri);
				URLConnection connection = url.openConnection();
				connection.connect();
				// Used only for the progress percentage; it is -1 when the server sends no length.
				int lengthOfFile = connection.getContentLength();
				// The bytes are read through a fresh url.openStream, not through the connection
				// opened above.
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(StorePath);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent done is bytes read over the reported length. For example, 512000 of
					// 2048000 bytes gives 25. A response without a length shows no progress.
					if (lengthOfFile > 0)
						publishProgress((int) (total * 100 / lengthOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// A part-written song would later count as downloaded, so it is removed.
				new File(StorePath).delete();
				// A false result makes onPostExecute show the download error toast.
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mProgressDialog != null) {
				mProgressDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			if(result){
				// The rescan puts the new file into arrNameList, and the refresh makes its row
				// hide the download button.
				getMediaFileName();
				freeAudioAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(mContext, "File Download Error", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Calls get_song_name_list over SOAP 1.1 and adds each returned name plus ".mp3" to arrList,
	 * skipping names already present. For example, a returned "Rain" becomes Rain.mp3, and it is
	 * not added a second time if the local scan already found it.
	 */
	class load_media_from_url extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog pd = null;
 		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(mContext,R.style.AppDialogTheme);
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
			
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String SOAP_ACTIONname="ns_lovemoviemaker_themes/get_song_name_list";
	
			String METHOD_NAMEname = "get_song_name_list";
	
			String NAMESPACE = "ns_lovemoviemaker_themes";
			String URL="http://audio-server.example/lovemoviemaker/ws_lovemoviemaker_themes.asmx";
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAMEname);
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	
			envelope.setOutputSoapObject(request);
	
			// Set so that ksoap2 encodes the request the way a .NET ASMX service expects.
			envelope.dotNet = true;
	
			// Milliseconds, passed to the HTTP transport as its timeout.
			int timeout = 5000;  // 5sec
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, timeout);
			
			// Any failure during the call ends the task with false, and the list keeps only the
			// local songs.
			try {
	
				androidHttpTransport.call(SOAP_ACTIONname,envelope);
				
	
			} catch (SocketTimeoutException e) {
				return false;
			} catch (IOException | XmlPullParserException e) {
				return false;
			} catch (Exception e) {
				return false;
			}
	
			try {
				// A response that is not a SoapObject lands in the catch below and also gives
				// false.
				SoapObject result = (SoapObject) envelope.getResponse();
				if (result != null) {
					
					for (int i = 0; i < result.getPropertyCount(); i++) {
						String musicname = result.getProperty(i).toString()+".mp3";
						if(!arrList.contains(musicname)){
						arrList.add(musicname);
						}
					}
					return true;
				} else {
					return false;
				}
			} catch (SoapFault fault) {
				return false;
			} catch (Exception e) {
				return false;
			}
 		}
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
	
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
			
			// Runs even after a failure, so the locally found songs still appear; the adapter
			// replaces its own copy with arrList.
			freeAudioAdapter.addAll(arrList);
			if (!result) {
				Toast.makeText(mContext, "Error in Downloading File...", Toast.LENGTH_SHORT).show();
			}
		}		
	} 
}
