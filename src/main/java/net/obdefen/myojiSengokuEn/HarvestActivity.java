package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

/**
 * The rice field, the village's main source of rice. Rice grows by itself at 100 an hour, faster
 * by the percent of every active growth effect (rice field items, the Dutchmen's fertiliser, the
 * trade pact) and by half again with a hard-working companion (spouseKind "1"), up to what the
 * village can store: 1000 plus the storehouses of both maps (getMaxIne, getMaxIne2). A tap
 * harvests what has grown. The second rice field, once bought, grows the same way on its own.
 * Each field keeps in prefs the rice counted so far ("harvestIne", "harvestIne2") and when it was
 * counted ("harvestTime", "harvestTime2"); what grew since is worked out with the present rate.
 */
public class HarvestActivity extends TemplateGameMainActivity {

	// 1時間あたりの基本収穫量と基本の貯蔵量
	static final long BASE_INE_PER_HOUR = 100;
	static final long BASE_MAX_INE = 1000;

	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	MediaPlayer shortSound;

	// 表示中の田(1 or 2)
	int field = 1;
	boolean secondField;
	double inePerHour;
	long maxIne;
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harvest);

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		shortSound = MediaPlayer.create(this, R.raw.coins);

		// 二つ目の田(上部右のタブで切り替え)
		List secondHarvest = myojiSengokuUserData.getSecondHarvest();
		secondField = secondHarvest != null && secondHarvest.size() > 0;
		if (secondField) {
			findViewById(R.id.fieldTabButton).setVisibility(View.VISIBLE);
		}

		((Button)findViewById(R.id.fieldTabButton)).setOnClickListener(fieldTabListener);
		((Button)findViewById(R.id.fieldButton)).setOnClickListener(harvestListener);
		((Button)findViewById(R.id.itemHarvestButton)).setOnClickListener(itemHarvestListener);
		((Button)findViewById(R.id.itemOwnButton)).setOnClickListener(itemOwnListener);
		((Button)findViewById(R.id.ineHistoryButton)).setOnClickListener(ineHistoryListener);

		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 成長速度(有効な成長効果の割合を合計)
		int percent = 0;
		List<Map> increaseItems = myojiSengokuUserData.getIncreaseItems();
		for (int i = 0; i < increaseItems.size(); i++) {
			percent += (int) Double.parseDouble(increaseItems.get(i).get("item_effect_percent").toString());
		}
		inePerHour = BASE_INE_PER_HOUR * (100 + percent) / 100.0;
		// 働き者の伴侶
		if (settings.getString("spouseKind", "").equals("1")) {
			inePerHour = inePerHour * 1.5;
		}
		maxIne = BASE_MAX_INE + myojiSengokuUserData.getMaxIne() + myojiSengokuUserData.getMaxIne2();

		((TextView)findViewById(R.id.growthTextView)).setText("Rice grows " + NumberFormat.getNumberInstance().format((long) inePerHour)
				+ " Rice an hour" + (percent > 0 ? " (+" + percent + "%)" : "") + ". Storage: " + NumberFormat.getNumberInstance().format(maxIne) + " Rice");
		handler.post(updateRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(updateRunnable);
		// 今の速度で数えた分を保存(この後の成長は次に見たときの速度で数える)
		saveIne(1, getIne(1));
		if (secondField) {
			saveIne(2, getIne(2));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
	}

	/**
	 * Rice now standing in the field: what was counted at harvestTime plus what grew since at the
	 * present rate, never more than the storage. A field never counted starts empty now.
	 */
	long getIne(int fieldNo) {
		String key = fieldNo == 1 ? "" : "2";
		long now = System.currentTimeMillis();
		if (settings.getLong("harvestTime" + key, 0) == 0) {
			saveIne(fieldNo, 0);
		}
		long grown = (long) (inePerHour * (now - settings.getLong("harvestTime" + key, now)) / 3600000.0);
		return Math.min(maxIne, settings.getLong("harvestIne" + key, 0) + grown);
	}

	void saveIne(int fieldNo, long ine) {
		String key = fieldNo == 1 ? "" : "2";
		editor.putLong("harvestIne" + key, ine);
		editor.putLong("harvestTime" + key, System.currentTimeMillis());
		editor.commit();
	}

	// 1秒ごとに表示を更新
	Runnable updateRunnable = new Runnable() {
		public void run() {
			((TextView)findViewById(R.id.ineTextView)).setText(NumberFormat.getNumberInstance().format(IneCrypt.getInePoints(HarvestActivity.this)) + "Rice");
			((Button)findViewById(R.id.fieldButton)).setText((field == 1 ? "Rice Field" : "Rice Field2") + "\n"
					+ NumberFormat.getNumberInstance().format(getIne(field)) + " / " + NumberFormat.getNumberInstance().format(maxIne) + " Rice\nTap to harvest");
			handler.postDelayed(this, 1000);
		}
	};

	// 収穫
	View.OnClickListener harvestListener = new View.OnClickListener() {
		public void onClick(View v) {
			long ine = getIne(field);
			if (ine == 0) {
				new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("The rice is still growing.")
					.setNegativeButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
				return;
			}
			saveIne(field, 0);
			long currentIne = IneCrypt.getInePoints(HarvestActivity.this) + ine;
			IneCrypt.setInePoints(HarvestActivity.this, currentIne);
			pointRecordsInsert(currentIne, ine, "20");
			myojiSengokuUserData.insertIneUseHistory("5", field == 1 ? "Harvest" : "Harvest(Rice Field2)", "", "ine0.png", ine, currentIne);

			if (shortSound != null && settings.getString("music", "1").equals("1")) {
				shortSound.start();
			}
			handler.removeCallbacks(updateRunnable);
			updateRunnable.run();
		}
	};

	// 田の切り替え
	View.OnClickListener fieldTabListener = new View.OnClickListener() {
		public void onClick(View v) {
			field = field == 1 ? 2 : 1;
			((Button)v).setText(field == 1 ? "Rice Field2" : "Rice Field1");
			handler.removeCallbacks(updateRunnable);
			updateRunnable.run();
		}
	};

	// 田のアイテム購入画面へ
	View.OnClickListener itemHarvestListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(HarvestActivity.this, ItemHarvestActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// 所有アイテム画面へ(戻り先はここ)
	View.OnClickListener itemOwnListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(HarvestActivity.this, ItemOwnActivity.class);
			intent.putExtra("goTo", "harvest");
			startActivity(intent);
			finish();
		}
	};

	// 米の履歴画面へ(戻り先はここ)
	View.OnClickListener ineHistoryListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(HarvestActivity.this, IneHistoryActivity.class);
			intent.putExtra("goTo", "mine");
			startActivity(intent);
			finish();
		}
	};
}
