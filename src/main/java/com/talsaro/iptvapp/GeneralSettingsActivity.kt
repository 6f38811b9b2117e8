/*
 * Shows the general settings layout after copying the saved session into XtreamConfig, and adds no
 * behaviour of its own.
 */
package com.talsaro.iptvapp

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class GeneralSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_general_settings)
    }
}
