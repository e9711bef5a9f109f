package net.obdefen.myojiSengokuEn;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;

/**
 * Base of the game screens. It holds the listeners of the bottom menu, which every screen wires
 * to its own buttons after setContentView, sends each rice movement to the server, and plays the
 * background music the game screens share.
 */
public class TemplateGameMainActivity extends TemplateActivity {

	// イベント中フラグ(VillageActivity.update()はtrueの間何もしない)
	public boolean isEvent = false;

	@Override
	protected void onResume() {
		super.onResume();
		BgmManager.getInstance(this).playSound(R.raw.yurari_yurari);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The next screen's onResume asks for the music again before this one stops, so moving
		// between game screens keeps it playing.
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	/*
	 * pointRecordsInsert()
	 * Sends one rice movement to the server on a worker thread: the balance after it, the signed
	 * change and a code ("01" shop, "02" quantity or rice field, "03" building, "20" charge and
	 * tribute, "21" alliance). The server keeps the last balance as the ranking's points. A failed
	 * request is dropped.
	 */
	public void pointRecordsInsert(final long balance, final long change, final String code) {
		final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/pointRecordsInsert.htm?";
		final String uuid = settings.getString(getText(R.string.uuid).toString(), "");
		new AsyncTask<Void, Void, Void>() {
			// 非同期処理をする
			protected Void doInBackground(Void... v) {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uuid", uuid));
					params.add(new BasicNameValuePair("balance", Long.toString(balance)));
					params.add(new BasicNameValuePair("change", Long.toString(change)));
					params.add(new BasicNameValuePair("code", code));
					new NetworkUtil().doGetHttp(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/*
	 * showResultDialog()
	 * Shows the event screens' result dialog with the message and an OK that closes it; returns its
	 * picture view for the caller to fill.
	 */
	ImageView showResultDialog(String message) {
		final Dialog dialog = new Dialog(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		dialog.setContentView(R.layout.result_dialog);
		dialog.setTitle(null);
		((TextView)dialog.findViewById(R.id.titleTextView)).setText("");
		((TextView)dialog.findViewById(R.id.messageTextView)).setText(message);
		((Button)dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return (ImageView)dialog.findViewById(R.id.imageView);
	}

	// 村画面へ
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TemplateGameMainActivity.this, VillageActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// 村の詳細画面へ
	View.OnClickListener menuVillageListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TemplateGameMainActivity.this, VillageDetailActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// ランキング画面へ
	View.OnClickListener menuRankingListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TemplateGameMainActivity.this, RankingListActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// 課金画面へ
	View.OnClickListener menuChargeListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TemplateGameMainActivity.this, ChargeActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// 遊び方画面へ
	View.OnClickListener menuHowToUseListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TemplateGameMainActivity.this, HowToUseActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// 掲示板画面へ
	View.OnClickListener menuBbsListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TemplateGameMainActivity.this, ThreadViewActivity.class);
			startActivity(intent);
			finish();
		}
	};
}
