/*
 * Lists the rice-spending history from MyojiSengokuUserData.getIneUseHistory. Each row shows an
 * item image, the item name with the rice spent, and the date with the rice held then. Each row's
 * image is taken from a drawable named after the item image. When no such drawable exists, it is
 * read from an asset folder chosen by the item kind. The bottom menu buttons are wired to
 * listeners. The main button returns to HarvestActivity or VillageActivity depending on the "goTo"
 * extra. A charm button offers a three-choice dialog that starts one of three charm activities.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IneHistoryActivity extends TemplateGameMainActivity{
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;

    /**
     * Rows are Maps keyed by column name, loaded once in onCreate. The adapter reads them by
     * position and never reloads them.
     */
    List itemList;

    /**
     * Only the value "mine" changes where the main button leads. "", null and any other value go
     * to the village.
     */
    String goTo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ine_history);

        // goTo is read from the intent, both on a fresh start and when the screen is recreated.
        goTo = "";
        // isEmpty() treats an empty saved-state bundle like a fresh start. get() checks that the
        // extra exists before getString reads it.
        if(savedInstanceState == null || savedInstanceState.isEmpty()) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().get("goTo") != null) {
                    goTo = getIntent().getExtras().getString("goTo");
                }
            }
        } else if (getIntent().getStringExtra("goTo") != null) {
            goTo = getIntent().getStringExtra("goTo");
        }

        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        itemList = myojiSengokuUserData.getIneUseHistory();

        SharedPreferences.Editor editor = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
        
        ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseAdapter adapter = new BaseAdapter(){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = layoutInflater.inflate(R.layout.item_list, null);

                ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);

                Map item = (Map)itemList.get(position);

                Resources resources = getResources();
                // The ".png" suffix is stripped because drawable names carry no extension.
                // getIdentifier returns 0 when no drawable matches. For example, "abc.png" finds
                // drawable "abc" if it exists, otherwise it yields 0.
                int identifier = resources.getIdentifier(item.get("item_image").toString().replace(".png", ""),"drawable", getPackageName());

                // Any id below 1000, including the 0 for "not found", takes the asset path. A
                // found drawable id goes to setImageResource.
                if(identifier < 1000){
                    try {
                        String imagePath = "";
                        // Kinds 2 and 3 share the "item/2/" folder. Any other kind leaves the
                        // prefix "", so the file is opened from the asset root.
                        if(item.get("item_kind").toString().equals("1")) imagePath = "item/1/";
                        else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) imagePath = "item/2/";
                        else if(item.get("item_kind").toString().equals("4")) imagePath = "item/4/";
                        else if(item.get("item_kind").toString().equals("5")) imagePath = "item/5/";
                        InputStream input = getResources().getAssets().open(imagePath + item.get("item_image").toString());
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        SoftReference<Bitmap> sr = new SoftReference<>(bitmap);
                        bitmap = sr.get();
                        itemImageView.setImageBitmap(bitmap);
                        input.close();
                    } catch (Exception e) {
                        ;
                    }
                }else{
                    itemImageView.setImageResource(identifier);
                }

                // For example, item_name "X" with ine 50 shows as "X(50Rice)".
                nameTextView.setText(item.get("item_name").toString() + "(" + item.get("ine").toString() + "Rice)");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                // ine_use_date is parsed as a double, so both plain and exponent forms are
                // accepted, then truncated to epoch milliseconds. It is formatted as MM/dd/yyyy
                // HH:mm in the device's default time zone, followed by current_ine and "Rice".
                descriptionTextView.setText((simpleDateFormat.format(new Date((long)Double.parseDouble(item.get("ine_use_date").toString()))).toString()) + " " + item.get("current_ine").toString() + "Rice");

                return view;
            }
            @Override
            public long getItemId(int position) {
                // Rows have no stable id of their own, so the position serves as the id.
                return position;
            }
            @Override
            public Object getItem(int position) {
                return itemList.get(position);
            }
            @Override
            public int getCount() {
                return itemList.size();
            }
        };

        listView.setAdapter(adapter);

        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);
        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);

        View imageButtonOmamori = findViewById(R.id.omamoriButton);

        imageButtonOmamori.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(IneHistoryActivity.this, R.style.MyDialogTheme));

                CharSequence[] items = {"Samurai Charm", "Name Charm", "Kamon Charm"};

                alertDialogBuilder.setTitle("Charm")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into items: 0 starts the samurai charm
                                // activity, 1 the surname charm activity, and 2 the kamon charm
                                // activity.
                                if(which == 0) {
                                    Intent intent = new Intent(IneHistoryActivity.this, SengokuOmamoriActivity.class);
                                    startActivity(intent);
                                }else if(which == 1){
                                    Intent intent = new Intent(IneHistoryActivity.this, MyojiOmamoriActivity.class);
                                    startActivity(intent);
                                }else if(which == 2) {
                                    Intent intent = new Intent(IneHistoryActivity.this, KamonOmamoriActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }).setCancelable(true);

                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });
    }

    View.OnClickListener menuMainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;

            // The null check guards a goTo left null by an extra that was present but not a
            // String.
            if(goTo!=null && goTo.equals("mine")) {
                intent = new Intent(IneHistoryActivity.this, HarvestActivity.class);

                startActivity(intent);
                // Both branches call finish(), so this history screen is not left under the screen
                // it opens.
                finish();
            }else{
                intent = new Intent(IneHistoryActivity.this, VillageActivity.class);

                startActivity(intent);
                finish();
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
