/*
 * Shows AlertDialogs that read a four-digit PIN and pass it to ParentalControlManager, either to
 * check it before running a callback or to create a new one with confirmation. Positive buttons
 * get a null listener at build time and are rewired once the dialog is shown, so a wrong or
 * malformed entry keeps the dialog open with an error instead of closing it. requestNewPin chains
 * two requestPinValue dialogs and saves only when both entries match.
 */
package com.talsaro.iptvapp

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

/** Diálogos pequeños reutilizables para el PIN local. */
object ParentalPinDialog {
    fun requestPin(
        activity: Activity,
        title: String = "Control parental",
        message: String = "Ingresa tu PIN de 4 dígitos",
        onSuccess: () -> Unit
    ) {
        // Without a saved PIN, a toast is shown and onSuccess is never called.
        if (!ParentalControlManager.hasPin(activity)) {
            Toast.makeText(activity, "Configura primero un PIN en Configuración", Toast.LENGTH_LONG).show()
            return
        }

        val input = createPinInput(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Desbloquear", null)
            .create()

        // getButton only returns the button after the dialog is shown, and replacing its click
        // listener here stops the automatic dismiss.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = input.text?.toString().orEmpty()
                if (ParentalControlManager.verifyPin(activity, pin)) {
                    dialog.dismiss()
                    onSuccess()
                } else {
                    // A wrong PIN keeps the dialog open, and selecting the text lets the next
                    // entry replace it.
                    input.error = "PIN incorrecto"
                    input.selectAll()
                }
            }
        }
        dialog.show()
        input.requestFocus()
    }

    fun requestNewPin(activity: Activity, onSaved: () -> Unit) {
        requestPinValue(activity, "Nuevo PIN", "Crea un PIN de exactamente 4 dígitos") { first ->
            requestPinValue(activity, "Confirmar PIN", "Repite el PIN de 4 dígitos") { second ->
                if (first != second) {
                    // On a mismatch nothing is saved and onSaved is not called; the user has to
                    // start over from the first dialog.
                    Toast.makeText(activity, "Los PIN no coinciden", Toast.LENGTH_LONG).show()
                    return@requestPinValue
                }
                // Both values have already passed the four-digit check, so the require in setPin
                // does not throw here.
                ParentalControlManager.setPin(activity, first)
                Toast.makeText(activity, "PIN guardado", Toast.LENGTH_SHORT).show()
                onSaved()
            }
        }
    }

    private fun requestPinValue(
        activity: Activity,
        title: String,
        message: String,
        onValid: (String) -> Unit
    ) {
        val input = createPinInput(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = input.text?.toString().orEmpty()
                // The length filter already stops input at four characters, so this mainly catches
                // short or empty entries.
                if (!pin.matches(Regex("\\d{4}"))) {
                    input.error = "Usa exactamente 4 dígitos"
                    return@setOnClickListener
                }
                // Dismissing before the callback lets the confirmation dialog open after this one
                // has closed.
                dialog.dismiss()
                onValid(pin)
            }
        }
        dialog.show()
        input.requestFocus()
    }

    private fun createPinInput(activity: Activity): EditText {
        return EditText(activity).apply {
            hint = "PIN"
            // Shows a numeric keypad and masks the characters, and the LengthFilter blocks a fifth
            // digit; padding values are in pixels.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            setSingleLine(true)
            setPadding(36, 18, 36, 18)
        }
    }
}
