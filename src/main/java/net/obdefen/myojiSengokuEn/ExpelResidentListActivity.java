/*
 * Lists the player's resident families a hundred per page and lets the player banish one. onCreate
 * reads the resident list once from the user data store into itemList. The adapter, the item click
 * handler and the next and previous listeners all index into that list through the shared page
 * field, turning a row position into a list index with position + (page - 1) * 100. Banishing
 * deletes the family, uses up an item and records a village history entry. The confirmation
 * dialog's OK then moves to the village screen and finishes this activity.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ExpelResidentListActivity extends TemplateGameMainActivity {

	/**
	 * Current 1-based page. Every index into itemList is offset by (page - 1) * 100, so the page
	 * must change together with notifyDataSetChanged, as the next and previous listeners do.
	 */
	int page = 1;
	
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Resident rows as maps keyed by own_flg, myoji and population. The list is read once in
	 * onCreate and is not re-read after a banishment.
	 */
	List itemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expel_resident_list);
		
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();    
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();   
		
		// 住民リストを取得
		itemList = myojiSengokuUserData.getResident();
		
		//　次へボタン 状態の更新
		Button button = (Button)findViewById(R.id.nextButton);
		// The next button is usable only when a second page exists: 100 residents fit on page 1
		// and leave it disabled, while 101 enable it.
		if (itemList.size() <= 100) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		
		// Read in getView to choose the player's own icon from the stored sex setting.
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// 住民一覧表示
		ListView listView = (ListView) findViewById(R.id.listView);		
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter () {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View layout = layoutInflater.inflate(R.layout.resident_list_list, null);
				ImageView imageView = (ImageView)layout.findViewById(R.id.imageView);
				TextView nameTextView = (TextView)layout.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)layout.findViewById(R.id.descriptionTextView);
				ImageView rareImageView = (ImageView)layout.findViewById(R.id.rareImageView);
				
				// Maps the visible row into the whole list, so on page 3 row 5 reads itemList
				// index 205.
				Map map = (Map)itemList.get(position + (page - 1) * 100);
				try {
					// 自身の苗字だったら、設定で選択した性別のアイコンを使用する
					if (Integer.parseInt(map.get("own_flg").toString()) == 1) {
						if (settings.getString("sex", "").equals("0")) {
							imageView.setImageResource(R.drawable.man50);
						} else {
							imageView.setImageResource(R.drawable.woman50);
						}
					} else {
						// Families other than the player's own all share one fixed asset icon.
						InputStream is = getResources().getAssets().open("item/4/" + "88.png");
						Bitmap bmp = BitmapFactory.decodeStream(is);
						// bmp still holds the bitmap strongly, so sr.get() returns it rather than
						// null.
						SoftReference sr = new SoftReference(bmp);
						imageView.setImageBitmap((Bitmap)sr.get());
						is.close();
					}
					nameTextView.setText(map.get("myoji").toString() + " family");
					// Population is parsed as an int and formatted with the default locale's
					// grouping, so 12345 shows as 12,345 in an English locale.
					descriptionTextView.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(map.get("population").toString())) + " people");
				
					// レアアイコン
					int rank = myojiSengokuData.getMyojiByKanji(map.get("myoji").toString());
					// The rare badge appears when the name has no rank (0) or ranks beyond 5000.
					// Otherwise the badge keeps the visibility set in the row layout.
					if (rank == 0 || rank > 5000) {
						InputStream is = getResources().getAssets().open("item/4/" + "114.png");
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference sr = new SoftReference(bmp);
						rareImageView.setImageBitmap((Bitmap)sr.get());
						is.close();
						rareImageView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					;
				}
				
				
				return layout;
			}
			@Override
			public long getItemId(int position) {
				// Returns the index into the whole list, not the row position on the page.
				return position + (page - 1) * 100;
			}
			@Override
			public Object getItem(int position) {
				return itemList.get(position + (page - 1) * 100);
			}
			@Override
			public int getCount() {
				// Only the last page can be partial. With 250 residents, page 3 gives 250 / 100 ==
				// 2 == page - 1 and shows 250 % 100 = 50 rows, while pages 1 and 2 show 100. With
				// 0 residents, page 1 shows 0 rows.
				if (itemList.size() / 100 == page - 1) {
					return (itemList.size() % 100);
				} else {
					return 100;
				}
			}
		});
		
		// クリックしたときのダイアログを定義
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same page offset as getView, so the map is the one shown in the tapped
				// row.
				int pos = position + (page - 1) * 100;
				final Map item = (Map)itemList.get(pos);
				
				// The player's own family cannot be banished, so this branch only shows an OK
				// dialog.
				if (item.get("own_flg").toString().equals("1")) {
					new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme))
						.setTitle(item.get("myoji").toString() + " family")
						.setMessage("You can't banish own family")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
				} else {
					new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme))
						.setTitle(item.get("myoji").toString() + " family")
						.setMessage("Do you wish to banish the " + item.get("myoji").toString() + " family?")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							// Runs on OK. It deletes the family and consumes the item that
							// getItem(153) returns, then opens the result dialog. show() does not
							// block, so the village history entry is written right after that
							// dialog opens, before its OK is pressed.
							public void onClick(DialogInterface dialog, int which) {
								// 苗字を削除
								myojiSengokuUserData.deleteMyoji(item.get("myoji").toString());
								
								// アイテムを消費
								myojiSengokuUserData.useItem(myojiSengokuData.getItem(153));	
								
								// 追放したことを知らせる
								new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme))
									.setTitle("banish")
									.setMessage(item.get("myoji").toString() + " family has been banished. With a sorrowful face, they were put on a boat.")
									.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										// Going to the village screen and finishing replaces this
										// list, which still holds the banished family.
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(ExpelResidentListActivity.this, VillageActivity.class);
											startActivity(intent);
											finish();
										}
									})
									.show()
									.setCanceledOnTouchOutside(false);
								
								// 情報を村履歴に記録
								myojiSengokuUserData.insertVillageHistory(item.get("myoji").toString() + " family has been banished." , "19");
							}
						})
						.show()
						.setCanceledOnTouchOutside(false);
				}
			}
		});
		
		// 先頭のページを表示
		page = 1;
		// page was reset to 1 just above, so the title starts at P.1.
		TextView textView = (TextView)findViewById(R.id.titleTextView);
		textView.setText("Villager List(P." + page + ") Do you wish to banish?");
		
		//　人口表示
		int populationTotal =myojiSengokuUserData.getPopulation();	
		TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		// Population is the total from the user data store. Kinds is the number of resident
		// families in itemList.
		populationTextView.setText("Population:" + populationTotal + " Kinds:" + itemList.size());
		
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		((Button)findViewById(R.id.previousButton)).setOnClickListener(previousListener);
		
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
	}
	
	/**
	 * These listener fields are created with the activity, before onCreate runs, but they only
	 * touch itemList and the views when clicked.
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//　ボタン 状態の更新
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			
			// Advance first, then disable next once this page reaches the end. With 250 residents,
			// page 2 leaves it enabled (250 > 200) and page 3 disables it (250 <= 300).
			page++;
			
			if (itemList.size() <= (page * 100)) {
				nextButton.setEnabled(false);
			}
			previousButton.setEnabled(true);
			
			//　リスト表示の更新
			ListView listView = (ListView)findViewById(R.id.listView);
			BaseAdapter ba = (BaseAdapter)listView.getAdapter();
			// Makes the list call getCount and getView again, and both read the new page value.
			ba.notifyDataSetChanged();
			listView.scrollTo(0, 0);
		
			((TextView)findViewById(R.id.titleTextView)).setText("Villager List(P." + page + ") Do you wish to banish?");
		}
	};
	
	View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//　ボタン 状態の更新
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			
			// Page 1 is the floor, so a click there changes nothing.
			if (page == 1) {
				return;
			} else {
				page--;
			}
			
			if (page == 1) {
				previousButton.setEnabled(false);
			}
			// Any earlier page has a following one, so next is enabled again.
			nextButton.setEnabled(true);
			
			//　リスト表示の更新
			ListView listView = (ListView)findViewById(R.id.listView);
			BaseAdapter ba = (BaseAdapter)listView.getAdapter();
			ba.notifyDataSetChanged();
			// Scrolls back to the top so the new page starts at its first row.
			listView.scrollTo(0, 0);
		
			((TextView)findViewById(R.id.titleTextView)).setText("Villager List(P." + page + ") Do you wish to banish?");
		}
	};
	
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
	
	// マーケットのマイ苗字Android導線ダイアログ
	private void confirmMarketMyojiAndroid() {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_android_not_installed);
		alert.setMessage(R.string.myoji_android_confirm_goto_market);
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}	


	// マーケットのマイ苗字占い導線ダイアログ
	private void confirmMarketMyojiOmikuji() {
		// Same dialog pattern, with the omikuji strings and package.
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_omikuji_not_installed);
		alert.setMessage(R.string.myoji_omikuji_confirm_goto_market);
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}

	// マーケットのマイ苗字相性導線ダイアログ
	private void confirmMarketMyojiChemistry() {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_chemistry_not_installed);
		alert.setMessage(R.string.myoji_chemistry_confirm_goto_market);
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}
	
	// マーケットのマイ苗字座導線ダイアログ
	private void confirmMarketMyojiSeat() {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_seat_not_installed);
		alert.setMessage(R.string.myoji_seat_confirm_goto_market);
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}
	
	// マーケットのマイ苗字家系図導線ダイアログ
	private void confirmMarketMyojiFamilyTree() {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_family_tree_not_installed);
		alert.setMessage(R.string.myoji_family_tree_confirm_goto_market);
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}
	
	// マーケットのマイ有名人苗字導線ダイアログ
	private void confirmMarketMyojiCelebrity() {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_celebrity_not_installed);
		alert.setMessage(R.string.myoji_celebrity_confirm_goto_market);
		
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCelebrity");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
	}
}
