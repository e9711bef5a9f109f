/*
 * Runs the village shop: it loads the sellable item rows from the game database and lists them
 * with price, picture and an owned marker, then handles a purchase when a row is tapped. A tap
 * passes through a chain of gates: merchant presence, required building, one-off items already
 * owned, rank and population thresholds, then the rice balance. Each failing gate shows a dialog
 * and stops the purchase. Items that pass go either to a single-purchase confirmation or to a
 * quantity dialog; confirmed ordinary items are written to the user database, the balance is
 * lowered through IneCrypt, point and usage records are added and the list is redrawn, while
 * buildings are handed to VillageActivity as an intent extra.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.string.StringUtil;

/**
 * isEvent, pointRecordsInsert and the menu listeners are not declared in this class, so they come
 * from TemplateGameMainActivity and are reused here.
 */
public class ItemVillageActivity extends TemplateGameMainActivity {
	/**
	 * Singleton helpers set in onCreate: myojiSengokuData supplies the shop rows and item lookups,
	 * and myojiSengokuUserData answers ownership, building, population and history queries.
	 */
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Rows from getVillageItem, each a map keyed by column name (item_id, item_kind, item_price,
	 * item_need and so on); both the adapter and the click handler index it by list position, so
	 * list order is screen order.
	 */
	List itemList;
    /**
     * Created once in onCreate and reused for every purchase, then released in onDestroy.
     */
    MediaPlayer shortSound;	//buy sound	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item_village);

		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
    	myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
	    
	    // MediaPlayer.create returns null when the sound cannot be prepared, which is why each use
	    // of shortSound checks for null first.
	    shortSound = MediaPlayer.create(this, R.raw.coins);	//purchase effect
		
	    itemList = myojiSengokuData.getVillageItem();
	    
		// Declared final so the anonymous listeners below can read the seller, music and
		// officeRank preferences from the same objects.
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

	    ((TextView) findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(this) + "Rice");
	    
		// The seller flag is read here only for the title and merchant picture; the click handler
		// reads it again, so its value at tap time decides whether merchant-only items can be
		// bought.
		if (settings.getBoolean("seller", false)) {
			((TextView) findViewById(R.id.titleTextView)).setText("Village Item(a merchant is in village)");
			((ImageView) findViewById(R.id.sellerImageView)).setVisibility(View.VISIBLE);
		}

		ListView listView = ((ListView) findViewById(R.id.listView));
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BaseAdapter baseAdapter = new BaseAdapter() {
			public int getCount() {
				return itemList.size();
			}
			
			public Object getItem(int position) {
				return itemList.get(position);
			}
			
			public long getItemId(int position) {
				return position;
			}
			
			// The ListView may hand back a recycled row, so each visible state set here is reset
			// per row: the owned marker is hidden first and shown again only when this row's item
			// is owned.
			public View getView(int position, View convertView, ViewGroup parent) {
				View newView = convertView;
				
				if (convertView == null) {
					newView = layoutInflater.inflate(R.layout.item_list, null);
				}

				ImageView itemImageView = (ImageView) newView.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView) newView.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView) newView.findViewById(R.id.descriptionTextView);
				ImageView ownImageView = (ImageView) newView.findViewById(R.id.ownImageView);
				ownImageView.setVisibility(View.INVISIBLE);

				Map map = (Map) itemList.get(position);
				
