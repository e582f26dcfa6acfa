/*
 * Builds a document screen's toolbar from the set of operations a handler requests, and connects
 * each toolbar button back to that handler. The TPDocumentToolbar constructor asks the handler for
 * its DocumentOperations and turns each one into a BarButtonItemManager that creates that
 * operation's buttons. It then sorts the managers by toolbarPriority and places their buttons to
 * the left or right of a flexible space before passing the list to the FMSToolbar. On click, each
 * button calls the matching method of the handler interface its manager was built with. The
 * favorite, bookmark and complete managers also change document state themselves, swap their icon,
 * record an analytics entry and show a message.
 */
package com.zalnolin.touchpoint.bll

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSBarButtonItem
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener
import com.zalnolin.fmslib.ui.FMSToolbar
import com.zalnolin.touchpoint.R
import com.zalnolin.touchpoint.model.TPCategory
import com.zalnolin.touchpoint.model.documents.TPDocument

/**
 * All the work happens in the constructor. The toolbar is filled once, from the operations the
 * handler reports at that moment, and nothing here rebuilds it later. The handler must implement
 * every specific handler interface whose operation it lists, because
 * barButtonItemManagerForOperation casts it. For example, listing share on a handler that is not a
 * ToolbarShareHandler throws ClassCastException.
 */
open class TPDocumentToolbar constructor(context: Context, private var toolBarView: FMSToolbar, private var actionHandler: ToolbarActionHandler) {
    /**
     * Protected so subclasses can reach the same context the buttons were created with.
     */
    protected var context: Context

    init {
        // This must run before the managers are created below, since
        // barButtonItemManagerForOperation passes this.context to each of them.
        this.context = context

        val leftBarButtonItems = ArrayList<FMSBarButtonItem>()
        val rightBarButtonItems = ArrayList<FMSBarButtonItem>()

        // Create the button manager for each requested operation
        val managers = ArrayList<BarButtonItemManager>()
        // DocumentOperations is backed by a HashSet, so this loop sees each operation once but in
        // no fixed order; the sort below supplies the order.
        for (documentOperation in actionHandler.documentOperations) {
            managers.add(barButtonItemManagerForOperation(documentOperation, actionHandler))
        }

        // Now assemble the toolbar in order
        val foundItems = managers.sortedWith({ op1, op2 -> (op1.operation.toolbarPriority - op2.operation.toolbarPriority) })
        for (manager in foundItems) {
            // Only right is tested, so an operation whose location is left, or any, lands on the
            // left side. A manager may add several buttons, kept in the order it created them.
            if (manager.operation.toolbarLocation == DocumentOperationToolbarLocation.right) {
                rightBarButtonItems.addAll(manager.toolbarButtons)
            } else {
                leftBarButtonItems.addAll(manager.toolbarButtons)
            }
        }

        val finalButtons = ArrayList<FMSBarButtonItem>()
        finalButtons.addAll(leftBarButtonItems)

        // The flexible space separates the two groups, so left buttons sit at the start of the
        // toolbar and right buttons at the end. It is added even when one side is empty.
        finalButtons.add(FMSBarButtonItem.newFlexibleSpaceItem(this.context))

        finalButtons.addAll(rightBarButtonItems)

        // And give the toolbar the set of buttons
        toolBarView.setItems(finalButtons)
    }

