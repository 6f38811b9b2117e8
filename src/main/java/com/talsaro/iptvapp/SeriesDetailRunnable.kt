/*
 * Runnable that opens the series detail screen on the activity with the captured item and
 * backdrop.
 */
package com.talsaro.iptvapp

internal class SeriesDetailRunnable(private val activity: CatalogSearchActivity, private val item: CatalogSearchItem, private val backdrop: String) : Runnable {
                override fun run() {
                    activity.abrirDetalleSerie(item, backdrop)
                }
            }
