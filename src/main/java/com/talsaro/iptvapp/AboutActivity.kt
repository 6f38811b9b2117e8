/*
 * Shows the about screen: it first copies the saved session into XtreamConfig, then sets the
 * version line from BuildConfig's version name.
 */
package com.talsaro.iptvapp

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.txtAboutVersion).text =
            "NEXPLAY TV · versión ${BuildConfig.VERSION_NAME}"
    }
}