    /**
     * Maps each operation to its manager class. The managers for like, favorite, bookmark and
     * logout accept the plain ToolbarActionHandler. The others need a specific handler interface
     * and get it through an as cast, which throws ClassCastException at runtime if the handler
     * does not implement that interface.
     */
    private fun barButtonItemManagerForOperation(op: DocumentOperation, actionHandler: ToolbarActionHandler): BarButtonItemManager {
        when (op) {
            DocumentOperation.componentReturnToHome -> return ComponentReturnToHomeBarButtonManager(this.context, actionHandler as ToolbarComponentReturnToHomeHandler)
            DocumentOperation.like -> return LikeUnlikeBarButtonManager(this.context, actionHandler)
            DocumentOperation.navigate -> return NavigateBarButtonManager(this.context, actionHandler as ToolbarNavigationHandler)
            DocumentOperation.rate -> return RateBarButtonManager(this.context, actionHandler as ToolbarRateHandler)
            DocumentOperation.annotate -> return AnnotateBarButtonManager(this.context, actionHandler as ToolbarAnnotationHandler)
            DocumentOperation.share -> return ShareBarButtonManager(this.context, actionHandler as ToolbarShareHandler)
            DocumentOperation.favorite -> return FavoriteBarButtonManager(this.context, actionHandler)
            DocumentOperation.bookmark -> return BookmarkBarButtonManager(this.context, actionHandler)
            DocumentOperation.downloadContent -> return DownloadContentBarButtonManager(this.context, actionHandler as ToolbarLocalContentHandler)
            DocumentOperation.logout -> return LogoutBarButtonManager(this.context, actionHandler)
            DocumentOperation.gotopages -> return GoToPageBarButtonManager(this.context, actionHandler as ToolbarGoToPageHandler)
            DocumentOperation.completeDocument -> return CompleteDocumentBarButtonManager(this.context, actionHandler as CompleteDocumentHandler)
        }
    }

    // Definition of where each toolbar button is located and its priority:
    // the lower the number, the further left it appears on its side of the toolbar
    enum class DocumentOperation constructor(private val value: Int) {
        componentReturnToHome(0x1),
        like(0x2),
        navigate(0x4),
        rate(0x8),
        annotate(0x10),
        share(0x20),
        favorite(0x40), bookmark(0x80), downloadContent(0x100), logout(0x200),
        gotopages(0x800), completeDocument(0x1000);

        /**
         * Every operation has its own priority, so the sort in init never has to break a tie. Note
         * that gotopages (2) sits right after componentReturnToHome (1) even though it is declared
         * near the end of the enum.
         */
        val toolbarPriority: Int
            get() {
                when (this) {
                    componentReturnToHome -> return 1

                    gotopages -> return 2

                    like -> return 3
                    navigate -> return 4
                    rate -> return 5

                    annotate -> return 7
                    share -> return 8
                    favorite -> return 9
                    bookmark -> return 10
                    downloadContent -> return 11
                    logout -> return 12
                    completeDocument -> return 13
                    else -> return 999
                }
            }

        /**
         * Decides which side of the flexible space a button goes on; this getter returns only left
         * or right, never any.
         */
        val toolbarLocation: DocumentOperationToolbarLocation
            get() {
                when (this) {
                    componentReturnToHome, like, navigate,
                    gotopages, completeDocument ->
                        return DocumentOperationToolbarLocation.left

                    annotate, rate, share, favorite, bookmark ->
                        return DocumentOperationToolbarLocation.right

                    downloadContent, logout ->
                        return DocumentOperationToolbarLocation.right
                }
            }

        companion object {
            /**
             * Built anew on every read: all twelve operations, listed out by hand, are returned in
             * ascending toolbarPriority order, so gotopages comes second and completeDocument
             * last.
             */
            val allOperations: Array<DocumentOperation>
                get() = arrayOf(componentReturnToHome, like, navigate,gotopages,
                        annotate, rate, share, favorite, bookmark, downloadContent, logout, completeDocument).sortedWith({ op1, op2 -> (op1.toolbarPriority - op2.toolbarPriority) }).toTypedArray()
        }
    }

    /**
     * A mutable set of requested operations whose add and remove each return this, allowing chains
     * such as DocumentOperations().add(share).add(rate). Adding an operation twice keeps one
     * entry, and removing one that is absent does nothing. Iteration follows the HashSet's order,
     * not insertion order.
     */
    class DocumentOperations {
        private val operations = HashSet<DocumentOperation>()

