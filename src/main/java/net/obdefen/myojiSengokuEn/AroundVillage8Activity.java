/*
 * Fills the base screen's hooks for region 8. Fixed village data comes from myojiSengokuData and
 * the player's progress from myojiSengokuUserData. It names region 8's pictures and its battle
 * screen only.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

// The Taiwan・Ming map: AroundVillageActivity's screen on region 8's villages.
public class AroundVillage8Activity extends AroundVillageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the view in the layout that super.onCreate has set, since this class sets none.
		findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.around_village_map8);
		// This region has no alliance screen, so only attacks are offered.
		findViewById(R.id.allianceButton).setVisibility(View.GONE);
	}

	@Override
	protected List getAroundVillageList() {
		// The whole list; getAroundVillageData reads a single village by id from the same data.
		return myojiSengokuData.getAroundVillage8();
	}

	@Override
	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage8(aroundId);
	}

	@Override
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage8(aroundId);
	}

	@Override
	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage8();
	}

	@Override
	protected String getCommanderImage(int aroundId) {
		// Asset path built from the id, e.g. aroundId 7 gives
		// commander8/aroundVillageEnemy8_7.png.
		return "commander8/aroundVillageEnemy8_" + aroundId + ".png";
	}

	@Override
	protected String getSilhouetteImage(int aroundId) {
		// E.g. aroundId 7 gives commanderSilhouette8/aroundVillageEnemySilhouette8_7.png.
		return "commanderSilhouette8/aroundVillageEnemySilhouette8_" + aroundId + ".png";
	}

	@Override
	protected Class<?> getBattleActivityClass() {
		// Unlike regions 2 to 6, this class does not override getAllianceActivityClass, so the
		// base class's version stays in place.
		return AroundVillage8BattleActivity.class;
	}
}
