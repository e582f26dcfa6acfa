/*
 * Lets the user draw arrow, free-path, rectangle and text figures over one page, and select, move,
 * resize or delete figures already drawn; finished figures go into a per-page CommandManager,
 * which replays them and holds undo/redo. onTouch chooses between starting a new figure, moving or
 * resizing a selected one, or passing the event on, and onDraw scales the canvas and replays the
 * stack plus the figure in progress. Text is typed into an overlaid FMSEditText in the given
 * RelativeLayout and becomes a DrawingText command only when input is committed. State that must
 * survive a configuration change lives in the CommandManagersHistory singleton. loadHistory must
 * run before drawing or touch handling, because commandManager is assigned only there.
 */
package com.zalnolin.jreader.editingTools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.ToolsImageView;
import com.zalnolin.jreader.editingTools.figures.DrawingArrow;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingPath;
import com.zalnolin.jreader.editingTools.figures.DrawingRect;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import java.util.Timer;
import java.util.TimerTask;

public class DrawingSurface extends View implements View.OnTouchListener {

	/**
	 * White acts as "no colour chosen": every figure created in onTouch swaps white for
	 * initialGeneralToolColor, or initialColorHightlightiong for rectangles, and
	 * setCurrentdrawingObject resets the colour to white.
	 */
	private int currentColor = Color.WHITE;
	/**
	 * Stroke width for arrows and paths; for text it is treated as an sp size and multiplied by
	 * scaledDensity, e.g. 16 at density 2 gives a 32 px DrawingText.
	 */
	private int currentSize = 16;
	private FMSEditText editText;

	/**
	 * Figure being drawn or typed; after a figure is finished it is replaced by an empty anonymous
	 * DrawingObject rather than null, so draw and touch calls still have a target.
	 */
	private DrawingObject currentDrawing;
	/**
	 * Compared with modeOfDrawingFigure; arrow (0) and free path (1) are compared as literal
	 * numbers in onTouch.
	 */
	private static int RECT = 2;
	private static int TEXTE = 3;
	// 0 = arrow, 1 = free path, 2 = rect, 3 = text
	private int modeOfDrawingFigure = 1; // initial.
	/**
	 * Mode used by the previous new-figure ACTION_DOWN; two text taps in a row toggle
	 * passTextDrawings.
	 */
	private int lastDrawingFigure = -1;

	private CommandManager commandManager;
	private float mScaleFactor = 1.f;

	private boolean isKeyboardHidden = true;
	/**
	 * When true, a tap in text mode only commits and hides the current input instead of opening a
	 * new one, and MOVE/UP skip the drawing branch.
	 */
	private boolean passTextDrawings = false;
	private boolean isConfigChanged = false;

	/**
	 * Drawing a new figure; only one of drawing, editing (moving) and resizing is entered per
	 * ACTION_DOWN.
	 */
	private boolean modeDrawing = false;
	private boolean modePinching = false;
	private boolean modeEditingFigure = false;
	private boolean modeResizingFigure = false;
	/**
	 * Index of the resize handle returned by getIdOfREsizableCircle, -1 when no handle was hit.
	 */
	private int idOfResizingPointer = -1;
	private DrawingObject editableFigure = null;

	/**
	 * Position of the last ACTION_DOWN in page coordinates; movingFinger becomes true once the
	 * finger strays more than 20 units from it on either axis, which separates a tap from a drag.
	 */
	private float lastX;
	private float lastY;
	private boolean movingFinger = false;

	private final Context mContext;
	private int pageNumber;
	private final RelativeLayout rlForEdittextDrawing;
	private ToolsImageView deletePopup;

	private AnnotationMaster annotations;

	/**
	 * Default colours, set on every loadHistory call and shared by all instances.
	 */
	private static int initialColorHightlightiong;
	private static int initialGeneralToolColor;

	/**
	 * Last position used to move editableFigure; each ACTION_MOVE shifts by the difference from it
	 * and then updates it.
	 */
	private float editableTouchedX;
	private float editableTouchedY;

