/*
 * Builds a dialog from a fixed layout that shows an optional title, message and custom view above
 * a row or column of action buttons. The constructors fill or hide the title and message and hide
 * both button containers, and addAction records each action and links it back to this controller.
 * show() attaches the custom view, calls updateButtonStates to pick a layout from the style and
 * action count and bind actions to buttons, then displays the dialog. A later enabled-state change
 * on an action re-runs the same binding through actionDidChangeState. Tapping an enabled button
 * runs its action's handler and then dismisses the dialog.
 */
package com.zalnolin.fmslib.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSDevice
import com.zalnolin.fmslib.R

/**
 * A customizable version of Android's [android.app.AlertDialog]. It also has a built-in
 * [FMSAlertControllerStyle.FMSAlertControllerStyleAlert] for mimicking iOS's AlertView. The dialog std layout is based on
 * 'fms_ios_styled_dialog_layout.xml' which can be changed to achieve custom style.
 *
 * <pre>
 * FMSAlertController alertController = new FMSAlertController(context, R.string.test_dialog_title, R.string.test_dialog_message, null, FMSAlertControllerStyleAlert);
 * alertController.addAction(new FMSAlertAction(android.R.string.ok, FMSAlertActionStyleDefault, null));
 * alertController.addAction(new FMSAlertAction(android.R.string.cancel, FMSAlertActionStyleCancel, null));
 * alertController.show();
 * </pre>
 */
class FMSAlertController constructor(context: Context, title: String?, message: CharSequence?, private var customView: View?, private var preferredStyle: FMSAlertControllerStyle) : Dialog(context, R.style.FMSDialogStyleWhite) {
    /**
     * Chooses placement and button arrangement; the bottom sheet also pins the window to the
     * screen bottom and lets outside touches cancel it.
     */
    enum class FMSAlertControllerStyle {
        /**
         * Acts like an action sheet popup.
         */
        FMSAlertControllerStyleActionSheet,
        /**
         * Similar to iOS's popup action sheet, but this is a bottom popup action sheet
         */
        FMSAlertControllerStyleBottomActionSheet,
        /**
         * Acts like an iOS alert view popup.
         */
        FMSAlertControllerStyleAlert
    }

    /**
     * Resolves both strings through the given context before delegating to the primary
     * constructor.
     */
    constructor(context: Context, titleResource: Int, messageResource: Int, customView: View?, preferredStyle: FMSAlertControllerStyle) : this(context, context.resources.getString(titleResource), context.resources.getString(messageResource), customView, preferredStyle)
    constructor(context: Context, titleResource: Int, messageResource: Int, preferredStyle: FMSAlertControllerStyle) : this(context, titleResource, messageResource, null, preferredStyle)
    /**
     * Passes an empty message, which the init block treats as absent and hides.
     */
    constructor(context: Context, title: String?, customView: View, preferredStyle: FMSAlertControllerStyle) : this(context, title, "", customView, preferredStyle)
    constructor(context: Context, title: String?, message: CharSequence?, preferredStyle: FMSAlertControllerStyle): this(context, title, message, null, preferredStyle)

    /**
     * Kept in insertion order; index i is bound to button slot i when buttons are laid out.
     */
    private val actions = ArrayList<FMSAlertAction>()
    internal var title: String? = null
    internal var message: CharSequence? = null

    /**
     * Runs for every constructor, since each secondary one delegates to the primary; both button
     * containers start hidden so only the one chosen later in updateButtonStates becomes visible.
     */
    init {
        this.title = title
        this.message = message

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layout = R.layout.fms_ios_styled_dialog_layout
        setContentView(layout)

        val horizontalBtnContainer = findViewById<View>(R.id.horizontalBtnContainer)
        horizontalBtnContainer.visibility = View.GONE

        val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)
        verticalBtnContainer.visibility = View.GONE

        val titleTv = findViewById<View>(R.id.tv_title) as TextView
        // TextUtils.isEmpty is true for null as well as an empty string, so either one hides the
        // title.
        if (!TextUtils.isEmpty(this.title)) {
            titleTv.text = this.title
        } else {
            titleTv.visibility = View.GONE
        }

