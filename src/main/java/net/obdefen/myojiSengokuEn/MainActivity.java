package net.obdefen.myojiSengokuEn;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. A registered player goes on to the village. A new player gets the registration
 * screen with this one left beneath it, so that its Cancel comes back here and closes the app.
 */
public class MainActivity extends TemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 起動時刻(行商が来るまでの時間の起点)
		editor.putLong("bootTime", System.currentTimeMillis());
		editor.commit();

		if (settings.getString(getText(R.string.uuid).toString(), "").length() == 0) {
			// 未登録なら登録画面へ
			Intent intent = new Intent(this, UserRegistActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, VillageActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back here after registration was cancelled, or after the game that registration
		// started was left: the app ends instead of opening registration again.
		finish();
	}
}
