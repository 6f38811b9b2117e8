/*
 * Shows the multiview player setting. It first loads the saved session into the Xtream config,
 * then inflates the layout and shows the playback engine label that is resolved for the
 * "multiview" key.
 */
package com.talsaro.iptvapp

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MultiViewSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_multiview_settings)

        findViewById<TextView>(R.id.txtMultiViewPlayerValue).text =
            PlaybackEnginePreferences.resolvedLabel(this, "multiview")
    }
}
