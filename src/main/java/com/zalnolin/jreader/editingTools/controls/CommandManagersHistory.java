/*
 * Keeps one process-wide instance that holds a command manager for each page, plus the editing
 * state that has to survive a screen-size change: the canvas size, the last tool, color and size,
 * any text being typed, and the figure being edited. createInstance fills the static list with one
 * manager per page, numbered 0 to pagesCount-1, while getInstance only makes an empty holder if
 * none exists. On a configuration change, onConfigChange asks every page's manager to rescale,
 * then moves the open figures by the current page's factor and records the new canvas size.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.PointF;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.util.ArrayList;
import java.util.List;

public class CommandManagersHistory {
	private static CommandManagersHistory instanse = null;
	/**
	 * Static, so every instance shares it; each constructor call replaces it with a new empty
	 * list.
	 */
	private static List<CommandManager> commandManagers;
	private final Context mContext;
	private boolean hasSavedState = false;
	private int savedTool = 1;
	private Integer savedColor = -1;
	private int savedSize;
	private DrawingObject lastEditingDrawing;
	/**
	 * Both stay -1 until setWidthHeight runs; volatile so a write on one thread is seen by reads
	 * on others.
	 */
	private volatile int canvasW = -1;
	private volatile int canvasH = -1;
	private String inputedTExt = "";
	private DrawingObject inputDrawing;
	private boolean inputModeOn = false;
	private boolean modeEditingFigure = false;

	public CommandManagersHistory(Context context) {
		mContext = context;
		commandManagers = new ArrayList<CommandManager>();
	}

	public static CommandManagersHistory createInstance(Context context, int pagesCount) {
		instanse = new CommandManagersHistory(context);
		for (int i = 0; i < pagesCount; i++) {
			commandManagers.add(new CommandManager(i));
		}
		return instanse;
	}

	public static CommandManagersHistory getInstance(Context context) {
		if (instanse == null) {
			instanse = new CommandManagersHistory(context);
		}
		return instanse;
	}

	public static void destroy() {
		if (instanse != null) {
			commandManagers.clear();
			android.util.Log.v("CommandManagersHistory", "instance destrouyed");
			instanse = null;
		}
	}

	public void setWidthHeight(int w, int h) {
		FMSLog.v("CommandManagersHistory::setWidthHeight(" + w + ", " + h);
		canvasH = h;
		canvasW = w;
	}

	public int getWidth() {
		return canvasW;
	}

	public int getHeight() {
		return canvasH;
	}

	/**
	 * Returns 0 while either dimension is still -1 and 1 once both have been set.
	 */
	public int getSurfaceFirstSize() {
		if ((canvasH == -1) || (canvasW == -1)) {
			return 0;
		}
		return 1;
	}

	public void addCommandManager(CommandManager cmdManger, int index) {
		commandManagers.add(cmdManger);
	}

	/**
	 * An index at or past the list size gives null; a negative index reaches List.get and throws
	 * IndexOutOfBoundsException.
	 */
	public CommandManager getCommandManager(int index) {
		if (index < commandManagers.size()) {
			return commandManagers.get(index);
		}
		return null;
	}

	public void saveDrawingState(int drawingObject, Integer color, int size) {
		hasSavedState = true;
		savedTool = drawingObject;
		savedColor = color;
		savedSize = size;
	}
	
	
	/**
	 * Resets to tool -1, color -1 and size 16, and marks that no state is saved.
	 */
	public void clearDrawingState(){
		hasSavedState = false;
		savedTool = -1;
		savedColor = -1;
		savedSize = 16;
	}

	public boolean hasSavedDrawingState() {
		return hasSavedState;
	}

	public int getSavedColor() {
		return savedColor;
	}
	
	public int getSavedDrawingsObject() {
		return savedTool;
	
	}
	
	public int getSavedSize() {
		return savedSize;
	}

	public String getInputed() {
		return inputedTExt;
	}

	public void setInputed(String str) {
		inputedTExt = str;
	}

	public void setInputModeOn(boolean mode, DrawingObject drawingObject) {
		inputModeOn = mode;
		inputDrawing = drawingObject;
	}

	public DrawingObject getInputDrawing() {
		return inputDrawing;
	}

	public boolean isInputModeOn() {
		return inputModeOn;
	}

	public void saveEditingDrawing(DrawingObject drawingObject,boolean modeEditingOn) {
		lastEditingDrawing = drawingObject;
		modeEditingFigure = modeEditingOn;
	}

	/**
	 * Gives null unless saveEditingDrawing last turned editing mode on, even when a drawing is
	 * stored.
	 */
	public DrawingObject getLastEditingDrawing() {
		if (modeEditingFigure)
			return lastEditingDrawing;
		else
			return null;
	}

	public void onConfigChange(int newW, int newH, int currentPage) {

		PointF scalePFpage = new PointF(1, 1);
		// Every page is rescaled, but only the current page's factor is kept for the open figures.
		for (int i = 0; i < commandManagers.size(); i++) {
			if (i == currentPage) {
				scalePFpage = commandManagers.get(i).checkNeedToREcalculateCoordinates(mContext, newW, newH);
			} else {
				commandManagers.get(i).checkNeedToREcalculateCoordinates(mContext, newW, newH);
			}
		}
		// Figures move only when both factors differ from 1: a scale of (1.5, 1) leaves them where
		// they are.
		if ((scalePFpage.x != 1) && (scalePFpage.y != 1)) {
			if (getInstance(mContext).getLastEditingDrawing() != null) {
				getInstance(mContext).getLastEditingDrawing().transform(scalePFpage.x, scalePFpage.y);
			}
			if (getInstance(mContext).getInputDrawing() != null) {
				getInstance(mContext).getInputDrawing().transform(scalePFpage.x, scalePFpage.y);
			}
		}
		getInstance(mContext).setWidthHeight(newW, newH);
	}

}
