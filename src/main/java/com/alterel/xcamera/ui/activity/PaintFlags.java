/*
 * Holds process-wide undo and redo enabled flags in static fields. Both start false, setFlags
 * overwrites them together, and reset returns both to false.
 */
package com.alterel.xcamera.ui.activity;

public class PaintFlags {

    private static boolean undoEnabled = false;
    private static boolean redoEnabled = false;

    public static void reset() {
        undoEnabled = false;
        redoEnabled = false;
    }

    public static boolean isUndoEnabled() {
        return undoEnabled;
    }

    public static boolean isRedoEnabled() {
        return redoEnabled;
    }

    public static void setFlags(boolean isUndo, boolean isRedo) {
        undoEnabled = isUndo;
        redoEnabled = isRedo;
    }
}