        fun add(operation: DocumentOperation): DocumentOperations {
            operations.add(operation)
            return this
        }

        fun remove(operation: DocumentOperation): DocumentOperations {
            operations.remove(operation)
            return this
        }

        /**
         * The operator iterator lets a DocumentOperations be used directly in a for loop, as the
         * toolbar init does. The iterator is the set's own, so calling its remove changes this
         * set.
         */
        operator fun iterator(): MutableIterator<DocumentOperation> {
            return operations.iterator()
        }
    }

    enum class DocumentOperationToolbarLocation {
        left,
        right,
        any
    }

    // Handlers for specific actions -- called back when a specific operation needs to be handled
    interface ToolbarActionHandler {
        /**
         * Read only once, while the toolbar is constructed, so later changes to this set do not
         * change the buttons shown.
         */
        val documentOperations: DocumentOperations
        /**
         * The favorite, bookmark and complete managers read this at construction to choose their
         * first icon, and again on each click to change the document.
         */
        val document: TPDocument
    }

    interface ToolbarComponentReturnToHomeHandler : ToolbarActionHandler {
        fun componentReturnToHome(sender: Any)
    }

    interface ToolbarRateHandler : ToolbarActionHandler {
        fun rate(sender: Any)
    }

    interface ToolbarQuizHandler : ToolbarActionHandler {
        fun quiz(sender: Any)
    }

    /**
     * Receives the navigation buttons as NavigateBarButtonManager creates them, so the holder ends
     * up referencing the same button objects shown in the toolbar.
     */
    interface HasNavigationButtons {
        var nextButton: FMSBarButtonItem
        var prevButton: FMSBarButtonItem
        /**
         * Nullable because the refresh button is created only when
         * shouldNavigationActionsIncludeRefresh returns true.
         */
        var reloadButton: FMSBarButtonItem?
    }

    interface ToolbarNavigationHandler : ToolbarActionHandler {
        /**
         * When this is null, the navigation buttons are still created and shown; they are just not
         * handed to any holder.
         */
        val navigationObject: HasNavigationButtons?

        fun shouldNavigationActionsIncludeRefresh(): Boolean

        fun navigatePrev(sender: Any)
        fun navigateNext(sender: Any)
        fun navigateRefresh(sender: Any)
    }

    interface ToolbarAnnotationHandler : ToolbarActionHandler {
        fun toggleAnnotationEditing(sender: Any)
    }

    interface ToolbarLocalContentHandler : ToolbarActionHandler {
        /**
         * Called once, with the newly made button as sender, before that button is added to the
         * toolbar; toggleContentLocation is called on each later click.
         */
        fun initContentLocation(sender: Any)

        fun toggleContentLocation(sender: Any)
    }

    interface ToolbarGoToPageHandler : ToolbarActionHandler {
        fun toggleGoToPageVisibility(sender: Any)
    }

    interface ToolbarShareHandler : ToolbarActionHandler {
        fun presentShareOptions(sender: Any)
    }

    interface CompleteDocumentHandler : ToolbarActionHandler {
        fun toggleComplete(sender: Any)
    }

    /**
     * Each manager owns the buttons for one operation. The default toolbarButtons is empty, so a
     * manager that does not override it contributes no buttons.
     */
    interface BarButtonItemManager {
        val actionHandler: ToolbarActionHandler
        val operation: DocumentOperation
        val context: Context

        val toolbarButtons: Array<FMSBarButtonItem>
            get() {
                return arrayOf()
            }
    }

    /**
     * This is the pattern most managers below share. The init block builds the buttons into
     * _toolbarButtons, toolbarButtons returns a fresh array copy of that list on each read, and
     * actionHandler exposes the typed handler as the base type.
     */
    class RateBarButtonManager(override val context: Context, val rateHandler: ToolbarRateHandler) : BarButtonItemManager
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.rate

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = rateHandler

