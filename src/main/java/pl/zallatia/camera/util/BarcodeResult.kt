/*
 * Holds a decoded barcode's text and an optional numeric format code.
 */
package pl.zallatia.camera.util

class BarcodeResult(barcode: String, format: Int?){
    var codeValue: String = barcode
    var format: Int? = format
}
