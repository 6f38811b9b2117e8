/*
 * Plays one piece of content in a Media3 ExoPlayer: a live channel, a movie, a series episode or a
 * plain URL, chosen from intent extras, with D-pad seeking for VOD and channel zapping for live
 * TV. onStart builds the player with crearPlayer and hands off to a loader. The player's single
 * listener records on STATE_READY what worked: VOD extension, TV format or episode mode. On error
 * it tries, in order, an FFmpeg rebuild, an audio switch rollback, the episode direct source, the
 * next VOD extension, or the other TV format. Loaders share mutable flags such as
 * reproduccionIniciada, usandoDirectSource, indiceExtensionVod and the audioSwitch* group, and
 * each resets them before preparing. Rebuilding the player copies position and playWhenReady into
 * resumePositionMs, and VOD progress is saved every 10 s and restored once per player. All work
 * runs on the main thread; onStop saves, cancels every posted callback, closes dialogs and
 * releases the player, so the next onStart builds a fresh one.
 */
package com.talsaro.iptvapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

class PlayerActivity : AppCompatActivity() {
    /**
     * One row of the audio picker. group plus trackIndex are what cambiarAudioSeguro turns into a
     * TrackSelectionOverride. label is the finished display text, language the raw format language
     * (it may be null), and selected and supported are a snapshot taken when the list was built.
     */
    private data class AudioTrackOption(
        val group: Tracks.Group,
        val trackIndex: Int,
        val label: String,
        val selected: Boolean,
        val language: String?,
        val supported: Boolean
    )

    private lateinit var playerView: PlayerView
    /**
     * Null between onStop and the next onStart, and briefly while a rebuild releases one player
     * and creates the next, so every use goes through a safe call or an early return.
     */
    private var player: ExoPlayer? = null

    private lateinit var txtPlayerStatus: TextView
    private lateinit var liveZapOverlay: View
    private lateinit var txtLiveZapNumber: TextView
    private lateinit var txtLiveZapName: TextView
    private lateinit var txtLiveZapFolder: TextView

    /**
     * Main-looper handler, so the hide runnable changes the overlay on the UI thread.
     */
    private val liveOverlayHandler = Handler(Looper.getMainLooper())

    /**
     * Checks isInitialized so the runnable does nothing if it runs before onCreate has found the
     * overlay view.
     */
    private val hideLiveOverlayRunnable = Runnable {
        if (
            ::liveZapOverlay.isInitialized
        ) {
            liveZapOverlay.visibility = View.GONE
        }
    }

    /**
     * Id of the live channel being played; cambiarCanalTv replaces it while zapping, and it also
     * keys the saved TV format.
     */
    private var streamId = ""
    /**
     * Set by reproducirTvHls or reproducirTvTs to the format being loaded; the ready handler
     * persists it and manejarErrorTv reads it to choose the retry.
     */
    private var formatoActualTv = ""

    private var movieId = ""
    /**
     * Extension from the intent; construirListaExtensionesVod tries it before any saved or fixed
     * candidate.
     */
    private var movieExtensionOriginal = ""

    private var episodeId = ""
    private var episodeExtensionOriginal = ""
    /**
     * Raw alternative source for the episode. It is used only after every standard extension
     * failed, and it is normalised first.
     */
    private var episodeDirectSource = ""

    /**
     * Ordered VOD candidates. indiceExtensionVod points at the one being loaded; an index equal to
     * the size means the list is exhausted.
     */
    private var extensionesVod: List<String> = emptyList()
    private var indiceExtensionVod = 0

    /**
     * Played exactly as received, with no alternatives; its errors go straight to
     * mostrarErrorFinal.
     */
    private var directUrl = ""
    private var contentName = "Contenido"

    /**
     * Content type inferred from the intent; it picks which engine preference
     * PlaybackEnginePreferences returns.
     */
    private var playerContentType = "live"
    /**
     * Read only inside crearPlayer, so changing it takes effect when the next player is built,
     * never on the running one.
     */
    private var enhancedPlaybackEnabled = true
    /**
     * Set once an automatic or user-triggered switch to the enhanced engine has happened;
     * intentarFallbackConFfmpeg then refuses to rebuild again.
     */
    private var enhancedFallbackAttempted = false
    /**
     * The audioSwitch* fields snapshot a pending audio change: target label and language, the
     * language to roll back to, and the position and play state to restore if the player has to be
     * rebuilt.
     */
    private var audioSwitchTargetLabel = ""
    private var audioSwitchTargetLanguage: String? = null
    private var audioSwitchPreviousLanguage: String? = null
    private var audioSwitchPositionMs = 0L
    private var audioSwitchPlayWhenReady = true
    /**
     * True from cambiarAudioSeguro until the ready handler or the 900 ms check accepts the result,
     * or until manejarErrorCambioAudio gives up. While true, decoder errors are blamed on the
     * chosen track.
     */
    private var audioSwitchInProgress = false
    /**
     * True once a failed switch is being rolled back to the previous language. A second decoder
     * failure then ends in mostrarErrorFinal instead of another rollback.
     */
    private var audioSwitchRecoveryAttempted = false
    /**
     * Applied by crearPlayer to every new player as the preferred audio language, so a language
     * choice survives rebuilds for the life of this activity.
     */
    private var preferredAudioLanguageSession: String? = null

    private var contentPoster = ""
    private var seriesId = ""
    private var seriesName = ""
    private var seriesCover = ""
    /**
     * -1 is the getIntExtra default and means the intent gave no season or episode number.
     */
    private var seasonNumber = -1
    private var episodeNumber = -1
    /**
     * Position that restaurarProgresoSiCorresponde seeks to on the first ready state. It is fed by
     * saved progress, the external start extra, each periodic save, and the snapshot taken before
     * a rebuild.
     */
    private var resumePositionMs = 0L
    /**
     * Allows one restore per player instance; crearPlayer resets it so a rebuilt player restores
     * again.
     */
    private var resumeApplied = false

    private val progressHandler = Handler(Looper.getMainLooper())

    /**
     * Reschedules itself every 10 s until removed. It is started on ready for VOD only, and
     * stopped on STATE_ENDED, before every rebuild and in onStop.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            guardarProgresoActual()
            progressHandler.postDelayed(this, 10_000L)
        }
    }

    /**
     * Last HTTP status seen for VOD, kept so mostrarVodNoDisponible can show it after the
     * candidates run out.
     */
    private var ultimoCodigoHttp: Int? = null
    /**
     * False at the start of every load and true after its first STATE_READY. Once true, errors for
     * that load are final instead of triggering format or extension fallbacks.
     */
    private var reproduccionIniciada = false
    /**
     * Allows one alternate-format attempt per channel load; reproducirFormatoPreferidoTv and
     * cambiarCanalTv clear it.
     */
    private var fallbackTvIntentado = false
    /**
     * True while the episode's direct source is loaded, so the listener sends ready and error
     * events to the direct-source branches rather than the extension logic.
     */
    private var usandoDirectSource = false

    /**
     * Three preference files: TV format per stream, and extension per movie or per episode. They
     * are lazy so getSharedPreferences runs on first use, after the activity is attached.
     */
    private val preferenciasTv by lazy {
        getSharedPreferences(
            "formatos_canales",
            MODE_PRIVATE
        )
    }

    private val preferenciasPeliculas by lazy {
        getSharedPreferences(
            "formatos_peliculas",
            MODE_PRIVATE
        )
    }

    private val preferenciasEpisodios by lazy {
        getSharedPreferences(
            "formatos_episodios",
            MODE_PRIVATE
        )
    }

    /**
     * Seek tuning. A tap moves 10 s. A hold starts after 300 ms and then moves 1 s every 120 ms,
     * so holding right for one second fires about six ticks, near 300, 420, 540, 660, 780 and 900
     * ms, and ends about 6 s ahead.
     */
    private val seekTapStepMs = 10_000L
    private val seekHoldStartDelayMs = 300L
    private val seekHoldIntervalMs = 120L
    private val seekHoldStepMs = 1_000L

    private val seekStatusHandler = Handler(Looper.getMainLooper())

    /**
     * Clears the status text only when the player is READY, so a loading or error message that
     * replaced the seek message is left in place.
     */
    private val clearSeekStatusRunnable = Runnable {
        if (
            ::txtPlayerStatus.isInitialized
        ) {
            player
                ?.takeIf {
                    it.playbackState == Player.STATE_READY
                }
                ?.let {
                    txtPlayerStatus.text = ""
                }
        }
    }

    /**
     * seekKeyHeld holds the keyCode of the key that started the press, or 0. seekDirection is +1,
     * -1 or 0. continuousSeekTargetMs accumulates the hold target separately from currentPosition,
     * which lags behind rapid seeks.
     */
    private var seekKeyHeld = 0
    private var seekDirection = 0
    private var continuousSeekActive = false
    private var continuousSeekTargetMs = 0L

    // Repeats while a seek key is held, moving the target a fixed step each tick
    private val continuousSeekRunnable = object : Runnable {
        override fun run() {
            // Stops quietly once the key is released or the hold is cancelled;
            // finalizarPulsacionSeek and detenerSeekContinuo also remove the pending callback.
            if (
                !continuousSeekActive ||
                seekKeyHeld == 0 ||
                seekDirection == 0
            ) {
                return
            }

            val activePlayer = player ?: return

            // A source can stop being seekable mid-hold; the loop ends and the user is told
            // instead of seeking further.
            if (
                !activePlayer.isCurrentMediaItemSeekable
            ) {
                continuousSeekActive = false
                mostrarMensajeFuenteNoSeekable()
                return
            }

            // Steps from the previous target, not from currentPosition, so ticks add up even
            // before earlier seeks finish. From 60 000 ms, holding right gives 61 000, 62 000 and
            // so on, clamped by calcularPosicionSeek.
            continuousSeekTargetMs =
                calcularPosicionSeek(
                    currentPositionMs = continuousSeekTargetMs,
                    deltaMs =
                        seekHoldStepMs *
                            seekDirection,
                    durationMs = activePlayer.duration
                )

            activePlayer.seekTo(
                continuousSeekTargetMs
            )

            playerView.showController()

            val direction =
                if (seekDirection > 0) {
                    ""
                } else {
                    ""
                }

            txtPlayerStatus.text =
                direction +
                    formatearTiempo(
                        continuousSeekTargetMs
                    )

            // Schedules the next tick; nothing else keeps the loop alive.
            seekStatusHandler.postDelayed(
                this,
                seekHoldIntervalMs
            )
        }
    }

