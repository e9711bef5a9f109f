/*
 * Shows one region's map of surrounding villages, draws a flag or marker on each, and lets the
 * player tap a village to select it before invading it or forming an alliance. onCreate loads the
 * master village rows and the player's per-village records, then works out which villages can be
 * attacked. The nested view's touch handler tests each tap against every village's four-corner
 * outline, then updates the label, the portrait and the button states. The attack and alliance
 * buttons spend rice and open a follow-up screen, passing a copy of the selected village's row.
 * The protected getters supply each region's data, image paths and target screens.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class AroundVillageActivity extends TemplateGameMainActivity {

	/**
	 * Read-only handles from the two data singletons; kept open for the activity's lifetime.
	 */
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;

	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;

	/**
	 * One Map per village from the master data, keyed by column name (around_id, around_kind,
	 * flag_x/flag_y, the eight corner coordinates, attack_around_id, myoji, country_name). It is
	 * filled in onCreate before the view is created, and onDraw and onTouchEvent iterate it.
	 */
	List<Map> aroundVillageList;

	/**
	 * Id of the village last tapped on the map; stays 0 until a tap lands inside some village
	 * outline.
	 */
	int selectedAroundId;

	AroundVillageView aroundVillageView;

	/**
	 * Ids that the attack and alliance buttons may target, built once in onCreate and checked on
	 * every selection.
	 */
	List<Integer> attackVillages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village);

		myojiSengokuData = MyojiSengokuData.getInstance(AroundVillageActivity.this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(AroundVillageActivity.this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		aroundVillageList = getAroundVillageList();

		// Count comes from the user data, so the title shows the player's progress when the screen
		// opens.
		int underControllAroundVillage = getUnderControllAroundVillage();

		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(prefs.getString("myoji", "") + " conquered:" + underControllAroundVillage);

		// The view is added only after aroundVillageList is filled, because its first draw walks
		// that list.
		aroundVillageView = new AroundVillageView(this);
		((LinearLayout)findViewById(R.id.linearLayout)).addView(aroundVillageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		attackVillages = new ArrayList<Integer>();
		// A village opens attacks on its neighbours when the master row marks it as the player's
		// own (kind "1") or the player's record marks it as subordinate ("2") or allied ("3"); &&
		// binds tighter than ||, so the record checks apply only to the second case.
		for(int i = 0; i < aroundVillageList.size(); i++){
			Map around = aroundVillageList.get(i);
			Map userAround = getUserAroundVillage(Integer.parseInt(around.get("around_id").toString()));
			if(around.get("around_kind").toString().equals("1") || userAround.size() != 0
			   && (userAround.get("around_kind").toString().equals("2") || userAround.get("around_kind").toString().equals("3"))){
				// attack_around_id is a comma-separated id list, e.g. "4,7" gives 4 and 7; each
				// piece must parse as a plain integer.
				String[] attack_villages = around.get("attack_around_id").toString().split(",");
				for (int j = 0; j < attack_villages.length; j++) {
					int aid = Integer.parseInt(attack_villages[j]);
					Map userAround2 = getUserAroundVillage(aid);
					// aroundVillageList.get(aid - 1) assumes the list is ordered by around_id
					// starting at 1. A neighbour is a target only when its master kind is "0" and
					// the player has no record for it. An id reachable from two held villages is
					// added twice, and contains() still works.
					if(aroundVillageList.get(aid -1).get("around_kind").toString().equals("0") && (userAround2 == null || userAround2.size() == 0)){
						attackVillages.add(aid);
					}
				}
			}
		}

		Button areaButton = (Button)this.findViewById(R.id.areaButton);
		areaButton.setOnClickListener(areaListener);

		Button allianceButton = (Button)this.findViewById(R.id.allianceButton);
		allianceButton.setOnClickListener(allianceListener);

		Button attackButton = (Button)this.findViewById(R.id.attackButton);
		attackButton.setOnClickListener(attackListener);

		ImageButton menuMainButton = (ImageButton)this.findViewById(R.id.menuMainImageButton);
		menuMainButton.setOnClickListener(menuMainListener);

		ImageButton menuVillageButton = (ImageButton)this.findViewById(R.id.menuVillageImageButton);
		menuVillageButton.setOnClickListener(menuVillageListener);

		ImageButton menuRankingButton = (ImageButton)this.findViewById(R.id.menuRankingImageButton);
		menuRankingButton.setOnClickListener(menuRankingListener);

		ImageButton menuChargeButton = (ImageButton)this.findViewById(R.id.menuChargeImageButton);
		menuChargeButton.setOnClickListener(menuChargeListener);

		ImageButton menuHowToUseButton = (ImageButton)this.findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseButton.setOnClickListener(menuHowToUseListener);

		ImageButton menuBbsButton = (ImageButton)this.findViewById(R.id.menuBbsImageButton);
		menuBbsButton.setOnClickListener(menuBbsListener);

	}

	/**
	 * Draws the village markers over the map and turns taps into a selection; it reads
	 * aroundVillageList, selectedAroundId and attackVillages from the enclosing activity.
	 */
	public class AroundVillageView extends View{
		private SurfaceHolder holder = null;

		Paint paint;
		private int width, height, adHeight;
		private float pointx, pointy;
		private float scaledDensity;
		private Context context;
		 public AroundVillageView(Context c)
		 {
			 super(c);
			 context = c;
			 setFocusable(true);
			 requestFocus();

			 setDrawingCacheEnabled(true);

			 // グラフィックの初期化
			 paint = new Paint();
			 paint.setAntiAlias(true);

			 WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			 DisplayMetrics dm = new DisplayMetrics();
			 wm.getDefaultDisplay().getMetrics(dm);
			 // Holds DisplayMetrics.density. Map coordinates are multiplied by it to draw and
			 // divided by it on touch, so both use the same units.
			 scaledDensity = dm.density;
		 }

 		@Override
 		protected void onDraw(Canvas canvas){
			 try {
				 // The selected village shows the check image in place of its own flag. Otherwise
				 // master kind "1" draws flag1, and the player's record kinds "2" and "3" draw
				 // flag2 and flag3; other villages get no marker. Bitmaps are decoded again on
				 // every draw.
				 for(Map around : aroundVillageList){
				 	int aroundId = Integer.parseInt(around.get("around_id").toString());
				 	Map userAround = getUserAroundVillage(aroundId);
				 	if(selectedAroundId == aroundId){
						int x = Integer.parseInt(around.get("flag_x").toString());
						int y = Integer.parseInt(around.get("flag_y").toString());
						Bitmap bmpFlag = BitmapFactory.decodeResource(getResources(), R.drawable.check);
						 canvas.drawBitmap(bmpFlag, x * scaledDensity, y * scaledDensity, paint);
					}else if(around.get("around_kind").toString().equals("1")){ // 自国
						int x = Integer.parseInt(around.get("flag_x").toString());
						int y = Integer.parseInt(around.get("flag_y").toString());
						Bitmap bmpFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag1);
						 canvas.drawBitmap(bmpFlag, x * scaledDensity, y * scaledDensity, paint);
					}else if(userAround != null && userAround.size() != 0 && userAround.get("around_kind").toString().equals("2")){ // 服従
						int x = Integer.parseInt(around.get("flag_x").toString());
						int y = Integer.parseInt(around.get("flag_y").toString());
						Bitmap bmpFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag2);
						 canvas.drawBitmap(bmpFlag, x * scaledDensity, y * scaledDensity, paint);
					}else if(userAround != null && userAround.size() != 0 && userAround.get("around_kind").toString().equals("3")){ // 同盟
						int x = Integer.parseInt(around.get("flag_x").toString());
						int y = Integer.parseInt(around.get("flag_y").toString());
						Bitmap bmpFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag3);
						 canvas.drawBitmap(bmpFlag, x * scaledDensity, y * scaledDensity, paint);
					}
				 }
	 		}catch(Exception e) {
	 			e.printStackTrace();
	 		}

 		}

	 	// 描画 座標を変更して再描画
		public boolean onTouchEvent(MotionEvent e){
			// Only the finger lift selects. The method returns true for every event, which keeps
			// the later events of a gesture coming to this view.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				// 基準を設定
				pointx = e.getX() / scaledDensity;
				pointy = e.getY() / scaledDensity;

				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				Boolean isTappedAround = false;
				for(int i = 0; i < aroundVillageList.size(); i++){
					Map around = aroundVillageList.get(i);
					// Corners in the order top-left, top-right, bottom-left, bottom-right;
					// isTapped joins them in this order and wraps around to the first.
					List<List<Integer>> vector = Arrays.asList(
							Arrays.asList(
									Integer.parseInt(around.get("top_left_x").toString()),
									Integer.parseInt(around.get("top_left_y").toString())
							),
							Arrays.asList(
									Integer.parseInt(around.get("top_right_x").toString()),
									Integer.parseInt(around.get("top_right_y").toString())
							),
							Arrays.asList(
									Integer.parseInt(around.get("bottom_left_x").toString()),
									Integer.parseInt(around.get("bottom_left_y").toString())
							),
							Arrays.asList(
									Integer.parseInt(around.get("bottom_right_x").toString()),
									Integer.parseInt(around.get("bottom_right_y").toString())
							)
					);
					isTappedAround = isTapped(vector, (int)pointx, (int)pointy);
					if(isTappedAround){
						selectedAroundId = Integer.parseInt(around.get("around_id").toString());
						TextView selectedVillageTextView = (TextView)AroundVillageActivity.this.findViewById(R.id.selectedVillageTextView);
						// For the player's own village the stored "myoji" preference is shown,
						// because the master row's myoji applies to the other villages.
						if(around.get("around_kind").toString().equals("1")){
							selectedVillageTextView.setText(prefs.getString("myoji", "") + " family ("
									+ around.get("country_name").toString() + ")");
						}else{
							selectedVillageTextView.setText(around.get("myoji") + " family ("
									+ around.get("country_name").toString() + ")");
						}

						String a;
						Bitmap bmp;
						try {
							Map userAround = getUserAroundVillage(selectedAroundId);
							// The commander portrait is shown only for subordinate or allied
							// villages; every other village shows its silhouette. Both paths are
							// built by the overridable getters and read from assets.
							if(userAround != null && !userAround.isEmpty()
									&& (userAround.get("around_kind").toString().equals("2")
									|| userAround.get("around_kind").toString().equals("3"))){ // 配下か同盟だったら顔を表示
								a = getCommanderImage(selectedAroundId);
								ImageView silhouetteImageView = (ImageView)AroundVillageActivity.this.findViewById(R.id.silhouetteImageView);
								InputStream imageIs = getResources().getAssets().open(a);
								bmp = BitmapFactory.decodeStream(imageIs);
								SoftReference sr = new SoftReference<Bitmap>(bmp);
								silhouetteImageView.setImageBitmap((Bitmap)sr.get());
								imageIs.close();
							}else{ // それ以外はシルエットを表示
								a = getSilhouetteImage(selectedAroundId);
								ImageView silhouetteImageView = (ImageView)AroundVillageActivity.this.findViewById(R.id.silhouetteImageView);
								InputStream imageIs = getResources().getAssets().open(a);
								bmp = BitmapFactory.decodeStream(imageIs);
								SoftReference sr = new SoftReference<Bitmap>(bmp);
								silhouetteImageView.setImageBitmap((Bitmap)sr.get());
								imageIs.close();
							}
						}catch (Exception e3) {
							e3.printStackTrace();
						}

						Button attackButton = (Button)AroundVillageActivity.this.findViewById(R.id.attackButton);
						Button allianceButton = (Button)AroundVillageActivity.this.findViewById(R.id.allianceButton);
						// Both buttons follow the same rule, so a village can be allied with
						// exactly when it can be invaded.
						if(attackVillages.contains(selectedAroundId)){
							attackButton.setEnabled(true);
							allianceButton.setEnabled(true);
						}else{
							attackButton.setEnabled(false);
							allianceButton.setEnabled(false);
						}


						// Redraws so the check marker moves to the new selection.
						invalidate();

						// Stops at the first village whose outline contains the point. A tap
						// outside every outline leaves the selection, label and buttons unchanged.
						break;
					}
				}

			}
		return true;
	}

		/**
		 * Ray-casting test: counts how many edges a ray from (x, y) toward +x crosses, and an odd
		 * count means inside. Horizontal edges are skipped because they cannot be crossed by a
		 * horizontal ray and would divide by zero below.
		 */
		boolean isTapped(List<List<Integer>> vertex, int x, int y){
			int numOfCrossings = 0;
			for(int i = 0; i < vertex.size(); i++){
				List<Integer> vec1 = vertex.get(i);
				List<Integer> vec2 = vertex.get((i + 1) % vertex.size());

				if(vec2.get(1).intValue() == vec1.get(1).intValue()) continue;

				// X at which the edge's line meets height y, using integer division. Example: edge
				// (0,0)-(10,10) at y = 5 gives (5*10 - 0) / 10 = 5.
				int cx = (y * (vec2.get(0) - vec1.get(0)) - (vec1.get(1) * vec2.get(0) - vec1.get(0) * vec2.get(1))) / (vec2.get(1) - vec1.get(1));
				// Skips crossings left of the tap, and crossings not strictly inside the edge's
				// span. Vertical edges are tested on their y range, because cx equals both end x
				// values there. In the example above with x = 3: cx 5 ≥ 3, and (5-0)*(5-10) = -25
				// < 0, so the crossing counts. A crossing exactly at a vertex is not counted.
				if (cx < x || (vec1.get(0).intValue() == vec2.get(0).intValue() ? (y - vec1.get(1)) * (y - vec2.get(1)) >= 0 : (cx - vec1.get(0)) * (cx - vec2.get(0)) >= 0)) {
					continue;
				}
				numOfCrossings++;
			}

			return numOfCrossings % 2 == 1;
		}
	 }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// 地域ごとに異なる部分 (Chubu・Kinki here; AroundVillage2Activity … AroundVillage8Activity
	// override them with their own region's tables, pictures and screens)
	protected List getAroundVillageList() {
		// Raw list of row Maps, assigned to aroundVillageList in onCreate.
		return myojiSengokuData.getAroundVillage();
	}

	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage(aroundId);
	}

	/**
	 * The player's own record for one village; an empty map means no record.
	 */
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage(aroundId);
	}

	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage();
	}

	protected String getCommanderImage(int aroundId) {
		// Asset path from the id, e.g. id 7 gives "commander/aroundVillageEnemy7.png".
		return "commander/aroundVillageEnemy" + aroundId + ".png";
	}

	protected String getSilhouetteImage(int aroundId) {
		return "commanderSilhouette/aroundVillageEnemySilhouette" + aroundId + ".png";
	}

	protected Class<?> getBattleActivityClass() {
		return AroundVillageBattleActivity.class;
	}

	protected Class<?> getAllianceActivityClass() {
		return AroundVillageAllianceActivity.class;
	}

	// 攻め込みダイアログ用リスナーを定義
	View.OnClickListener attackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Copied into a HashMap so the row can go into the Intent as a Serializable extra.
			Map aroundVillageMap = new HashMap(getAroundVillageData(selectedAroundId));
			// Touching outside the dialog does not dismiss it; only its buttons or Back do.
			new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageActivity.this,R.style.MyDialogTheme))
			.setTitle("Invade the " + aroundVillageMap.get("myoji").toString() + " family")
			.setMessage("The sortie requires 8000 Rice. Proceed?")
			.setNegativeButton("Cancel",null)
			.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {

						//現在の稲数を取得
						SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
						SharedPreferences.Editor ed = prefs.edit();

						// The balance is read when OK is pressed, not when the dialog opens.
						long inePoints = IneCrypt.getInePoints(AroundVillageActivity.this);

						// Short on rice: offers the charge screen and closes this map when the
						// player goes there; nothing is deducted.
						if(inePoints < 8000){	//稲が足りない場合
							new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageActivity.this,R.style.MyDialogTheme))
				            .setTitle("Information")
				    		.setMessage("You don’t have enough rice")
				    		.setNegativeButton("Cancel",null)
				    		.setPositiveButton("Charge Rice",new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog,int which) {
				    				Intent intent = new Intent(AroundVillageActivity.this, ChargeActivity.class);
								    startActivity(intent);
								    finish();
				    			}
				    		}).show().setCanceledOnTouchOutside(false);
						}else{ // 稲が足りる場合

							// The deduction is written before the battle screen starts. E.g. a
							// balance of 12000 is stored as 4000, and both history calls record
							// -8000 with 4000 remaining.
							IneCrypt.setInePoints(AroundVillageActivity.this, inePoints - 8000);
							ed.commit();

							// "20" is the reason code passed for an invasion; the history row
							// below uses "9".
							pointRecordsInsert(inePoints - 8000, -8000, "20");  // 稲消費を記録 攻め込み

							//「稲利用記録」を追加
							myojiSengokuUserData.insertIneUseHistory("9",
									"conquered", "", "ine0.png", -8000, inePoints - 8000);

							Intent intent =
								   new Intent(AroundVillageActivity.this, getBattleActivityClass());
								intent.putExtra("aroundVillageMap", (Serializable) aroundVillageMap);
								startActivity(intent);
								// Finishing removes this map from the back stack.
								finish();

						}
					}
				}
			).show().setCanceledOnTouchOutside(false);
		}
	};

	// 同盟ダイアログ用リスナーを定義
	View.OnClickListener allianceListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as attackListener, at 5000 rice, with codes "21" and "10", opening the
				// alliance screen.
				Map aroundVillageMap = new HashMap(getAroundVillageData(selectedAroundId));
				new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageActivity.this,R.style.MyDialogTheme))
				.setTitle("Form an alliance with the " + aroundVillageMap.get("myoji").toString() + " family")
				.setMessage("5000 rice is needed to send a messenger to negotiate an alliance. Proceed? (You won’t be able to break the alliance)")
				.setNegativeButton("Cancel",null)
				.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {

							//現在の稲数を取得
							SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
							SharedPreferences.Editor ed = prefs.edit();

							long inePoints = IneCrypt.getInePoints(AroundVillageActivity.this);

							// A balance of exactly 5000 passes and leaves 0.
							if(inePoints < 5000){	//稲が足りない場合
								new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageActivity.this,R.style.MyDialogTheme))
					            .setTitle("Information")
					    		.setMessage("You don’t have enough rice")
					    		.setNegativeButton("Cancel",null)
					    		.setPositiveButton("Charge Rice",new DialogInterface.OnClickListener() {
					    			@Override
					    			public void onClick(DialogInterface dialog,int which) {
					    				Intent intent = new Intent(AroundVillageActivity.this, ChargeActivity.class);
									    startActivity(intent);
									    finish();
					    			}
					    		}).show().setCanceledOnTouchOutside(false);
							}else{ // 稲が足りる場合

								IneCrypt.setInePoints(AroundVillageActivity.this, inePoints - 5000);
								ed.commit();

								pointRecordsInsert(inePoints - 5000, -5000, "21");  // 稲消費を記録 同盟

								//「稲利用記録」を追加
								myojiSengokuUserData.insertIneUseHistory("10",
										"alliance", "", "ine0.png", -5000, inePoints - 5000);

								Intent intent =
									   new Intent(AroundVillageActivity.this, getAllianceActivityClass());
									intent.putExtra("aroundVillageMap", (Serializable) aroundVillageMap);
									startActivity(intent);
									finish();

							}
						}
					}
				).show().setCanceledOnTouchOutside(false);
			}
		};

		// 戦国地域選択ダイアログ用リスナーを定義
		View.OnClickListener areaListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first entry is always present; every later one is appended when the
					// stored office rank reaches its threshold and a condition on the user data
					// holds.
					List<String> areaList = new ArrayList<String>();
					areaList.add("Chubu・Kinki");
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					// Office rank from preferences, 0 when unset.
					int officeRank = prefs.getInt("officeRank", 0) != 0 ? prefs.getInt("officeRank", 0) : 0;
					int underControllAroundVillage = myojiSengokuUserData.getUnderControllAroundVillage();
					int allianceAroundVillage = myojiSengokuUserData.getAllianceAroundVillage();
					// The held-plus-allied total must equal 22 exactly before "Chugoku・Shikoku" is
					// offered. E.g. rank 70 with totals 22 and then 9 gives three entries.
					if (officeRank >= 5 && underControllAroundVillage + allianceAroundVillage == 22){
						areaList.add("Chugoku・Shikoku");
					}
					// Each numbered getter pair supplies the totals checked for the next entry,
					// with required sums of 9, 8, 1, 12 and 9 in turn.
					underControllAroundVillage = myojiSengokuUserData.getUnderControllAroundVillage2();
					allianceAroundVillage = myojiSengokuUserData.getAllianceAroundVillage2();
					if (officeRank >= 67 && underControllAroundVillage + allianceAroundVillage == 9){
						areaList.add("Kyushu");
					}
					underControllAroundVillage = myojiSengokuUserData.getUnderControllAroundVillage3();
					allianceAroundVillage = myojiSengokuUserData.getAllianceAroundVillage3();
					if (officeRank >= 157 && underControllAroundVillage + allianceAroundVillage == 8){
						areaList.add("Ryukyu");
					}
					underControllAroundVillage = myojiSengokuUserData.getUnderControllAroundVillage4();
					allianceAroundVillage = myojiSengokuUserData.getAllianceAroundVillage4();
					if (officeRank >= 260 && underControllAroundVillage + allianceAroundVillage == 1){
						areaList.add("Kanto");
					}
					underControllAroundVillage = myojiSengokuUserData.getUnderControllAroundVillage5();
					allianceAroundVillage = myojiSengokuUserData.getAllianceAroundVillage5();
					if (officeRank >= 286 && underControllAroundVillage + allianceAroundVillage == 12){
						areaList.add("Tohoku");
					}
					underControllAroundVillage = myojiSengokuUserData.getUnderControllAroundVillage6();
					allianceAroundVillage = myojiSengokuUserData.getAllianceAroundVillage6();
					if (officeRank >= 294 && underControllAroundVillage + allianceAroundVillage == 9){
						areaList.add("Korea");
					}
					boolean istaiwanUsed = false;
					// "Taiwan・Ming" is offered only when an item with item_id 346 is in this list
					// and the rank is at least 297; a null list leaves it off.
					List iitemlist = myojiSengokuUserData.getIncreaseItems();
					if (iitemlist != null) {
						for (int j = 0; j < iitemlist.size(); j++) {
							if(Integer.parseInt(((Map) iitemlist.get(j)).get("item_id").toString()) == 346){
								istaiwanUsed = true;
							}
						}
					}
					if (officeRank >= 297 && istaiwanUsed){
						areaList.add("Taiwan・Ming");
					}
					CharSequence[] areaItems = new CharSequence[areaList.size()];
					ListIterator<String> ite = areaList.listIterator();
					while(ite.hasNext()){
						String area = ite.next();
						// nextIndex() - 1 is the position of the element just returned, so the
						// array keeps the list's order.
						areaItems[ite.nextIndex()-1] = area;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(AroundVillageActivity.this);
					builder.setTitle("Select Area")
						        .setItems(areaItems, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) {
						                // Each position opens a fixed screen: 0 reopens this
						                // activity, and positions 1 to 7 open
						                // AroundVillage2Activity to AroundVillage8Activity. This
						                // map is finished after each choice.
						                if (which == 0) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillageActivity.class);
											startActivity(intent);
											finish();
						                }else if (which == 1) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage2Activity.class);
											startActivity(intent);
											finish();
						                }else if (which == 2) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage3Activity.class);
											startActivity(intent);
											finish();
						                }else if (which == 3) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage4Activity.class);
											startActivity(intent);
											finish();
						                }else if (which == 4) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage5Activity.class);
											startActivity(intent);
											finish();
						                }else if (which == 5) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage6Activity.class);
											startActivity(intent);
											finish();
						                }else if (which == 6) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage7Activity.class);
											startActivity(intent);
											finish();
						                }else if (which == 7) {
						                	//選択した地域の画面へ移動
											Intent intent = new Intent (AroundVillageActivity.this, AroundVillage8Activity.class);
											startActivity(intent);
											finish();
						                }
						            }
						        })
						        .setCancelable(true);

					// Unlike the attack and alliance dialogs, this one can be cancelled by
					// touching outside it.
					AlertDialog a = builder.create();
					a.show();

				}
			};

}
