/*
 * Fills the base screen's hooks for region 3. Fixed village data comes from myojiSengokuData, the
 * player's progress from myojiSengokuUserData, and the picture paths and follow-on screens are
 * region 3's.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

// The Kyushu map: AroundVillageActivity's screen on region 3's villages.
public class AroundVillage3Activity extends AroundVillageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the view in the layout that super.onCreate has set, since this class sets none.
		// Only the background is swapped.
		findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.around_village_map3);
	}

	@Override
	protected List getAroundVillageList() {
		// The whole list; getAroundVillageData reads a single village by id from the same data.
		return myojiSengokuData.getAroundVillage3();
	}

	@Override
	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage3(aroundId);
	}

	@Override
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage3(aroundId);
	}

	@Override
	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage3();
	}

	@Override
	protected String getCommanderImage(int aroundId) {
		// Asset path built from the id, e.g. aroundId 5 gives
		// commander3/aroundVillageEnemy3_5.png.
		return "commander3/aroundVillageEnemy3_" + aroundId + ".png";
	}

	@Override
	protected String getSilhouetteImage(int aroundId) {
		// E.g. aroundId 5 gives commanderSilhouette3/aroundVillageEnemySilhouette3_5.png.
		return "commanderSilhouette3/aroundVillageEnemySilhouette3_" + aroundId + ".png";
	}

	@Override
	protected Class<?> getBattleActivityClass() {
		// The battle and alliance screens below are region 3's own subclasses.
		return AroundVillage3BattleActivity.class;
	}

	@Override
	protected Class<?> getAllianceActivityClass() {
		return AroundVillage3AllianceActivity.class;
	}
}
