package pl.zallatia.camera.ui.gallery

import pl.zallatia.camera.util.PhotoData
import pl.zallatia.camera.util.photoServices.PhotoProblems

/**
 * Callbacks for photo lifecycle events; indexes refer to PhotoHolder positions at the time of the
 * call.
 */
interface IOnPhotoChangedListener
{
    //region Interface Methods
    /**
     * Metoda powiadamiające o dodaniu nowego zdjęcia.
     *
     * @param index    indeks dodanego zdjęcia, umożliwia dostęp do zdjęcia za pomocą metody PhotoHolder.getPhotoData(index)
     */
    fun onPhotoAdded(index: Int)
    /**
     * Metoda powiadamiające o zmianie statusu zdjęcia.
     *
     * @param index              indeks zdjęcia, umożliwia dostep do zdjecia za pomocą metody PhotoHolder.getPhotoData(index)
     * @param photoStatusId      identyfikator statusu zdjęcia
     */
    fun onPhotoStatusChanged(index: Int, photoStatusId: Int)
    /**
     * Metoda powiadamiające o jakiejkolwiek zmianie statusu zdjęcia.
     *
     * @param photoStatusId      identyfikator statusu zdjęcia
     */
    fun onAnyPhotoStatusChanged(photoStatusId: Int)
    /**
     * Metoda powiadamiające o usunięciu zdjęcia.
     *
     * @param index              indeks zdjęcia
     * @param photoData          dane zdjęcia
     */
    fun onPhotoDeleted(index: Int, photoData: PhotoData)
    /**
     * Metoda powiadamiające o zmianie zdjęcia
     *
     * @param index              indeks zdjęcia, umożliwia dostep do zdjecia za pomocą metody PhotoHolder.getPhotoData(index)
     * @param wasProblem         flaga informująca, czy wystąpił problem ze zdjęciem
     * @param photoProblems      problemy ze zdjęciem
     */
    fun onPhotoChanged(index: Int, wasProblem: Boolean, photoProblems: PhotoProblems)
    /**
     * Metoda powiadamiające o wynikach audytu.
     *
     * @param hasResult          flaga, która jeśli ustawiona na true, oznacza, że jest zdjęcie, dla którego dostępne są wyniki audytu
     * @param jsonResults        jeszeli hasResult ma wartość true, ten parametr zawiera informację o wynikach
     * @param photoIndex         jeśli hasResult ma wartość true, ten parametr zawiera indeks zdjęcia, dla którego uzyskano wyniki
     */
    fun auditResultsReceived(hasResult: Boolean, jsonResults: String?, photoIndex: Int?)
    /**
     * Metoda powiadamiające o zmianie wartości progresu.
     *
     * @param index              indeks zdjęcia, dla którego nastąpiła zmiana wartości progresu
     * @param progress           wartość procentowa progresu
     */
    fun onProgressChanged(index: Int, progress: Int)
    /**
     * Metoda powiadamiające o ustawieniu numeru sceny czyli realizacji.
     */
    fun onSceneIdSet()
    /**
     * Metoda powiadamiające o jakimś błędzie na szerszej niż jedno zdjęcie skali.
     */
    fun onDetectionError()
    /**
     * Metoda powiadamiające o dodaniu nowego zdjęcia.
     *
     * @param index    indeks dodanego zdjęcia, umożliwia dostęp do zdjęcia za pomocą metody PhotoHolder.getPhotoData(index)
     */
    fun afterAddPhoto(index: Int)
    //endregion Interface Methods
}
