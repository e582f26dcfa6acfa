/*
 * scale lets a figure keep its decorations at a fixed screen width, as 5 / scale does in the
 * figures.
 */
package com.zalnolin.jreader.editingTools;

import android.graphics.Canvas;

/**
 * A figure as a command of the page's CommandManager: it draws itself on the page canvas.
 */
public interface ICanvasCommand {
    void draw(Canvas canvas, float scale);

    void undo();
}
