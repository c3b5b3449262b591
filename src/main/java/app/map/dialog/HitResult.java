package app.map.dialog;

/**
 * Result of MeasureOverlay.hitTest: index tells which control was touched.
 */
public final class HitResult {
	public boolean found;
	public int index;
}