        val messageTv = findViewById<View>(R.id.tv_message) as TextView
        if (!TextUtils.isEmpty(this.message)) {
            messageTv.text = this.message
            // With no title, the message takes the title's text size and uses its left margin as
            // margin and padding on all four sides, e.g. a 20px left margin becomes 20px on every
            // edge.
            if (titleTv.visibility == View.GONE) {
                val params = messageTv.layoutParams as LinearLayout.LayoutParams
                val margin = params.leftMargin
                params.setMargins(margin, margin, margin, margin)
                messageTv.layoutParams = params
                messageTv.setPadding(margin, margin, margin, margin)
                messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().resources.getDimension(R.dimen.fmsAlertControllerTitleTextSize))
            }
        } else {
            messageTv.visibility = View.GONE
        }
    }

    /**
     * Add an action to this alert controller. The action is added to the end of the current action list.
     *
     * @param action
     */
    fun addAction(action: FMSAlertAction) {
        // The back-link lets a later isEnabled change on the action trigger a redraw here; adding
        // an action after show() does not redraw by itself.
        actions.add(action)
        action.alertController = this
    }

    /**
     * Called from FMSAlertAction's isEnabled setter; rebinds every button so listeners and colours
     * match each action's current state.
     */
    fun actionDidChangeState() {
        updateButtonStates()
    }

    /**
     * Binds one action to one button: text, colour by style, and a tag holding the action that the
     * click listener reads back.
     */
    private fun setButtonStateForAction(button: Button, action: FMSAlertAction) {
        button.text = action.title
        button.tag = action

        if (action.style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive) {
            button.setTextColor(ContextCompat.getColor(FMSApplication.getInstance(), R.color.fmsDestructiveDialogBtnColor))
        } else if (action.style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
            button.setTextColor(ContextCompat.getColor(FMSApplication.getInstance(), R.color.fmsCancelDialogBtnColor))
            button.setTypeface(null, Typeface.BOLD)
        } else {
            button.setTextColor(ContextCompat.getColor(FMSApplication.getInstance(), R.color.fmsDefaultDialogBtnColor))
        }

        // The listener runs the handler first and dismisses afterwards, so the dialog closes even
        // when the handler is null.
        if (action.isEnabled) {
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val action = v.tag as FMSAlertAction
                    if (action.handler != null) {
                        action.handler.handler(action)
                    }
                    this@FMSAlertController.dismiss()
                }
            })
        } else {
            button.setOnClickListener(null)
            // Set after the style colour so it overrides it; with no listener, tapping a disabled
            // button does nothing and the dialog stays open.
            button.setTextColor(0x50979797)
        }
    }

    /**
     * Bottom sheet for FMSAlertControllerStyleBottomActionSheet, a horizontal pair for
     * FMSAlertControllerStyleAlert with exactly two actions, otherwise a vertical list of up to
     * four buttons; actions beyond a layout's slots are not shown.
     */
    private fun updateButtonStates() {
        if (preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet) {
            // More than five actions are unsupported.
            val maxActions = 5

            // Place Dialog at bottom position of screen
            val window = window
            // The smart cast also skips positioning when the dialog has no window.
            if (window is Window) {
                val wlp = window.attributes
                wlp.gravity = Gravity.BOTTOM
                window.attributes = wlp
            }

            // Here are the views we care about for a traditional version of the dialog.
            val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)
            val mainLinearLayout = findViewById<View>(R.id.main_linear_layout)
            val mainFrameLayout = findViewById<View>(R.id.main_layout)
            val displayMetrics = context.resources.displayMetrics
            // Stretches the outer layout to the full screen width in pixels, then lets the inner
            // layout fill it with 15dp margins at each side.
            val layoutParams = mainFrameLayout.layoutParams
            layoutParams.width = displayMetrics.widthPixels
            mainFrameLayout.layoutParams = layoutParams

            val mainLinearLayoutLp = mainLinearLayout.layoutParams as RelativeLayout.LayoutParams
            mainLinearLayoutLp.width = RelativeLayout.LayoutParams.MATCH_PARENT
            mainLinearLayoutLp.marginEnd = FMSDevice.dpToPx(context, 15f)
            mainLinearLayoutLp.marginStart = FMSDevice.dpToPx(context, 15f)
            mainLinearLayout.layoutParams = mainLinearLayoutLp

            // These arrays are local, so swapping a slot below only affects this call; separator
            // slots 0 and 4 are null, so the first and last buttons never show a separator.
            val buttons = arrayOf(findViewById<View>(R.id.button_0) as Button, findViewById<View>(R.id.button_1) as Button, findViewById<View>(R.id.button_2) as Button, findViewById<View>(R.id.button_3) as Button, findViewById<View>(R.id.button_4) as Button)
            val separators = arrayOf<View?>(null, findViewById(R.id.separator1), findViewById(R.id.separator2), findViewById(R.id.separator3), null)
            // For example, 7 actions give count 5, and actions 5 and 6 are skipped.
            val count = if (actions.size <= maxActions) actions.size else maxActions
            for (i in 0 until count) {
                if (i == count - 1) {
                    // Example: three actions ending in cancel bind action 0 to button_0, action 1
                    // to button_1 with separator1, and action 2 to button_4 with 15dp above and
                    // below it.
                    if (actions[i].style === FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
                        // A trailing cancel action is shown in the last button slot,
                        // set apart by extra margins.
                        buttons[i] = buttons[buttons.size - 1]
                        separators[i] = null
                        val btnParams = buttons[i].layoutParams as LinearLayout.LayoutParams
                        btnParams.bottomMargin = FMSDevice.dpToPx(context, 15f)
                        btnParams.topMargin = FMSDevice.dpToPx(context, 15f)
                        buttons[i].layoutParams = btnParams
                    } else {
                        // A non-cancel last action gets no spacing of its own; the whole button
                        // column gets a 15dp bottom margin instead.
                        val btnParam = verticalBtnContainer.layoutParams as LinearLayout.LayoutParams
                        btnParam.bottomMargin = FMSDevice.dpToPx(context, 15f)
                        verticalBtnContainer.layoutParams = btnParam
                    }
                }

                val b = buttons[i]
                val s = separators[i]
                val action = actions[i]
                setButtonStateForAction(b, action)

                b.visibility = View.VISIBLE
                if (s != null) {
                    s.visibility = View.VISIBLE
                }
            }

            // Outside touches cancel the sheet, and the cancel listener set in show() then
            // dismisses it.
            setCanceledOnTouchOutside(true)
            verticalBtnContainer.visibility = View.VISIBLE
            // The buttons sit on the styled background while the surrounding linear layout is made
            // transparent.
            verticalBtnContainer.background = ContextCompat.getDrawable(context, R.drawable.fms_ios_styled_dialog_bg)
            mainLinearLayout.setBackgroundResource(android.R.color.transparent)
        } else if (preferredStyle != FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet && actions.size == 2) {
            // Let's check to make sure there are two actions or else
            // abort to treat this like the vertical case.

            // Here we setup the two buttons.
            val buttons = arrayOf(findViewById<View>(R.id.button_0_horizontal) as Button, findViewById<View>(R.id.button_1_horizontal) as Button)
            // Action 0 goes to the first horizontal button and action 1 to the second.
            for (i in buttons.indices) {
                val b = buttons[i]
                val action = actions[i]
                setButtonStateForAction(b, action)
            }
            // Touches outside the alert do not dismiss it.
            setCanceledOnTouchOutside(false)

            val horizontalBtnContainer = findViewById<View>(R.id.horizontalBtnContainer)
            horizontalBtnContainer.visibility = View.VISIBLE

            // Shown here, but show() hides it again when there is no title, message or custom
            // view, because that check runs after this method.
            val separator0 = findViewById<View>(R.id.separator0) as View
            separator0.visibility = View.VISIBLE
        } else {
            // Here are the views we care about for a traditional version of the dialog.
            val buttons = arrayOf(findViewById<View>(R.id.button_0) as Button, findViewById<View>(R.id.button_1) as Button, findViewById<View>(R.id.button_2) as Button, findViewById<View>(R.id.button_3) as Button)

            // Button i shares its index with separator i, so separator0 accompanies the first
            // button.
            val separators = arrayOf(findViewById<View>(R.id.separator0), findViewById<View>(R.id.separator1), findViewById<View>(R.id.separator2), findViewById<View>(R.id.separator3))

            for (i in buttons.indices) {
                // With no actions the loop exits at once and the vertical container is shown
                // empty; three actions fill buttons 0 to 2 and stop at i = 3.
                if (i == actions.size) {
                    // Fewer actions than buttons.
                    break
                }

                val b = buttons[i]
                val s = separators[i]
                val action = actions[i]

                setButtonStateForAction(b, action)

                b.visibility = View.VISIBLE
                s.visibility = View.VISIBLE
            }
            // Only the plain action sheet cancels on outside touch; other styles stay open until a
            // button is pressed.
            setCanceledOnTouchOutside(preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet)
            val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)
            verticalBtnContainer.visibility = View.VISIBLE
        }
    }

    /**
     * The custom view and button binding must be set up before super.show(); calling show() again
     * repeats the binding with the current actions.
     */
    override fun show() {
        if (customView != null) {
            // The custom view is added only once, so showing the same controller again reuses it
            // in the container.
            findViewById<View>(R.id.custom_view_container).visibility = View.VISIBLE
            val customViewContainer = findViewById<View>(R.id.custom_view_container) as ViewGroup
            // A View can have only one parent, so adding it a second time would make addView
            // throw.
            if (customView!!.parent !== customViewContainer) {
                customViewContainer.addView(customView)
            }
        }

        updateButtonStates()

        // Cancellation, from an outside touch where that is enabled, simply dismisses the dialog.
        setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                dismiss()
            }
        })

        // If we have no custom view, no message and no title, hide the top separator.
        if (customView == null && (message == null || message!!.isEmpty()) && (title == null || title!!.isEmpty())) {
            val separator0 = findViewById<View>(R.id.separator0) as View
            separator0.visibility = View.GONE
        }

        super.show()
    }

    override fun onBackPressed() {
        // Back presses are ignored.
    }
}
