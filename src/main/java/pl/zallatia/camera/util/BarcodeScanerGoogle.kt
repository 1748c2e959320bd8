/*
 * Decodes barcodes from a bitmap with the Play Services vision BarcodeDetector and wraps the first
 * hit in a BarcodeResult. The detector is built lazily on the first detect call and kept in
 * _barcodeDetector for later calls, and release frees it. detect returns null when no barcode is
 * found.
 */
package pl.zallatia.camera.util

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.BarcodeDetector

class BarcodeScanerGoogle(private val _context: Context) : IBarcodeScaner {
    private var _barcodeDetector: BarcodeDetector? = null
	
	override fun detect(bitmap: Bitmap): BarcodeResult? {
		val frame = Frame.Builder().setBitmap(bitmap).build()
		// The detector is created on first use; the !! relies on BarcodeDetectorInstance assigning
		// the field before returning it.
		val barcodeDetector = BarcodeDetectorInstance()!!
		val barcodes = barcodeDetector.detect(frame)
		val size = barcodes.size()
		CameraDebug.logDebug(BarcodeScanerGoogle::class.java.simpleName, "barcodes count = $size")
		if (size > 0) {
			// Only the first detected barcode is returned, with displayValue preferred and
			// rawValue used when displayValue is null.
			val value = barcodes.valueAt(0)
			if(value?.displayValue != null) {
                return BarcodeResult(value.displayValue, value.format)
            }
            else {
                return BarcodeResult(value.rawValue, value.format)
            }
		}
		return null
	}

    override fun release(){
        if(_barcodeDetector != null) {
            _barcodeDetector?.release()
        }
    }

    private fun BarcodeDetectorInstance(): BarcodeDetector? {
        if (_barcodeDetector == null) {
            _barcodeDetector = BarcodeDetector.Builder(_context)
                // CODE_128, CODE_39, CODE_93, DATA_MATRIX, EAN_13, EAN_8, ITF, QR_CODE, UPC_A, UPC_E
                .setBarcodeFormats(2039)
                .build()
            // A detector that is not operational is only logged, not treated as an error.
            if (!_barcodeDetector!!.isOperational) {
                CameraDebug.logDebug(BarcodeScanerGoogle::class.java.simpleName, "Could not set up the detector!")
            }
        }
        return _barcodeDetector
    }
}
