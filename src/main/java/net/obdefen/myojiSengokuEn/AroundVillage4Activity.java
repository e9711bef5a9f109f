/*
 * Fills the base screen's hooks for region 4. Fixed village data comes from myojiSengokuData, the
 * player's progress from myojiSengokuUserData, and the picture paths and follow-on screens are
 * region 4's.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

// The Ryukyu map: AroundVillageActivity's screen on region 4's villages.
public class AroundVillage4Activity extends AroundVillageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the view in the layout that super.onCreate has set, since this class sets none.
		// Only the background is swapped.
		findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.around_village_map4);
	}

	@Override
	protected List getAroundVillageList() {
		// The whole list; getAroundVillageData reads a single village by id from the same data.
		return myojiSengokuData.getAroundVillage4();
	}

	@Override
	protected Map getAroundVillageData(int aroundId) {
		return myojiSengokuData.getAroundVillage4(aroundId);
	}

	@Override
	protected Map getUserAroundVillage(int aroundId) {
		return myojiSengokuUserData.getAroundVillage4(aroundId);
	}

	@Override
	protected int getUnderControllAroundVillage() {
		return myojiSengokuUserData.getUnderControllAroundVillage4();
	}

	@Override
	protected String getCommanderImage(int aroundId) {
		// Asset path built from the id, e.g. aroundId 2 gives
		// commander4/aroundVillageEnemy4_2.png.
		return "commander4/aroundVillageEnemy4_" + aroundId + ".png";
	}

	@Override
	protected String getSilhouetteImage(int aroundId) {
		// E.g. aroundId 2 gives commanderSilhouette4/aroundVillageEnemySilhouette4_2.png.
		return "commanderSilhouette4/aroundVillageEnemySilhouette4_" + aroundId + ".png";
	}

	@Override
	protected Class<?> getBattleActivityClass() {
		// The battle and alliance screens below are region 4's own subclasses.
		return AroundVillage4BattleActivity.class;
	}

	@Override
	protected Class<?> getAllianceActivityClass() {
		return AroundVillage4AllianceActivity.class;
	}
}
