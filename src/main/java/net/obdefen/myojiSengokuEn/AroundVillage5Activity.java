/*
 * Fills the base screen's hooks for region 5. Fixed village data comes from myojiSengokuData, the
 * player's progress from myojiSengokuUserData, and the picture paths and follow-on screens are
 * region 5's.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

// The Kanto map: AroundVillageActivity's screen on region 5's villages.
public class AroundVillage5Activity extends AroundVillageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the view in the layout that super.onCreate has set, since this class sets none.
		// Only the background is swapped.
		findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.around_village_map5);
	}

	@Override
	protected List getAroundVillageList() {
		// The whole list; getAroundVillageData reads a single village by id from the same data.
		return myojiSengokuData.getAroundVillage5();
	}

	@Override
	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage5(aroundId);
	}

	@Override
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage5(aroundId);
	}

	@Override
	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage5();
	}

	@Override
	protected String getCommanderImage(int aroundId) {
		// Asset path built from the id, e.g. aroundId 4 gives
		// commander5/aroundVillageEnemy5_4.png.
		return "commander5/aroundVillageEnemy5_" + aroundId + ".png";
	}

	@Override
	protected String getSilhouetteImage(int aroundId) {
		// E.g. aroundId 4 gives commanderSilhouette5/aroundVillageEnemySilhouette5_4.png.
		return "commanderSilhouette5/aroundVillageEnemySilhouette5_" + aroundId + ".png";
	}

	@Override
	protected Class<?> getBattleActivityClass() {
		// The battle and alliance screens below are region 5's own subclasses.
		return AroundVillage5BattleActivity.class;
	}

	@Override
	protected Class<?> getAllianceActivityClass() {
		return AroundVillage5AllianceActivity.class;
	}
}
