/*
 * Lists the user's charm creation history and lets a row's image be copied into the device's photo
 * collection. onCreateView loads the rows from SqliteUserData into `history`. An inline adapter
 * shows each row's date, name and private image file. Tapping a row checks legacy storage
 * permission on API levels below 29, then asks for confirmation and calls the static saveImage.
 * saveImage re-encodes the private file as JPEG. On API levels below 29 it writes to a folder on
 * external storage and triggers a media scan. On 29 and above it writes through a pending
 * MediaStore entry.
 */
package net.obdefen.myojiSengokuEn;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OmamoriHistoryFragment extends Fragment {
	
	private OnFragmentInteractionListener mListener;
	
	SqliteUserData sqliteUserData;
	/**
	 * Starts empty and is replaced in onCreateView. The adapter and the click handler index into
	 * it by position.
	 */
	List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
	
	ListView listView;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getArguments();

	    // Obtained once per fragment creation. requireActivity throws if the fragment is not
	    // attached.
	    sqliteUserData = SqliteUserData.getInstance(requireActivity(), getResources().getAssets());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Without this call, onCreateOptionsMenu below is not invoked.
	    setHasOptionsMenu(true);

	    
	    View view = inflater.inflate(R.layout.omamori_history, container, false);
	 

	    // Reloaded on each view creation, so coming back to this screen shows newly added rows.
	    history = sqliteUserData.getOmamoriHistory();
	    
		listView = (ListView)view.findViewById(R.id.list);
	    
		final LayoutInflater layoutInflater;
		
		layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		BaseAdapter baseAdapter = new BaseAdapter() {	
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {								
				// Inflates a fresh row for every position rather than reusing convertView.
				View view = layoutInflater.inflate(R.layout.omamori_history_list, null);				
				
				try {	
			        	TextView textView = (TextView)view.findViewById(R.id.textView);
			        	
			        	// createdDate holds seconds, and Date expects milliseconds. 60 becomes
			        	// 60000.
			        	Date date = new Date( Long.parseLong(history.get(pos).get("createdDate").toString())*1000 );
			        	// Formats with the device's default locale and time zone.
			        	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			        	
			        	textView.setText("Date："+sdf.format(date)+"\n"+"Name："+history.get(pos).get("namae").toString());

			        	ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			        	// Images sit in the app's private files directory under imageName. A
			        	// missing file leaves the row's image as the layout default.
			        	boolean isFile = new File(requireActivity().getFilesDir(), history.get(pos).get("imageName").toString()).exists();
			            if (isFile) {
					        try (FileInputStream fis = requireActivity().openFileInput(history.get(pos).get("imageName").toString())) {

					        Bitmap bmp= BitmapFactory.decodeStream(fis);
					            
					        imageView.setImageBitmap(bmp);
					        }
			            }

				} catch (Exception e) {
					// A bad row, such as a missing key or an unparsable date, is logged, and the
					// partly filled row is still returned.
					e.printStackTrace();
				} 
				
				return view;
			}		
			
			@Override
			public Object getItem(int pos) {
				return history.get(pos);
			}
			@Override
			public int getCount() {
				return history.size();
			}
			@Override
			public long getItemId(int pos) {
				return pos;
			}
		};
		
	

		listView.setAdapter(baseAdapter);	


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// storage permissions
				if ( Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
					// access permission
					// Should I explain "What is the reason for allowing access to external storage"?
					if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// When Android says a rationale is due, the user is sent to this app's
						// settings page instead of the system prompt.
						new AlertDialog.Builder(requireActivity()).setTitle("Information").setMessage("Please permit storage access.").setNegativeButton("Cancel", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
								startActivity(intent);
							}
						}).show();
					// Request permission (system dialog display)
					} else {
						requestPermissions(
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_CODE);
					}
					// Returns on both branches, so the save dialog appears only on a tap made once
					// permission is held. On API 29 and above no permission is checked.
					return;
				}


				// Captured as final so the dialog callback saves the row that was tapped.
				final Map<String, Object> item = history.get(position);
				
				new AlertDialog.Builder(requireActivity())
				.setTitle("Copy image")
				.setMessage("You can use charm image for wallpaper if you save image in photo album.")
                .setNegativeButton("Cancel", null)
				.setPositiveButton("Save image", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// saveImage runs inside the dialog callback, and its boolean picks the success
                	// or the failure dialog.
                	if (saveImage(requireActivity(), item.get("imageName").toString())) {
						new AlertDialog.Builder(requireActivity())
								.setTitle("A charm image saved to Photo Album.")
								.setPositiveButton("OK", null)
								.show();
					} else {
						new AlertDialog.Builder(requireActivity())
								.setTitle("Information")
								.setMessage("Could not save charm image.")
								.setPositiveButton("OK", null)
								.show();
					}
			}}).show();	
	
				
			}
		});
		
	    return view;
	}
	
	
		@Override
		public void onDetach() {
			super.onDetach();
			mListener = null;
		}
	
		@Override
		public void onStart() {
			super.onStart();
	
			try {
				if (!isAdded()) { //Fragmentが有効か否かの判断
					return;
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
	
			try {
		
				// getActionBar returns null when the activity has no framework action bar. The
				// resulting exception is caught and logged.
				requireActivity().getActionBar().setTitle("Creation History");
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Hides the host menu's close item while this list is shown.
			MenuItem m = menu.findItem( R.id.menu_close );
			m.setVisible(false);
		}
	
		public interface OnFragmentInteractionListener {
	
			public void onFragmentInteraction(Uri uri);
	
		}
		
		
		// Storage
		private static final int SAVE_TO_SD = 0;
		private static final int SAVE_TO_LOCAL = 1;

		/**
		 * Request code passed to requestPermissions when asking for storage write access.
		 */
		static final int REQUEST_CODE = 1; 
		    
		
		/**
		 * Returns false when storage is not mounted or writing fails. Returns true once the image
		 * is written, or on API 29+ once the pending entry is published. Static, so that the
		 * screens that make a charm offer the same save.
		 */
		static boolean saveImage(Context context, String imageName) {
			
		      // sdcardWriteReady returns only 0 or 1, so the else-if below covers every state
		      // other than mounted read-write.
		      if (sdcardWriteReady() == 0) {
		    	  
					if (Build.VERSION.SDK_INT < 29) {
						// Writes into a folder at the external storage root. mkdir creates only
						// this last level.
						File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
						if (!dir.exists()) {
							dir.mkdir();
						}

						// Names the file by the current time in milliseconds. The loop takes new
						// timestamps until the name is free, so saves within the same millisecond
						// don't overwrite each other.
						String img = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
						File file = new File(img);

						while (file.exists()) {
							img = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
							file = new File(img);
						}

						try {
							try (FileInputStream fileInputStream = context.openFileInput(imageName);
								 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
							// Re-encodes the private image as JPEG at quality 70. If decoding
							// fails, the null result throws, and the catch deletes the partial
							// file and returns false.
							BitmapFactory.decodeStream(fileInputStream, null, null).compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
							fileOutputStream.flush();
							fileOutputStream.close();
							}

							String[] paths = {img};
							String[] mimeTypes = {"image/jpeg"};

							// Scanning lets the gallery list the new file. It runs asynchronously
							// and the listener only logs, so true is returned before the scan
							// ends.
							MediaScannerConnection.scanFile(context.getApplicationContext(), paths, mimeTypes, mScanCompletedListener);

						} catch (Exception e) {
							e.printStackTrace();
							file.delete();
							return false;
						}
					}
					// API 29 and above
					else {

						String filename = System.currentTimeMillis() + ".jpg";


						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						// IS_PENDING 1 keeps the entry hidden from other apps while it is written.
						// The update after a successful write clears it.
						values.put(MediaStore.MediaColumns.IS_PENDING, 1);


						ContentResolver resolver = context.getApplicationContext().getContentResolver();
						// Targets the image collection on the primary external volume.
						Uri collection = MediaStore.Images.Media.getContentUri("external_primary");


						// insert can return null. openOutputStream then throws, and the catch
						// returns false without deleting anything.
						Uri item = resolver.insert(collection, values);
						try (OutputStream outputStream = context.getContentResolver().openOutputStream(item);
							 FileInputStream fileInputStream = context.openFileInput(imageName)) {

							// Quality is 80 here, against 70 on the older path.
							BitmapFactory.decodeStream(fileInputStream, null, null).compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

						} catch (Exception e) {
							e.printStackTrace();
							if (item != null) {
								resolver.delete(item, null, null);
							}
							return false;
						}
						// Clearing first makes the update change only IS_PENDING, which publishes
						// the image.
						values.clear();
						values.put(MediaStore.Images.Media.IS_PENDING, 0);
						resolver.update(item, values, null, null);


					}

				} else if (sdcardWriteReady() == 1) {
					Toast.makeText(context, "Could not save image. Because cannot access external storage.", Toast.LENGTH_LONG).show();
					return false;
				}


				// Reached after either successful save path.
				return true;
		
	}
      
      /**
       * Returns 0 only for MEDIA_MOUNTED, which means readable and writable. Read-only media and
       * every other state give 1.
       */
      private static int sdcardWriteReady(){
    	  String state = Environment.getExternalStorageState();
    	  if(Environment.MEDIA_MOUNTED.equals(state)) return 0;
    	  return 1;
      }
      /**
       * A single static callback shared by all saves. It only logs the scanned path.
       */
      static MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
  	    @Override
  	    public void onScanCompleted(String path, Uri uri) {
  	        Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
  	    }
  	};

}