    /**
     * Posted seekHoldStartDelayMs after the key goes down. If the key comes up first,
     * finalizarPulsacionSeek removes it and a single tap seek happens instead.
     */
    private val startContinuousSeekRunnable = Runnable {
        if (
            seekKeyHeld == 0 ||
            seekDirection == 0
        ) {
            return@Runnable
        }

        val activePlayer = player ?: return@Runnable

        if (
            !activePlayer.isCurrentMediaItemSeekable
        ) {
            mostrarMensajeFuenteNoSeekable()
            return@Runnable
        }

        // Marks the press as a hold, so on release finalizarPulsacionSeek seeks to the accumulated
        // target instead of applying a tap step.
        continuousSeekActive = true
        continuousSeekTargetMs =
            activePlayer.currentPosition

        playerView.showController()

        seekStatusHandler.post(
            continuousSeekRunnable
        )
    }

    /**
     * At most one dialog of each kind is kept. dispatchKeyEvent checks them so keys reach an open
     * dialog rather than the seek and zap handling.
     */
    private var settingsDialog: androidx.appcompat.app.AlertDialog? = null
    private var audioDialog: androidx.appcompat.app.AlertDialog? = null
    private var speedDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * True only when the intent asks for zapping and LivePlaybackSession can resolve the starting
     * stream.
     */
    private var liveZappingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loads the saved session into XtreamConfig before any loader runs; normalizarDirectSource
        // reads XtreamConfig.SERVER.
        SessionManager(this).loadIntoXtreamConfig()
        playerContentType = PlaybackEnginePreferences.inferContentType(intent)

        val forceNative = intent.getBooleanExtra("NEXPLAY_FORCE_MEDIA3_NATIVE", false)
        val forceEnhanced = intent.getBooleanExtra("NEXPLAY_FORCE_MEDIA3_ENHANCED", false)
        // Precedence: a forced native engine beats a forced enhanced one, and either beats the
        // stored preference for this content type.
        enhancedPlaybackEnabled = when {
            forceNative -> false
            forceEnhanced -> true
            else -> PlaybackEnginePreferences.isEnhanced(this, playerContentType)
        }
        Log.i(
            "IPTV_FFMPEG",
            "Motor=${if (enhancedPlaybackEnabled) "Media3+FFmpeg" else "Media3 nativo"} | tipo=$playerContentType"
        )

        setContentView(R.layout.activity_player)

        // Keeps the screen awake for as long as this window is shown.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        playerView = findViewById(R.id.playerView)

        // The controller buttons may not be found yet; the ready handler calls this again once
        // playback is ready.
        configurarMenuReproductorSeguro()

        txtPlayerStatus = findViewById(R.id.txtPlayerStatus)
        liveZapOverlay = findViewById(R.id.liveZapOverlay)
        txtLiveZapNumber = findViewById(R.id.txtLiveZapNumber)
        txtLiveZapName = findViewById(R.id.txtLiveZapName)
        txtLiveZapFolder = findViewById(R.id.txtLiveZapFolder)

        // Missing extras become empty strings. Blank ids are how the rest of the code tells which
        // kind of content is active.
        streamId = intent.getStringExtra("STREAM_ID")
            .orEmpty()

        movieId = intent.getStringExtra("MOVIE_ID")
            .orEmpty()

        movieExtensionOriginal = intent.getStringExtra("MOVIE_EXTENSION")
            .orEmpty()

        episodeId = intent.getStringExtra("EPISODE_ID")
            .orEmpty()

        episodeExtensionOriginal = intent.getStringExtra("EPISODE_EXTENSION")
            .orEmpty()

        episodeDirectSource = intent.getStringExtra("EPISODE_DIRECT_SOURCE")
            .orEmpty()

        directUrl = intent.getStringExtra("DIRECT_URL")
            .orEmpty()

        // A missing name falls back to "Contenido", which the loading messages then show.
        contentName = intent.getStringExtra("CHANNEL_NAME")
            ?: "Contenido"

        liveZappingEnabled =
            intent.getBooleanExtra(
                "ENABLE_LIVE_ZAPPING",
                false
            )

        // If the session cannot resolve this stream, zapping is switched off, so up/down keys fall
        // through to the default handling.
        if (liveZappingEnabled && streamId.isNotBlank()) {
            val channel =
                LivePlaybackSession.syncToStream(streamId)

            if (channel != null) {
                contentName = channel.name
            } else {
                liveZappingEnabled = false
            }
        }

        contentPoster = intent.getStringExtra("CONTENT_POSTER")
            .orEmpty()

        seriesId = intent.getStringExtra("SERIES_ID")
            .orEmpty()

        seriesName = intent.getStringExtra("SERIES_NAME")
            .orEmpty()

        seriesCover = intent.getStringExtra("SERIES_COVER")
            .orEmpty()

        // These two numbers are only stored with episode progress.
        seasonNumber = intent.getIntExtra("SEASON_NUMBER", -1)
        episodeNumber = intent.getIntExtra("EPISODE_NUMBER", -1)
        // Must run after the movie and episode ids are read, because the lookup is keyed by them.
        cargarProgresoGuardado()

        val externalPositionMs = intent.getLongExtra(
            "NEXPLAY_PLAYER_START_POSITION_MS",
            0L
        )
        // The later of the saved and the handed-over positions wins. A saved 120 000 ms and an
        // extra of 90 000 ms resume at 120 000 ms.
        if (externalPositionMs > resumePositionMs) {
            resumePositionMs = externalPositionMs
        }

