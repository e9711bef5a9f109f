/*
 * Fills the base screen's hooks for region 2. The village list and each village's fixed data come
 * from myojiSengokuData. The player's state per village and the count under control come from
 * myojiSengokuUserData. The pictures and follow-on screens are region 2's own.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

// The Chugoku・Shikoku map: AroundVillageActivity's screen on region 2's villages.
public class AroundVillage2Activity extends AroundVillageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This class sets no layout of its own, so the lookup finds the view in the layout that
		// super.onCreate has set. Only the background picture is changed.
		findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.around_village_map2);
	}

	@Override
	protected List getAroundVillageList() {
		// The whole list; getAroundVillageData below reads one village by id from the same source.
		return myojiSengokuData.getAroundVillage2();
	}

	@Override
	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage2(aroundId);
	}

	@Override
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage2(aroundId);
	}

	@Override
	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage2();
	}

	@Override
	protected String getCommanderImage(int aroundId) {
		// Asset path built from the id, e.g. aroundId 3 gives
		// commander2/aroundVillageEnemy2_3.png.
		return "commander2/aroundVillageEnemy2_" + aroundId + ".png";
	}

	@Override
	protected String getSilhouetteImage(int aroundId) {
		// Same pattern in the silhouette folder, e.g. aroundId 3 gives
		// commanderSilhouette2/aroundVillageEnemySilhouette2_3.png.
		return "commanderSilhouette2/aroundVillageEnemySilhouette2_" + aroundId + ".png";
	}

	@Override
	protected Class<?> getBattleActivityClass() {
		return AroundVillage2BattleActivity.class;
	}

	@Override
	protected Class<?> getAllianceActivityClass() {
		return AroundVillage2AllianceActivity.class;
	}
}