	public DrawingSurface(final Context context, final int pageNumber,
			final android.graphics.Point size, final PointF scale,
			final RelativeLayout rlForEdittextDrawing) {
		super(context);
		mContext = context;
		this.pageNumber = pageNumber;

		// Focusable in touch mode so the view can take focus away from the edit text.
		setFocusable(true);
		setFocusableInTouchMode(true);

		this.setOnTouchListener(this);
		this.rlForEdittextDrawing = rlForEdittextDrawing;

		// The edit text is added to the layout now but stays invisible until a text figure is
		// started or reopened.
		createEdittextForDrawTexxtElement();
	}
	/**
	 * Create the Edittext used to draw text elements.
	 * Set an editor action listener to close the virtual keyboard on "done",
	 * a focus change listener to save the editing drawing and close the
	 * virtual keyboard if the focus is lost, and a text changed listener
	 * storing the inputted text. Add the edittext to the layout.
	 */
	private void createEdittextForDrawTexxtElement() {
		editText = new FMSEditText(mContext);

		editText.setHint("Enter Text", false);
		// IME_FLAG_NO_EXTRACT_UI keeps the input method from opening its fullscreen extract
		// editor, so typing appears in place over the page.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setGravity(Gravity.BOTTOM);

		// get rid of the default padding:
		editText.setIncludeFontPadding(false);
		editText.setPadding(0, 0, 0, 0);
		// Shown only while text input is active; onTouch, onDraw and moveStateOfDrawingToEdittext
		// make it visible.
		editText.setVisibility(View.INVISIBLE);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						closeVirtualKeyboard();
						return true;
					}
					return false;
				}
			});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus stores the current drawing and the editing flag in history;
					// onDraw reads them back via getLastEditingDrawing after a configuration
					// change.
					if (!hasFocus) {
						CommandManagersHistory.getInstance(mContext)
								.saveEditingDrawing(currentDrawing,
								                    modeEditingFigure);
						closeVirtualKeyboard();
					}
				}
			});

		editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable newCharSequence) {
				}

				@Override
				public void beforeTextChanged(final CharSequence sequence,
						final int start, final int count,
						final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence newCharSequence,
						final int start, final int before,
						final int count) {
					// Typed text is mirrored into the history singleton only for text figures;
					// setToTextDrawingFromEditText later writes that stored text into the figure.
					if (currentDrawing instanceof DrawingText) {
						final Editable ee = editText.getText();
						if (ee != null) {
							CommandManagersHistory.getInstance(mContext)
									.setInputed(ee.toString());
						} else {
							CommandManagersHistory.getInstance(mContext)
									.setInputed("");
						}
					}
				}
			});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		rlForEdittextDrawing.addView(editText, params);
	}

	/**
	 * Set the scale factor. Invalidate. If current drawing is drawing text than
	 * scale this edit text accordingly
	 */
	public void setScaleDetector(final float mScaleFactor) {
		this.mScaleFactor = mScaleFactor;
		invalidate();
		if ((currentDrawing instanceof DrawingText)
				&& CommandManagersHistory.getInstance(mContext)
						.isInputModeOn()) {

			// DrawingText sizes are in pixels, so dividing by scaledDensity turns them back into
			// sp for setTextSize, and the zoom is applied on top: 32 px at zoom 1.5 and density 2
			// gives 24 sp.
			float newSize = ((DrawingText) currentDrawing).getCurrentSize()
					* this.mScaleFactor
					/ mContext.getResources().getDisplayMetrics().scaledDensity;

			editText.setTextSize(newSize);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Layout margins are view pixels, so the figure's page coordinates are multiplied by
			// the zoom to keep the edit text over the figure.
			params.topMargin = (int) (((DrawingText) currentDrawing)
					.getEditTexxtYTop() * this.mScaleFactor);
			params.leftMargin = (int) (((DrawingText) currentDrawing)
					.getStartX() * this.mScaleFactor);
			editText.setLayoutParams(params);
		}

	}

	/**
	 * set commandManager OnConfigChanged
	 * true. invalidate.
	 */
	public void onConfigChanged() {
		// The flag is consumed by the next onDraw, which then restores the saved drawing state.
		commandManager.setOnConfigChanged(true);
		invalidate();
	}

	/**
	 * After a configuration change restore the saved drawing state (color,
	 * figure, size, text being edited and delete popup). Draw this view:
	 * execute the current command manager and draw the current drawing.
	 * Keep invalidating while the editing mode is on.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		// Cleared at once so the restore below runs only once per configuration change.
		if (commandManager.getOnConfigChanged()) {
			commandManager.setOnConfigChanged(false);

			if (CommandManagersHistory.getInstance(mContext)
					.hasSavedDrawingState()) {
				FMSLog.v("DrawingSurface::onDraw: hasSavedDrawingState = true");
				currentColor = CommandManagersHistory.getInstance(mContext)
						.getSavedColor();
				modeOfDrawingFigure = CommandManagersHistory.getInstance(mContext)
						.getSavedDrawingsObject();
				currentSize = CommandManagersHistory.getInstance(mContext)
						.getSavedSize();
				// A text figure that was being re-edited with non-empty input wins over a text
				// figure still in input mode.
				if ((CommandManagersHistory.getInstance(mContext).getInputed()
						.length() > 0)
						&& (CommandManagersHistory.getInstance(mContext)
								.getLastEditingDrawing() != null)) {
					currentDrawing = CommandManagersHistory
							.getInstance(mContext).getLastEditingDrawing();
					moveStateOfDrawingToEdittext(
							CommandManagersHistory.getInstance(mContext)
									.getLastEditingDrawing(),
							CommandManagersHistory.getInstance(mContext)
									.getInputed());
					Editable ee = editText.getText();
					if (ee != null) {
						editText.setSelection(ee.length());
					}
				} else if (modeOfDrawingFigure == TEXTE) {
					// Recorded so the next text tap toggles passTextDrawings as if text had just
					// been placed.
					lastDrawingFigure = TEXTE;
					if (CommandManagersHistory.getInstance(mContext)
							.isInputModeOn()) {
						currentDrawing = CommandManagersHistory.getInstance(
								mContext).getInputDrawing();

						Log.v("isInputModeOn", currentDrawing.toString());
						Log.v("", CommandManagersHistory.getInstance(mContext)
								.getInputed());

						editText.setText(CommandManagersHistory
								.getInstance(mContext).getInputed());
						Editable ee = editText.getText();
						if (ee != null) {
							editText.setSelection(ee.length());
						}

						editText.setTextColor(currentColor);

						editText.setTextSize(((DrawingText) currentDrawing)
								.getTextSize()
								* mScaleFactor
								/ mContext.getResources().getDisplayMetrics().scaledDensity);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
								android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.topMargin = (int) (((DrawingText) currentDrawing)
								.getEditTexxtYTop() * mScaleFactor);
						params.leftMargin = (int) (((DrawingText) currentDrawing)
								.getStartX() * mScaleFactor);
						editText.setLayoutParams(params);

						editText.setVisibility(View.VISIBLE);
						editText.requestFocus();
						// Waits 500 ms rather than the 100 ms used for a fresh tap before asking
						// for the keyboard.
						showVirtualKeyboard(500, editText);
						(((DrawingText) currentDrawing)).setValue("");
					}
				}

				// Re-shows the delete popup for the selected figure; if several report edit mode,
				// the popup ends up on the last one, and if none does the leftover edit flags are
				// cleared.
				hideDeletePopup();
				boolean one = false;
				for (int i = 0; i < commandManager.getCurrentStack().size(); i++) {
					if (commandManager.getCurrentStack().get(i)
							.isEditableModeOn()) {
						showDeletePopup(commandManager.getCurrentStack().get(i));
						one = true;
					}
				}
				if (!one) {
					commandManager.clearEditModeFromFigureIfOn();
				}
				// Cleared so a later configuration change does not restore stale state.
				CommandManagersHistory.getInstance(mContext)
						.clearDrawingState();
			}
			invalidate();
		}

		// Figures are stored in page coordinates, so the canvas is scaled by the zoom; the factor
		// is also passed on to the figures.
		canvas.save();
		canvas.scale(mScaleFactor, mScaleFactor);
		commandManager.executeAll(canvas, mScaleFactor);

		if (currentDrawing != null) {
			currentDrawing.draw(canvas, mScaleFactor);
		}
		canvas.restore();
		// Keeps redrawing every frame while PDF editing mode is on.
		if (EditToolBarManager.getInstance(mContext).isPdfEditingModeOn()) {
			invalidate();
		}
	}

	/**
	 * Set modePinching from the parameter 
	 * (if drawing is on: pinch off - turn mode drawing off 
	 * and assign new dummy drawing to current drawing).
	 */
	public void setPinchModeOff(final boolean mode) {
		modePinching = mode;
		// Turning pinch mode off during a stroke drops the unfinished figure without adding it as
		// a command.
		if (modeDrawing && !mode) {
			modeDrawing = false;
			currentDrawing = new DrawingObject() {
				private static final long serialVersionUID = 1L;
			};
		}
	}
	
	public boolean onTouch(final View v, final MotionEvent motionEvent) {
		Log.v("Dr surface onTouch", "onTouch");
		// Returning false leaves pinching, and any touch outside editing mode, to other handlers.
		if (modePinching) {
			return false;
		}
		if (!EditToolBarManager.getInstance(mContext).isPdfEditingModeOn()) {
			return false;
		}
		float touchedX;
		float touchedY;
		// Converts view coordinates to page coordinates only when zoomed in: x = 300 at zoom 2
		// gives 150; below 1 the raw values are used.
		if (mScaleFactor > 1.f) {
			touchedX = motionEvent.getX() / mScaleFactor;
			touchedY = motionEvent.getY() / mScaleFactor;
		} else {
			touchedX = motionEvent.getX();
			touchedY = motionEvent.getY();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				movingFinger = false;
				lastX = touchedX;
				lastY = touchedY;

				hideDeletePopup();
				if (motionEvent.getPointerCount() == 2) {
					return false;
				}
				// With a figure already selected, a touch on one of its handles starts a resize; a
				// touch anywhere else deselects it.
				if ((editableFigure != null) && modeEditingFigure
						&& editableFigure.isEditableModeOn()) {
					idOfResizingPointer = editableFigure
							.getIdOfREsizableCircle(touchedX, touchedY);
					if (idOfResizingPointer != -1) {
						Log.v("Pressed on ", "" + idOfResizingPointer);
						modeResizingFigure = true;
						editableFigure.changeCoordinates(idOfResizingPointer,
								touchedX, touchedY);
						return true;
					} else {
						modeResizingFigure = false;
						modeEditingFigure = false;
					}
				}

				// Looks for an existing figure under the finger; a hit enters move mode, a miss
				// starts a new figure with the current tool.
				if (!modeResizingFigure) {
					commandManager.clearEditModeFromFigureIfOn();
					hideDeletePopup();
					editableFigure = commandManager.checkIfCanBeEditedAnyOne(
							(int) touchedX, (int) touchedY);

					if (editableFigure != null) {
						editableTouchedX = touchedX;
						editableTouchedY = touchedY;
						modeEditingFigure = true;
						modePinching = false;
						modeDrawing = false;

					} else {
						modePinching = false;
						modeEditingFigure = false;
						modeResizingFigure = false;
						modeDrawing = true;
						CommandManagersHistory.getInstance(mContext)
								.saveEditingDrawing(null, false);

						// check for text if there is already the current state
						// of the drawing kept in edittext than move it to
						// current text Drawing:
						closeVirtualKeyboard();
						// A text figure still being typed is committed, or dropped if empty,
						// before a new figure replaces it.
						if (currentDrawing instanceof DrawingText){
							setToTextDrawingFromEditText();
						}

						if (modeOfDrawingFigure == 0) {
							currentDrawing = new DrawingArrow(
									currentSize,
									currentColor == Color.WHITE ? initialGeneralToolColor
											: currentColor);
						} else if (modeOfDrawingFigure == 1) {
							// The width is divided by the zoom because the canvas is scaled back
							// up, so the line keeps currentSize on screen: size 16 at zoom 2 is
							// stored as 8.
							currentDrawing = new DrawingPath(
									(int) (currentSize / mScaleFactor),
									currentColor == Color.WHITE ? initialGeneralToolColor
											: currentColor);
						} else if (modeOfDrawingFigure == RECT) {
							currentDrawing = new DrawingRect(
									currentColor == Color.WHITE ? initialColorHightlightiong
											: currentColor);
						} else {
							// TEXT is chosen. if previous was also text than
							// toggle whether the text drawing is skipped.
							if (lastDrawingFigure == TEXTE) {
								passTextDrawings = !passTextDrawings;
								if (currentDrawing instanceof DrawingText){
									setToTextDrawingFromEditText();
									closeVirtualKeyboard();
								}
								if(passTextDrawings){
									closeVirtualKeyboard();
									editText.setVisibility(View.INVISIBLE);
								}
							}
							if (!passTextDrawings) {
								editText.setVisibility(View.VISIBLE);
								editText.setText("");
								editText.setTextColor(currentColor);
								// The edit text is positioned with the raw event coordinates,
								// which are view pixels, while the figure itself gets page
								// coordinates.
								editText.setTextSize(currentSize * mScaleFactor);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
										android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

								params.topMargin = (int) motionEvent.getY();
								params.leftMargin = (int) motionEvent.getX();
								editText.setLayoutParams(params);
								editText.requestFocus();
								showVirtualKeyboard(100, editText);

								// The text size in pixels is currentSize times scaledDensity; the
								// matching sp value is what setScaleDetector and onDraw give the
								// edit text.
								currentDrawing = new DrawingText(
										(int) (currentSize * mContext
												.getResources()
												.getDisplayMetrics().scaledDensity),
										currentColor == Color.WHITE ? initialGeneralToolColor
												: currentColor);
								((DrawingText) currentDrawing)
										.setEditTexxtYCoordinate(touchedY);

								// Registers the figure as the input drawing so onDraw can restore
								// it after a configuration change.
								CommandManagersHistory.getInstance(mContext)
										.setInputModeOn(true, currentDrawing);
							}
						}
						// When text input was just closed by a toggle, no figure is started, and
						// the old text figure is left as currentDrawing.
						if (!passTextDrawings) {
							currentDrawing.touchDown(
									touchedX,
									touchedY,
									(int) (currentSize * mContext.getResources()
											.getDisplayMetrics().scaledDensity),
									currentColor == Color.WHITE ? initialGeneralToolColor
											: currentColor);
						}
						lastDrawingFigure = modeOfDrawingFigure;
						invalidate();
					}
					// Consumes the event so MOVE and UP for this gesture arrive here.
					return true;
				}

				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				boolean handled = false;
				// Editing mode either drags the hit handle or moves the whole figure by integer
				// deltas; from 100.0 to 103.7 the shift is 3, and the 0.7 is lost because
				// editableTouchedX then becomes 103.7.
				if (modeEditingFigure) {
					if (editableFigure != null) {
						if (modeResizingFigure) {
							editableFigure.changeCoordinates(
									idOfResizingPointer, touchedX, touchedY);
						} else {
							int deltaX = (int) (touchedX - editableTouchedX);
							int deltaY = (int) (touchedY - editableTouchedY);
							editableFigure.shiftPosition(deltaX, deltaY);
							editableTouchedX = touchedX;
							editableTouchedY = touchedY;
						}
					}
					invalidate();
					handled = true;
				} else if (modeDrawing && !(passTextDrawings)) {
					currentDrawing.touchMove(touchedX, touchedY);
					invalidate();
					handled = true;
				}

				// The 20-unit threshold is measured from the ACTION_DOWN point, not from the
				// previous move.
				if ((Math.abs(touchedX - lastX) > 20.f)
						|| (Math.abs(touchedY - lastY) > 20.f)) {
					movingFinger = true;
				}
				return handled;
			}
			case MotionEvent.ACTION_UP: {
				// A dragged figure stays selected with its delete popup, and a copy goes onto the
				// undo stack; a text figure tapped without dragging is instead reopened for
				// typing.
				if (modeEditingFigure) {
					if (editableFigure != null) {
						if (editableFigure instanceof DrawingText) {
							if (movingFinger) {
								CommandManagersHistory.getInstance(mContext)
										.saveEditingDrawing(null, false);
								if (modeResizingFigure) {
									editableFigure.changeCoordinates(
											idOfResizingPointer, touchedX,
											touchedY);
									modeResizingFigure = false;
								}
								editableFigure.setEditableModeOn(true);
								showDeletePopup(editableFigure);
								if (movingFinger) {
									commandManager.addToUndoStackAction(
											editableFigure.getCopy(false));
								}
							} else {
								commandManager.clearEditModeFromFigureIfOn();
								// The copy becomes the live text figure, and every stack entry
								// with the same id is removed so the text is not drawn twice while
								// being retyped.
								currentDrawing = editableFigure.getCopy(false);
								CommandManagersHistory
										.getInstance(mContext)
										.saveEditingDrawing(currentDrawing, true);
								for (int i = 0; i < commandManager
										.getCurrentStack().size(); i++) {
									if (commandManager.getCurrentStack().get(i)
											.getId() == currentDrawing.getId()) {
										commandManager.getCurrentStack().remove(i);
									}
								}
								moveStateOfDrawingToEdittext(
										currentDrawing,
										(((DrawingText) currentDrawing)).getValue());
							}
						} else {
							if (modeResizingFigure) {
								editableFigure.changeCoordinates(
										idOfResizingPointer, touchedX, touchedY);
								modeResizingFigure = false;
							}
							editableFigure.setEditableModeOn(true);
							showDeletePopup(editableFigure);
							if (movingFinger) {
								commandManager.addToUndoStackAction(editableFigure
										.getCopy(false));
							}
						}
					}
					EditToolBarManager.getInstance(mContext).getEditToolBar()
							.updateUndoRedoBtns();
				} else if (modeDrawing && !(passTextDrawings)) {
					CommandManagersHistory.getInstance(mContext)
							.saveEditingDrawing(null, false);
					modeDrawing = false;
					currentDrawing.touchUP(touchedX, touchedY);
					// Non-text figures are added only after a drag, so a plain tap leaves no dot
					// or zero-size figure.
					if (!(currentDrawing instanceof DrawingText) && movingFinger) {
						commandManager.addCommand(currentDrawing);
					}
					// A text figure stays current while typing continues; its baseline is computed
					// from where the edit text was placed.
					if (currentDrawing instanceof DrawingText) {
						calculateYcoordinate();
					} else {
						currentDrawing = new DrawingObject() {
							private static final long serialVersionUID = 1L;
						};
					}
					EditToolBarManager.getInstance(mContext).getEditToolBar()
							.updateUndoRedoBtns();
					invalidate();
				} else {
					// Neither drawing nor editing happened, so the event is left to other
					// handlers.
					movingFinger = false;
					return false;
				}
				movingFinger = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves a text figure into the edit text for retyping: the figure's own value is cleared so
	 * only the overlay shows the text, and size, colour and position are converted from page
	 * pixels to sp and view pixels by the zoom. inputted must not be null, since its length sets
	 * the cursor position.
	 */
	private void moveStateOfDrawingToEdittext(	DrawingObject drawing,
												String inputted) {
		drawing = (DrawingText) drawing;
		(((DrawingText) drawing)).setValue("");
		editText.setVisibility(View.VISIBLE);
		editText.setText(inputted);
		editText.setTextColor(((DrawingText) drawing).getTextColor());
		editText.setTextSize(((DrawingText) drawing).getTextSize()
				* mScaleFactor
				/ mContext.getResources().getDisplayMetrics().scaledDensity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.topMargin = (int) (((DrawingText) drawing).getEditTexxtYTop() * mScaleFactor);
		params.leftMargin = (int) (((DrawingText) drawing).getStartX() * mScaleFactor);
		editText.setSelection(inputted.length());
		editText.setLayoutParams(params);
		editText.requestFocus();
		showVirtualKeyboard(100, editText);
	}

	private void hideDeletePopup() {
		if (deletePopup != null) {
			deletePopup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Create the delete popup if not yet created, bring the edittext layout
	 * on top, and show the popup at the coordinates of the given object
	 * if it is not null.
	 */
	private void showDeletePopup(final DrawingObject object) {
		int minWindowMeasure;
		int buttonSize;
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The button side is a tenth of the smaller display dimension on tablets and a seventh on
		// phones, e.g. 154 px on a 1080 px wide phone.
		minWindowMeasure = Math.min(size.x, size.y);

		if (FMSDevice.isTablet()) {
			buttonSize = minWindowMeasure / 10;
		} else {
			buttonSize = minWindowMeasure / 7;
		}
		// Created once; its click deletes whichever figure is stored in its tag, so each
		// showDeletePopup call retargets it by setting the tag.
		if (deletePopup == null) {
			deletePopup = new ToolsImageView(mContext);
			deletePopup.setImageResource(R.drawable.jreader_delete);
			deletePopup.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					buttonSize, buttonSize);
			deletePopup.setLayoutParams(params);
			deletePopup.setOnClickListener(new FMSDebouncingOnClickListener() {
				@Override
				public void doClick(View v) {
					commandManager
							.deleteFromStack((DrawingObject) v.getTag());
					deletePopup.setVisibility(View.INVISIBLE);
				}
			});
			deletePopup.setBackgroundColor(Color.TRANSPARENT);

			rlForEdittextDrawing.addView(deletePopup);
			this.bringToFront();
		}
		rlForEdittextDrawing.bringToFront();

		if (object != null) {
			deletePopup.setTag(object);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					buttonSize, buttonSize);
			Point popupCoordinats = object.getDeletePopupCoordinates();
			// Centres the button on the figure's popup point converted to view pixels: point (100,
			// 200) at zoom 2 with a 154 px button gives left 123 and top 323.
			params.topMargin = (int) ((popupCoordinats.y) * mScaleFactor
					- (buttonSize / 2));
			params.leftMargin = (int) ((popupCoordinats.x) * mScaleFactor
					- (buttonSize / 2));
			deletePopup.setLayoutParams(params);
			deletePopup.setVisibility(View.VISIBLE);
		}
	}

	public int getModeOfDrawingFigure() {
		return modeOfDrawingFigure;
	}

	/**
	 * Switches tools and resets every touch mode and the selection; the colour goes back to the
	 * white sentinel so the next figure gets the default colour unless setColor is called
	 * afterwards.
	 */
	public void setCurrentdrawingObject(final int figureConst, boolean keepInputMode) {
		closeVirtualKeyboard();
		CommandManagersHistory.getInstance(mContext).setInputModeOn(false, null);
		passTextDrawings = false;
		modeDrawing = false;
		modePinching = false;
		modeEditingFigure = false;
		modeResizingFigure = false;
		idOfResizingPointer = -1;
		editableFigure = null;
		lastDrawingFigure = modeOfDrawingFigure;
		modeOfDrawingFigure = figureConst;
		currentColor = Color.WHITE;
	}


	public boolean hasMoreRedo() {
		return commandManager.hasMoreRedo();
	}

	public void redo() {
		hideDeletePopup();
		// The unfinished figure is dropped so it is not drawn over the redone state.
		currentDrawing = new DrawingObject() {
			private static final long serialVersionUID = 1L;
		};
		commandManager.redo();

		// If the figure at the current undo position is selected, its delete popup stays and every
		// other figure is deselected; otherwise all selection is cleared.
		DrawingObject object = commandManager.getCurrFigureInUndoList();
		if (object != null && object.isEditableModeOn()) {
			showDeletePopup(object);
			commandManager.clearEditModeFromFigureExcept(object);
		} else {
			hideDeletePopup();
			commandManager.clearEditModeFromFigureIfOn();
		}

		invalidate();
	}

	public void undo() {
		hideDeletePopup();
		// The unfinished figure is dropped so it is not drawn over the undone state.
		currentDrawing = new DrawingObject() {
			private static final long serialVersionUID = 1L;
		};
		commandManager.undo();

		DrawingObject object = commandManager.getCurrFigureInUndoList();
		if (object != null && object.isEditableModeOn()) {
			showDeletePopup(object);
			commandManager.clearEditModeFromFigureExcept(object);
		} else {
			hideDeletePopup();
			commandManager.clearEditModeFromFigureIfOn();
		}

		invalidate();
	}

	public boolean hasMoreUndo() {
		return commandManager.hasMoreUndo();
	}

	public void showVirtualKeyboard(int vayttime, final FMSEditText ed) {
		// The keyboard is requested after vayttime milliseconds on a Timer thread.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null) {
					mgr.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, vayttime);
	}

	public void setSize(final int size) {
		currentSize = size;
	}

	public void setColor(final int color) {
		currentColor = color;
	}


	public void saveAnnotationsDrawings() {
		try {
			commandManager.clearEditModeFromFigureIfOn();
			hideDeletePopup();

			// An empty stack deletes the stored annotation files and the history instead of
			// writing an empty file; any exception is printed and not rethrown.
			if (commandManager.currentStackLength() != 0) {
				annotations.saveAnnotationsDrawings(commandManager,
						CommandManagersHistory.getInstance(mContext).getWidth(),
						CommandManagersHistory.getInstance(mContext).getHeight());
			} else {
				commandManager.cleanHistory();
				annotations.deleteFiles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cleanHistory() {
		commandManager.cleanHistory();
	}

	public void setKeyboardHidden(final boolean hidden) {
		// Acts only on the shown-to-hidden change: pending text is committed and the edit text is
		// hidden.
		if (!isKeyboardHidden && hidden) {
			if (currentDrawing instanceof DrawingText) {
				setToTextDrawingFromEditText();
			}
			invalidate();
			closeVirtualKeyboard();
			editText.setVisibility(View.INVISIBLE);
			Log.v("DrawingSurface", "setKeyboardHidden");
		}
		isKeyboardHidden = hidden;
	}

	private void setToTextDrawingFromEditText() {
		int currNameLenght = 0;

		Editable currName = editText.getText();
		if (currName != null) {
			currNameLenght = currName.toString().length();
		}
		// Empty input calls undoLastIfEmpty; otherwise a copy carrying the typed text is added as
		// a command, and the live figure, the stored input and the edit text are emptied so the
		// text is not drawn twice.
		if (currNameLenght == 0) {
			commandManager.undoLastIfEmpty();
		} else {
			(((DrawingText) currentDrawing))
					.setValue(CommandManagersHistory.getInstance(mContext)
							.getInputed());
			commandManager.addCommand(currentDrawing.getCopy(false));
			(((DrawingText) currentDrawing)).setValue("");
			CommandManagersHistory.getInstance(mContext).setInputed("");
			editText.setText("");
		}
		EditToolBarManager.getInstance(mContext).getEditToolBar()
				.updateUndoRedoBtns();
		// Input mode always ends here, whether or not text was added.
		CommandManagersHistory.getInstance(mContext).setInputModeOn(false, null);
	}

	/**
	 * Calculate the baseline y coordinate of the current text drawing so that
	 * its text is vertically centered in the bounds of the edittext, and set
	 * it on the drawing.
	 * 
	 * @return the calculated y coordinate
	 */
	private float calculateYcoordinate() {
		RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) editText
				.getLayoutParams();

		// Bounds of the edit text in page units, rebuilt from its margins by dividing by the zoom.
		Rect bounds = new Rect((int) ((ps.leftMargin) / mScaleFactor), (int) ((ps.topMargin) / mScaleFactor),
				(int) ((ps.leftMargin) / mScaleFactor)
						+ editText.getWidth(), (int) ((ps.topMargin) / mScaleFactor + Math.ceil(editText.getHeight() / mScaleFactor))
						);

		RectF textRect = new RectF(bounds);
		Paint pp = null;
		pp = ((DrawingText) currentDrawing).getPaint();
		// textRect.bottom is reused to hold the text height (descent minus ascent), not a
		// coordinate.
		textRect.bottom = pp.descent() - pp.ascent();
		// Centres the text vertically: bounds height 40 with ascent -24 and descent 6 gives height
		// 30, so top moves down 5 and the baseline is top + 24.
		textRect.top += (bounds.height() - textRect.bottom) / 2;
		((DrawingText) currentDrawing).setDrawingYCoordinate(textRect.top
				- pp.ascent());
		return textRect.top - pp.ascent();
	}

	/**
	 * Close virtual keyboard
	 */
	private void closeVirtualKeyboard() {
		InputMethodManager mgr = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not explicitly opened by the
			// user.
			mgr.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Initiate the command manager: take the saved one for this page or
	 * create and register a new one. 
	 * Create the drawing annotations.
	 * Initiate the static fields: colors.
	 * Clean commandManager and set its history stack from the loaded annotations
	 */
	public void loadHistory(final int pageNumber, final int width,
			final int height) {

		CommandManagersHistory commandHistorySaved = CommandManagersHistory
				.getInstance(mContext);
		this.pageNumber = pageNumber;

		// The surface size is recorded only while the stored first size is still 0.
		if (commandHistorySaved.getSurfaceFirstSize() == 0) {
			commandHistorySaved.setWidthHeight(width, height);
		}

		CommandManager savedCommandManager = commandHistorySaved
				.getCommandManager(this.pageNumber);
		// Reusing the page's manager from the singleton lets its state outlive this view; a new
		// manager is registered so the next load finds it.
		if (savedCommandManager != null) {
			commandManager = savedCommandManager;
		} else {
			commandManager = new CommandManager(this.pageNumber);
			commandHistorySaved.addCommandManager(commandManager,
					this.pageNumber);
		}

		this.annotations = new AnnotationMaster(EditToolBarManager.getInstance(mContext).getDocumentsFolderPath().getAbsolutePath(),
												this.pageNumber);

		DrawingObject.setAddPart(width, height);
		initialColorHightlightiong = Color.rgb(230, 158, 206);
		initialGeneralToolColor = Color.GREEN;

		// History and current figures are cleared, then the saved history stack is filled from the
		// annotations stored for this page.
		commandManager.cleanHistory();
		commandManager.cleanCurrent();

		commandManager.setSavedHistoryStack(annotations.getAnnotationDrawings(
				width, height));
	}

	public void destroy() {
		// Clears both the history and the current figures of the page's manager, which the
		// singleton still holds.
		commandManager.cleanHistory();
		commandManager.cleanCurrent();
	}
}
