/*
 * Plays live channels in a grid of up to four slots, each with its own lazily created ExoPlayer,
 * and sends sound to just one slot at a time. Clicking a slot stores its index in pendingSlotIndex
 * and opens the picker activity; the returned stream id is loaded into that slot as HLS, with one
 * retry as TS on a player error. screenCount (2 or 4) decides which slots may play, and
 * activarAudio keeps volume at 1 only for activeAudioSlot. Players are paused in onStop, visible
 * loaded ones resume in onStart, and all are released in onDestroy.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

class MultiViewActivity : AppCompatActivity() {

    /**
     * Bundles one slot's views with its playback state; player stays null until a channel is first
     * loaded, and currentFormat with tsFallbackTried drive the single HLS-to-TS retry in
     * manejarErrorPlayer.
     */
    private data class Slot(
        val container: FrameLayout,
        val playerView: PlayerView,
        val txtEmpty: TextView,
        val txtName: TextView,
        var player: ExoPlayer? = null,
        var streamId: String = "",
        var channelName: String = "",
        var channelIcon: String = "",
        var currentFormat: String = "hls",
        var tsFallbackTried: Boolean = false
    )

    private val slots = mutableListOf<Slot>()

    private var screenCount = 2
    private var activeAudioSlot = 0
    /**
     * Set when a slot is clicked and read when the picker result arrives, because the result
     * itself carries no slot index.
     */
    private var pendingSlotIndex = 0

    private lateinit var btnTwoScreens: TextView
    private lateinit var btnFourScreens: TextView
    private lateinit var txtAudioStatus: TextView
    private lateinit var bottomRow: LinearLayout

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. Cancelled results, missing data and blank stream ids are ignored;
     * a blank name becomes "Canal <id>", so id 123 shows "Canal 123".
     */
    private val channelPicker: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult

        val data = result.data ?: return@registerForActivityResult

        val streamId = data.getStringExtra("MULTIVIEW_PICK_STREAM_ID").orEmpty()
        val name = data.getStringExtra("MULTIVIEW_PICK_CHANNEL_NAME").orEmpty()
        val icon = data.getStringExtra("MULTIVIEW_PICK_CHANNEL_ICON").orEmpty()

        if (streamId.isNotBlank()) {
            cargarCanalEnSlot(
                index = pendingSlotIndex,
                streamId = streamId,
                channelName = name.ifBlank { "Canal $streamId" },
                channelIcon = icon
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_multiview)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        btnTwoScreens = findViewById(R.id.btnMultiTwo)
        btnFourScreens = findViewById(R.id.btnMultiFour)
        txtAudioStatus = findViewById(R.id.txtMultiAudioStatus)
        bottomRow = findViewById(R.id.multiBottomRow)

        // Insertion order fixes slot indices 0 to 3, which the picker, the audio routing and every
        // screenCount check rely on.
        slots += crearSlot(R.id.multiSlot1, R.id.multiPlayer1, R.id.txtMultiEmpty1, R.id.txtMultiName1)
        slots += crearSlot(R.id.multiSlot2, R.id.multiPlayer2, R.id.txtMultiEmpty2, R.id.txtMultiName2)
        slots += crearSlot(R.id.multiSlot3, R.id.multiPlayer3, R.id.txtMultiEmpty3, R.id.txtMultiName3)
        slots += crearSlot(R.id.multiSlot4, R.id.multiPlayer4, R.id.txtMultiEmpty4, R.id.txtMultiName4)

        slots.forEachIndexed { index, slot -> configurarSlot(index, slot) }

        btnTwoScreens.setOnClickListener { cambiarCantidadPantallas(2) }
        btnFourScreens.setOnClickListener { cambiarCantidadPantallas(4) }

        configurarFocoBoton(btnTwoScreens)
        configurarFocoBoton(btnFourScreens)

        // Starts in two-screen mode, which also routes audio through activarAudio.
        cambiarCantidadPantallas(2)

        // Posted so focus is requested after layout; the first slot gaining focus then runs
        // activarAudio(0) through its focus listener.
        slots.firstOrNull()?.container?.post {
            slots.firstOrNull()?.container?.requestFocus()
        }
    }

    private fun crearSlot(
        containerId: Int,
        playerViewId: Int,
        emptyId: Int,
        nameId: Int
    ): Slot {
        val playerView = findViewById<PlayerView>(playerViewId).apply {
            // Playback controls are hidden, so the slot shows only video.
            useController = false
            keepScreenOn = true
        }

        return Slot(
            container = findViewById(containerId),
            playerView = playerView,
            txtEmpty = findViewById(emptyId),
            txtName = findViewById(nameId)
        )
    }

    /**
     * A click opens the picker for this slot; overridePendingTransition(0, 0) suppresses the
     * transition animation.
     */
    private fun configurarSlot(index: Int, slot: Slot) {
        slot.container.setOnClickListener {
            pendingSlotIndex = index

            val intent = Intent(this, MultiViewChannelPickerActivity::class.java)
            channelPicker.launch(intent)
            overridePendingTransition(0, 0)
        }

        // The focused slot gets a slight zoom and takes over the audio
        slot.container.setOnFocusChangeListener { _, hasFocus ->
            slot.container.animate()
                .scaleX(if (hasFocus) 1.008f else 1f)
                .scaleY(if (hasFocus) 1.008f else 1f)
                .setDuration(100)
                .start()

            // Losing focus does not mute the slot; audio stays there until another visible slot
            // gains focus.
            if (hasFocus) activarAudio(index)
        }
    }

    private fun configurarFocoBoton(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.03f else 1f)
                .scaleY(if (hasFocus) 1.03f else 1f)
                .setDuration(100)
                .start()
        }
    }

    private fun cambiarCantidadPantallas(count: Int) {
        // Any count of 4 or more becomes 4; every other value, including 3 or 0, becomes 2.
        screenCount = if (count >= 4) 4 else 2

        val isFour = screenCount == 4

        bottomRow.visibility = if (isFour) View.VISIBLE else View.GONE

        btnTwoScreens.isSelected = !isFour
        btnFourScreens.isSelected = isFour

        // Hidden slots are only paused and keep their player and media, so switching back to four
        // screens resumes them.
        slots.forEachIndexed { index, slot ->
            val visible = index < screenCount

            if (visible) {
                if (slot.streamId.isNotBlank()) {
                    slot.player?.playWhenReady = true
                }
            } else {
                slot.player?.playWhenReady = false
            }
        }

        // If the audio slot is now hidden (for example slot index 3 after switching to two), audio
        // moves to slot 0.
        if (activeAudioSlot >= screenCount) {
            activarAudio(0)
        } else {
            activarAudio(activeAudioSlot)
        }
    }

    private fun cargarCanalEnSlot(
        index: Int,
        streamId: String,
        channelName: String,
        channelIcon: String
    ) {
        // Out-of-range indices are ignored, leaving the slots untouched.
        if (index !in slots.indices) return

        val slot = slots[index]

        slot.streamId = streamId
        slot.channelName = channelName
        slot.channelIcon = channelIcon
        // Resetting the format and fallback flag gives each newly loaded channel its own TS retry.
        slot.currentFormat = "hls"
        slot.tsFallbackTried = false

        slot.txtName.text = channelName
        slot.txtName.visibility = View.VISIBLE

        slot.txtEmpty.text = "Cargando..."
        slot.txtEmpty.visibility = View.VISIBLE

        // Reuses the slot's existing player when there is one, so switching channels does not
        // build a new ExoPlayer.
        val player = obtenerOCrearPlayer(index)
        reproducirHls(index, player)

        activarAudio(index)

        // Requesting focus also triggers activarAudio again through the focus listener.
        slot.container.requestFocus()
    }

    private fun obtenerOCrearPlayer(index: Int): ExoPlayer {
        val slot = slots[index]

        // Keeps one player per slot; the listener below captures index, so errors and ready events
        // always reach this slot.
        slot.player?.let { return it }

        // The "multiview" preference is read only when a player is created, so a change applies
        // only to slots whose player is built afterwards; both factories enable decoder fallback.
        val renderersFactory = if (PlaybackEnginePreferences.isEnhanced(this, "multiview")) {
            NextRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
        } else {
            DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
        }

        val exo = ExoPlayer.Builder(this, renderersFactory).build()

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Hides the loading or error text once the stream is ready to play.
                if (playbackState == Player.STATE_READY) {
                    slots.getOrNull(index)?.txtEmpty?.visibility = View.GONE
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                manejarErrorPlayer(index)
            }
        })

        slot.player = exo
        slot.playerView.player = exo

        return exo
    }

    private fun reproducirHls(index: Int, player: ExoPlayer) {
        val slot = slots[index]
        slot.currentFormat = "hls"

        val url = XtreamClient.construirUrlCanalHls(slot.streamId)

        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()

        // Stopping and clearing first keeps the previous stream from playing while the new item is
        // prepared.
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(mediaItem)
        player.prepare()
        // Hidden slots are prepared but do not start playing.
        player.playWhenReady = index < screenCount
    }

    private fun reproducirTs(index: Int, player: ExoPlayer) {
        val slot = slots[index]
        slot.currentFormat = "ts"
        slot.txtEmpty.text = "Probando formato alternativo..."
        slot.txtEmpty.visibility = View.VISIBLE

        val url = XtreamClient.construirUrlCanalTs(slot.streamId)

        player.stop()
        player.clearMediaItems()
        // No MIME type is set here, so ExoPlayer infers the container from the stream.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = index < screenCount
    }

    private fun manejarErrorPlayer(index: Int) {
        val slot = slots.getOrNull(index) ?: return
        val player = slot.player ?: return

        // A failed HLS stream is retried once as TS before giving up
        if (slot.currentFormat == "hls" && !slot.tsFallbackTried) {
            slot.tsFallbackTried = true
            reproducirTs(index, player)
            return
        }

        // Reached when the TS retry fails too, or when HLS fails after the fallback was already
        // used; the slot stays clickable to pick another channel.
        slot.txtEmpty.text = "No se pudo reproducir\nPresiona OK para cambiar canal"
        slot.txtEmpty.visibility = View.VISIBLE
    }

    private fun activarAudio(index: Int) {
        // Hidden or negative indices are ignored, leaving the previous audio slot and label
        // unchanged.
        if (index !in 0 until screenCount) return

        activeAudioSlot = index

        // Every other player is muted; a slot beyond screenCount would be muted even if it matched
        // index.
        slots.forEachIndexed { i, slot ->
            slot.player?.volume = if (i == index && i < screenCount) 1f else 0f
        }

        // Falls back to a 1-based screen number, so index 1 with no channel shows "Pantalla 2".
        val name = slots[index].channelName.ifBlank { "Pantalla ${index + 1}" }
        txtAudioStatus.text = "Audio · $name"
    }

    override fun onStart() {
        super.onStart()

        slots.forEachIndexed { index, slot ->
            if (index < screenCount && slot.streamId.isNotBlank()) {
                slot.player?.playWhenReady = true
            }
        }

        // coerceIn keeps the index within the visible slots, 0 to screenCount - 1.
        activarAudio(activeAudioSlot.coerceIn(0, screenCount - 1))
    }

    override fun onStop() {
        // Pauses every player while the activity is not visible but keeps them for onStart to
        // resume.
        slots.forEach { slot ->
            slot.player?.playWhenReady = false
        }

        super.onStop()
    }

    override fun onDestroy() {
        // Detaching the view before release stops PlayerView from holding a released player;
        // clearing the field stops any reuse.
        slots.forEach { slot ->
            slot.playerView.player = null
            slot.player?.release()
            slot.player = null
        }

        super.onDestroy()
    }
}
