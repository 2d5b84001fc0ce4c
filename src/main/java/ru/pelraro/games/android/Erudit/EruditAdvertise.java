package ru.pelraro.games.android.Erudit;

/**
 * The activity's lifecycle hooks for the game's ads. The game names no ad call of its own here
 * (its rewarded video goes through EruditService), so each hook has nothing to do.
 */
public class EruditAdvertise {

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}
}
