/*
 * Runs the rice-field item shop: it loads the harvest item rows from the game data helper and
 * shows each one with its name, formatted price, description and an asset image. A tap runs the
 * purchase checks in a fixed order: the merchant flag, any prerequisite item, whether an effect-24
 * item is already owned, and whether the rice balance covers the price. The first check that fails
 * shows a dialog and stops the rest. An item that passes is bought once through a confirm dialog
 * or in a typed quantity. The balance is then lowered through IneCrypt, the label is refreshed, a
 * coin sound may play, and point and use-history records are written.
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

/**
 * Shop screen built on the shared game template; list, purchase dialogs and the bottom menu
 * buttons are all wired in onCreate.
 */
public class ItemHarvestActivity extends TemplateGameMainActivity{

    /**
     * Rows from getHarvestItem, each a map keyed by column names such as item_name, item_price,
     * item_kind and item_image; list view positions index straight into this list in both the
     * adapter and the click handler.
     */
    List itemList;
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * Coin sound created once in onCreate, replayed after each purchase and released in onDestroy;
     * MediaPlayer.create may return null, so every play site checks for null first.
     */
    MediaPlayer shortSound;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_harvest);

        // Catalogue lookups (getHarvestItem, getItem) go through this helper, while ownership
        // reads and purchase writes go through the user data helper below.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        shortSound = MediaPlayer.create(this, R.raw.coins);

        itemList = myojiSengokuData.getHarvestItem();

        // These preferences supply the seller flag and the music flag; the editor is committed
        // after each completed purchase.
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
        // Balance is shown as the IneCrypt value followed directly by "Rice", e.g. 1500 becomes
        // "1500Rice".
        ineTextView.setText(IneCrypt.getInePoints(this) + "Rice");

        // When the seller flag is true the title and merchant image change; the same flag also
        // decides whether items with item_seller "1" can be bought.
        if(settings.getBoolean("seller", false)){
            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
            titleTextView.setText("Rice Field Item(a merchant is in town)");
            ImageView sellerImageView = (ImageView)findViewById(R.id.sellerImageView);
            sellerImageView.setVisibility(View.VISIBLE);
        }

        ListView itemListView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemListView.setAdapter(new BaseAdapter(){
            public View getView(int position, View convertView, ViewGroup parent){
                View view = null;
                // A recycled row view is reused as is; only a missing one is inflated from
                // item_list.
                if(convertView != null){
                    view = convertView;
                }else{
                    view = layoutInflater.inflate(R.layout.item_list, null);
                }
                ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                Map item = (Map)itemList.get(position);
                // Price is parsed as an int and formatted with the default locale's grouping, so
                // "1200" shows as "1,200" in an English locale; a full-width space separates name
                // and price.
                nameTextView.setText(item.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_price").toString())) + "Rice");
                descriptionTextView.setText(item.get("item_text").toString());
                try{
                    String dir = "";
                    // Kind picks the asset folder: 1 uses item/1/, 2 and 3 share item/2/, 4 uses
                    // item/4/, 5 uses item/5/, and any other kind leaves dir empty so the image
                    // name is opened from the assets root.
                    if(item.get("item_kind").toString().equals("1")){
                        dir = "item/1/";
                    }else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
                        dir = "item/2/";
                    }else if(item.get("item_kind").toString().equals("4")){
                        dir = "item/4/";
                    }else if(item.get("item_kind").toString().equals("5")){
                        dir = "item/5/";
                    }
                    // Any exception while opening or decoding the image is caught below, so the
                    // row is still returned.
                    InputStream inputStream = getResources().getAssets().open(dir + item.get("item_image").toString());
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    itemImageView.setImageBitmap(new SoftReference<Bitmap>(bitmap).get());
                    inputStream.close();
                }catch(Exception e){
                }
                return view;
            }
            public Object getItem(int position){
                return itemList.get(position);
            }
            public int getCount(){
                return itemList.size();
            }
            public long getItemId(int position){
                // Row id is simply the position.
                return position;
            }
        });

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Balance is read once at tap time; the single-purchase path subtracts from this
            // snapshot, while the quantity path reads it again.
            long ineChangeBefore = IneCrypt.getInePoints(ItemHarvestActivity.this);

            // Set to true as soon as any check shows a dialog; every later check tests it, so one
            // tap shows at most one blocking dialog.
            boolean anotherTransaction = false;
            //購入条件
            final HashMap item = (HashMap)itemList.get(position);
            // Fetched up front but only used by the effect-24 already-owned check.
            List harvestItem = myojiSengokuUserData.getSecondHarvest();
            //seller
            if(!settings.getBoolean("seller", false) && item.get("item_seller").toString().equals("1")){
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                        .setTitle(item.get("item_name").toString())
                        .setMessage("A merchant is not in town")
                        .setNegativeButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);
                anotherTransaction = true;
            }else{
                //item need has already got
                if(Integer.parseInt(item.get("item_need").toString()) != 0){
                    Map itemNeed = myojiSengokuData.getItem(Integer.parseInt(item.get("item_need").toString()));
                    List getItem = myojiSengokuUserData.getBuilding();
                    boolean isGot = false;
                    // The loop does not stop early; any matching item_id sets isGot, and an empty
                    // list leaves it false.
                    for(int i = 0; i < getItem.size(); i++){
                        Map getItemsub = (Map)getItem.get(i);
                        if(Integer.parseInt(getItemsub.get("item_id").toString()) == Integer.parseInt(itemNeed.get("item_id").toString())){
                            isGot = true;
                        }
                    }
                    if(!isGot){
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                            .setTitle(item.get("item_name").toString())
                            .setMessage("You need " + itemNeed.get("item_name").toString() + " to get this item.")
                            .setNegativeButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                        anotherTransaction = true;
                    }
                }
            }
            // For effect 24, any entry at all in getSecondHarvest counts as owning it, whichever
            // item that entry is.
            if(!anotherTransaction && item.get("item_effect").toString().equals("24")){
                //already got
                if(harvestItem != null && harvestItem.size() > 0){
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                        .setTitle(item.get("item_name").toString())
                        .setMessage("You have already got this item")
                        .setNegativeButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);
                    anotherTransaction = true;
                }
            }
            if(!anotherTransaction){
                //inePoint not enough
                if(Integer.parseInt(item.get("item_price").toString()) > ineChangeBefore){
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                    .setTitle(item.get("item_name").toString())
                    .setMessage("You don’t have enough rice")
                    .setNegativeButton("OK", null)
                    .setNeutralButton("Charge Rice",
                            new
                            DialogInterface.OnClickListener() {
                            // Charge Rice opens ChargeActivity and finishes this screen.
                            public void onClick(DialogInterface dlg, int i) {
                                //go to charge screen
                                Intent intent = new Intent(ItemHarvestActivity.this, ChargeActivity.class);
                                startActivity(intent);
                                finish();
                                isEvent = false;
                            }
                        })
                    .show()
                    .setCanceledOnTouchOutside(false);
                anotherTransaction = true;
                }
            }
            if(!anotherTransaction){
                // Kind 1 with effect 24 is bought once with no quantity; every other item goes
                // through the quantity dialog.
                if(item.get("item_kind").toString().equals("1") && item.get("item_effect").toString().equals("24")){
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                        .setTitle(item.get("item_name").toString())
                        .setMessage("Purchase for " + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_price").toString())) + " Rice each?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("OK",
                            new
                            DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int i) {
                                // The item is recorded through insertUsedItem before the balance
                                // changes, and then a hint dialog is shown.
                                myojiSengokuUserData.insertUsedItem(item);

                                new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                                .setTitle(item.get("item_name").toString())
                                .setMessage("If you tap top-right tab in Rice field screen, you can change Rice Field2 screen.")
                                .setNegativeButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);

                                // New balance is the tap-time snapshot minus the price, e.g. 3000
                                // - 1200 = 1800; the label then reads the stored value back from
                                // IneCrypt.
                                IneCrypt.setInePoints(ItemHarvestActivity.this, (ineChangeBefore - Integer.parseInt(item.get("item_price").toString())));
                                editor.commit();
                                TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
                                ineTextView.setText(IneCrypt.getInePoints(ItemHarvestActivity.this) + "Rice");

                                //電話サイレントモード
                                AudioManager audiomanage;
                                audiomanage = (AudioManager)getSystemService(AUDIO_SERVICE);
                                audiomanage.getRingerMode();

                                // The sound plays only when the music setting is "1", which is
                                // also the default when it is unset.
                                if(shortSound != null && settings.getString("music", "1").equals("1")){
                                    try{
                                        shortSound.start();
                                        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                public void onCompletion(MediaPlayer mp) {
                                                }
                                            });
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                // Both records get the resulting balance and the signed change
                                // (the negated price); the history entry also stores name, kind
                                // and image.
                                pointRecordsInsert(ineChangeBefore - Integer.parseInt(item.get("item_price").toString()), -Integer.parseInt(item.get("item_price").toString()), "02");
                                myojiSengokuUserData.insertIneUseHistory("1", item.get("item_name").toString(), item.get("item_kind").toString(), item.get("item_image").toString(), -Integer.parseInt(item.get("item_price").toString()), (ineChangeBefore - Integer.parseInt(item.get("item_price").toString())));
                            }
                            })
                        .show()
                        .setCanceledOnTouchOutside(false);
                }else{
                    // Custom dialog from item_dialog, which supplies the message text, the numText
                    // field and the OK and Cancel buttons.
                    final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme));
                    dialog.setContentView(R.layout.item_dialog);
                    dialog.setTitle(item.get("item_name").toString());
                    TextView dialogTextView =(TextView)dialog.findViewById(R.id.messageTextView);
                    dialogTextView.setText("Purchase for " + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_price").toString())) + " each? Please input the quantity.");

                View dialogCancelButton = dialog.findViewById(R.id.cancelButton);
                dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                View dialogOkButton = dialog.findViewById(R.id.okButton);
                dialogOkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        EditText editText = (EditText)dialog.findViewById(R.id.numText);
                        String num = editText.getText().toString();
                        // Input longer than 5 characters is rejected first, so accepted quantities
                        // are at most 99999 and Integer.parseInt stays within int range;
                        // non-numeric, empty or below-1 input is rejected next.
                        if(num.length() > 5){
                            new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                            .setTitle("Information")
                            .setMessage("Please input less than 5 digits")
                            .setNegativeButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                        }else if(!StringUtil.isNumber(num) || num.length() == 0 || Integer.parseInt(num) < 1){
                            new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                            .setTitle("Information")
                            .setMessage("Please input more than 1.")
                            .setNegativeButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                        }else{
                            // Balance is read again here, so it reflects any change since the tap.
                            final long inePoint = IneCrypt.getInePoints(ItemHarvestActivity.this);
                            //inePoint not enough
                            if((Long.parseLong(item.get("item_price").toString()) * Long.parseLong(num)) > inePoint){
                                new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                                .setTitle(item.get("item_name").toString())
                                .setMessage("You don’t have enough rice")
                                .setNegativeButton("OK", null)
                                .setNeutralButton("Charge Rice",
                                        new
                                        DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dlg, int i) {
                                            //go to charge screen
                                            Intent intent = new Intent(ItemHarvestActivity.this, ChargeActivity.class);
                                            startActivity(intent);
                                            finish();
                                            isEvent = false;
                                        }
                                    })
                                .show()
                                .setCanceledOnTouchOutside(false);
                            }else{
                                // The quantity is passed through to insertItem along with the item
                                // row.
                                myojiSengokuUserData.insertItem(item, Integer.parseInt(num));

                                // New balance is the balance minus price times quantity, e.g. 5000
                                // - 3600 = 1400.
                                IneCrypt.setInePoints(ItemHarvestActivity.this, (inePoint - (Integer.parseInt(item.get("item_price").toString()) * Integer.parseInt(num))));
                                editor.commit();
                                TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
                                ineTextView.setText(IneCrypt.getInePoints(ItemHarvestActivity.this) + "Rice");

                                //電話サイレントモード
                                AudioManager audiomanage;
                                audiomanage = (AudioManager)getSystemService(AUDIO_SERVICE);
                                audiomanage.getRingerMode();

                                if(shortSound != null && settings.getString("music", "1").equals("1")){
                                    try{
                                        shortSound.start();
                                        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                public void onCompletion(MediaPlayer mp) {
                                                }
                                            });
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                // Same record pair as the single purchase, with the change being
                                // the negated total cost.
                                pointRecordsInsert(inePoint - (Integer.parseInt(item.get("item_price").toString()) * Integer.parseInt(num)), -Integer.parseInt(item.get("item_price").toString()) * Integer.parseInt(num), "02");
                                // The history name carries the quantity in parentheses, e.g. name
                                // "(3)" appended as "name(3)".
                                myojiSengokuUserData.insertIneUseHistory("1", item.get("item_name").toString() + "(" + num + ")", item.get("item_kind").toString(), item.get("item_image").toString(), -Integer.parseInt(item.get("item_price").toString()) * Integer.parseInt(num), (inePoint - (Integer.parseInt(item.get("item_price").toString()) * Integer.parseInt(num))));
                            }
                        }
                        // The dialog closes after every OK press, including validation failures,
                        // so a retry starts from tapping the item again.
                        dialog.dismiss();
                    }
                });
                dialog.show();

                }
            }
            }
        });

        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

    }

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
        // Releasing and nulling the player means any null check on it skips playback afterwards.
        if(shortSound != null){
            shortSound.release();
            shortSound = null;
        }
        super.onDestroy();
    }

    /**
     * Menu button back to HarvestActivity; finishing this activity removes it from the back stack.
     */
    View.OnClickListener menuMainListener = new View.OnClickListener(){
        public void onClick(View view) {
            Intent intent = new Intent(ItemHarvestActivity.this, HarvestActivity.class);
            startActivity(intent);
            finish();
        }
    };

}
