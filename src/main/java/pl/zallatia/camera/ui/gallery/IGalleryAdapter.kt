package pl.zallatia.camera.ui.gallery

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

/**
 * Interfejs definiujący właściwości i metody, jakie galeria oczekuje od klasy dostarczającej zdjęcia.
 */
interface IGalleryAdapter {
    /**
     * Liczba zdjęć.
     */
    val count: Int
    /**
     * Metoda zwraca miniaturkę zdjęcia o podanym indeksie.
     *
     * @param index        indeks zdjęcia
     * @return             miniaturka zdjęcia
     */
    fun getThumbnail(index: Int): Drawable?
    /**
     * Metoda usuwa zdjęcie o podanym indeksie.
     *
     * @param index        indeks zdjęcia
     */
    fun removePhoto(index: Int)
    /**
     * Metoda zwraca zdjęcie o podanym indeksie.
     *
     * @param index        indeks zdjęcia
     * @return             zdjęcie
     */
    fun getPhoto(index: Int): Bitmap?
    /**
     * Metoda zwraca wartosc identyfikatora statusu zdjęcia.
     *
     * @param index        indeks zdjęcia
     * @return             identyfikator statusu zdjęcia
     */
    fun getPhotoStatusId(index: Int): Int
    /**
     * Metoda zwraca wartosc postępu realizacji zdjęcia.
     *
     * @param index        indeks zdjęcia
     * @return             postęp realizacji zdjęcia
     */
    fun getProgress(index: Int): Int
}
