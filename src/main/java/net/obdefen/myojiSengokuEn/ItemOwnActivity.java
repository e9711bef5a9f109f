/*
 * Shows the player's owned items in a list and lets a tapped row be used, equipped, unequipped,
 * built or given away, depending on its item_kind and item_effect fields. onCreate opens the game
 * data and user data helpers, loads the item rows into itemList and hands that list to an
 * anonymous BaseAdapter. Each action that changes holdings writes through myojiSengokuUserData,
 * then reloads itemList and invalidates the ListView so the rows redraw from the new list. Some
 * actions start another screen and finish this one instead. Satisfaction levels reached by giving
 * items are kept in shared preferences under satisfactionLevel and compared against later gains.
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

public class ItemOwnActivity extends TemplateGameMainActivity {
	/**
	 * Rows of the user's items, each a map read by string key (item_name, item_count, item_kind,
	 * item_fit, item_text, item_image, item_id, item_effect); it is replaced after every change,
	 * and the adapter reads the field on each call, so the new list shows once the views are
	 * invalidated.
	 */
	List itemList;
	
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	MediaPlayer shortSoundWin;
	MediaPlayer shortSound2;
	
	/**
	 * Only the value harvest changes where the main menu button goes; an intent without a goTo
	 * extra leaves this empty, which leads to the village screen.
	 */
	String goTo = "";

	// 呼び出し元が収穫画面なら収穫画面へ、それ以外は村へ戻る
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(goTo != null && goTo.equals("harvest")){
				Intent intent = new Intent(ItemOwnActivity.this, HarvestActivity.class);
				startActivity(intent);
				// finish removes this screen from the back stack, so pressing back on the target
				// screen does not return here.
				finish();
			}else{
				Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_own);
        
        // goTo is read from the intent, both on a fresh start and when the screen is recreated, so
        // a restored activity still returns to the screen it was opened from.
        if(savedInstanceState == null || savedInstanceState.isEmpty()){
        	// The extra is looked up before getString so a missing key keeps the empty default.
        	if(this.getIntent().getExtras() != null && this.getIntent().getExtras().get("goTo") != null){
        		this.goTo = this.getIntent().getExtras().getString("goTo");
        	}
        }else if(this.getIntent().getStringExtra("goTo") != null){
        	this.goTo = this.getIntent().getStringExtra("goTo");
        }
        
        // データの読み込み
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        
        // ユーザーデータの読み込み
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
        // MediaPlayer.create returns null when the sound cannot be prepared, which is why every
        // start and release below checks for null first.
        shortSound2 = MediaPlayer.create(this, R.raw.jump09);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        
        itemList = myojiSengokuUserData.getItems();
        
        // 共有変数
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		// One editor is shared by the give-item handler below, which commits satisfactionLevel
		// through it after a level change.
		final SharedPreferences.Editor editor = settings.edit();
		
		final ListView listView = (ListView) findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
		
		// getItemId returns the position itself, so ids change whenever itemList is reloaded; the
		// click handler reads rows by position.
		listView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return itemList.size();
			}
			public Object getItem(int position) {
				return itemList.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			// Recycled rows arrive through convertView, so every view is set on every call,
			// including clearing the image on failure; otherwise a bitmap from an earlier row
			// would stay visible.
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = layoutInflater.inflate(
							R.layout.item_list, null);
				}
				else {
					view = convertView;
				}
				
				ImageView imageView = (ImageView) view.findViewById(R.id.itemImageView);
				InputStream inputStream = null;
				TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
				
				Map itemData = (Map) itemList.get(position);
				// item_count must parse as an int; it is shown with the locale's digit grouping,
				// so 1234 appears as x1,234 in an English locale.
				nameTextView.setText(itemData.get("item_name").toString()+" x" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemData.get("item_count").toString())));
				
				// Kinds 2 and 3 carry an equipped state: item_fit 0 shows unequipped and any other
				// value shows equipped.
				if(itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")){
					if(itemData.get("item_fit").toString().equals("0")){
						descriptionTextView.setText(itemData.get("item_text").toString()+" (unequipped)");
					}else{
						descriptionTextView.setText(itemData.get("item_text").toString()+" (equipped)");
					}
				}else{
					descriptionTextView.setText(itemData.get("item_text").toString());
				}
				
				try{
					String dir = "";
	
					// An item_kind outside 1 to 5 leaves dir empty, so the image name is looked up
					// at the asset root. Any failure to open or decode clears the image and the
					// row is still returned.
					if(itemData.get("item_kind").toString().equals("1")){
						dir = "item/1/";
					}else if(itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")){
						dir = "item/2/";
					}else if(itemData.get("item_kind").toString().equals("4")){
						dir = "item/4/";
					}else if(itemData.get("item_kind").toString().equals("5")){
						dir = "item/5/";
					}
					
					inputStream = getResources().getAssets().open(dir + itemData.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					// The local bitmap variable still holds the image when get is called, so the
					// soft reference returns it rather than null.
					SoftReference softRef = new SoftReference(bitmap);
					imageView.setImageBitmap((Bitmap) softRef.get());
					bitmap = null;
					inputStream.close();
					inputStream = null;
				}catch(Exception e){
					imageView.setImageDrawable(null);
				}finally{
					// A stream is still open here only when open succeeded but decoding or setting
					// the image threw, because the success path closes the stream and nulls it.
					if(inputStream != null){
						try{ inputStream.close(); }catch(Exception ce){}
					}
				}
				
				return view;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				IneCrypt.getInePoints(ItemOwnActivity.this);
				// Captured as final so the dialog listeners act on the row that was tapped, even
				// after itemList has been replaced.
				final HashMap selectedItem = (HashMap) itemList.get(position);
				
			    
				// Branches are tried in order and the first match wins: kind 1 asks for a
				// quantity, kinds 2 and 3 toggle equipment, effect codes 19, 24 and 25 open other
				// screens, kind 4 is built, and the listed effects and ids are given to a
				// companion; any other row does nothing.
				if(selectedItem.get("item_kind").toString().equals("1")){
					// Kind 1 uses a custom layout with a quantity field and its own OK and Cancel
					// buttons, wired below.
					final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.item_dialog);

					dialog.setTitle(selectedItem.get("item_name").toString());
					
					TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
					messageTextView.setText("Do you wish to use the Item?\n Please input the quantity.(max " + selectedItem.get("item_count").toString() + ")");

					dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							EditText numText = (EditText) dialog.findViewById(R.id.numText);
							final String num = numText.getText().toString();
							
							boolean isNumber = true;
							// Input counts as valid only when StringUtil.isNumber accepts it and
							// it is non-empty; either failure leads to the Please input number
							// message.
							if(StringUtil.isNumber(num)){
								if(num.length() == 0){
									isNumber = false;
								}
							}else{
								isNumber = false;
							}
							
							// エラーメッセージのダイアログを表示する
							if(isNumber){
								// A quantity above the held count is refused, while an equal one
								// is allowed, so holding 3 and typing 3 uses all three.
								if(Integer.parseInt(selectedItem.get("item_count").toString()) < Integer.parseInt(num)){
									AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
									.setTitle(selectedItem.get("item_name").toString())
									.setMessage("over quote")
									.setNegativeButton("OK", null)
									.show();
									ade.setCanceledOnTouchOutside(false);
								}else{
										// Units are recorded and consumed one call at a time, so
										// typing 3 makes three insertUsedItem and three useItem
										// calls; typing 0 runs no iteration but the list is still
										// reloaded.
										for(int i = 0; i < Integer.parseInt(num); i++){
											myojiSengokuUserData.insertUsedItem(selectedItem);
											myojiSengokuUserData.useItem(selectedItem);
										}
									// The adapter reads the field, so assigning the reloaded list
									// and invalidating the views is enough to redraw; no new
									// adapter is set.
									itemList = myojiSengokuUserData.getItems();
									final ListView listView = (ListView) findViewById(R.id.listView);
									listView.invalidateViews();
								}
							}else{
								// ダイアログを表示する
								AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
								.setTitle("Information")
								.setMessage("Please input number.")
								.setNegativeButton("OK", null)
								.show();
								ade.setCanceledOnTouchOutside(false);
							}
							// The quantity dialog closes in every outcome, including after an
							// error message has been shown.
							dialog.dismiss();
						}
					});
					dialog.show();
				}else if(selectedItem.get("item_kind").toString().equals("2") ||
					selectedItem.get("item_kind").toString().equals("3")){
					if(selectedItem.get("item_fit").toString().equals("0")){
						AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("Do you wish to equip the Item?")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								// fitItem takes the numeric item_id and the new flag as a string,
								// 1 here and 0 in the unequip branch, matching the item_fit values
								// tested when rows are drawn.
								myojiSengokuUserData.fitItem(Integer.parseInt(selectedItem.get("item_id").toString()), "1");
								itemList = myojiSengokuUserData.getItems();
								final ListView listView = (ListView) findViewById(R.id.listView);
								listView.invalidateViews();
							}
						})
						.show();
						ade.setCanceledOnTouchOutside(false);
					}else{
						AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("Do you wish to unequip the Item?")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								myojiSengokuUserData.fitItem(Integer.parseInt(selectedItem.get("item_id").toString()), "0");
								itemList = myojiSengokuUserData.getItems();
								final ListView listView = (ListView) findViewById(R.id.listView);
								listView.invalidateViews();
							}
						})
						.show();
						ade.setCanceledOnTouchOutside(false);
					}
				}else if(selectedItem.get("item_effect").toString().equals("19")){
					// Effect codes 19, 24 and 25 hand the action to another screen and finish this
					// one without consuming anything here; 24 and 25 open the village screen with
					// a moving or breaking flag set true.
					Intent intent = new Intent(ItemOwnActivity.this,ExpelResidentListActivity.class);
					startActivity(intent);
					finish();
				}else if(selectedItem.get("item_effect").toString().equals("24")){
					Intent intent = new Intent(ItemOwnActivity.this,VillageActivity.class);
					intent.putExtra("moving", true);
					startActivity(intent);
					finish();
				}else if(selectedItem.get("item_effect").toString().equals("25")){
					Intent intent = new Intent(ItemOwnActivity.this,VillageActivity.class);
					intent.putExtra("breaking", true);
					startActivity(intent);
					finish();
				}else if(selectedItem.get("item_kind").toString().equals("4")){
					AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
					.setTitle(selectedItem.get("item_name").toString())
					.setMessage("Do you build it?")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Build", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							Intent intent = new Intent(ItemOwnActivity.this,VillageActivity.class);
							// The whole row map goes as a Serializable extra, which HashMap
							// satisfies; this is why the selected row is cast to HashMap.
							intent.putExtra("purchaseBuilding", selectedItem);
							startActivity(intent);
							finish();
						}
					})
					.show();
					ade.setCanceledOnTouchOutside(false);
				}else if(selectedItem.get("item_effect").toString().equals("26") || selectedItem.get("item_effect").toString().equals("27") || selectedItem.get("item_id").toString().equals("166") || selectedItem.get("item_id").toString().equals("167") || selectedItem.get("item_id").toString().equals("168")){
					AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
					.setTitle(selectedItem.get("item_name").toString())
					.setMessage("Do you give it to your companion?")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							// Ownership is re-read from the user data when Yes is pressed rather
							// than taken from the row; when the item is not owned, no sound,
							// consumption or refresh happens.
							boolean isOwned = myojiSengokuUserData.isOwnedItem(Integer.parseInt(selectedItem.get("item_id").toString()));
							
							// 所持していなければ何もしない
							if(!isOwned){
								return;
							}
							
							if (shortSoundWin != null && settings.getString("music", "1").equals("1")) {
								shortSoundWin.start();
							}
							// Satisfaction is summed from two building queries and one item query,
							// before and after the item is used; totalSatisfactionPeople stays 0
							// in both sums. A level is the sum divided by 100 with truncation, so
							// a total of 250 is level 2.
							int totalSatisfactionBuildings = 0;
							int totalSatisfactionPeople = 0;
							int totalSatisfactionItem = 0;
							totalSatisfactionBuildings = myojiSengokuUserData.getSatisfactionBuildings();
							totalSatisfactionBuildings += myojiSengokuUserData.getSatisfactionBuildings2();
							totalSatisfactionItem = myojiSengokuUserData.getSatisfactionItem();
							
							int totalSatisfaction = totalSatisfactionPeople + totalSatisfactionBuildings + totalSatisfactionItem;
							int currentSatisfactionLevel = totalSatisfaction / 100;
							
							// The item is consumed between the two readings, so any change of
							// level comes from this gift alone.
							myojiSengokuUserData.insertUsedItem(selectedItem);
							myojiSengokuUserData.useItem(selectedItem);
							
							totalSatisfactionBuildings = 0;
							totalSatisfactionPeople = 0;
							totalSatisfactionBuildings = myojiSengokuUserData.getSatisfactionBuildings();
							totalSatisfactionBuildings += myojiSengokuUserData.getSatisfactionBuildings2();
							totalSatisfactionItem = myojiSengokuUserData.getSatisfactionItem();
							totalSatisfaction = totalSatisfactionPeople + totalSatisfactionBuildings + totalSatisfactionItem;
							
							int newSatisfactionLevel = totalSatisfaction / 100;
							
							// レベルアップ処理
							if(currentSatisfactionLevel == newSatisfactionLevel){
								AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
								.setTitle(selectedItem.get("item_name").toString())
								.setMessage(" the villagers’ satisfaction level has increased!")
								.setNegativeButton("OK", null)
								.show();
								ade.setCanceledOnTouchOutside(false);
							}else{
								// アイテムを手に入れる
								if((newSatisfactionLevel % 3 == 0 && newSatisfactionLevel > settings.getInt("satisfactionLevel",0)) || (currentSatisfactionLevel <= newSatisfactionLevel - 3)){
									// The reward id is drawn from 29 to 36 inclusive:
									// Math.random()*8 is below 8, so the cast gives 0 to 7 before
									// 29 is added.
									Map itemData = myojiSengokuData.getItem((int)(Math.random()*8) + 29);
									myojiSengokuUserData.insertItem(itemData);
									
									final Dialog resultDialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
									resultDialog.setContentView(R.layout.result_dialog);

									resultDialog.setTitle(selectedItem.get("item_name").toString());
									
									TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
									titleTextView.setText("");
									TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
									messageTextView.setText("The villagers’ satisfaction level has increased to "+newSatisfactionLevel+", and you have received "+itemData.get("item_name")+"!");
									
									try{
										String dir = "";
							
										// Kind 6 has its own folder here, unlike the list rows; an
										// image failure is ignored and the dialog shows without a
										// picture.
										if(itemData.get("item_kind").toString().equals("1")){
											dir = "item/1/";
										}else if(itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")){
											dir = "item/2/";
										}else if(itemData.get("item_kind").toString().equals("4")){
											dir = "item/4/";
										}else if(itemData.get("item_kind").toString().equals("5")){
											dir = "item/5/";
										}else if(itemData.get("item_kind").toString().equals("6")){
											dir = "item/6/";
										}
										
										InputStream inputStream = getResources().getAssets().open(dir + itemData.get("item_image").toString());
										Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
										SoftReference softRef = new SoftReference(bitmap);
										ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
										imageView.setImageBitmap((Bitmap) softRef.get());
										bitmap = null;
										inputStream.close();
										inputStream = null;
									}catch(Exception e){
									}

									resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											resultDialog.dismiss();
										}
									});
									resultDialog.show();
									
									// The stored level is set to the new level on both the reward
									// and no-reward paths, so later multiple-of-3 checks compare
									// against it.
									editor.putInt("satisfactionLevel", newSatisfactionLevel);
									editor.commit();
									
									// The history entry repeats the dialog text and is tagged with
									// the string 20, the same tag used on the no-reward path.
									myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to "+newSatisfactionLevel+", and you have received "+itemData.get("item_name")+"!", "20");
								}else{
									AlertDialog ade = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme) )
									.setTitle(selectedItem.get("item_name").toString())
									.setMessage("The villagers’ satisfaction level has increased to "+newSatisfactionLevel+"!")
									.setNegativeButton("OK", null)
									.show();
									ade.setCanceledOnTouchOutside(false);
									editor.putInt("satisfactionLevel", newSatisfactionLevel);
									editor.commit();
									
									myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to "+newSatisfactionLevel+"!", "20");
								}
							}
							
							AudioManager amNormalAudio =
									   (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							amNormalAudio.getRingerMode();

							// Both sounds play only while the music preference is 1, which is also
							// the default when the key is absent.
							if (shortSound2 != null && settings.getString("music", "1").equals("1")) {
								shortSound2.start();
									    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									        public void onCompletion(MediaPlayer mp) {
									        }
									    });
							}
							// Holdings changed through useItem and possibly insertItem, so the
							// list is reloaded and redrawn after every successful gift.
							itemList = myojiSengokuUserData.getItems();
							final ListView listView = (ListView) findViewById(R.id.listView);
							listView.invalidateViews();
						}
					})
					.show();
					ade.setCanceledOnTouchOutside(false);
				}
			}
		});
		
		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
		
		final View omamoriButton = findViewById(R.id.omamoriButton);
		omamoriButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Positions in this array decide which screen opens below, so reordering the
				// labels changes which charm screen each one starts.
				final CharSequence[] items = {"Samurai Charm", "Name Charm", "Kamon Charm"};
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
				builder.setTitle("Charm")
				       .setItems(items, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				        	   if(which == 0){
				        		   Intent intent = new Intent(ItemOwnActivity.this, SengokuOmamoriActivity.class);
				        		   // Charm screens start without finishing this one, so back
				        		   // returns to the item list.
				        		   startActivity(intent);
				        	   }else if(which == 1){
				        		   Intent intent = new Intent(ItemOwnActivity.this, MyojiOmamoriActivity.class);
				        		   startActivity(intent);
				        	   }else if(which == 2){
				        		   Intent intent = new Intent(ItemOwnActivity.this, KamonOmamoriActivity.class);
				        		   startActivity(intent);
				        	   }
				           }
				       })
				       .setCancelable(true);

				         AlertDialog alert = builder.create();
				         alert.show();
			}
		});
		
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    @Override
    public void onStop(){
    	super.onStop();
    }
    @Override
    protected void onDestroy(){
    	// Both players are released and nulled, which frees their native resources; the null
    	// checks cover a failed create and keep release from running twice.
    	if(shortSound2 != null){
    		shortSound2.release();
    		shortSound2 = null;
    	}
    	if(shortSoundWin != null){
    		shortSoundWin.release();
    		shortSoundWin = null;
    	}
    	super.onDestroy();
    }
}