				// The price is parsed as an int and grouped with the default locale's format, e.g.
				// item_price "12000" shows as "12,000Rice" in an English locale; a full-width
				// space separates name and price.
				nameTextView.setText(map.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(map.get("item_price").toString())) + "Rice");
				descriptionTextView.setText(map.get("item_text").toString());
				
				// The asset folder comes from item_kind: 1 maps to item/1/, 2 and 3 share item/2/,
				// and 4 and 5 have their own folders. Any other kind leaves the path empty, so the
				// image name is looked up at the asset root. A failure to open or decode is
				// swallowed and the ImageView is left as it was.
				try {
					String folderPath = "";
					if (map.get("item_kind").toString().equals("1")) {	//arms
						folderPath = "item/1/";
					} else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {	//items
						folderPath = "item/2/";
					} else if (map.get("item_kind").toString().equals("4")) {	//buildings
						folderPath = "item/4/";	
					} else if (map.get("item_kind").toString().equals("5")) {	//others
						folderPath = "item/5/";	
					}
					InputStream inputStream = getResources().getAssets().open(folderPath + map.get("item_image").toString());
					Bitmap itemImage = BitmapFactory.decodeStream(inputStream);
					SoftReference softReference = new SoftReference(itemImage);
					itemImageView.setImageBitmap((Bitmap) softReference.get());
					inputStream.close();
				} catch (Exception e) {
				}

				// Ownership is read from different user tables by kind: kinds 2, 3 and 5 go
				// through isOwnedItem, kind 4 through either building table, and kind 1 never
				// shows the marker.
				int itemId = Integer.parseInt(map.get("item_id").toString());
				if ((map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3") ||
						map.get("item_kind").toString().equals("5")) &&
						myojiSengokuUserData.isOwnedItem(itemId)) {
					ownImageView.setVisibility(View.VISIBLE);
				} else if (map.get("item_kind").toString().equals("4") && 
						(myojiSengokuUserData.isOwnedBuilding(itemId) || myojiSengokuUserData.isOwnedBuilding2(itemId))) {
					ownImageView.setVisibility(View.VISIBLE);
				}
				
				return newView;
			}};
		listView.setAdapter(baseAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View view, int position,long id){
	    		// The balance is read again on every tap rather than kept in a field, since a
	    		// purchase or a charge can change it between taps.
	    		long ineRice = IneCrypt.getInePoints(ItemVillageActivity.this);
				boolean isError = false;

				// Kept as a HashMap, which is Serializable, so the building branch can pass the
				// whole row to putExtra.
				final HashMap selectedItem = (HashMap) itemList.get(position);
				
				// First gate: a row whose item_seller is "1" can only be bought while the seller
				// preference is true.
				if (!settings.getBoolean("seller", false) && selectedItem.get("item_seller").toString().equals("1")) {	//no seller in village
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("A merchant is not in village")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
					isError = true;
				} else if (Integer.parseInt(selectedItem.get("item_need").toString()) != 0) {	//validate need building
					Map itemMap = myojiSengokuData.getItem(Integer.parseInt(selectedItem.get("item_need").toString()));
					List buildingList = myojiSengokuUserData.getBuilding();
					List building2List = myojiSengokuUserData.getBuilding2();
					buildingList.addAll(building2List);
					boolean isNeedSatisfy = false;
					
					for (int i = 0; i < buildingList.size(); i++) {
						Map needBuildingMap = (Map) buildingList.get(i);
						if (Integer.parseInt(needBuildingMap.get("item_id").toString()) == Integer.parseInt(itemMap.get("item_id").toString())) {
							isNeedSatisfy = true;
						}
					}
					
					if (!isNeedSatisfy) {
						new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
							.setTitle(selectedItem.get("item_name").toString())
							.setMessage("You need " + itemMap.get("item_name").toString() + " to get this item.")
							.setNegativeButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);
						isError = true;
					}
				}
				
				// Returning here keeps the later checks from adding more dialogs on top of a
				// failed gate.
				if (isError) {
					return;
				}
				
				// Effects 24, 25 and 36 mark one-off items; each is refused once the user already
				// owns the specific item id tested beside it.
				if (selectedItem.get("item_effect").toString().equals("24") && myojiSengokuUserData.isOwnedItem(186)) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("You have already got this item")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
					isError = true;
				}
				
				if (selectedItem.get("item_effect").toString().equals("25") && myojiSengokuUserData.isOwnedItem(187)) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("You have already got this item")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
					isError = true;
				}
				
				// An unset officeRank reads as 0, so it fails the effect 36 rank comparison below.
				int officeRank = 0;
				if (settings.getInt("officeRank", 0) != 0) {
					officeRank = settings.getInt("officeRank", 0);
				}
				// For effect 36, ownership is tested first; only when item 574 is not owned does
				// the else branch refuse a stored officeRank below 297.
				if (selectedItem.get("item_effect").toString().equals("36") && myojiSengokuUserData.isOwnedItem(574)) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("You have already got this item")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
					isError = true;
				} else if (selectedItem.get("item_effect").toString().equals("36") && officeRank < 297) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("You can get this item, if you have been appointed as the Shogun.")
						.setNegativeButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
					isError = true;
				}

				// Effect 35 requires a population of at least 500: a village of 499 is refused and
				// 500 passes.
				int populationNum = myojiSengokuUserData.getPopulation();
				if (selectedItem.get("item_effect").toString().equals("35") && populationNum < 500) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
					.setTitle(selectedItem.get("item_name").toString())
					.setMessage("You can get this item, if this village has over 500 people.")
					.setNegativeButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
					isError = true;
				}

				// An item carries a single item_effect value, so at most one of the effect checks
				// above can fail for it.
				if (isError) {
					return;
				}
				
				// The price is compared with the balance read at tap time; a 500-rice item with
				// 499 rice is refused. The neutral button leaves for ChargeActivity and finishes
				// this screen.
				if (Integer.parseInt(selectedItem.get("item_price").toString()) > ineRice) {	//rice < item price
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("You don\u2019t have enough rice")
						.setNegativeButton("OK", null)
						.setNeutralButton("Charge Rice", new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which){
								// common Charge Dialog
								Intent newIntent = null;
								newIntent = new Intent(ItemVillageActivity.this, ChargeActivity.class);
								startActivity(newIntent);
								finish();
								isEvent = false;
				    		}}
						)
						.show()
						.setCanceledOnTouchOutside(false);
					
					isError = true;
				}

				if (isError) {
					return;
				}

				// Buildings (kind 4) and the effect 24, 25 and 36 items are bought one at a time
				// through a confirmation; every other item goes to the quantity dialog.
				if (selectedItem.get("item_kind").toString().equals("4") ||
						selectedItem.get("item_effect").toString().equals("24") ||
						selectedItem.get("item_effect").toString().equals("25") ||
						selectedItem.get("item_effect").toString().equals("36")) {	//single purchase only
    		    	new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
    					.setTitle(selectedItem.get("item_name").toString())
    					.setMessage("Purchase for " + NumberFormat.getNumberInstance().format(Integer.parseInt(selectedItem.get("item_price").toString())) + " Rice each?")
    					.setNegativeButton("Cancel", null)
    					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
   	    		    		public void onClick(DialogInterface dialog, int which){
   	    						// The balance is read again when OK is pressed because it may have
   	    						// changed while the dialog was open; if it is now below the price,
   	    						// the press does nothing.
   	    						long ineRiceBeforePurchase = IneCrypt.getInePoints(ItemVillageActivity.this);
   	    		    			if (Integer.parseInt(selectedItem.get("item_price").toString()) > ineRiceBeforePurchase) {
   	    		    				return;
   	    		    			}
   	    		    			
   	    		    			// Only kinds 2, 3 and 5 are stored as items here; any other kind
   	    		    			// that reaches this confirmation goes to the else branch and is
   	    		    			// handed on as a building.
   	    		    			if (selectedItem.get("item_kind").toString().equals("2") ||
   	    		    					selectedItem.get("item_kind").toString().equals("3") ||
   	    		    					selectedItem.get("item_kind").toString().equals("5")) {	//Item
   							        // The item is stored first and then the new balance is written
   							        // as the pre-purchase balance minus the price, e.g. 10,000
   							        // rice buying a 3,000 item leaves 7,000.
   							        myojiSengokuUserData.insertItem(selectedItem);
   	   	    		    			IneCrypt.setInePoints(ItemVillageActivity.this, ineRiceBeforePurchase - Integer.parseInt(selectedItem.get("item_price").toString()));
   	    		    				editor.commit();
   	    		    				
   	    		    				((TextView) findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(ItemVillageActivity.this) + "Rice");

   	    		    				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
   	    		    				audio.getRingerMode();
   	    		    				// The coin sound plays only when the music preference is "1",
   	    		    				// which is also the value used when it is unset.
   	    		    				if (shortSound != null && settings.getString("music", "1").equals("1")) {
   	    		    					try {
   	    		    						shortSound.start();	//purchase effect
   	    		    						shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
   	    		    							public void onCompletion(MediaPlayer mp) {
   	    		    							}
   	    		    						});
   	    		    					} catch (Exception e) {
   	    		    						e.printStackTrace();
   	    		    					}
   	    		    				}
   	    		    				
   	    		    			    ((ListView) findViewById(R.id.listView)).invalidateViews();

   	   	    		    			// pointRecordsInsert receives the new balance, the signed
   	   	    		    			// change (the negative price) and record code "01" for a
   	   	    		    			// single purchase; the quantity path uses "02".
   	   	    		    			pointRecordsInsert(ineRiceBeforePurchase - Integer.parseInt(selectedItem.get("item_price").toString()), -Integer.parseInt(selectedItem.get("item_price").toString()), "01");	//item purchase

   	   	    		    			// Usage history gets type "1", the item's name, kind and
   	   	    		    			// image, the negative price and the resulting balance.
   	   	    		    			myojiSengokuUserData.insertIneUseHistory("1", selectedItem.get("item_name").toString(), selectedItem.get("item_kind").toString(), selectedItem.get("item_image").toString(), -Integer.parseInt(selectedItem.get("item_price").toString()), ineRiceBeforePurchase - Integer.parseInt(selectedItem.get("item_price").toString()));
				        	    	    } else {	//not Item means Building
				        	    	    	// The building is not stored in this branch: the whole
				        	    	    	// row goes to VillageActivity under the key
				        	    	    	// purchaseBuilding, no rice is taken here, and this
				        	    	    	// screen finishes.
				        	    	    	Intent newIntent = null;
				        		            newIntent = new Intent(ItemVillageActivity.this, VillageActivity.class);
				        		            newIntent.putExtra("purchaseBuilding", selectedItem);
				        		            startActivity(newIntent);
				        		            finish();
				        	    	    }
   	    		    		}}
   	    		    	)
    					.show()
						.setCanceledOnTouchOutside(false);
    		    } else {	//purchase with quantity
			        // Quantity path: a custom dialog built from item_dialog, with a number field
			        // and OK and Cancel buttons wired below.
			        Dialog dialog = new Dialog(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme));
			        dialog.setContentView(R.layout.item_dialog);

			        dialog.setTitle(selectedItem.get("item_name").toString());
			        
			        ((TextView) dialog.findViewById(R.id.messageTextView)).setText("Purchase for " + NumberFormat.getNumberInstance().format(Integer.parseInt(selectedItem.get("item_price").toString())) + " Rice each? Please input the quantity.");

			        View.OnClickListener listener = new View.OnClickListener() {
			        	public void onClick(View v) {
			                dialog.dismiss();
			            }
			        };

			        dialog.findViewById(R.id.cancelButton).setOnClickListener(listener);

			        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	// Input longer than five characters is refused before any parsing is
			            	// tried.
			            	String numStr = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
			            	if (numStr.length() > 5) {
			    				new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
			    				.setTitle("Information")
		    	    			.setMessage("Please input less than 5 digits")
		    	    			.setNegativeButton("OK", null)
		    	    			.show()
		    	    			.setCanceledOnTouchOutside(false);
			            	} else if (StringUtil.isNumber(numStr) && numStr.length() != 0 && Integer.parseInt(numStr) >= 1) {
			            		// The total is computed in long as price times quantity, e.g.
			            		// 1,200 rice each for 30 pieces costs 36,000, and is compared with
			            		// the balance read now.
			            		long ineRice = IneCrypt.getInePoints(ItemVillageActivity.this);
				            	if (Long.parseLong(selectedItem.get("item_price").toString()) * Long.parseLong(numStr) > ineRice) {
				    				new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
				    				.setTitle(selectedItem.get("item_name").toString())
			    	    			.setMessage("You don\u2019t have enough rice")
			    	    			.setNegativeButton("OK", null)
				    				.setNeutralButton("Charge Rice", new DialogInterface.OnClickListener() {
			    	    	    		public void onClick(DialogInterface dialog, int which){
			    	    					// common Charge Dialog
			    	    	    			Intent newIntent = null;
			    	    	    			newIntent = new Intent(ItemVillageActivity.this, ChargeActivity.class);
			    	    	    			startActivity(newIntent);
			    	    	    			finish();
			    	    	    			isEvent = false;
			    	    	    		}}
				    				)
			    	    			.show()
			    	    			.setCanceledOnTouchOutside(false);
				            	} else {
				            		// The quantity goes to insertItem with the row, and the
				            		// balance is then lowered by the full total rather than the
				            		// unit price.
				            		myojiSengokuUserData.insertItem(selectedItem, Integer.parseInt(numStr));
				   	    			IneCrypt.setInePoints(ItemVillageActivity.this, ineRice - Long.parseLong(selectedItem.get("item_price").toString()) * Long.parseLong(numStr));
			    				editor.commit();
			    				
			    				((TextView) findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(ItemVillageActivity.this) + "Rice");

			    				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
			    				audio.getRingerMode();
			    				if (shortSound != null && settings.getString("music", "1").equals("1")) {
			    					try {
			    						shortSound.start();	//purchase effect
			    						shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    							public void onCompletion(MediaPlayer mp) {
			    							}
			    						});
			    					} catch (Exception e) {
			    						e.printStackTrace();
			    					}
			    				}
			    				
			    			    ((ListView) findViewById(R.id.listView)).invalidateViews();

	   	    		    			// Same records as a single purchase, but with code "02", the
	   	    		    			// total as the change, and the quantity added to the history
	   	    		    			// name, e.g. "Name(30)".
	   	    		    			pointRecordsInsert(ineRice - Long.parseLong(selectedItem.get("item_price").toString()) * Long.parseLong(numStr), -Long.parseLong(selectedItem.get("item_price").toString()) * Long.parseLong(numStr), "02");	//item purchase

	   	    		    			myojiSengokuUserData.insertIneUseHistory("1", selectedItem.get("item_name").toString() + "(" + numStr + ")", selectedItem.get("item_kind").toString(), selectedItem.get("item_image").toString(), -Long.parseLong(selectedItem.get("item_price").toString()) * Integer.parseInt(numStr), ineRice - Long.parseLong(selectedItem.get("item_price").toString()) * Integer.parseInt(numStr));
				            	}
				            } else {
			    				// Reached for empty input, for text that StringUtil.isNumber
			    				// rejects, and for quantities below 1 such as 0.
			    				new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
			    				.setTitle("Information")
		    	    			.setMessage("Please input more than 1.")
		    	    			.setNegativeButton("OK", null)
		    	    			.show()
		    	    			.setCanceledOnTouchOutside(false);
			            	}
			            	
			            	// The quantity dialog closes after every OK press, including after an
			            	// error message, so the user has to tap the row again to retry.
			            	dialog.dismiss();
			            }
			        });

			        dialog.show();
    		    }
			}});

		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

		((Button) findViewById(R.id.armsButton)).setOnClickListener(armsListener);
		((Button) findViewById(R.id.buildingButton)).setOnClickListener(buildingListener);
		((Button) findViewById(R.id.otherItemButton)).setOnClickListener(otherItemListener);
		((Button) findViewById(R.id.specialSellerButton)).setOnClickListener(specialSellerListener);
	}

	/**
	 * Each of these buttons scrolls the list to a fixed row index, so where it lands depends on
	 * the order and count of rows that getVillageItem returns; this one goes to index 0, the top.
	 */
	View.OnClickListener armsListener = new View.OnClickListener() {
		public void onClick(View v) {
			((ListView) findViewById(R.id.listView)).setSelection(0);
		}};

	/**
	 * Scrolls to row index 132.
	 */
	View.OnClickListener buildingListener = new View.OnClickListener() {
		public void onClick(View v) {
			((ListView) findViewById(R.id.listView)).setSelection(132);
		}};

	/**
	 * Scrolls to row index 377.
	 */
	View.OnClickListener otherItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			((ListView) findViewById(R.id.listView)).setSelection(377);
		}};

	/**
	 * Opens SpecialSellerActivity and finishes this one, so pressing back there does not come back
	 * to the shop.
	 */
	View.OnClickListener specialSellerListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent newIntent = null;
            newIntent = new Intent(ItemVillageActivity.this, SpecialSellerActivity.class);
            startActivity(newIntent);
            finish();
		}};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Frees the player created in onCreate and clears the field so no later use touches a
		// released player.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}
}