        // Only sets a message. onStart still builds a player, but no loader matches, so it stays
        // idle.
        if (
            streamId.isBlank() &&
            movieId.isBlank() &&
            episodeId.isBlank() &&
            directUrl.isBlank()
        ) {
            txtPlayerStatus.text =
                "No se recibió contenido para reproducir"
        }
    }

    /**
     * The null check skips the rebuild when a player already exists. After onStop released it,
     * this reloads the same content, and resumePositionMs carries the last saved VOD position.
     */
    override fun onStart() {
        super.onStart()

        if (player != null) {
            return
        }

        crearPlayer()

        // Dispatch order is episode, movie, direct URL, live stream. The first non-blank id
        // decides, and both VOD cases share the same preparation.
        when {
            episodeId.isNotBlank() -> {
                prepararReproduccionVod()
            }

            movieId.isNotBlank() -> {
                prepararReproduccionVod()
            }

            directUrl.isNotBlank() -> {
                reproducirUrlDirecta()
            }

            streamId.isNotBlank() -> {
                reproducirFormatoPreferidoTv()

                if (liveZappingEnabled) {
                    mostrarInfoCanalTv(true)
                }
            }
        }
    }

    private fun crearPlayer() {

        // A new player must restore the resume position once more on its first ready state.
        resumeApplied = false

        // Every HTTP request sends a desktop-browser user agent, and redirects between http and
        // https are followed rather than failing.
        val httpFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent(
                    "Mozilla/5.0 " +
                        "(Linux; Android 16; Android TV) " +
                        "AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) " +
                        "Chrome/120.0.0.0 Safari/537.36"
                )
                .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory =
            DefaultMediaSourceFactory(httpFactory)

        // In DefaultLoadControl order: keep at least 3 s and at most 10 s buffered, start after
        // 500 ms, and resume after a rebuffer once 1 s is buffered.
        val loadControl =
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    3_000,
                    10_000,
                    500,
                    1_000
                )
                .build()

        // The enhanced path uses NextRenderersFactory with extension renderers on, so FFmpeg
        // decoders are available next to the platform ones. Both paths enable decoder fallback, so
        // a failing decoder init can move on to another decoder.
        val renderersFactory = if (enhancedPlaybackEnabled) {
            NextRenderersFactory(this)
                .setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                )
                .setEnableDecoderFallback(
                    true
                )
        } else {
            DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
        }

        Log.d(
            "IPTV_FFMPEG",
            "Creando player | mejorado=$enhancedPlaybackEnabled"
        )

        val newPlayer =
            ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(
                    mediaSourceFactory
                )
                .setLoadControl(
                    loadControl
                )
                .build()

        // Applied before any media item is set, so the first track selection already follows the
        // session language. Audio overrides are cleared so the preference, not an old override,
        // decides.
        preferredAudioLanguageSession
            ?.takeIf { it.isNotBlank() }
            ?.let { preferredLanguage ->
                newPlayer.trackSelectionParameters =
                    newPlayer.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(
                            C.TRACK_TYPE_AUDIO
                        )
                        .setTrackTypeDisabled(
                            C.TRACK_TYPE_AUDIO,
                            false
                        )
                        .setPreferredAudioLanguage(
                            preferredLanguage
                        )
                        .build()
            }

        player = newPlayer

        playerView.player = newPlayer

        // One listener per player instance. It reads the activity's shared flags, so every loader
        // must set them before preparing.
        newPlayer.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(
                    playbackState: Int
                ) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Log.d(
                                "IPTV_PLAYER",
                                "STATE_IDLE"
                            )
                        }

                        Player.STATE_BUFFERING -> {
                            txtPlayerStatus.text =
                                "Cargando $contentName..."
                        }

                        // READY fires again after each rebuffer and seek, so the steps below are
                        // guarded (resumeApplied) or safe to repeat: callbacks are removed before
                        // re-posting, and preference writes simply overwrite.
                        Player.STATE_READY -> {

                            reproduccionIniciada =
                                true

                            txtPlayerStatus.text =
                                ""

                            // Seeks to resumePositionMs only on the first ready state of this
                            // player and only for VOD.
                            restaurarProgresoSiCorresponde(
                                newPlayer
                            )

                            iniciarGuardadoPeriodico()

                            // Re-attaches the custom settings and audio handlers every time
                            // playback is ready.
                            configurarMenuReproductorSeguro()
                            registrarPistasDetectadas(
                                newPlayer
                            )

                            // A switch is accepted when automatic was chosen (null target), when
                            // the selected language matches the target, or when this is the
                            // rollback. Otherwise it stays pending.
                            if (audioSwitchInProgress) {
                                val selectedLanguage =
                                    obtenerIdiomaAudioSeleccionado(
                                        newPlayer
                                    )
                                val expectedLanguage =
                                    audioSwitchTargetLanguage

                                if (
                                    expectedLanguage == null ||
                                    selectedLanguage == expectedLanguage ||
                                    audioSwitchRecoveryAttempted
                                ) {
                                    audioSwitchInProgress = false
                                    txtPlayerStatus.text = ""
                                    // The confirmation toast is shown only for the user's own
                                    // choice, not after a rollback to the previous audio.
                                    if (!audioSwitchRecoveryAttempted) {
                                        Toast.makeText(
                                            this@PlayerActivity,
                                            "Audio: $audioSwitchTargetLabel",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                            // Records that this episode plays from its direct source.
                            if (
                                episodeId.isNotBlank() &&
                                usandoDirectSource
                            ) {
                                guardarModoEpisodio(
                                    "direct"
                                )

                                Log.d(
                                    "IPTV_PLAYER",
                                    "EPISODIO FUNCIONA | direct_source"
                                )
                            }

                            // Saves the extension that reached READY, so
                            // construirListaExtensionesVod lists it right after the original next
                            // time, or first when the original is blank.
                            if (
                                esVod() &&
                                !usandoDirectSource &&
                                extensionesVod.isNotEmpty() &&
                                indiceExtensionVod <
                                extensionesVod.size
                            ) {

                                val extensionFuncional =
                                    extensionesVod[
                                        indiceExtensionVod
                                    ]

                                guardarExtensionVod(
                                    extensionFuncional
                                )

                                if (episodeId.isNotBlank()) {
                                    guardarModoEpisodio(
                                        "standard"
                                    )
                                }

                                Log.d(
                                    "IPTV_PLAYER",
                                    "VOD FUNCIONA | tipo=${tipoVod()}" +
                                        "" + extensionFuncional
                                )
                            }

                            // The live format is rewritten on every ready state, keyed by the
                            // current streamId, so each channel reached by zapping gets its own
                            // entry.
                            if (
                                streamId.isNotBlank()
                            ) {
                                guardarFormatoTv(
                                    formatoActualTv
                                )
                            }
                        }

                        // Finished content loses its saved progress, so reopening starts from the
                        // beginning.
                        Player.STATE_ENDED -> {
                            txtPlayerStatus.text =
                                "Reproducción finalizada"
                            eliminarProgresoActual()
                            detenerGuardadoPeriodico()
                        }
                    }
                }

                // Handler order matters. The FFmpeg rebuild is tried first for any source, then
                // audio-switch rollback, then the episode direct source, then the handler for the
                // content type.
                override fun onPlayerError(
                    error: PlaybackException
                ) {

                    Log.e(
                        "IPTV_PLAYER",
                        "Media3: ${error.errorCodeName}",
                        error
                    )

                    // When the rebuild starts, this error belongs to a released player and is not
                    // handled further.
                    if (
                        intentarFallbackConFfmpeg(
                            error
                        )
                    ) {
                        return
                    }

                    // Decoder failures during a pending switch are blamed on the chosen track and
                    // rolled back, rather than treated as a source failure.
                    if (
                        audioSwitchInProgress &&
                        (
                            error.errorCodeName ==
                                "ERROR_CODE_DECODER_INIT_FAILED" ||
                                error.errorCodeName ==
                                "ERROR_CODE_DECODING_FAILED"
                            )
                    ) {
                        manejarErrorCambioAudio(
                            error
                        )
                        return
                    }

                    // A direct-source failure ends the attempts; the standard extensions were
                    // already used up before it was tried.
                    if (
                        episodeId.isNotBlank() &&
                        usandoDirectSource
                    ) {
                        manejarErrorDirectSource(
                            error
                        )
                        return
                    }

                    when {
                        esVod() -> {
                            manejarErrorVod(
                                error
                            )
                        }

                        // A direct URL has no alternative to try, so the error is shown at once.
                        directUrl.isNotBlank() -> {
                            val codigoHttp =
                                obtenerCodigoHttp(
                                    error
                                )

                            mostrarErrorFinal(
                                error = error,
                                codigoHttp =
                                    codigoHttp
                            )
                        }

                        else -> {
                            // Anything else is taken as a live stream.
                            manejarErrorTv(
                                error
                            )
                        }
                    }
                }
            }
        )
    }

    private fun prepararReproduccionVod() {

        // A fresh VOD start: nothing has played, no HTTP code yet, and the standard path is tried
        // before the direct source.
        reproduccionIniciada = false
        ultimoCodigoHttp = null
        usandoDirectSource = false

        construirListaExtensionesVod()
        reproducirVodActual()
    }

    // Original extension first, then the saved one, then fixed candidates; blanks are dropped
    private fun construirListaExtensionesVod() {

        // linkedSetOf keeps insertion order and drops repeats. An original ".MKV" and a saved
        // "mkv" both clean to "mkv" and are tried once.
        val extensionesSinOrden =
            linkedSetOf<String>()

        val extensionOriginal =
            extensionOriginalVod()

        if (extensionOriginal.isNotBlank()) {
            extensionesSinOrden.add(
                limpiarExtension(
                    extensionOriginal
                )
            )
        }

        obtenerExtensionVodGuardada()
            ?.takeIf { it.isNotBlank() }
            ?.let { guardada ->
                extensionesSinOrden.add(
                    limpiarExtension(guardada)
                )
            }

        extensionesSinOrden.add("")
        extensionesSinOrden.add("")
        extensionesSinOrden.add("")
        extensionesSinOrden.add("")

        // If nothing survives the filter, the list is empty and reproducirVodActual reports the
        // content unavailable straight away.
        extensionesVod = extensionesSinOrden
            .filter { extension ->
                extension.isNotBlank()
            }

        // Candidates are always walked from the first one.
        indiceExtensionVod = 0

        Log.d(
            "IPTV_PLAYER",
            "${tipoVod()} extensiones=$extensionesVod"
        )
    }

    /**
     * Loads the normalised direct source. A blank or "null" value sends control back to the
     * standard path.
     */
    private fun reproducirDirectSourceEpisodio() {

        val fuenteDirecta =
            normalizarDirectSource(
                episodeDirectSource
            )

        if (fuenteDirecta.isBlank()) {
            usandoDirectSource = false
            reproducirVodActual()
            return
        }

        // Set before loading so the listener treats the coming ready or error event as the direct
        // source's.
        usandoDirectSource = true
        reproduccionIniciada = false

        txtPlayerStatus.text =
            "Cargando $contentName..."

        Log.d(
            "IPTV_PLAYER",
            "EPISODIO intentando direct_source"
        )

        val mediaItem =
            MediaItem.fromUri(
                fuenteDirecta
            )

        // Every loader stops and clears before setting the new item, so the old item's state and
        // errors do not carry over to the next attempt.
        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
        }
    }

    /**
     * The last VOD fallback: the error and any HTTP code are shown and no further source is tried.
     */
    private fun manejarErrorDirectSource(
        error: PlaybackException
    ) {

        val codigoHttp =
            obtenerCodigoHttp(
                error
            )

        Log.e(
            "IPTV_PLAYER",
            "DIRECT_SOURCE FALLÓ | " +
                "HTTP=${codigoHttp ?: "?"} | " +
                error.errorCodeName
        )

        usandoDirectSource = false
        reproduccionIniciada = false
        ultimoCodigoHttp = codigoHttp

        mostrarErrorFinal(
            error = error,
            codigoHttp = codigoHttp
        )
    }

    // Relative sources are resolved against the fixed server base
    private fun normalizarDirectSource(
        directSource: String
    ): String {

        // Trims, and treats a blank string or the literal "null" in any case as no source. "  null
        // " gives an empty result.
        val fuente =
            directSource.trim()
                .takeIf { valor ->
                    valor.isNotBlank() &&
                        !valor.equals(
                            "null",
                            ignoreCase = true
                        )
                }
                .orEmpty()

        if (fuente.isBlank()) {
            return ""
        }

        // Absolute http or https sources are used unchanged. Anything else is joined to
        // XtreamConfig.SERVER with a slash, so a base S and a path p give "S/p".
        if (
            fuente.startsWith(
                "http://",
                ignoreCase = true
            ) ||
            fuente.startsWith(
                "https://",
                ignoreCase = true
            )
        ) {
            return fuente
        }

        val baseLimpia =
            XtreamConfig.SERVER
                .trimEnd(*charArrayOf())

        val rutaLimpia =
            fuente.trimStart(*charArrayOf())

        return "$baseLimpia/$rutaLimpia"
    }

    /**
     * Loads the candidate at indiceExtensionVod. An out-of-range index means every candidate
     * failed, so the unavailable message is shown instead.
     */
    private fun reproducirVodActual() {

        usandoDirectSource = false

        if (
            indiceExtensionVod >=
            extensionesVod.size
        ) {
            mostrarVodNoDisponible()
            return
        }

        reproduccionIniciada = false

        val extensionActual =
            extensionesVod[
                indiceExtensionVod
            ]

        txtPlayerStatus.text =
            "Cargando $contentName..."

        Log.d(
            "IPTV_PLAYER",
            "${tipoVod()} intentando estándar " +
                "ext=$extensionActual"
        )

        // Episode URLs take precedence over movie URLs, matching esVod and idVodActual.
        val url = if (
            episodeId.isNotBlank()
        ) {
            XtreamClient.construirUrlEpisodio(
                episodeId,
                extensionActual
            )
        } else {
            XtreamClient.construirUrlPelicula(
                movieId,
                extensionActual
            )
        }

        // The M3U8 MIME type is set only for the extension matching the compared literal. For the
        // others the media source factory infers the type from the URL.
        val mediaItem =
            if (
                extensionActual.equals(
                    "",
                    ignoreCase = true
                )
            ) {
                MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(
                        MimeTypes.APPLICATION_M3U8
                    )
                    .build()
            } else {
                MediaItem.fromUri(
                    url
                )
            }

        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
        }
    }

    /**
     * Chooses the next step for a VOD failure from the HTTP status. The code is kept for the final
     * message in any case.
     */
    private fun manejarErrorVod(
        error: PlaybackException
    ) {

        val codigoHttp =
            obtenerCodigoHttp(
                error
            )

        ultimoCodigoHttp =
            codigoHttp

        val extensionActual =
            if (
                extensionesVod.isNotEmpty() &&
                indiceExtensionVod <
                extensionesVod.size
            ) {
                extensionesVod[
                    indiceExtensionVod
                ]
            } else {
                "desconocida"
            }

        Log.e(
            "IPTV_PLAYER",
            "${tipoVod()}" +
                "$extensionActual | " +
                "HTTP=${codigoHttp ?: "?"} | " +
                error.errorCodeName
        )

        // A failure after playback has started is not an extension problem, so no other candidate
        // is tried.
        if (
            reproduccionIniciada
        ) {
            mostrarErrorFinal(
                error = error,
                codigoHttp =
                    codigoHttp
            )
            return
        }

        when (codigoHttp) {
            // 401 ends the search: the message stays and no other candidate is loaded.
            401 -> {
                txtPlayerStatus.text =
                    "No autorizado por el servidor\n\n" +
                        "HTTP 401"
            }

            // 400, 403 and 404 move to the next extension.
            404,
            403,
            400 -> {
                intentarSiguienteExtensionVod()
            }

            // Server errors move on for episodes, but a movie stops with a temporary-problem
            // message.
            500,
            502,
            503,
            504 -> {

                if (
                    episodeId.isNotBlank()
                ) {
                    intentarSiguienteExtensionVod()
                } else {
                    txtPlayerStatus.text =
                        "Problema temporal del servidor\n\n" +
                            "HTTP $codigoHttp"
                }
            }

            else -> {

                // Other HTTP statuses (Media3 reports them as ERROR_CODE_IO_BAD_HTTP_STATUS) also
                // move on. A 410, for example, reaches here and tries the next extension; non-HTTP
                // errors are final.
                val sinExtensionDisponible =
                    error.errorCodeName ==
                        "ERROR_CODE_IO_BAD_HTTP_STATUS"

                if (
                    sinExtensionDisponible
                ) {
                    intentarSiguienteExtensionVod()
                } else {
                    mostrarErrorFinal(
                        error = error,
                        codigoHttp =
                            codigoHttp
                    )
                }
            }
        }
    }

    /**
     * With [mkv, mp4], a 404 on mkv loads mp4. If mp4 fails too, the next index is 2 and equals
     * the size, so the saved extension is dropped and the episode direct source, if any, is tried.
     */
    private fun intentarSiguienteExtensionVod() {

        val siguienteIndice =
            indiceExtensionVod + 1

        if (
            siguienteIndice <
            extensionesVod.size
        ) {

            indiceExtensionVod =
                siguienteIndice

            val siguienteExtension =
                extensionesVod[
                    indiceExtensionVod
                ]

            txtPlayerStatus.text =
                "Probando " +
                    "${siguienteExtension.uppercase()}..."

            Log.d(
                "IPTV_PLAYER",
                "${tipoVod()} siguiente=" +
                    siguienteExtension
            )

            reproducirVodActual()
            return
        }

        // Once every candidate has failed, the saved extension is removed so it no longer goes
        // ahead of the fixed candidates next time.
        eliminarExtensionVodGuardada()

        if (
            episodeId.isNotBlank() &&
            episodeDirectSource.isNotBlank()
        ) {
            txtPlayerStatus.text =
                "Probando fuente alternativa..."

            Log.d(
                "IPTV_PLAYER",
                "Rutas estándar agotadas. " +
                    "Probando direct_source"
            )

            reproducirDirectSourceEpisodio()
            return
        }

        mostrarVodNoDisponible()
    }

    /**
     * Adds the last HTTP status when there was one. It is null when no HTTP response was seen,
     * such as for an empty candidate list.
     */
    private fun mostrarVodNoDisponible() {

        val tipo =
            if (
                episodeId.isNotBlank()
            ) {
                "Este episodio"
            } else {
                "Esta película"
            }

        val codigoHttp =
            ultimoCodigoHttp

        txtPlayerStatus.text =
            if (codigoHttp != null) {
                "$tipo no está disponible\n\n" +
                    "HTTP $codigoHttp"
            } else {
                "$tipo no está disponible"
            }

        Log.e(
            "IPTV_PLAYER",
            "VOD agotó todas las opciones | ${tipoVod()}"
        )
    }

    /**
     * VOD means a movie or an episode id is present; this gates progress saving, restore and D-pad
     * seeking.
     */
    private fun esVod(): Boolean {
        return movieId.isNotBlank() ||
            episodeId.isNotBlank()
    }

    /**
     * Only used for log text.
     */
    private fun tipoVod(): String {
        return when {
            episodeId.isNotBlank() -> "episodio"
            movieId.isNotBlank() -> "película"
            else -> ""
        }
    }

    /**
     * When both ids are present the episode wins, as in every other VOD helper here.
     */
    private fun idVodActual(): String {
        return if (
            episodeId.isNotBlank()
        ) {
            episodeId
        } else {
            movieId
        }
    }

    private fun extensionOriginalVod(): String {
        return if (
            episodeId.isNotBlank()
        ) {
            episodeExtensionOriginal
        } else {
            movieExtensionOriginal
        }
    }

    /**
     * Reads key "extension_<id>" from the episode or movie file; null when nothing was saved.
     */
    private fun obtenerExtensionVodGuardada(): String? {

        val id =
            idVodActual()

        return if (
            episodeId.isNotBlank()
        ) {
            preferenciasEpisodios.getString(
                "extension_$id",
                null
            )
        } else {
            preferenciasPeliculas.getString(
                "extension_$id",
                null
            )
        }
    }

    /**
     * Writes asynchronously with apply(); the same key is rewritten on every ready state.
     */
    private fun guardarExtensionVod(
        extension: String
    ) {

        val id =
            idVodActual()

        if (
            episodeId.isNotBlank()
        ) {
            preferenciasEpisodios.edit()
                .putString(
                    "extension_$id",
                    extension
                )
                .apply()
        } else {
            preferenciasPeliculas.edit()
                .putString(
                    "extension_$id",
                    extension
                )
                .apply()
        }
    }

    /**
     * Stores "direct" or "standard" under "modo_<episodeId>"; it does nothing without an episode.
     */
    private fun guardarModoEpisodio(
        modo: String
    ) {
        if (
            episodeId.isBlank()
        ) {
            return
        }

        preferenciasEpisodios.edit()
            .putString(
                "modo_$episodeId",
                modo
            )
            .apply()
    }

    /**
     * Removes only the current content's key; other saved extensions stay.
     */
    private fun eliminarExtensionVodGuardada() {

        val id =
            idVodActual()

        if (
            episodeId.isNotBlank()
        ) {
            preferenciasEpisodios.edit()
                .remove(
                    "extension_$id"
                )
                .apply()
        } else {
            preferenciasPeliculas.edit()
                .remove(
                    "extension_$id"
                )
                .apply()
        }
    }

    /**
     * " .MKV " becomes "mkv", so the intent and saved values compare equal in the set.
     */
    private fun limpiarExtension(
        extension: String
    ): String {

        return extension
            .trim()
            .removePrefix(".")
            .lowercase()
    }

    /**
     * Walks the cause chain, because the response-code exception can be wrapped. It returns null
     * for failures without an HTTP status, such as decoder errors.
     */
    private fun obtenerCodigoHttp(
        error: PlaybackException
    ): Int? {

        var cause: Throwable? = error

        while (cause != null) {
            if (
                cause is HttpDataSource.InvalidResponseCodeException
            ) {
                return cause.responseCode
            }

            cause = cause.cause
        }

        return null
    }

    /**
     * The URL is played as given, and the media type is inferred from it.
     */
    private fun reproducirUrlDirecta() {

        reproduccionIniciada = false

        txtPlayerStatus.text =
            "Cargando $contentName..."

        val mediaItem =
            MediaItem.fromUri(
                directUrl
            )

        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
        }
    }

    /**
     * Starts a channel load with its fallback unused. A channel with no saved entry reads null,
     * which never equals the literal, so it goes to the HLS loader.
     */
    private fun reproducirFormatoPreferidoTv() {

        fallbackTvIntentado = false
        reproduccionIniciada = false

        val formatoGuardado =
            preferenciasTv.getString(
                "formato_$streamId",
                null
            )

        if (
            formatoGuardado ==
            ""
        ) {
            reproducirTvTs()
        } else {
            reproducirTvHls()
        }
    }

    /**
     * The M3U8 MIME type is explicit so the HLS source is used however the URL ends.
     */
    private fun reproducirTvHls() {

        formatoActualTv =
            ""

        reproduccionIniciada = false

        txtPlayerStatus.text =
            "Cargando $contentName..."

        val url =
            XtreamClient.construirUrlCanalHls(
                streamId
            )

        val mediaItem =
            MediaItem.Builder()
                .setUri(url)
                .setMimeType(
                    MimeTypes.APPLICATION_M3U8
                )
                .build()

        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
        }
    }

    /**
     * No MIME type is set here, so the factory infers the source type from the URL.
     */
    private fun reproducirTvTs() {

        formatoActualTv =
            ""

        reproduccionIniciada = false

        txtPlayerStatus.text =
            "Cargando $contentName..."

        val url =
            XtreamClient.construirUrlCanalTs(
                streamId
            )

        val mediaItem =
            MediaItem.fromUri(
                url
            )

        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
        }
    }

    /**
     * Allows one alternate attempt per load. After playback started, or once the alternate also
     * failed, the error is final.
     */
    private fun manejarErrorTv(
        error: PlaybackException
    ) {

        val codigoHttp =
            obtenerCodigoHttp(error)

        Log.e(
            "IPTV_PLAYER",
            "$formatoActualTv | " +
                "HTTP=${codigoHttp ?: "?"}"
        )

        if (
            reproduccionIniciada ||
            fallbackTvIntentado
        ) {
            mostrarErrorFinal(
                error = error,
                codigoHttp =
                    codigoHttp
            )
            return
        }

        fallbackTvIntentado = true

        txtPlayerStatus.text =
            "Probando formato alternativo..."

        // Compares the format recorded by the last loader with the literal to choose which of the
        // two loaders to call next.
        if (
            formatoActualTv ==
            ""
        ) {
            reproducirTvTs()
        } else {
            reproducirTvHls()
        }
    }

    /**
     * Keyed by the current streamId, so each channel remembers its own format.
     */
    private fun guardarFormatoTv(
        formato: String
    ) {

        preferenciasTv.edit()
            .putString(
                "formato_$streamId",
                formato
            )
            .apply()
    }

    /**
     * The player is reused for the new channel; only ids, name and fallback flags are reset before
     * loading. With zapping off or at most one channel, it just shows the overlay.
     */
    private fun cambiarCanalTv(delta: Int) {
        if (!liveZappingEnabled || LivePlaybackSession.totalChannels() <= 1) {
            mostrarInfoCanalTv(true)
            return
        }

        // If the session can no longer move, zapping is switched off and the current channel keeps
        // playing.
        val channel = LivePlaybackSession.move(delta) ?: run {
            liveZappingEnabled = false
            return
        }

        streamId = channel.id
        contentName = channel.name
        fallbackTvIntentado = false
        reproduccionIniciada = false

        mostrarInfoCanalTv(true)
        reproducirFormatoPreferidoTv()
    }

    /**
     * Index 4 of 120 shows "05 / 120". A blank or missing folder name shows "TV EN VIVO".
     */
    private fun mostrarInfoCanalTv(autoHide: Boolean) {
        if (!liveZappingEnabled || !LivePlaybackSession.hasSession()) return
        val channel = LivePlaybackSession.currentChannel() ?: return

        val index = LivePlaybackSession.currentIndex()
        val total = LivePlaybackSession.totalChannels()

        txtLiveZapNumber.text =
            "${(index + 1).toString().padStart(2, '0')} / $total"
        txtLiveZapName.text = channel.name
        txtLiveZapFolder.text =
            LivePlaybackSession.folderName()?.takeIf {
                it.isNotBlank()
            } ?: "TV EN VIVO"

        // Cancels any earlier hide first, so an old timer cannot close the overlay early for the
        // new channel. With autoHide it closes after 2.5 s.
        liveOverlayHandler.removeCallbacks(hideLiveOverlayRunnable)
        liveZapOverlay.visibility = View.VISIBLE

        if (autoHide) {
            liveOverlayHandler.postDelayed(
                hideLiveOverlayRunnable,
                2_500L
            )
        }
    }

    /**
     * The confirm key toggles the overlay; when opened this way it stays until toggled again.
     */
    private fun alternarInfoCanalTv() {
        if (liveZapOverlay.visibility == View.VISIBLE) {
            liveOverlayHandler.removeCallbacks(hideLiveOverlayRunnable)
            liveZapOverlay.visibility = View.GONE
        } else {
            mostrarInfoCanalTv(false)
        }
    }

    // Replaces the default settings and audio buttons of the controller with own dialogs
    private fun configurarMenuReproductorSeguro() {

        // Posted, so the lookup runs after the view has been laid out. If a button is not found,
        // the safe call leaves it with its default behaviour.
        playerView.post {

            val ajustesBase =
                playerView.findViewById<View?>(
                    androidx.media3.ui.R.id.exo_settings
                )

            val audioBase =
                playerView.findViewById<View?>(
                    androidx.media3.ui.R.id.exo_audio_track
                )

            ajustesBase?.setOnClickListener {
                    mostrarMenuReproductor()
                }

            audioBase?.setOnClickListener {
                    mostrarSelectorAudio()
                }
        }
    }

    /**
     * Returns when the activity is going away, so no dialog is shown on a finishing window. It
     * closes any other player dialog first so only this one is open.
     */
    private fun mostrarMenuReproductor() {

        if (
            isFinishing ||
            isDestroyed
        ) {
            return
        }

        cerrarDialogosReproductor()

        val opciones = arrayOf<CharSequence>(
            "Audio",
            "Velocidad de reproducción"
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle("Reproductor")
            .setItems(opciones) { _, position ->
                when (position) {
                    0 -> mostrarSelectorAudio()
                    1 -> mostrarSelectorVelocidad()
                }
            }
            .setNegativeButton(
                "Cerrar",
                null
            )
            .create()

        settingsDialog = dialog

        // Clears the field only if it still points to this dialog, since a newer dialog may
        // already have replaced it.
        dialog.setOnDismissListener {
            if (
                settingsDialog === dialog
            ) {
                settingsDialog = null
            }
        }

        // Focuses the list so the D-pad can move through the items at once.
        dialog.setOnShowListener {
            dialog.listView?.apply {
                isFocusable = true
                requestFocus()
            }
        }

        dialog.show()
    }

    /**
     * Row 0 is "Automático" and row n maps to pistasAudio[n - 1]. intento counts retries while
     * tracks are still unknown.
     */
    private fun mostrarSelectorAudio(
        intento: Int = 0
    ) {

        val activePlayer =
            player ?: return

        cerrarDialogo(settingsDialog)
        settingsDialog = null

        cerrarDialogo(audioDialog)
        audioDialog = null

        val pistasAudio =
            obtenerPistasAudio(
                activePlayer
            )

        if (pistasAudio.isEmpty()) {
            // Tracks may not be exposed yet; retry a few times before giving up
            if (intento < 3) {
                // Up to three retries 250 ms apart, so the message appears after about 750 ms if
                // tracks never show up.
                playerView.postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        mostrarSelectorAudio(intento + 1)
                    }
                }, 250L)
                return
            }

            AlertDialog.Builder(this)
                .setTitle("Pista de audio")
                .setMessage(
                    "Media3 no expuso pistas de audio para esta fuente. Se mantendrá la pista actual."
                )
                .setPositiveButton("Aceptar", null)
                .show()
            playerView.showController()
            return
        }

        val opciones =
            ArrayList<CharSequence>()

        opciones.add("Automático")

        pistasAudio.forEach { pista ->
            opciones.add(pista.label)
        }

        val selectedIndex =
            pistasAudio.indexOfFirst {
                it.selected
            }

        // Shifts by one for the automatic row: if the second track is selected, index 1 becomes
        // row 2, and with nothing selected row 0 is checked.
        val checkedIndex =
            if (selectedIndex >= 0) {
                selectedIndex + 1
            } else {
                0
            }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Pista de audio")
            .setSingleChoiceItems(
                opciones.toTypedArray(),
                checkedIndex
            ) { currentDialog, position ->

                if (
                    position == 0
                ) {
                    currentDialog.dismiss()
                    cambiarAudioSeguro(null)
                    playerView.showController()
                    return@setSingleChoiceItems
                }

                val pistaSeleccionada =
                    pistasAudio[
                        position - 1
                    ]

                // Snapshot taken before the switch, so that afterwards it can be told whether the
                // engine changed and whether a new player was already built.
                val playerAnterior = player
                val motorAnterior = enhancedPlaybackEnabled
                // An unsupported track turns on the enhanced engine if fallback is allowed, or is
                // tried as-is if it is already on. Otherwise the dialog stays open with a hint,
                // because the return happens before dismiss.
                if (!pistaSeleccionada.supported) {
                    val enabledNow =
                        if (
                            !enhancedPlaybackEnabled &&
                                PlaybackEnginePreferences.fallbackEnabled(this)
                        ) {
                            enhancedPlaybackEnabled = true
                            enhancedFallbackAttempted = true
                            Toast.makeText(
                                this,
                                "Cambiando a Media3 mejorado para esta pista",
                                Toast.LENGTH_SHORT
                            ).show()
                            true
                        } else if (enhancedPlaybackEnabled) {
                            Toast.makeText(
                                this,
                                "Intentando la pista con FFmpeg",
                                Toast.LENGTH_SHORT
                            ).show()
                            true
                        } else {
                            false
                        }

                    if (!enabledNow) {
                        Toast.makeText(
                            this,
                            "La pista no es compatible con Media3 nativo. Activa Media3 mejorado en Configuración.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setSingleChoiceItems
                    }
                }

                currentDialog.dismiss()
                cambiarAudioSeguro(pistaSeleccionada)
                // The engine just switched takes effect only in a new player. A language switch on
                // a VOD has built one already; otherwise it is built here, with the chosen track.
                if (enhancedPlaybackEnabled != motorAnterior && player === playerAnterior) {
                    val parametros = playerAnterior?.trackSelectionParameters
                    reiniciarPlayerParaCambioAudio()
                    parametros?.let { player?.trackSelectionParameters = it }
                }

                playerView.showController()
            }
            .setNegativeButton(
                "Cancelar",
                null
            )
            .create()

        audioDialog = dialog

        dialog.setOnDismissListener {
            if (
                audioDialog === dialog
            ) {
                audioDialog = null
            }
        }

        // Also moves the list selection to the checked row, so focus starts on the current track.
        dialog.setOnShowListener {
            dialog.listView?.apply {
                isFocusable = true
                requestFocus()
                setSelection(checkedIndex)
            }
        }

        dialog.show()
    }

    /**
     * Snapshots position, play state and the current language before changing anything; a rollback
     * or rebuild needs them.
     */
    private fun cambiarAudioSeguro(
        opcion: AudioTrackOption?
    ) {

        val activePlayer =
            player ?: return

        val idiomaSolicitado =
            normalizarIdiomaPreferido(opcion?.language)

        // For VOD, switching by language rebuilds the player instead of overriding the track
        val practicalLanguageSelection =
            esVod() && (opcion == null || !idiomaSolicitado.isNullOrBlank())

        audioSwitchPreviousLanguage =
            obtenerIdiomaAudioSeleccionado(
                activePlayer
            )
        audioSwitchTargetLanguage =
            idiomaSolicitado
        audioSwitchTargetLabel =
            opcion?.label.orEmpty()
        audioSwitchPositionMs =
            activePlayer.currentPosition
        audioSwitchPlayWhenReady =
            activePlayer.playWhenReady
        // Set before the change is applied, so the ready handler and the error handler both see a
        // switch in progress.
        audioSwitchInProgress = true
        audioSwitchRecoveryAttempted = false

        // The language path stores the choice for the session and rebuilds the player, which then
        // picks audio through crearPlayer's preference.
        if (practicalLanguageSelection) {
            preferredAudioLanguageSession =
                idiomaSolicitado

            reiniciarPlayerParaCambioAudio()
            return
        }

        // Automatic clears audio overrides. A chosen track gets an override for its group and
        // index, and audio is re-enabled in case it was disabled.
        if (opcion == null) {
            activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .build()
        } else {
            activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(
                    TrackSelectionOverride(
                        opcion.group.mediaTrackGroup,
                        opcion.trackIndex
                    )
                )
                .build()
        }

        // A track override need not cause a playback state change, so the ready handler may never
        // run. After 900 ms a ready player ends the pending switch silently, without the toast.
        playerView.postDelayed({
            if (audioSwitchInProgress && player?.playbackState == Player.STATE_READY) {
                audioSwitchInProgress = false
                txtPlayerStatus.text = ""
            }
        }, 900L)
    }

    /**
     * Releases and rebuilds the player, then reloads the same content. For VOD, the current
     * indiceExtensionVod is reused, so the extension that worked loads straight away.
     */
    private fun reiniciarPlayerParaCambioAudio() {

        if (
            isFinishing ||
            isDestroyed
        ) {
            return
        }

        val posicion =
            audioSwitchPositionMs

        val reproducir =
            audioSwitchPlayWhenReady

        // Read before anything reloads, because reproducirVodActual clears usandoDirectSource.
        val usabaDirect =
            usandoDirectSource

        detenerGuardadoPeriodico()

        // The new player seeks here on its first ready state; live content skips the restore.
        resumePositionMs =
            posicion

        resumeApplied = false

        txtPlayerStatus.text =
            if (audioSwitchRecoveryAttempted) {
                "Restaurando audio anterior..."
            } else {
                "Cambiando audio..."
            }

        // Release errors are swallowed so the rebuild always goes ahead.
        try {
            playerView.player = null
            player?.release()
        } catch (
            _: Exception
        ) {
        }

        player = null

        crearPlayer()

        when {
            episodeId.isNotBlank() &&
                usabaDirect -> {
                reproducirDirectSourceEpisodio()
            }

            esVod() -> {
                reproducirVodActual()
            }

            directUrl.isNotBlank() -> {
                reproducirUrlDirecta()
            }

            streamId.isNotBlank() -> {
                reproducirFormatoPreferidoTv()
            }
        }

        // Loaders always start playing; this restores a paused state from before the switch.
        player?.playWhenReady =
            reproducir
    }

    /**
     * The first failure rolls back to the previous language. A failure during the rollback clears
     * the session language and shows the final error.
     */
    private fun manejarErrorCambioAudio(
        error: PlaybackException
    ) {
        Log.e(
            "IPTV_TRACKS",
            "Falló cambio de audio | target=${audioSwitchTargetLanguage ?: "auto"} | ${error.errorCodeName}"
        )

        if (audioSwitchRecoveryAttempted) {
            audioSwitchInProgress = false
            preferredAudioLanguageSession = null
            mostrarErrorFinal(
                error = error,
                codigoHttp = obtenerCodigoHttp(error)
            )
            return
        }

        audioSwitchRecoveryAttempted = true
        audioSwitchTargetLanguage =
            normalizarIdiomaPreferido(audioSwitchPreviousLanguage)
        preferredAudioLanguageSession =
            audioSwitchTargetLanguage

        // Posted rather than called directly, so the failing player is not released from inside
        // its own listener callback.
        playerView.postDelayed({
            reiniciarPlayerParaCambioAudio()
        }, 120L)

        Toast.makeText(
            this,
            "La pista seleccionada no pudo iniciar. Restaurando el audio anterior.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Language of the first selected audio track, normalised, or null when no audio track is
     * selected.
     */
    private fun obtenerIdiomaAudioSeleccionado(
        exoPlayer: ExoPlayer
    ): String? {
        exoPlayer.currentTracks.groups
            .filter { group -> group.type == C.TRACK_TYPE_AUDIO }
            .forEach { group ->
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSelected(trackIndex)) {
                        return normalizarIdiomaPreferido(
                            group.getTrackFormat(trackIndex).language
                        )
                    }
                }
            }
        return null
    }

    /**
     * Blank, "und" and "null" give null. Codes not listed come back trimmed and lowercased, so "
     * CAT " becomes "cat".
     */
    private fun normalizarIdiomaPreferido(
        language: String?
    ): String? {
        return when (language?.trim()?.lowercase()) {
            "spa", "esp" -> ""
            "eng" -> ""
            "fre", "fra" -> ""
            "ger", "deu" -> ""
            "ita" -> ""
            "por" -> ""
            "jpn" -> ""
            "kor" -> ""
            "chi", "zho" -> ""
            "", "und", "null" -> null
            else -> language?.trim()?.lowercase()
        }
    }

    /**
     * Lists every audio track of every group, numbered from 1 across groups. Groups of 2 and 1
     * tracks give Pista 1, 2 and 3.
     */
    private fun obtenerPistasAudio(
        exoPlayer: ExoPlayer
    ): List<AudioTrackOption> {

        val lista = ArrayList<AudioTrackOption>()

        val audioGroups =
            exoPlayer.currentTracks.groups
                .filter { group ->
                    group.type ==
                        C.TRACK_TYPE_AUDIO
                }

        var numero = 1

        audioGroups.forEach { group ->

            for (
                trackIndex in 0 until
                    group.length
            ) {

                val format =
                    group.getTrackFormat(
                        trackIndex
                    )

                val nombreBase =
                    construirNombrePistaAudio(
                        numero = numero,
                        label = format.label,
                        language = format.language,
                        channelCount = format.channelCount,
                        mimeType = format.sampleMimeType,
                        selected = group.isTrackSelected(trackIndex)
                    )

                val supported =
                    group.isTrackSupported(
                        trackIndex
                    )

                // The label tells whether an unsupported track will be tried with FFmpeg or needs
                // it turned on.
                val nombre =
                    if (supported) {
                        nombreBase
                    } else if (enhancedPlaybackEnabled) {
                        "$nombreBase · FFmpeg"
                    } else {
                        "$nombreBase · requiere FFmpeg"
                    }

                lista.add(
                    AudioTrackOption(
                        group = group,
                        trackIndex = trackIndex,
                        label = nombre,
                        selected = group.isTrackSelected(trackIndex),
                        language = format.language,
                        supported = supported
                    )
                )

                numero++
            }
        }

        return lista
    }

    /**
     * Collects the label, the language name unless it matches the label ignoring case, the channel
     * layout and the codec, then prefixes the track number and marks the selected track.
     */
    private fun construirNombrePistaAudio(
        numero: Int,
        label: String?,
        language: String?,
        channelCount: Int,
        mimeType: String?,
        selected: Boolean
    ): String {

        val detalles =
            ArrayList<String>()

        val etiqueta =
            label
                ?.trim()
                .orEmpty()

        // Format labels can be null or the text "null"; both are skipped.
        if (
            etiqueta.isNotBlank() &&
            !etiqueta.equals(
                "null",
                ignoreCase = true
            )
        ) {
            detalles.add(
                etiqueta
            )
        }

        val idioma =
            nombreIdiomaAudio(
                language
            )

        if (
            idioma.isNotBlank() &&
            detalles.none {
                it.equals(
                    idioma,
                    ignoreCase = true
                )
            }
        ) {
            detalles.add(
                idioma
            )
        }

        // Format.NO_VALUE is -1, so an unknown channel count adds nothing. 6 becomes "5.1"; an
        // unlisted count such as 4 becomes "4 canales".
        if (
            channelCount > 0
        ) {
            detalles.add(
                when (
                    channelCount
                ) {
                    1 -> "Mono"
                    2 -> "Estéreo"
                    6 -> "5.1"
                    8 -> "7.1"
                    else -> "$channelCount canales"
                }
            )
        }

        val codec =
            nombreCodecAudio(
                mimeType
            )

        if (
            codec.isNotBlank()
        ) {
            detalles.add(
                codec
            )
        }

        val base =
            if (detalles.isEmpty()) {
                "Pista $numero"
            } else {
                "Pista $numero" + "" +
                    detalles.joinToString(
                        ""
                    )
            }

        return if (selected) {
            "" + base
        } else {
            base
        }
    }

    /**
     * Accepts two- and three-letter codes. Unknown codes are shown in uppercase, so "cat" becomes
     * "CAT". Blank, "null" and "und" give a blank result, which construirNombrePistaAudio skips.
     */
    private fun nombreIdiomaAudio(
        language: String?
    ): String {
        val normalized = language
            ?.trim()
            ?.lowercase()
            .orEmpty()

        return when (normalized) {
            "spa", "es", "esp" -> "Español"
            "eng", "en" -> "Inglés"
            "fra", "fre", "fr" -> "Francés"
            "deu", "ger", "de" -> "Alemán"
            "ita", "it" -> "Italiano"
            "por", "pt" -> "Portugués"
            "jpn", "ja" -> "Japonés"
            "kor", "ko" -> "Coreano"
            "chi", "zho", "zh" -> "Chino"
            "", "null", "und" -> ""
            else -> normalized.uppercase()
        }
    }

    /**
     * Matched on the lowercased sample MIME type; a blank result is not added to the track name.
     */
    private fun nombreCodecAudio(
        mimeType: String?
    ): String {

        return when (
            mimeType?.lowercase()
        ) {
            "audio/vnd.dts" -> {
                ""
            }

            "audio/mp4a-latm" -> {
                ""
            }

            "audio/ac3" -> {
                ""
            }

            "audio/eac3" -> {
                ""
            }

            "audio/mpeg" -> {
                ""
            }

            "audio/opus" -> {
                "Opus"
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Logs every track on each ready state. The try/catch keeps a logging failure from breaking
     * the ready handler.
     */
    private fun registrarPistasDetectadas(
        exoPlayer: ExoPlayer
    ) {
        try {
            val tracks = exoPlayer.currentTracks
            tracks.groups.forEachIndexed { groupIndex, group ->
                val typeName = when (group.type) {
                    C.TRACK_TYPE_VIDEO -> "VIDEO"
                    C.TRACK_TYPE_AUDIO -> "AUDIO"
                    C.TRACK_TYPE_TEXT -> "SUBTITLE"
                    else -> "TYPE_${group.type}"
                }
                repeat(group.length) { trackIndex ->
                    val format = group.getTrackFormat(trackIndex)
                    val selected = group.isTrackSelected(trackIndex)
                    val supported = group.isTrackSupported(trackIndex)
                    Log.d(
                        "IPTV_TRACKS",
                        "group=$groupIndex type=$typeName track=$trackIndex selected=$selected supported=$supported lang=${format.language.orEmpty()} label=${format.label.orEmpty()} mime=${format.sampleMimeType.orEmpty()} channels=${format.channelCount}"
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("IPTV_TRACKS", "No se pudieron listar las pistas", e)
        }
    }

    /**
     * Offers six fixed speeds and preselects the nearest one. A current speed of 1.1 is closest to
     * 1.0 and checks index 2.
     */
    private fun mostrarSelectorVelocidad() {

        val activePlayer =
            player ?: return

        cerrarDialogo(settingsDialog)
        settingsDialog = null

        cerrarDialogo(speedDialog)
        speedDialog = null

        val speeds = floatArrayOf(
            0.5f,
            0.75f,
            1.0f,
            1.25f,
            1.5f,
            2.0f
        )

        val labels = arrayOf<CharSequence>(
            "",
            "",
            "",
            "",
            "",
            ""
        )

        val currentSpeed =
            activePlayer.playbackParameters.speed

        // Preselect the speed closest to the current one
        val currentIndex = speeds
            .indices
            .minByOrNull { index ->
                kotlin.math.abs(
                    speeds[index] - currentSpeed
                )
            } ?: 2

        val dialog = AlertDialog.Builder(this)
            .setTitle("Velocidad")
            .setSingleChoiceItems(
                labels,
                currentIndex
            ) { dialog, position ->
                activePlayer.playbackParameters =
                    PlaybackParameters(
                        speeds[position]
                    )

                dialog.dismiss()
                playerView.showController()
            }
            .setNegativeButton(
                "Cancelar",
                null
            )
            .create()

        speedDialog = dialog

        dialog.setOnDismissListener {
            if (
                speedDialog === dialog
            ) {
                speedDialog = null
            }
        }

        dialog.setOnShowListener {
            dialog.listView?.apply {
                isFocusable = true
                requestFocus()
                setSelection(currentIndex)
            }
        }

        dialog.show()
    }

    /**
     * Dismisses any open player dialog and forgets all three references.
     */
    private fun cerrarDialogosReproductor() {
        cerrarDialogo(settingsDialog)
        cerrarDialogo(audioDialog)
        cerrarDialogo(speedDialog)

        settingsDialog = null
        audioDialog = null
        speedDialog = null
    }

    /**
     * Dismiss errors are ignored, since the window may already be gone.
     */
    private fun cerrarDialogo(
        dialog: androidx.appcompat.app.AlertDialog?
    ) {
        try {
            if (
                dialog?.isShowing == true
            ) {
                dialog.dismiss()
            }
        } catch (
            _: Exception
        ) {
        }
    }

    /**
     * While any dialog is showing, dispatchKeyEvent lets the keys go to it.
     */
    private fun hayDialogoReproductorAbierto(): Boolean {

        return settingsDialog
            ?.isShowing == true ||
                audioDialog
                    ?.isShowing == true ||
                speedDialog
                    ?.isShowing == true
    }

    // Rebuilds the player with the FFmpeg renderers once when the native decoders fail
    private fun intentarFallbackConFfmpeg(
        error: PlaybackException
    ): Boolean {
        // Runs only once, only from the native engine, and only when the fallback preference
        // allows it.
        if (enhancedPlaybackEnabled || enhancedFallbackAttempted || !PlaybackEnginePreferences.fallbackEnabled(this)) {
            return false
        }

        // Only decoder and audio-output failures qualify; network and HTTP errors go to the normal
        // handlers.
        val shouldFallback = error.errorCodeName == "ERROR_CODE_DECODER_INIT_FAILED" ||
            error.errorCodeName == "ERROR_CODE_DECODING_FAILED" ||
            error.errorCodeName == "ERROR_CODE_DECODER_QUERY_FAILED" ||
            error.errorCodeName == "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
        if (!shouldFallback) {
            return false
        }

        enhancedFallbackAttempted = true
        enhancedPlaybackEnabled = true

        val currentPlayer = player
        // Negative positions become 0. Without a player, playback resumes from 0 and plays.
        val resumePosition = currentPlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val shouldResume = currentPlayer?.playWhenReady ?: true
        val directEpisodeSource = usandoDirectSource

        detenerGuardadoPeriodico()
        resumePositionMs = resumePosition
        resumeApplied = false
        txtPlayerStatus.text = "Reintentando con Media3 + FFmpeg..."

        Log.w("IPTV_FFMPEG", "Fallback a FFmpeg | ${error.errorCodeName} | posicion=$resumePosition")

        try {
            playerView.player = null
            player?.release()
        } catch (_: Exception) {
        }
        player = null

        // The new player is enhanced because the flag was set above, and it reloads the same
        // source, including the episode direct source if that was playing.
        crearPlayer()

        when {
            episodeId.isNotBlank() && directEpisodeSource -> reproducirDirectSourceEpisodio()
            esVod() -> reproducirVodActual()
            directUrl.isNotBlank() -> reproducirUrlDirecta()
            streamId.isNotBlank() -> reproducirFormatoPreferidoTv()
        }
        player?.playWhenReady = shouldResume
        Toast.makeText(this, "Usando FFmpeg para este contenido", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Shows the HTTP status when there is one, otherwise Media3's error code name.
     */
    private fun mostrarErrorFinal(
        error: PlaybackException,
        codigoHttp: Int?
    ) {

        txtPlayerStatus.text =
            if (
                codigoHttp != null
            ) {
                "No se pudo reproducir\n\n" +
                    "HTTP $codigoHttp"
            } else {
                "No se pudo reproducir\n\n" +
                    error.errorCodeName
            }
    }

    /**
     * Key priority: open dialogs, then zapping keys, then VOD left/right seeking, and finally the
     * default dispatch.
     */
    override fun dispatchKeyEvent(
        event: KeyEvent
    ): Boolean {

        if (
            hayDialogoReproductorAbierto()
        ) {
            return super
                .dispatchKeyEvent(
                    event
                )
        }

        if (
            liveZappingEnabled &&
            streamId.isNotBlank()
        ) {

            // Two numeric key codes and D-pad up/down change the channel; up moves back one place
            // and down forward.
            val direction =
                when (event.keyCode) {
                    166 ->
                        1

                    167 ->
                        -1

                    KeyEvent.KEYCODE_DPAD_UP ->
                        -1

                    KeyEvent.KEYCODE_DPAD_DOWN ->
                        1

                    else ->
                        0
                }

            // Zap keys are consumed on every event, so the player view never sees them. Only the
            // first down acts, so holding a key does not skip through channels.
            if (direction != 0) {
                if (
                    event.action ==
                        KeyEvent.ACTION_DOWN &&
                    event.repeatCount == 0
                ) {
                    cambiarCanalTv(
                        direction
                    )
                }

                return true
            }

            if (
                event.keyCode ==
                    KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode ==
                    KeyEvent.KEYCODE_ENTER
            ) {
                if (
                    event.action ==
                        KeyEvent.ACTION_DOWN &&
                    event.repeatCount == 0
                ) {
                    alternarInfoCanalTv()
                }

                return true
            }
        }

        // Left/right are taken over only for VOD; for live content they reach the controller as
        // usual.
        if (
            esVod() &&
            (
                event.keyCode ==
                    KeyEvent.KEYCODE_DPAD_RIGHT ||
                event.keyCode ==
                    KeyEvent.KEYCODE_DPAD_LEFT
               )
        ) {

            val keyDirection =
                if (
                    event.keyCode ==
                    KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    1
                } else {
                    -1
                }

            when (
                event.action
            ) {
                KeyEvent.ACTION_DOWN -> {

                    // Auto-repeated downs are ignored; holds are detected with the timer instead.
                    // A second key pressed during a hold is also ignored.
                    if (
                        event.repeatCount ==
                            0 &&
                        seekKeyHeld ==
                            0
                    ) {
                        iniciarPulsacionSeek(
                            keyCode =
                                event.keyCode,
                            direction =
                                keyDirection
                        )
                    }

                    return true
                }

                KeyEvent.ACTION_UP -> {

                    // Only the key that started the press can end it; the up of any other key is
                    // consumed without effect.
                    if (
                        seekKeyHeld ==
                            event.keyCode
                    ) {
                        finalizarPulsacionSeek(
                            direction =
                                keyDirection
                        )
                    }

                    return true
                }
            }
        }

        return super.dispatchKeyEvent(
            event
        )
    }

    // A short press seeks one step; holding the key starts the continuous seek after a delay
    private fun iniciarPulsacionSeek(
        keyCode: Int,
        direction: Int
    ) {

        // Starts a press: it records the key, then schedules the hold start. Seeking is refused
        // unless the player is ready or buffering.
        val activePlayer =
            player ?: return

        if (
            activePlayer.playbackState !=
                Player.STATE_READY &&
            activePlayer.playbackState !=
                Player.STATE_BUFFERING
        ) {
            return
        }

        if (
            !activePlayer.isCurrentMediaItemSeekable
        ) {
            mostrarMensajeFuenteNoSeekable()
            return
        }

        seekKeyHeld =
            keyCode

        seekDirection =
            direction

        continuousSeekActive =
            false

        continuousSeekTargetMs =
            activePlayer.currentPosition

        // Removes leftovers from an earlier press so only one timer chain runs.
        seekStatusHandler.removeCallbacks(
            startContinuousSeekRunnable
        )

        seekStatusHandler.removeCallbacks(
            continuousSeekRunnable
        )

        seekStatusHandler.postDelayed(
            startContinuousSeekRunnable,
            seekHoldStartDelayMs
        )
    }

    /**
     * A tap at 60 000 ms to the right seeks to 70 000 ms. After a hold, the final seek goes to the
     * accumulated target.
     */
    private fun finalizarPulsacionSeek(
        direction: Int
    ) {

        seekStatusHandler.removeCallbacks(
            startContinuousSeekRunnable
        )

        seekStatusHandler.removeCallbacks(
            continuousSeekRunnable
        )

        val wasContinuous =
            continuousSeekActive

        continuousSeekActive =
            false

        seekKeyHeld =
            0

        seekDirection =
            0

        if (
            wasContinuous
        ) {
            player?.seekTo(
                continuousSeekTargetMs
            )

            mostrarMensajeSeekTemporal(
                formatearTiempo(
                    continuousSeekTargetMs
                )
            )

            return
        }

        adelantarRetroceder(
            direction *
                seekTapStepMs
        )
    }

    /**
     * Cancels any press without seeking; onStop uses it so no callback outlives the player.
     */
    private fun detenerSeekContinuo() {

        seekStatusHandler.removeCallbacks(
            startContinuousSeekRunnable
        )

        seekStatusHandler.removeCallbacks(
            continuousSeekRunnable
        )

        continuousSeekActive =
            false

        seekKeyHeld =
            0

        seekDirection =
            0
    }

    /**
     * Seeks by deltaMs from the current position and shows the step and destination. A delta of
     * -10 000 reports 10 seconds.
     */
    private fun adelantarRetroceder(
        deltaMs: Long
    ) {

        val activePlayer =
            player ?: return

        if (
            activePlayer.playbackState !=
                Player.STATE_READY &&
            activePlayer.playbackState !=
                Player.STATE_BUFFERING
        ) {
            return
        }

        if (
            !activePlayer.isCurrentMediaItemSeekable
        ) {
            mostrarMensajeFuenteNoSeekable()
            return
        }

        // Tap seeks start from currentPosition, unlike holds, which step from their own target.
        val actual =
            activePlayer.currentPosition

        val destino =
            calcularPosicionSeek(
                currentPositionMs =
                    actual,
                deltaMs =
                    deltaMs,
                durationMs =
                    activePlayer.duration
            )

        activePlayer.seekTo(
            destino
        )

        playerView.showController()

        val direccion =
            if (
                deltaMs > 0L
            ) {
                "+"
            } else {
                ""
            }

        val segundos =
            kotlin.math.abs(
                deltaMs
            ) / 1_000L

        val tiempo =
            formatearTiempo(
                destino
            )

        mostrarMensajeSeekTemporal(
            "$direccion$segundos" + "" + tiempo
        )
    }

    // Keeps the target inside [0, duration - 500 ms] when the duration is known
    private fun calcularPosicionSeek(
        currentPositionMs: Long,
        deltaMs: Long,
        durationMs: Long
    ): Long {

        // With duration 100 000, position 95 000 and +10 000, the result is 99 500; position 3 000
        // with -10 000 gives 0. C.TIME_UNSET is negative, so an unknown duration only gets the
        // lower bound.
        return if (
            durationMs > 0L
        ) {
            (
                currentPositionMs +
                    deltaMs
                ).coerceIn(
                    minimumValue =
                        0L,
                    maximumValue =
                        (
                            durationMs -
                                500L
                            ).coerceAtLeast(
                                0L
                            )
                )
        } else {
            (
                currentPositionMs +
                    deltaMs
                ).coerceAtLeast(
                    0L
                )
        }
    }

    /**
     * Shown for a short time through mostrarMensajeSeekTemporal.
     */
    private fun mostrarMensajeFuenteNoSeekable() {

        mostrarMensajeSeekTemporal(
            if (
                episodeId.isNotBlank()
            ) {
                "Este episodio no permite adelantar con esta fuente"
            } else {
                "Este contenido no permite adelantar con esta fuente"
            }
        )
    }

    /**
     * Replaces the status and clears it after 1.2 s if the player is ready; a pending clear is
     * cancelled so the new message gets the full time.
     */
    private fun mostrarMensajeSeekTemporal(
        mensaje: String
    ) {

        seekStatusHandler.removeCallbacks(
            clearSeekStatusRunnable
        )

        txtPlayerStatus.text =
            mensaje

        seekStatusHandler.postDelayed(
            clearSeekStatusRunnable,
            1_200L
        )
    }

    /**
     * No saved entry, or no VOD id, resumes from 0.
     */
    private fun cargarProgresoGuardado() {
        val saved = when {
            movieId.isNotBlank() -> PlaybackProgressManager.get(this, "movie", movieId)
            episodeId.isNotBlank() -> PlaybackProgressManager.get(this, "episode", episodeId)
            else -> null
        }

        resumePositionMs = saved?.positionMs ?: 0L
    }

    private fun restaurarProgresoSiCorresponde(
        exoPlayer: ExoPlayer
    ) {
        // Runs once per player, and only for VOD.
        if (resumeApplied || !esVod()) {
            return
        }

        resumeApplied = true
        // Saved progress starts at one minute, but a position handed over by an audio switch or
        // the FFmpeg rebuild may be earlier.
        if (resumePositionMs <= 0L) {
            return
        }

        if (!exoPlayer.isCurrentMediaItemSeekable) {
            Log.d("IPTV_PLAYER", "La fuente actual no permite restaurar progreso")
            return
        }

        // Keeps the target 1 s before the end. A resume at 500 000 ms on a 480 000 ms item seeks
        // to 479 000.
        val duration = exoPlayer.duration
        val seekTarget = if (duration > 0L) {
            resumePositionMs.coerceAtMost((duration - 1_000L).coerceAtLeast(0L))
        } else {
            resumePositionMs
        }

        if (seekTarget > 0L) {
            exoPlayer.seekTo(seekTarget)
            Log.d("IPTV_PLAYER", "Restaurando progreso | ${formatearTiempo(seekTarget)}")
        }
    }

    /**
     * The first save comes 10 s after ready. Removing first stops repeated ready states from
     * starting parallel chains.
     */
    private fun iniciarGuardadoPeriodico() {
        if (!esVod()) {
            return
        }

        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.postDelayed(progressRunnable, 10_000L)
    }

    /**
     * Also called before every rebuild, so a released player is never saved.
     */
    private fun detenerGuardadoPeriodico() {
        progressHandler.removeCallbacks(progressRunnable)
    }

    // Progress is only stored after the first minute of a VOD with known duration
    private fun guardarProgresoActual() {
        // Not saved before this load has reached READY, so a failing candidate cannot overwrite
        // good progress.
        if (!esVod() || !reproduccionIniciada) {
            return
        }

        val exoPlayer = player ?: return
        val position = exoPlayer.currentPosition
        val duration = exoPlayer.duration

        if (position < PlaybackProgressManager.MIN_RESUME_POSITION_MS || duration <= 0L) {
            return
        }

        val item = when {
            movieId.isNotBlank() -> PlaybackProgressItem(
                type = "movie",
                contentId = movieId,
                contentName = contentName,
                poster = contentPoster,
                positionMs = position,
                durationMs = duration,
                updatedAt = System.currentTimeMillis(),
                movieExtension = movieExtensionOriginal
            )

            // Episode posters fall back to contentPoster when the series cover is blank.
            episodeId.isNotBlank() -> PlaybackProgressItem(
                type = "episode",
                contentId = episodeId,
                contentName = contentName,
                poster = seriesCover.ifBlank { contentPoster },
                positionMs = position,
                durationMs = duration,
                updatedAt = System.currentTimeMillis(),
                seriesId = seriesId,
                seriesName = seriesName,
                seriesCover = seriesCover,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                episodeExtension = episodeExtensionOriginal
            )

            else -> null
        } ?: return

        PlaybackProgressManager.save(this, item)
        // Keeps the in-memory resume position in step, so onStart after onStop resumes from this
        // save.
        resumePositionMs = position
    }

    /**
     * Deletes stored progress for this content and resets the resume position to 0.
     */
    private fun eliminarProgresoActual() {
        when {
            movieId.isNotBlank() -> PlaybackProgressManager.remove(this, "movie", movieId)
            episodeId.isNotBlank() -> PlaybackProgressManager.remove(this, "episode", episodeId)
        }
        resumePositionMs = 0L
    }

    /**
     * 3 725 000 ms gives 1 hour, 2 minutes and 5 seconds and uses the hours format; under an hour
     * only minutes and seconds are formatted.
     */
    private fun formatearTiempo(milliseconds: Long): String {
        val totalSeconds = milliseconds / 1_000L
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L

        return if (
            hours > 0L
        ) {
            ""
                .format(
                    hours,
                    minutes,
                    seconds
                )
        } else {
            ""
                .format(
                    minutes,
                    seconds
                )
        }
    }

    /**
     * Saves while the player still exists, then cancels every posted callback before releasing, so
     * none runs against a null player. Setting player to null lets onStart rebuild.
     */
    override fun onStop() {
        guardarProgresoActual()
        detenerGuardadoPeriodico()
        detenerSeekContinuo()
        seekStatusHandler.removeCallbacks(clearSeekStatusRunnable)
        liveOverlayHandler.removeCallbacks(hideLiveOverlayRunnable)
        cerrarDialogosReproductor()

        player?.release()
        player = null

        super.onStop()
    }
}
