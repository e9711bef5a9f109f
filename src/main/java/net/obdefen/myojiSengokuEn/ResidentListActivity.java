/*
 * Shows the village's surname families as a paged list, 100 rows at a time. onCreate loads every
 * resident once into itemList, and one anonymous adapter is built over it. The adapter never
 * copies the list. It reads each row through the page field, so the Next and Previous listeners
 * only change page, set the two buttons and call showPage, which makes the list rebuild its rows.
 * Each row shows an icon, the family name, its population and, for rarer surnames, an extra mark.
 */
package net.obdefen.myojiSengokuEn;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Lists every family of the village 100 a page, as the banish list does, without banishing. The
 * field page is 1-based; a row position becomes a list index with position + (page - 1) * 100.
 */
public class ResidentListActivity extends TemplateGameMainActivity {

	/**
	 * Current page, starting at 1. Only the Next and Previous listeners change it, and every
	 * adapter method reads it, so one adapter serves all pages.
	 */
	int page = 1;

	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Every resident as a map with the keys own_flg, myoji and population. It is loaded once in
	 * onCreate, and all pages index into it.
	 */
	List itemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resident_list);

		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// 住民リストを取得
		itemList = myojiSengokuUserData.getResident();

		//　次へボタン 状態の更新
		((Button)findViewById(R.id.nextButton)).setEnabled(itemList.size() > 100);

		// Read inside getView to pick the player's own icon from the sex setting.
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// 住民一覧表示
		ListView listView = (ListView) findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter () {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call and convertView is never reused, so each row
				// starts from the layout's defaults and a rare mark set on one row never carries
				// over to another.
				View layout = layoutInflater.inflate(R.layout.resident_list_list, null);
				ImageView imageView = (ImageView)layout.findViewById(R.id.imageView);
				TextView nameTextView = (TextView)layout.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)layout.findViewById(R.id.descriptionTextView);
				ImageView rareImageView = (ImageView)layout.findViewById(R.id.rareImageView);

				// Page 2, position 5 reads itemList index 105. getCount keeps the index below
				// itemList.size().
				Map map = (Map)itemList.get(position + (page - 1) * 100);
				// Any exception while filling the row is caught below, and the row is returned
				// with whatever was set before it. This covers a missing key, a population that is
				// not a number or an asset that fails to open.
				try {
					// 自身の苗字だったら、設定で選択した性別のアイコンを使用する
					if (map.get("own_flg").toString().equals("1")) {
						// A sex setting of "0" gives the man icon. Any other value, including the
						// unset default "", gives the woman icon.
						if (settings.getString("sex", "").equals("0")) {
							imageView.setImageResource(R.drawable.man50);
						} else {
							imageView.setImageResource(R.drawable.woman50);
						}
					} else {
						InputStream is = getResources().getAssets().open("item/4/" + "88.png");
						Bitmap bmp = BitmapFactory.decodeStream(is);
						imageView.setImageBitmap((Bitmap)new SoftReference(bmp).get());
						is.close();
					}
					nameTextView.setText(map.get("myoji").toString() + " family");
					// The population text must parse as an int. It is grouped by the default
					// locale's number format, so 12345 shows as "12,345" in an English locale.
					descriptionTextView.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(map.get("population").toString())) + " people");

					// レアアイコン(順位0か5000位より下)
					int rank = myojiSengokuData.getMyojiByKanji(map.get("myoji").toString());
					// A surname is rare when the lookup returns 0 or a rank above 5000: 5001 shows
					// the mark, and 5000 does not.
					if (rank == 0 || rank > 5000) {
						InputStream is = getResources().getAssets().open("item/4/" + "114.png");
						Bitmap bmp = BitmapFactory.decodeStream(is);
						rareImageView.setImageBitmap((Bitmap)new SoftReference(bmp).get());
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
				// The id is the absolute index into itemList, the same index that getItem and
				// getView use.
				return position + (page - 1) * 100;
			}
			@Override
			public Object getItem(int position) {
				return itemList.get(position + (page - 1) * 100);
			}
			@Override
			public int getCount() {
				// Only the last page is partial.
				if (itemList.size() / 100 == page - 1) {
					// Only the page whose number minus one equals size / 100 is partial. With 250
					// residents, page 3 gives 250 / 100 = 2, so it shows 250 % 100 = 50 rows. An
					// empty list on page 1 gives 0 rows.
					return (itemList.size() % 100);
				} else {
					// With 200 residents, page 2 gives 200 / 100 = 2, which is not 1, so it shows
					// a full 100 rows.
					return 100;
				}
			}
		});

		// 先頭のページを表示
		((TextView)findViewById(R.id.titleTextView)).setText("Villager List(P." + page + ")");

		//　人口表示
		TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		// Kinds is the number of distinct families, itemList.size(), shown beside the total
		// population.
		populationTextView.setText("Population:" + myojiSengokuUserData.getPopulation() + " Kinds:" + itemList.size());

		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		((Button)findViewById(R.id.previousButton)).setOnClickListener(previousListener);

		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Next stays enabled only while rows lie past this page. With 250 residents, page 2
			// keeps it on (250 > 200), and page 3 turns it off (250 > 300 fails).
			page++;
			((Button)findViewById(R.id.nextButton)).setEnabled(itemList.size() > page * 100);
			((Button)findViewById(R.id.previousButton)).setEnabled(true);
			showPage();
		}
	};

	View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Keeps page from dropping below 1, even if the button is still enabled.
			if (page == 1) {
				return;
			}
			// Going back always leaves a later page behind, so Next is enabled again. Previous
			// stays enabled only above page 1.
			page--;
			((Button)findViewById(R.id.previousButton)).setEnabled(page > 1);
			((Button)findViewById(R.id.nextButton)).setEnabled(true);
			showPage();
		}
	};

	/**
	 * Redraws the list for the current page and updates the title.
	 */
	void showPage() {
		// notifyDataSetChanged makes the list call getCount and getView again for the new page.
		// setSelection(0) then scrolls to its first row.
		ListView listView = (ListView)findViewById(R.id.listView);
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		listView.setSelection(0);
		((TextView)findViewById(R.id.titleTextView)).setText("Villager List(P." + page + ")");
	}
}
