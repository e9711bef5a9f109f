/*
 * Shows the famous warlords that have come to the village and opens a detail dialog with charm
 * shortcuts for each one. onCreate reads the stored comeFamousId from shared preferences and asks
 * the game data store for the matching list. That itemList backs both the adapter and the click
 * handler. Tapping a row opens a non-cancelable dialog whose buttons start the three charm
 * activities with that warlord's name. A separate charm button offers the same three activities
 * without any warlord data.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

public class FamousResidentListActivity extends TemplateGameMainActivity {
	
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Maps keyed by id, myoji, namae and image. Row positions index the list directly, with no
	 * paging.
	 */
	List itemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.famous_resident_list);
		
        
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();    
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();   
		
		// 有名人の来訪データを取得
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// 0 is the default when no visit has been stored.
		int comeFamousId = settings.getInt("comeFamousId", 0);
		itemList = myojiSengokuData.getComeFamousExist(comeFamousId);
		
		// An empty or null result only shows a notice, and setup continues with the rest of the
		// screen.
		if (itemList == null || itemList.size() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(FamousResidentListActivity.this, R.style.MyDialogTheme));
			alert.setCancelable(false);
			// With the builder not cancelable and outside touches ignored, only OK closes the
			// notice.
			alert.setTitle("Famous warlord").setMessage("Not arrive famous warlord yet.").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);
		}
		
		// リスト表示
		ListView listView = (ListView) findViewById(R.id.listView);		
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter () {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View layout = layoutInflater.inflate(R.layout.famous_resident_list_list, null);
				ImageView imageView = (ImageView)layout.findViewById(R.id.imageView);
				TextView nameTextView = (TextView)layout.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)layout.findViewById(R.id.descriptionTextView);
				ImageView rareImageView = (ImageView)layout.findViewById(R.id.rareImageView);
				
				Map map = (Map)itemList.get(position);
				try {
					// Image file names come from the image column and are read from the comeFamous
					// asset folder.
					InputStream is = getResources().getAssets().open("comeFamous/" + map.get("image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(is);
					SoftReference sr = new SoftReference(bmp);
					imageView.setImageBitmap((Bitmap)sr.get());
					is.close();
					nameTextView.setText(map.get("myoji").toString() + " " + map.get("namae").toString());
				} catch (Exception e) {
					;
				}
				
				return layout;
			}
			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}
			@Override
			public int getCount() {
				// The row count is the whole list, since this screen has no pages.
				return itemList.size();
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Map m = (Map)itemList.get(position);

				// A new dialog is built for each tap. Because it is not cancelable and ignores
				// outside touches, only the OK button dismisses it.
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(FamousResidentListActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.famous_resident_dialog);
				resultDialog.setTitle(null);
				resultDialog.setCancelable(false);
				resultDialog.setCanceledOnTouchOutside(false);
				
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				// The title joins the row's myoji and namae with a space, as in the list row.
				titleTextView.setText(m.get("myoji").toString() + " " + m.get("namae").toString());
				
				try {
					InputStream is = getResources().getAssets().open("comeFamous/" + m.get("image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(is);
					SoftReference sr= new SoftReference(bmp);
					((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap)sr.get());
					is.close();
				} catch (Exception e) {
					;
				}
				
				// お守りのボタン
				resultDialog.findViewById(R.id.omamoriSengokuButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FamousResidentListActivity.this, SengokuOmamoriActivity.class);
						intent.putExtra("myojiKanji", m.get("myoji").toString());
						// Only the samurai charm receives comeFamousId, parsed from the row's id.
						// None of the charm buttons dismiss this dialog.
						intent.putExtra("comeFamousId", Integer.parseInt(m.get("id").toString()));
						startActivity(intent);
					}
				});
				
				resultDialog.findViewById(R.id.omamoriMyojiButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FamousResidentListActivity.this, MyojiOmamoriActivity.class);
						intent.putExtra("myojiKanji", m.get("myoji").toString());
						startActivity(intent);
					}
				});
				
				resultDialog.findViewById(R.id.omamoriKamonButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FamousResidentListActivity.this, KamonOmamoriActivity.class);
						intent.putExtra("myojiKanji", m.get("myoji").toString());
						startActivity(intent);
					}
				});

				// OKボタン
				resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				
				resultDialog.show();
			}
		});
		
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
		
		// A charm menu that needs no warlord: items 0, 1 and 2 start the samurai, name and kamon
		// charm activities with no extras.
		findViewById(R.id.omamoriButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence[] items = {"Samurai Charm", "Name Charm", "Kamon Charm"};
				
				AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(FamousResidentListActivity.this, R.style.MyDialogTheme));

				alert.setTitle("Charm");
				alert.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(FamousResidentListActivity.this, SengokuOmamoriActivity.class);
							startActivity(intent);
						} else if (item == 1) {
							Intent intent = new Intent(FamousResidentListActivity.this, MyojiOmamoriActivity.class);
							startActivity(intent);
						} else if (item == 2) {
							Intent intent = new Intent(FamousResidentListActivity.this, KamonOmamoriActivity.class);
							startActivity(intent);
						}
					}
				}).setCancelable(true);
				alert.create().show();
			}
		});
	}

	/**
	 * Only forwards to the superclass, as does onStop below.
	 */
	@Override
	public void onStart() {
	    super.onStart();		
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
}
