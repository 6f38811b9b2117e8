package com.talsaro.iptvapp

/**
 * Opens the movie detail for the captured item and details when run.
 */
internal class MovieDetailRunnable2(private val activity: CatalogSearchActivity, private val item: CatalogSearchItem, private val details: CatalogSearchActivity.MovieDetails) : Runnable {
                override fun run() {
                    activity.abrirDetallePelicula(item, details)
                }
            }
