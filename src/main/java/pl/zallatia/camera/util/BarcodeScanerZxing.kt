/*
 * Decodes barcodes from a bitmap with ZXing's MultiFormatReader, limited to a fixed list of
 * formats. The constructor sets the POSSIBLE_FORMATS hint once. detect calls decode, which copies
 * the pixels into an RGBLuminanceSource, tries the source as is and then inverted, and returns the
 * first hit. A found result is turned into display text by ResultParser; its format is logged but
 * not passed on, so the BarcodeResult always carries a null format.
 */
package pl.zallatia.camera.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap
import java.util.EnumSet

class BarcodeScanerZxing : IBarcodeScaner {
    private val multiFormatReader = MultiFormatReader()

    init {
        // The hint restricts the reader to these ten formats, so a barcode in any other format
        // goes undetected.
        val enumSet = EnumSet.noneOf(BarcodeFormat::class.java)
        val copyOf = EnumSet.copyOf(
            listOf(
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.EAN_8,
                BarcodeFormat.EAN_13,
                BarcodeFormat.ITF,
                BarcodeFormat.QR_CODE, 
                BarcodeFormat.UPC_A, 
                BarcodeFormat.UPC_E
            )
        )
        enumSet.addAll(copyOf)
        val enumMap = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply { put(DecodeHintType.POSSIBLE_FORMATS, enumSet) }
        multiFormatReader.setHints(enumMap)
    }

    override fun detect(bitmap: Bitmap): BarcodeResult? {
        val result: Result? = decode(bitmap)
        if (result != null) {
            val parseResult = ResultParser.parseResult(result).displayResult
            val format = result.barcodeFormat
            CameraDebug.logDebug(BarcodeScanerZxing::class.java.simpleName, "parseResult = $parseResult format= $format")
            return BarcodeResult(parseResult, null)
        }
        return null
    }

    override fun release(){
        
    }
    
    fun decode(bitmap: Bitmap): Result? {
        var result: Result? = null
        val width = bitmap.width
        val height = bitmap.height
        val intArray = IntArray(width * height)

        var bitmapTemp = bitmap
        // getPixels needs ARGB pixels, so a bitmap in any other config is first copied to
        // ARGB_8888.
        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            bitmapTemp = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }

        bitmapTemp.getPixels(intArray, 0, width, 0, 0, width, height)

        val source = RGBLuminanceSource(width, height, intArray)
        result = decodeLuminanceSource(source)
        if (result != null) {
            return result
        }

        // The inverted pass catches light codes on a dark background that the first pass missed.
        val invertedSource = source.invert()
        result = decodeLuminanceSource(invertedSource)
        return result
    }

    private fun decodeLuminanceSource(source: LuminanceSource): Result? {
        val binBitmap = BinaryBitmap(HybridBinarizer(source))
        try {
            // decodeWithState reuses the hints set in init; a ReaderException means no code was
            // found and becomes null.
            return multiFormatReader.decodeWithState(binBitmap)
        } catch (ex: ReaderException) {
            return null
        } finally {
            // The reset runs on every path, so the inverted pass and later calls start from clean
            // reader state.
            multiFormatReader.reset()
        }
    }
}
