/*
 * Drives the side toolbar for page annotation: four tool buttons, undo, redo and close, plus a
 * popup that holds a color palette and a size slider. Every user choice goes out through the
 * OnCloseEditMode listener, and none of these handlers draws anything itself. A tool click first
 * selects the tool, then opens, moves or closes the popup. Which palette the popup shows depends
 * on the selected tool, so the tool must be recorded before the popup is tinted. The popup is
 * built lazily on the first tool click. On a configuration change, the tool, resolved color and
 * size are stored in CommandManagersHistory.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;

import java.util.ArrayList;

public class EditToolBarController {

	private final Context mContext;
	final OnCloseEditMode listener;
	private final View toolLayout;
	private final LinearLayout toolsbar;
	private PopupWindow popupWindow;
	private LinearLayout dlgEditSizeView;
	private final int seekBarMinValue = 10;
	private View popupView;
	/**
	 * Normal ink palette, by box index 0 to 3; colorHightlighting is the parallel palette used
	 * when tool 2 is selected.
	 */
	private final ArrayList<Integer> colors = new ArrayList<Integer>();
	private final ArrayList<Integer> colorHightlighting = new ArrayList<Integer>();
	/**
	 * The tool index from the last tool click, used to tell a repeat click from a switch to
	 * another tool.
	 */
	protected int lastClicked = -1;
	/**
	 * Index into the palettes, not a color value; 3 matches the box that initCtrls marks by
	 * default.
	 */
	private int currentColor = 3;
	private int initialSelectedTool = 1;
	private int currentSize = 16;

	public EditToolBarController(Context context, final OnCloseEditMode listener, View pdfPage) {
		mContext = context;
		this.listener = listener;
		colorHightlighting.add(Color.rgb(253, 247, 162));
		colorHightlighting.add(Color.rgb(102, 230, 230));
		colorHightlighting.add(Color.rgb(102, 230, 102));
		colorHightlighting.add(Color.rgb(230, 158, 206));

		colors.add(Color.BLACK);
		colors.add(Color.BLUE);
		colors.add(Color.RED);
		colors.add(Color.GREEN);
		toolLayout = pdfPage.findViewById(R.id.pdfEditingView);
		toolsbar = (LinearLayout) pdfPage.findViewById(R.id.toolsbar);
		if (toolsbar != null) {
			// Returning true consumes every touch on the bar, so none passes through to the page
			// beneath it.
			toolsbar.setOnTouchListener((v, e) -> {
				return true;
			});
		}
		// All four tool buttons share one listener; each button's tag holds its tool index.
		toolLayout.findViewById(R.id.arrow).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.brush).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.rectangle).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.text).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.redo).setEnabled(false);
		toolLayout.findViewById(R.id.undo).setEnabled(false);
		toolLayout.findViewById(R.id.undo).setOnClickListener(new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				listener.onUndoBtnClick();
			}
		});

		toolLayout.findViewById(R.id.redo).setOnClickListener(new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				listener.onRedoBtnClick();
			}
		});

		toolLayout.findViewById(R.id.close).setOnClickListener(new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				// Changes the editing mode first, then asks the listener to save the annotations.
				EditToolBarManager.getInstance(v.getContext()).changeEditingMode();
				if (listener != null)
					listener.onSaveAnnotation();
			}
		});

		// Any touch on the tool layout closes an open popup; returning false lets the touch still
		// reach other handlers.
		toolLayout.setOnTouchListener((v, e) -> {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			return false;
		});

	}

	/**
	 * The popup width is a share of the smaller screen side: on a 1080 by 1920 phone it is 1080 ×
	 * 0.65 = 702 px, and on a tablet it is half that side.
	 */
	private void createPopup() {
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int smallDim = size.x > size.y ? size.y : size.x;
		float factor = FMSDevice.isTablet() ? 0.50f : 0.65f;
		int popupWidth = (int) (smallDim * factor);

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		if (inflater != null) {
			popupView = inflater.inflate(R.layout.jreader_edit_popup_dlg, null);
			popupWindow = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			initCtrls(popupView);
		}

	}

	/**
	 * Tints each color box from the normal palette by its position, so each box index must fall
	 * inside the four palette entries.
	 */
	private void initCtrls(View popupView) {
		final LinearLayout boxes = (LinearLayout) popupView.findViewById(R.id.boxes);
		dlgEditSizeView = (LinearLayout) popupView.findViewById(R.id.edit_size);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((ImageView) boxes.getChildAt(i).findViewById(R.id.box)).setColorFilter(colors.get(i));
		}

		// Slider progress plus seekBarMinValue is the stroke size: progress 6 gives 16, the
		// default size.
		SeekBar figureSize = (SeekBar) popupView.findViewById(R.id.figure_size);
		// The bar shows the size in use; progress counts from seekBarMinValue.
		figureSize.setProgress(currentSize - seekBarMinValue);
		figureSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onSizeChanged(progress + seekBarMinValue);
				currentSize = progress + seekBarMinValue;
			}
		});

		FMSDebouncingOnClickListener colors = new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View v)
			{
				// Hides every pointer and then shows only the clicked box's pointer, so one mark
				// is visible at a time.
				for (int i = 0; i < boxes.getChildCount(); i++) {
					boxes.getChildAt(i).findViewById(R.id.pointer).setVisibility(View.INVISIBLE);
				}
				v.findViewById(R.id.pointer).setVisibility(View.VISIBLE);
				// The box tag holds its palette index, and the color comes from the highlight
				// palette when tool 2 is selected.
				final int index = Integer.parseInt(v.getTag().toString());

				currentColor = index;
				Integer color = initialSelectedTool == 2 ? colorHightlighting.get(index) : EditToolBarController.this.colors.get(index);
				listener.onChangeColor(color);
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		};

		for (int i = 0; i < boxes.getChildCount(); i++) {
			boxes.getChildAt(i).setOnClickListener(colors);
			// Box 3 is marked at first, to match the default currentColor.
			if (i == 3) {
				boxes.getChildAt(i).findViewById(R.id.pointer).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Selects the tool, then handles the popup. Clicking the same tool again toggles the popup.
	 * Clicking a different tool closes any open popup and reopens it against the new button.
	 */
	final FMSDebouncingOnClickListener onClick = new FMSDebouncingOnClickListener() {
		@Override
		public void doClick(View v)
		{
			final int index = Integer.parseInt(v.getTag().toString());
			// This runs before openPopUp so that SetSelection has already stored the new tool when
			// reColoreBoxes picks a palette.
			changeDrawing(index, false);
			if (lastClicked == index) {
				if ((popupWindow != null) && (popupWindow.isShowing())) {
					popupWindow.dismiss();
				} else {
					if (popupWindow == null) {
						createPopup();
					}
					if (!popupWindow.isShowing()) {
						openPopUp(v, index);
					} else {
						popupWindow.dismiss();
					}
				}
			} else {
				if ((popupWindow != null) && (popupWindow.isShowing())) {
					popupWindow.dismiss();
				}
				if (popupWindow == null) {
					createPopup();
				}
				if (!popupWindow.isShowing()) {
					openPopUp(v, index);
				}
			}
			lastClicked = index;
		}
	};

	/**
	 * Indexes 0 to 3 are passed to the listener; any other index reaches no listener call but
	 * still updates the toolbar selection.
	 */
	protected void changeDrawing(int index, boolean forcedeselect) {
		switch (index) {
			case 0:
				listener.onDrawingChange(0, forcedeselect);
				break;

			case 1:
				listener.onDrawingChange(1, forcedeselect);
				break;

			case 2:
				listener.onDrawingChange(2, forcedeselect);
				break;

			case 3:
				listener.onDrawingChange(3, forcedeselect);
				break;
		}
		SetSelection(index);

	}

	protected void openPopUp(View anchorView, int index) {
		// Tool 2 hides the size section of the popup.
		if (index == 2) {
			dlgEditSizeView.setVisibility(View.GONE);
		} else {
			dlgEditSizeView.setVisibility(View.VISIBLE);
		}

		int[] vLoc = new int[2];

		// If the location lookup throws, vLoc keeps its 0,0 start, so the popup is placed from the
		// screen's top edge.
		try {
			anchorView.getLocationOnScreen(vLoc);
		} catch (NullPointerException exp) {
			exp.printStackTrace();
		}

		Rect anchorRect = new Rect();
		anchorRect.left = vLoc[0];
		anchorRect.top = vLoc[1];
		anchorRect.right = anchorRect.left + anchorView.getWidth();
		anchorRect.bottom = anchorRect.top + anchorView.getHeight();
		if (index == 2) {
			this.reColoreBoxes(index);

			// The x offset is measured from the right edge and keeps the popup 2 px inside the
			// toolbar width. For tool 2 the popup sits half a button height above the button's
			// top; for other tools it sits a full button height above.
			popupWindow.showAtLocation(toolLayout, Gravity.TOP | Gravity.RIGHT, toolsbar.getWidth() - 2, anchorRect.top - anchorView.getHeight() / 2);
		} else {
			this.reColoreBoxes(index);

			popupWindow.showAtLocation(toolLayout, Gravity.TOP | Gravity.RIGHT, toolsbar.getWidth() - 2, anchorRect.top - anchorView.getHeight());
		}
	}

	/**
	 * Retints the boxes with the palette for the given tool, then sends the color at currentColor
	 * from the selected tool's palette, so the index stays and the color follows the tool.
	 */
	private void reColoreBoxes(int index) {
		final LinearLayout boxes = (LinearLayout) popupView.findViewById(R.id.boxes);
		if (index == 2) {
			for (int i = 0; i < boxes.getChildCount(); i++) {
				((ImageView) boxes.getChildAt(i).findViewById(R.id.box)).setColorFilter(colorHightlighting.get(i));
			}
		} else {
			for (int i = 0; i < boxes.getChildCount(); i++) {
				((ImageView) boxes.getChildAt(i).findViewById(R.id.box)).setColorFilter(colors.get(i));
			}
		}
		Integer color = initialSelectedTool == 2 ? colorHightlighting.get(currentColor) : colors.get(currentColor);
		listener.onChangeColor(color);
	}

	/**
	 * Assumes the toolsbar children are ordered by tool index; only the child at index is marked
	 * selected.
	 */
	private void SetSelection(int index) {
		initialSelectedTool = index;
		for (int i = 0; i < toolsbar.getChildCount(); i++) {
			if (i == index) {
				toolsbar.getChildAt(i).setSelected(true);
			} else {
				toolsbar.getChildAt(i).setSelected(false);
			}
		}
	}

	/**
	 * Each time the tools appear, they reset to tool 1 and refresh the undo and redo buttons
	 * before sliding in.
	 */
	public void setVisibleEditingTools() {
		changeDrawing(1, false);
		listener.onRefreshBtnState();
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		toolLayout.startAnimation(inFromRightAnimation());
		toolLayout.setVisibility(View.VISIBLE);
		toolLayout.bringToFront();
	}

	public void hideVisibleEditingTools() {
		toolLayout.startAnimation(outToRightAnimation());
		toolLayout.setVisibility(View.GONE);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public int getInitialSelectedTool() {
		return initialSelectedTool;
	}

	private Animation outToRightAnimation() {
		// Slides the layout right by the parent's full width over 500 ms, speeding up as it goes;
		// inFromRightAnimation runs the same move in reverse.
		Animation outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outToRight.setDuration(500);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}

	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public void setUndoEnable(boolean enable) {
		toolLayout.findViewById(R.id.undo).setEnabled(enable);
	}

	public void setRedoEnable(boolean enable) {
		toolLayout.findViewById(R.id.redo).setEnabled(enable);
	}

	public void updateUndoRedoBtns() {
		listener.onRefreshBtnState();
	}

	/**
	 * Closes the popup and stores the tool, the resolved color value and the size in the shared
	 * history, so they can be restored after the change.
	 */
	public void onConfigChanged() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		Integer color = initialSelectedTool == 2 ? colorHightlighting.get(currentColor) : colors.get(currentColor);
		CommandManagersHistory.getInstance(mContext).saveDrawingState(initialSelectedTool, color, currentSize);
	}

	/**
	 * The callbacks this toolbar sends: tool choice, size, undo, redo, save, button refresh and
	 * color.
	 */
	public interface OnCloseEditMode {
		public void onDrawingChange(int type, boolean forcedeselect);

		public void onSizeChanged(int size);

		public void onUndoBtnClick();

		public void onRedoBtnClick();

		public void onSaveAnnotation();

		public void onRefreshBtnState();

		public void onChangeColor(int color);
	}

}
