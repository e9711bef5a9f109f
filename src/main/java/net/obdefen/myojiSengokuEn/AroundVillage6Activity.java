/*
 * Fills the base screen's hooks for region 6. Fixed village data comes from myojiSengokuData, the
 * player's progress from myojiSengokuUserData, and the picture paths and follow-on screens are
 * region 6's.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

// The Tohoku map: AroundVillageActivity's screen on region 6's villages.
public class AroundVillage6Activity extends AroundVillageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the view in the layout that super.onCreate has set, since this class sets none.
		// Only the background is swapped.
		findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.around_village_map6);
	}

	@Override
	protected List getAroundVillageList() {
		// The whole list; getAroundVillageData reads a single village by id from the same data.
		return myojiSengokuData.getAroundVillage6();
	}

	@Override
	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage6(aroundId);
	}

	@Override
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage6(aroundId);
	}

	@Override
	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage6();
	}

	@Override
	protected String getCommanderImage(int aroundId) {
		// Asset path built from the id, e.g. aroundId 1 gives
		// commander6/aroundVillageEnemy6_1.png.
		return "commander6/aroundVillageEnemy6_" + aroundId + ".png";
	}

	@Override
	protected String getSilhouetteImage(int aroundId) {
		// E.g. aroundId 1 gives commanderSilhouette6/aroundVillageEnemySilhouette6_1.png.
		return "commanderSilhouette6/aroundVillageEnemySilhouette6_" + aroundId + ".png";
	}

	@Override
	protected Class<?> getBattleActivityClass() {
		// The battle and alliance screens below are region 6's own subclasses.
		return AroundVillage6BattleActivity.class;
	}

	@Override
	protected Class<?> getAllianceActivityClass() {
		return AroundVillage6AllianceActivity.class;
	}
}