        init {
            val v = context.resources.getDrawable(R.drawable.tool_rate, null)

            // The view that was clicked is passed through to the handler as sender.
            this._toolbarButtons.add(FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    rateHandler.rate(it)
                }
            }))
        }
    }

    class ShareBarButtonManager(override val context: Context, val shareHandler: ToolbarShareHandler) : BarButtonItemManager
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.share

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = shareHandler

        init {
            val v = context.resources.getDrawable(R.drawable.fpa_tool_share, null)

            this._toolbarButtons.add(FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    shareHandler.presentShareOptions(it)
                }
            }))
        }
    }

    class NavigateBarButtonManager(override val context: Context, val navigationHandler: ToolbarNavigationHandler) : BarButtonItemManager
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.navigate

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = navigationHandler

        // Creates back, next and, optionally, refresh in that order, which is also their
        // left-to-right order within the navigate slot.
        init {
            var v = context.resources.getDrawable(R.drawable.fpe_back_arr, null)
            val backItem = FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    navigationHandler.navigatePrev(it)
                }
            })

            this._toolbarButtons.add(backItem)
            // navigationObject is read again before each assignment rather than once, so each
            // button goes to whatever holder the handler returns at that point.
            val prevHandler = navigationHandler.navigationObject
            if (prevHandler != null) {
                prevHandler.prevButton = backItem
            }

            v = context.resources.getDrawable(R.drawable.fpe_next_arr, null)
            val fwdItem = FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    navigationHandler.navigateNext(it)
                }
            })

            this._toolbarButtons.add(fwdItem)
            val nextHandler = navigationHandler.navigationObject
            if (nextHandler != null) {
                nextHandler.nextButton = fwdItem
            }

            // Asked once, at construction, so the answer fixes whether a refresh button exists for
            // as long as this toolbar lives.
            if (navigationHandler.shouldNavigationActionsIncludeRefresh()) {
                v = context.resources.getDrawable(R.drawable.fpe_web_tool_refresh, null)
                val refreshItem = FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                    override fun doClick(it: View) {
                        navigationHandler.navigateRefresh(it)
                    }
                })

                this._toolbarButtons.add(refreshItem)
                val handler = navigationHandler.navigationObject
                if (handler != null) {
                    handler.reloadButton = refreshItem
                }
            }
        }
    }

    class ComponentReturnToHomeBarButtonManager(override val context: Context, val componentReturnToHomeHandler: ToolbarComponentReturnToHomeHandler) : BarButtonItemManager
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.componentReturnToHome

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = componentReturnToHomeHandler

        init {
            val imageToUse = context.resources.getDrawable(R.drawable.fpa_library, null)

            this._toolbarButtons.add(FMSBarButtonItem(context, imageToUse, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    componentReturnToHomeHandler.componentReturnToHome(it)
                }
            }))
        }
    }

    /**
     * Takes the plain ToolbarActionHandler, so building it needs no cast.
     */
    class LikeUnlikeBarButtonManager(override val context: Context, override val actionHandler: ToolbarActionHandler) : BarButtonItemManager
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        init {

            val iv = context.resources.getDrawable(R.drawable.tool_like, null)

            this._toolbarButtons.add(FMSBarButtonItem(context, iv, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    likeUnlike()
                }
            }))
        }

        override val operation: DocumentOperation
            get() = DocumentOperation.like

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        fun likeUnlike() {

        }
    }

    /**
     * A single button that asks the handler to toggle annotation editing on each click; it sits on
     * the right side with priority 7.
     */
    class AnnotateBarButtonManager(override val context: Context, val annotationHandler: ToolbarAnnotationHandler) : BarButtonItemManager {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.annotate

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = annotationHandler

        init {
            val v = context.resources.getDrawable(R.drawable.fpe_fpa_jreader_edit, null)

            this._toolbarButtons.add(FMSBarButtonItem(context, v, object: FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    annotationHandler.toggleAnnotationEditing(it)
                } }))
        }
    }

    /**
     * Common supertype for the favorite and bookmark managers; it declares nothing beyond the
     * context and handler that BarButtonItemManager requires.
     */
    abstract class FavoriteOrBookmarkBarButtonManager(override val context: Context, override val actionHandler: ToolbarActionHandler) : BarButtonItemManager


    class FavoriteBarButtonManager(override val context: Context, override val actionHandler: ToolbarActionHandler) : FavoriteOrBookmarkBarButtonManager(context, actionHandler) {

        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.favorite

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        /**
         * Flips the saved state through the saved category: the category is removed when
         * document.isSaved is true and added otherwise. Index 0 relies on init having added
         * exactly one button. After the change, it records an analytics entry keyed by the
         * document identifier and shows a one-button alert whose OK action has no callback.
         */
        fun toggleFavorite() {
            val document = actionHandler.document
            val resourceId: Int
            val action: String
            if (document.isSaved) {
                document.removeCategory(TPCategory.savedCategory())
                action = "unsaved document"
                resourceId = R.string.touchpoint_removed_articles_description
                // The filled star is shown after unsaving and the outline star after saving,
                // matching the rule init uses for the first icon.
                _toolbarButtons[0].setDrawable(context.getDrawable(R.drawable.forstudent_star_white))
            } else {
                document.addCategory(TPCategory.savedCategory())
                action = "saved document"
                resourceId = R.string.touchpoint_add_saved_articles_description
                _toolbarButtons[0].setDrawable(context.getDrawable(R.drawable.forstudent_star_white_outline))
            }

            val analyticData = LinkedHashMap<String, String>()
            analyticData["identifier"] = document.identifier()
            FMSAnalyticsManager.addEntry(action, analyticData)

            val alert = FMSAlertController(context, null, context.getString(resourceId), FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert)
            alert.addAction(FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null))
            alert.show()
        }


        init {
            // The initial icon follows the saved state as toggleFavorite sets it: the outline star
            // when saved, the filled star otherwise.
            val v = context.resources.getDrawable(if (actionHandler.document.isSaved) R.drawable.forstudent_star_white_outline else R.drawable.forstudent_star_white, null)

            this._toolbarButtons.add(FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    toggleFavorite()
                }
            }))
        }
    }

    class BookmarkBarButtonManager(override val context: Context, override val actionHandler: ToolbarActionHandler) : FavoriteOrBookmarkBarButtonManager(context, actionHandler)
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.bookmark

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        /**
         * Reads document.isSaved to decide the direction: when true the bookmark is removed from
         * the document's library, otherwise one is added. The icon then offers the opposite
         * action, remove just after bookmarking and add just after unbookmarking. The message goes
         * through DialogHelper rather than an FMSAlertController.
         */
        fun toggleBookmark() {
            val document = actionHandler.document
            val resourceId: Int
            val action: String
            if (document.isSaved) {
                document.library().removeBookmarkForDocument(document)
                action = "unsaved document"
                resourceId = R.string.touchpoint_remove_from_bookmarks_description
                _toolbarButtons[0].setDrawable(context.getDrawable(R.drawable.fms_bookmark_add))
            } else {
                document.library().addBookmarkForDocument(document)
                action = "saved document"
                resourceId = R.string.touchpoint_save_to_bookmarks_description
                _toolbarButtons[0].setDrawable(context.getDrawable(R.drawable.fms_bookmark_remove))
            }

            val analyticData = LinkedHashMap<String, String>()
            analyticData["identifier"] = document.identifier()
            FMSAnalyticsManager.addEntry(action, analyticData)

            DialogHelper.showMessageWindow(context, null, context.getString(resourceId))
        }

        init {
            // The first icon follows the same rule as toggleBookmark: the remove icon when saved,
            // the add icon otherwise.
            val v: Drawable?
            if (actionHandler.document.isSaved) {
                v = context.getDrawable(R.drawable.fms_bookmark_remove)
            } else {
                v = context.getDrawable(R.drawable.fms_bookmark_add)
            }

            this._toolbarButtons.add(FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    toggleBookmark()
                }
            }))

        }
    }

    class DownloadContentBarButtonManager(override val context: Context, val localContentHandler: ToolbarLocalContentHandler) : BarButtonItemManager
    {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.downloadContent

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = localContentHandler

        init {
            val v = context.getDrawable(R.drawable.tool_download_content)

            val barItem = FMSBarButtonItem(context, v, object : FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    localContentHandler.toggleContentLocation(it)
                }
            })
            // The handler receives the button before it joins the toolbar, and initContentLocation
            // gets the same object that is later shown and clicked.
            localContentHandler.initContentLocation(barItem)
            this._toolbarButtons.add(barItem )
        }
    }

    /**
     * Overrides only operation, so toolbarButtons stays the interface default and a requested
     * logout contributes no buttons to either side.
     */
    class LogoutBarButtonManager(override val context: Context, override val actionHandler: ToolbarActionHandler) : BarButtonItemManager
    {
        override val operation: DocumentOperation
            get() = DocumentOperation.logout
    }

    /**
     * Placed second on the left (priority 2), right after return-to-home; each click asks the
     * handler to toggle go-to-page visibility.
     */
    class GoToPageBarButtonManager(override val context: Context, val goToPageHandler: ToolbarGoToPageHandler) : BarButtonItemManager {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.gotopages

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        override val actionHandler: ToolbarActionHandler
            get() = goToPageHandler

        init {
            val v = context.getDrawable(R.drawable.jreader_tool_thumbnails)

            this._toolbarButtons.add(FMSBarButtonItem(context, v, object: FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    goToPageHandler.toggleGoToPageVisibility(it)
                }
            }) )
        }
    }

    /**
     * actionHandler is declared directly as CompleteDocumentHandler, overriding the base property
     * with that narrower type.
     */
    class CompleteDocumentBarButtonManager(override val context: Context, override val actionHandler: CompleteDocumentHandler) : BarButtonItemManager {
        private val _toolbarButtons = ArrayList<FMSBarButtonItem>()
        override val operation: DocumentOperation
            get() = DocumentOperation.completeDocument

        override val toolbarButtons: Array<FMSBarButtonItem>
            get() = _toolbarButtons.toTypedArray()

        /**
         * Flips document.isCompleted and then shows the state now in effect through the icon and
         * message. Example: a document with isCompleted false becomes true, its icon becomes
         * tp_document_complete, and "set document complete" is logged with its identifier. Index 0
         * is the single button init created.
         */
        fun completeDocument() {
            val document = actionHandler.document
            val resourceId: Int
            val action: String
            if (document.isCompleted) {
                document.isCompleted = false
                action = "set document incomplete"
                resourceId = R.string.touchpoint_document_uncompleted_description
                _toolbarButtons[0].setDrawable(context.getDrawable(R.drawable.tp_document_incomplete))
            } else {
                document.isCompleted = true
                action = "set document complete"
                resourceId = R.string.touchpoint_document_completed_description
                _toolbarButtons[0].setDrawable(context.getDrawable(R.drawable.tp_document_complete))
            }

            val analyticData = LinkedHashMap<String, String>()
            analyticData["identifier"] = document.identifier()
            FMSAnalyticsManager.addEntry(action, analyticData)

            DialogHelper.showMessageWindow(context, null, context.getString(resourceId))
        }

        init {
            val  v: Drawable?
            if (actionHandler.document.isCompleted ) {
                v = context.getDrawable(R.drawable.tp_document_complete)
            } else {
                v = context.getDrawable(R.drawable.tp_document_incomplete)
            }

            this._toolbarButtons.add(FMSBarButtonItem(context, v, object:FMSDebouncingOnClickListener() {
                override fun doClick(it: View) {
                    completeDocument()
                }
            }) )
        }
    }
}
