/*
 * Handles downloading and removing an asset's local copy from a document fragment, and keeps one
 * toolbar button's icon and enabled state in step with it. The isDownloadProcessing flag is shared
 * by all three methods: downloadDocument sets it before starting an asynchronous download, the
 * completion and failure callbacks clear it on the UI thread, and every path ends by calling
 * setDownloadStateButtons, which reads it. The downloaded-audio category is added when a download
 * starts and removed when the download fails or the file is deleted.
 */
package com.zalnolin.touchpoint.fragments

import android.os.Handler
import android.os.Message
import android.os.StatFs
import com.zalnolin.fmslib.FMSDownloadManager
import com.zalnolin.fmslib.FMSFile
import com.zalnolin.fmslib.FMSRunnableExceptionHandler
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionHandler
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
import com.zalnolin.fmslib.ui.FMSBarButtonItem
import com.zalnolin.touchpoint.R
import com.zalnolin.touchpoint.bll.DialogHelper
import com.zalnolin.touchpoint.model.TPAsset
import com.zalnolin.touchpoint.model.TPCategory
import java.io.File
import java.net.SocketException

open class TPAVDocumentFragment : TPDocumentFragment() {
    /**
     * True only between the start of a download and its completion or failure callback; the
     * private setter leaves subclasses able only to read it.
     */
    var isDownloadProcessing = false
        private set

    protected fun downloadDocument(asset: TPAsset?, button: FMSBarButtonItem) {

        if (asset == null) return

        // Calculate available disk file storage
        var freeBytes = 0L
        var totalRequiredBytes = 0L
        // StatFs measures the volume holding the library's document location. For example, a 500
        // MB asset with 200 MB free produces a message showing 500 MB required, 200 MB free and
        // 300 MB short, and the method returns before any state changes.
        val fs = StatFs(asset.library().documentLocation().path)
        freeBytes = fs.availableBytes
        totalRequiredBytes = asset.size()
        if (totalRequiredBytes > freeBytes) {
            val errorMsg = String.format(
                getString(R.string.touchpoint_error_storage_full),
                FMSUtils.humanReadableByteCount(totalRequiredBytes, false),
                FMSUtils.humanReadableByteCount(freeBytes, false),
                FMSUtils.humanReadableByteCount(
                    totalRequiredBytes - freeBytes,
                    false,
                )
            )
            DialogHelper.showErrorWindow(
                lifecycleActivity,
                errorMsg,
                getString(R.string.dialog_button_ok)
            )
            return
        }

        // Mark the download as in progress
        isDownloadProcessing = true
        // Setting the flag first makes the button show the downloading icon disabled, so the user
        // cannot start the same download again from it.
        setDownloadStateButtons(asset, button)

        // Add this file to the downloaded audio category
        addDocumentCategory(TPCategory.downloadedAudioCategory())

        // The callbacks use this captured activity rather than reading lifecycleActivity again
        // when they run.
        val safeActivity = lifecycleActivity
        if (safeActivity != null) {
            asset.downloadAsset(
                FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                null,
                Runnable {
                    // The reset is posted to the UI thread so the flag and the button change
                    // there.
                    safeActivity.runOnUiThread {
                        isDownloadProcessing = false
                        setDownloadStateButtons(asset, button)
                    }
                },
                FMSRunnableExceptionHandler { throwable ->
                    if (throwable is SocketException) safeActivity.runOnUiThread {
                        // No connection.  Display error to user.
                        DialogHelper.showErrorWindow(
                            getString(R.string.fpa_error_play_title),
                            getString(R.string.fpa_error_play_connection),
                            getString(R.string.dialog_button_ok),
                            lifecycleActivity,
                            object : Handler() {
                                // For a socket failure, state is reset only when the error
                                // dialog's handler receives its message, not when the failure
                                // arrives.
                                override fun handleMessage(msg: Message) {
                                    isDownloadProcessing = false
                                    removeDocumentCategory(TPCategory.downloadedAudioCategory())
                                    setDownloadStateButtons(asset, button)
                                }
                            })
                    } else safeActivity.runOnUiThread {
                        // Any other failure resets state at once, without showing a dialog.
                        isDownloadProcessing = false
                        removeDocumentCategory(TPCategory.downloadedAudioCategory())
                        setDownloadStateButtons(asset, button)
                    }
                })

            // This notice appears right after the download is queued, not when it completes.
            DialogHelper.showMessageWindow(
                safeActivity,
                null,
                getString(R.string.touchpoint_add_to_downloads_description)
            )
        }
    }

    /**
     * Nothing is deleted until the user confirms; Cancel closes the alert with no handler.
     */
    protected fun deleteDocumentFromDownloads(asset: TPAsset?, button: FMSBarButtonItem) {
        if (asset == null) return

        val safeActivity = lifecycleActivity
        if (safeActivity != null) {
            val alert = FMSAlertController(
                safeActivity,
                R.string.touchpoint_remove_from_downloads_title,
                R.string.touchpoint_remove_from_downloads_message,
                FMSAlertControllerStyleAlert
            )
            alert.addAction(
                FMSAlertAction(
                    R.string.fpa_button_remove,
                    FMSAlertActionStyleDestructive,
                    object : FMSAlertActionHandler {
                        override fun handler(action: FMSAlertAction) {
                            try {
                                // If deleteFiles throws, the category and button are left as they
                                // were and only the error alert is shown.
                                FMSFile.deleteFiles(File(asset.localURL().path))
                                removeDocumentCategory(TPCategory.downloadedAudioCategory())
                                setDownloadStateButtons(asset, button)
                            } catch (e: Exception) {
                                val errorAlert = FMSAlertController(
                                    safeActivity,
                                    "Error",
                                    "File not deleted",
                                    FMSAlertControllerStyleAlert
                                )
                                errorAlert.addAction(
                                    FMSAlertAction(
                                        R.string.dialog_button_ok,
                                        FMSAlertActionStyleCancel,
                                        null
                                    ))
                                errorAlert.show()

                            }
                        }
                    }
                )
            )

            alert.addAction(
                FMSAlertAction(
                    R.string.fpa_button_cancel,
                    FMSAlertActionStyleCancel,
                    null
                )
            )

            alert.show()
        }
    }

    /**
     * Picks one of three button states: delete when the asset is downloaded, disabled downloading
     * while a download is in progress, otherwise download. Nothing changes when the fragment has
     * no activity.
     */
    protected fun setDownloadStateButtons(asset: TPAsset?, button: FMSBarButtonItem) {
        if (asset == null) return

        val context = lifecycleActivity
        if (context != null) {
            // The downloaded check is made before the flag, so a downloaded asset shows the delete
            // icon even if the flag is still set.
            if (TPAsset.isDownloaded(asset)) {
                button.setDrawable(context.getDrawable(R.drawable.tool_delete_content))
                button.setEnabled(true)
            } else {
                if (!isDownloadProcessing) {
                    button.setDrawable(context.getDrawable(R.drawable.tool_download_content))
                    button.setEnabled(true)
                } else {
                    button.setDrawable(context.getDrawable(R.drawable.tool_content_is_downloading))
                    button.setEnabled(false)
                }
            }
        }
    }
}
