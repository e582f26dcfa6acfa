/*
 * Runs a camera preview and barcode analysis with CameraX inside a fragment. onViewCreated builds
 * the lens selector, wires the views, requests the ProcessCameraProvider once per shared
 * CameraViewModel and observes it with ResultObserver. onResume calls bindCamera, which unbinds
 * and rebinds the use cases to the host activity's lifecycle. Analysis frames also go to a
 * ResultObserver on the main executor. The BarcodeProcessor is stopped on pause, on stop and
 * before each rebind.
 */
package com.zalnolin.touchpoint.fragments

import android.app.Application
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.MainApplication
import barcode.BarcodeProcessor
import barcode.CameraViewModel
import com.dorteria.touchpoint.R
import com.zalnolin.fmslib.ui.FMSNavigationBar
import com.zalnolin.fmslib.ui.FMSTextView
import com.zalnolin.touchpoint.net.DispatchRunnable
import com.google.android.gms.common.annotation.KeepName
import com.google.mlkit.vision.demo.GraphicOverlay
import navigation.NavigationBarItem
import scanner.ScannerDelegate
import scanning.BarcodeScanningListener
import settings.CameraSettings

@KeepName
class TPBarcodeScanningFragment : BaseFragment() {

    var cameraProvider: ProcessCameraProvider? = null
    var previewUseCase: Preview? = null
    var imageAnalysisUseCase: ImageAnalysis? = null
    var barcodeAnalyzer: BarcodeProcessor? = null
    /**
     * Set to true each time bindCamera attaches a new analysis use case.
     */
    var analysisBound = false
    var cameraSelector: CameraSelector? = null

    lateinit var hostActivity: FragmentActivity
    lateinit var previewView: PreviewView
    lateinit var graphicOverlay: GraphicOverlay
    var scanner: ScannerDelegate? = null
    var prompt: String? = null
    /**
     * The selector is built from this value only in onViewCreated, so changing it later has no
     * effect on binding until a new selector is built.
     */
    var lensFacing = CameraSelector.LENS_FACING_BACK
    lateinit var navigationBar: FMSNavigationBar

    override fun onBackPressed(handled: Boolean): Boolean {
        // The scanner is cancelled before the default back handling runs.
        scanner?.cancel()
        return super.onBackPressed(handled)
    }

    override fun buildLeftItems(): ArrayList<Any> {
        // The left item carries action code 1 and the right close item code 0, both routed through
        // NavigationAction with this fragment.
        val switchCameraButton = NavigationBarItem(hostActivity, ResourcesCompat.getDrawable(hostActivity.resources,
            R.drawable.fms_switch_camera, null), NavigationAction(this, 1))
        return arrayListOf(switchCameraButton)
    }

    override fun buildRightItems(): ArrayList<Any> {
        val closeButton = NavigationBarItem(hostActivity, this.getString(R.string.fms_close), NavigationAction(this, 0))
        return arrayListOf(closeButton)
    }

    fun bindCamera() {
        // Returns without binding while the provider has not yet been delivered, for example when
        // onResume runs before the provider future completes.
        val cameraProvider = this.cameraProvider ?: return
        // Clearing all use cases first keeps repeated calls from onResume from stacking bindings
        // on the same lifecycle.
        cameraProvider.unbindAll()

        val context = hostActivity
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val useLiveViewport = preferences.getBoolean(context.getString(R.string.pref_key_camera_live_viewport), false)
        // The preview is bound only when this preference is on, and it defaults to false. With it
        // off, only analysis is bound and the preview view gets no surface.
        if (useLiveViewport) {
            previewUseCase?.let { cameraProvider.unbind(it) }

            val builder = Preview.Builder()
            val previewResolution = CameraSettings.getTargetResolution(hostActivity, lensFacing)
            if (previewResolution != null) {
                builder.setTargetResolution(previewResolution)
            }

            val preview = builder.build()
            previewUseCase = preview
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // The non-null assertion relies on onViewCreated having set cameraSelector before any
            // bind.
            cameraProvider.bindToLifecycle(hostActivity, cameraSelector!!, preview)
        }

        imageAnalysisUseCase?.let { cameraProvider.unbind(it) }

        // The previous processor is stopped before a new one replaces it, so one BarcodeProcessor
        // instance is held at a time.
        barcodeAnalyzer?.stop()
        barcodeAnalyzer = BarcodeProcessor(hostActivity)

        val builder = ImageAnalysis.Builder()
        val analysisResolution = CameraSettings.getTargetResolution(hostActivity, lensFacing)
        if (analysisResolution != null) {
            builder.setTargetResolution(analysisResolution)
        }

        val imageAnalysis = builder.build()
        imageAnalysisUseCase = imageAnalysis
        analysisBound = true
        // Frames are analysed on the main thread, the same executor that delivers the provider.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(hostActivity), ResultObserver(this))
        cameraProvider.bindToLifecycle(hostActivity, cameraSelector!!, imageAnalysis)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.tp_fragment_barcode_scanning, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Only the processor is stopped here. The camera stays bound until bindCamera runs again
        // and replaces it.
        barcodeAnalyzer?.stop()
    }

    override fun onStop() {
        super.onStop()
        barcodeAnalyzer?.stop()
    }

    override fun onResume() {
        super.onResume()
        bindCamera()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle("Scan QR Code")
        // hostActivity must be set before buildLeftItems, buildRightItems and bindCamera run,
        // since all of them dereference it.
        hostActivity = requireActivity()

        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        this.cameraSelector = cameraSelector

        previewView = view.findViewById(R.id.preview_view)

        val promptOverlay = view.findViewById<FMSTextView>(R.id.prompt_overlay)
        // The overlay keeps its layout text when no prompt was assigned.
        prompt?.let { promptOverlay.text = it }

        graphicOverlay = view.findViewById(R.id.graphic_overlay)
        graphicOverlay.setBarcodeScanningListener(BarcodeScanningListener(this))

        val viewModel = ViewModelProvider(hostActivity,
            ViewModelProvider.AndroidViewModelFactory.getInstance(MainApplication.getInstance())
        )[CameraViewModel::class.java]

        // The camera provider is requested only once per view model and delivered through its live data.
        if (viewModel.processCameraProvider == null) {
            viewModel.processCameraProvider = MutableLiveData()
            val application = viewModel.getApplication<Application>()
            val future = ProcessCameraProvider.getInstance(application)
            // When the future completes, the listener runs on the main executor and receives the
            // view model and the future.
            future.addListener(DispatchRunnable(viewModel, 13, future), ContextCompat.getMainExecutor(application))
        }

        // Observing with the view lifecycle owner means the observer lives only as long as this
        // fragment's view.
        viewModel.processCameraProvider!!.observe(viewLifecycleOwner, ResultObserver(this))

        // The navigation items are built last because they need hostActivity, which is assigned
        // above.
        navigationBar = view.findViewById(R.id.navigationBar)
        navigationBar.setRightItems(buildRightItems())
        navigationBar.setLeftItems(buildLeftItems())
    }
}
