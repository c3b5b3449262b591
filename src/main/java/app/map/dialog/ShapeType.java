/*
 * Outline kinds for ShapePreviewView, whose onDraw switches on their declared order.
 */
package app.map.dialog;

public enum ShapeType {
    Rectangle,
    Triangle,
    Wave,
    SteepWave
}
