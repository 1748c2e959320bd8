package pl.zallatia.camera.ui

import android.view.View

//klasa obslugujaca kliknecie przycisku, ktory rozpoczyna dodawanie zdjecia - (po zaakceptowaniu okna, ktore wyswietla info)
class InfoDialogClickListener(private val listener: PhotoChangedListener, private val index: Int) : View.OnClickListener {

    /**
     * The add starts only after the info dialog is accepted. The index is the one captured when
     * the listener was created.
     */
    override fun onClick(v: View) {
        listener.onPhotoAdded(index)
    }
}
