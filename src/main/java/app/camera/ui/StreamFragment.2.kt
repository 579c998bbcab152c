package app.camera.ui

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ads.AppState

class StreamFragment {

    // Shows the hint view while the entered text is shorter than four characters
    class InputLengthWatcher(
        private val view: TextView,
        private val editText: EditText
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            view.visibility =
                if (editText.text.toString().length < 4) View.VISIBLE else View.GONE
        }

        override fun afterTextChanged(s: Editable) {
        }
    }


    private fun resumeCoroutine() {
        AppState.setState(2)
        runCameraSetup()
    }

    private fun showStatusTextCoroutine(text: String) {
        binding.statusText.setText(text)
    }

    private fun showMessageTextCoroutine(text: String) {
        binding.messageText.setText(text)
    }


    private fun zoomInCoroutine() {
        if (camera != null) {
            try {
                val zoom = STATE.cameraInfo?.n()?.value?.d() ?: 0f
                val newZoom = (zoom + 0.1f).coerceIn(0f, 1f)
                STATE.cameraControl?.b(newZoom)
            } catch (e: Exception) {
                Log.d("TAG", "exception: ${e.localizedMessage}")
            }
        }
    }

    private fun zoomOutCoroutine() {
        if (camera != null) {
            try {
                val zoom = STATE.cameraInfo?.n()?.value?.d() ?: 0f
                val newZoom = (zoom - 0.1f).coerceIn(0f, 1f)
                STATE.cameraControl?.b(newZoom)
            } catch (e: Exception) {
                Log.d("TAG", "exception: ${e.localizedMessage}")
            }
        }
    }
}
