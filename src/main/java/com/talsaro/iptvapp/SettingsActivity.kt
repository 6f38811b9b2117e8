/*
 * Shows a settings menu of five rows, each opening its own settings screen with no transition
 * animation. onCreate first loads saved credentials into XtreamConfig. It then binds the rows and
 * wires their click and focus handlers through configurarFila. Finally it chains up and down focus
 * between the rows in a fixed order and gives focus to the first row.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var rowParentalSettings: TextView
    private lateinit var rowPlayerSettings: TextView
    private lateinit var rowMultiViewSettings: TextView
    private lateinit var rowGeneralSettings: TextView
    private lateinit var rowAboutSettings: TextView
    private lateinit var txtVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores stored credentials before the layout is built; does nothing when no complete
        // session is saved.
        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_settings)

        rowParentalSettings = findViewById(R.id.rowParentalSettings)
        rowPlayerSettings = findViewById(R.id.rowPlayerSettings)
        rowMultiViewSettings = findViewById(R.id.rowMultiViewSettings)
        rowGeneralSettings = findViewById(R.id.rowGeneralSettings)
        rowAboutSettings = findViewById(R.id.rowAboutSettings)
        txtVersion = findViewById(R.id.txtSettingsVersion)

        txtVersion.text = "NEXPLAY TV · versión 1.1"

        configurarFila(rowParentalSettings) {
            abrir(ParentalControlSettingsActivity::class.java)
        }
        configurarFila(rowPlayerSettings) {
            abrir(PlayerSettingsActivity::class.java)
        }
        configurarFila(rowMultiViewSettings) {
            abrir(MultiViewSettingsActivity::class.java)
        }
        configurarFila(rowGeneralSettings) {
            abrir(GeneralSettingsActivity::class.java)
        }
        configurarFila(rowAboutSettings) {
            abrir(AboutActivity::class.java)
        }

        configurarNavegacion()
        // Posting defers the focus request until the view is attached and laid out, so the first
        // row is selected on entry.
        rowParentalSettings.post { rowParentalSettings.requestFocus() }
    }

    /**
     * Links the rows top to bottom in menu order; the first row gets no up target and the last no
     * down target, so normal focus search handles those edges.
     */
    private fun configurarNavegacion() {
        rowParentalSettings.nextFocusDownId = rowPlayerSettings.id
        rowPlayerSettings.nextFocusUpId = rowParentalSettings.id
        rowPlayerSettings.nextFocusDownId = rowMultiViewSettings.id
        rowMultiViewSettings.nextFocusUpId = rowPlayerSettings.id
        rowMultiViewSettings.nextFocusDownId = rowGeneralSettings.id
        rowGeneralSettings.nextFocusUpId = rowMultiViewSettings.id
        rowGeneralSettings.nextFocusDownId = rowAboutSettings.id
        rowAboutSettings.nextFocusUpId = rowGeneralSettings.id
    }

    private fun abrir(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
        // Passing 0 for both animations opens the next screen with no enter or exit transition.
        overridePendingTransition(0, 0)
    }

    private fun configurarFila(view: View, onClick: () -> Unit) {
        view.setOnClickListener { onClick() }
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate()
                .translationZ(if (hasFocus) dp(3).toFloat() else 0f)
                .setDuration(90)
                .start()
        }
    }

    /**
     * Converts dp to pixels by truncation: at density 1.5, dp(3) is 4.5, which becomes 4 pixels.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
