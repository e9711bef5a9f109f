/*
 * Lists the owned items with their trade value. Tapping an item either refuses it (value 0) or
 * opens a quantity dialog. A valid quantity removes the items, credits the rice through IneCrypt,
 * writes a point record and a rice history entry, then reloads the list. tradePrice is the single
 * place the value is worked out, and both the row text and the dialog use it, so they always
 * agree. itemList is shared by the adapter and the dialog handler and is replaced after each
 * trade.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.string.StringUtil;

/**
 * Trade: the merchant takes owned items in exchange for rice, half of the price he sells them
 * for. Items that are never sold (item_seller "9" or price 0: rewards, heirlooms, gifts, the
 * missionary's temple) cannot be traded.
 */
public class ItemChangeActivity extends TemplateGameMainActivity {
	/**
	 * Owned items as maps. The adapter reads this field on every call, so assigning a new list and
	 * invalidating the views is enough to refresh the screen.
	 */
	List itemList;

	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;

	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;

	MediaPlayer shortSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item_change);

		// データの読み込み
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		// ユーザーデータの読み込み
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// Coin sound played after a trade; released in onDestroy.
		shortSound = MediaPlayer.create(this, R.raw.coins);

		itemList = myojiSengokuUserData.getItems();
		((TextView)findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(this) + "Rice");

		// Final because the OK handler calls invalidateViews on it after a trade.
		final ListView listView = (ListView) findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		listView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return itemList.size();
			}
			public Object getItem(int position) {
				return itemList.get(position);
			}
			public long getItemId(int position) {
				// The position serves as the id, since rows carry no stable id across reloads.
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Rows are recycled, so every field of the row is set again below on each call.
				if (view == null) {
					view = layoutInflater.inflate(R.layout.item_list, null);
				}
				ImageView imageView = (ImageView) view.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);

				Map itemData = (Map) itemList.get(position);
				// item_count must be an integer string; e.g. 1200 shows as "x1,200" in an English
				// locale.
				nameTextView.setText(itemData.get("item_name").toString() + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemData.get("item_count").toString())));
				// A value of 0 is shown as "Cannot be traded", the same test the click handler
				// uses.
				long price = tradePrice(itemData);
				descriptionTextView.setText(price == 0 ? "Cannot be traded" : "Trade for " + NumberFormat.getNumberInstance().format(price) + " Rice each");

				// Cleared first so that a recycled row does not keep the previous item's picture
				// when this item's picture fails to load.
				imageView.setImageBitmap(null);
				try {
					// An item_kind other than 1 to 5 leaves dir empty, so the image name is looked
					// up at the assets root.
					String dir = "";
					// 種類ごとの画像フォルダ(2と3は共通)
					if (itemData.get("item_kind").toString().equals("1")) {
						dir = "item/1/";
					} else if (itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")) {
						dir = "item/2/";
					} else if (itemData.get("item_kind").toString().equals("4")) {
						dir = "item/4/";
					} else if (itemData.get("item_kind").toString().equals("5")) {
						dir = "item/5/";
					}
					// Any failure to open or decode is swallowed, and the row is left without a
					// picture.
					InputStream inputStream = getResources().getAssets().open(dir + itemData.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					imageView.setImageBitmap(bitmap);
					inputStream.close();
				} catch (Exception e) {
				}
				return view;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Final because the dialog's listeners use these after this method returns.
				final Map selectedItem = (Map) itemList.get(position);
				final long price = tradePrice(selectedItem);

				// Refused before any dialog opens, matching the row's "Cannot be traded" text.
				if (price == 0) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("This item cannot be traded.")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
					return;
				}

				// A new dialog on each tap, holding the quantity field and its own OK and Cancel
				// handlers.
				final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme));
				dialog.setContentView(R.layout.item_dialog);
				dialog.setTitle(selectedItem.get("item_name").toString());
				((TextView) dialog.findViewById(R.id.messageTextView)).setText("Trade for " + NumberFormat.getNumberInstance().format(price) + " Rice each? Please input the quantity.(max " + selectedItem.get("item_count").toString() + ")");

				dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String num = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
						// At most 5 digits reach parseInt, as in the purchase dialogs.
						if (num.length() == 0 || num.length() > 5 || !StringUtil.isNumber(num) || Integer.parseInt(num) < 1) {
							new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
								.setTitle("Information")
								.setMessage("Please input number.")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);
						} else if (Integer.parseInt(selectedItem.get("item_count").toString()) < Integer.parseInt(num)) {
							// Asking for more than item_count is refused. The count is read from
							// the map taken at tap time.
							new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
								.setTitle(selectedItem.get("item_name").toString())
								.setMessage("over quote")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);
						} else {
							// Removes num units, then credits price × num in long arithmetic; e.g.
							// a price of 250 and num 4 give 1,000 Rice.
							myojiSengokuUserData.useItem(selectedItem, Integer.parseInt(num));
							long change = price * Long.parseLong(num);
							long inePoint = IneCrypt.getInePoints(ItemChangeActivity.this) + change;
							IneCrypt.setInePoints(ItemChangeActivity.this, inePoint);
							// Both records receive the credited amount and the new total.
							pointRecordsInsert(inePoint, change, "20");
							myojiSengokuUserData.insertIneUseHistory("7", selectedItem.get("item_name").toString() + "(" + num + ")", selectedItem.get("item_kind").toString(), selectedItem.get("item_image").toString(), change, inePoint);

							((TextView)findViewById(R.id.ineTextView)).setText(inePoint + "Rice");
							if (shortSound != null && settings.getString("music", "1").equals("1")) {
								shortSound.start();
							}
							// Reloaded rather than edited in place, so the rows show the counts as
							// the user data now stores them.
							itemList = myojiSengokuUserData.getItems();
							listView.invalidateViews();
						}
						// Runs on every path, so an input error also closes the dialog and the
						// player must tap the item again.
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}

	@Override
	public void onDestroy() {
		// Released before super.onDestroy; setting the field to null makes a second release
		// impossible.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}

	/**
	 * Rice the merchant gives for one unit: half of the item's price in the item table, 0 for an
	 * item that is never sold (or not in the table).
	 */
	long tradePrice(Map item) {
		// item_id must parse as an int; the value is looked up in the item table by that id.
		Map master = myojiSengokuData.getItem(Integer.parseInt(item.get("item_id").toString()));
		// Either test gives 0, which the list shows as not tradeable and the click handler
		// refuses. item_seller is read only when item_price is present.
		if (master.get("item_price") == null || master.get("item_seller").toString().equals("9")) {
			return 0;
		}
		// Integer division rounds down, e.g. a price of 301 trades for 150 Rice.
		return Long.parseLong(master.get("item_price").toString()) / 2;
	}
}
