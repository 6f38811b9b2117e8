/*
 * Builds a remote-control-friendly parental control settings screen with four fixed rows and one
 * row for each enabled section loaded from SupabaseApi. Clicks on the section rows and on the hide
 * row pass through autenticarParaCambios, which needs parental control on, a PIN set, and either
 * the settingsAuthorized flag or a PIN dialog callback. Every PIN dialog callback sets
 * settingsAuthorized, and nothing here clears it, so later changes in the same activity instance
 * skip the prompt. After each change, refrescar re-reads ParentalControlManager and repaints the
 * rows, and explicit focus ids chain the fixed grid to the section list.
 */
package com.talsaro.iptvapp

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ParentalControlSettingsActivity : AppCompatActivity() {

    private lateinit var rowParental: TextView
    private lateinit var rowPin: TextView
    private lateinit var rowHideProtected: TextView
    private lateinit var rowLockNow: TextView
    private lateinit var txtSectionsStatus: TextView
    private lateinit var sectionsContainer: LinearLayout

    /**
     * Holds only enabled sections, sorted by sortOrder; this order sets both the row order and the
     * up/down focus chain.
     */
    private val liveSections = mutableListOf<SupabaseLiveSection>()
    /**
     * Maps section id to its row; a repeated id would overwrite the map entry while both rows stay
     * in the container.
     */
    private val sectionRows = mutableMapOf<String, TextView>()
    /**
     * Starts false for each new activity instance and is never saved, so a recreated screen asks
     * for the PIN again.
     */
    private var settingsAuthorized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_parental_control_settings)

        rowParental = findViewById(R.id.rowParental)
        rowPin = findViewById(R.id.rowPin)
        rowHideProtected = findViewById(R.id.rowHideProtected)
        rowLockNow = findViewById(R.id.rowLockNow)
        txtSectionsStatus = findViewById(R.id.txtSectionsStatus)
        sectionsContainer = findViewById(R.id.sectionsContainer)

        // configurarFila drops clicks while a row is disabled, which is how refrescar gates the
        // hide and lock rows.
        configurarFila(rowParental) { toggleParental() }
        configurarFila(rowPin) { cambiarPin() }
        configurarFila(rowHideProtected) {
            autenticarParaCambios {
                ParentalControlManager.setHideProtectedSections(
                    this,
                    !ParentalControlManager.hideProtectedSections(this)
                )
                refrescar()
            }
        }
        // This row does not go through autenticarParaCambios; its only guard is being disabled
        // while parental control is off.
        configurarFila(rowLockNow) {
            ParentalControlManager.lockAllForSession(this)
            Toast.makeText(this, "Secciones protegidas bloqueadas nuevamente", Toast.LENGTH_SHORT).show()
            refrescar()
        }

        // Must follow the findViewById calls because it reads the view ids; section rows later
        // overwrite some down ids.
        configurarNavegacionPrincipal()
        // The fixed rows are drawn right away, while the section list fills in only when the async
        // load returns.
        refrescar()
        cargarSecciones()
        // Posted so the focus request runs after the first layout pass.
        rowParental.post { rowParental.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads state on every return to the foreground, since the PIN or the unlocks may have
        // changed on another screen.
        if (::rowParental.isInitialized) refrescar()
    }

    /**
     * Lays the four rows out as a 2x2 grid: parental and PIN on top, hide and lock-now below.
     */
    private fun configurarNavegacionPrincipal() {
        rowParental.nextFocusRightId = rowPin.id
        rowParental.nextFocusDownId = rowHideProtected.id
        rowPin.nextFocusLeftId = rowParental.id
        rowPin.nextFocusDownId = rowLockNow.id
        rowHideProtected.nextFocusUpId = rowParental.id
        rowHideProtected.nextFocusRightId = rowLockNow.id
        rowLockNow.nextFocusUpId = rowPin.id
        rowLockNow.nextFocusLeftId = rowHideProtected.id
    }

    private fun cargarSecciones() {
        txtSectionsStatus.text = "Cargando secciones del CMS..."
        // Cleared before the request so rows from an earlier load are not shown while waiting.
        sectionsContainer.removeAllViews()
        sectionRows.clear()

        SupabaseApi.obtenerSeccionesEnVivo(
            onSuccess = { sections ->
                runOnUiThread {
                    // The callback can arrive after the screen closed; touching views then would
                    // act on a dead activity.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Gets the full unfiltered list, disabled sections included, before filtering.
                    ParentalControlManager.migrateV1IfNeeded(this, sections)
                    liveSections.clear()
                    // Example: sections with sortOrder 3 (enabled), 1 (disabled) and 2 (enabled)
                    // become the list [2, 3].
                    liveSections.addAll(sections.filter { it.enabled }.sortedBy { it.sortOrder })
                    renderizarSecciones()
                    refrescar()
                }
            },
            onError = {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    txtSectionsStatus.text = "No se pudieron cargar las secciones · $it"
                }
            }
        )
    }

    private fun renderizarSecciones() {
        sectionsContainer.removeAllViews()
        sectionRows.clear()

        // With no sections, the fixed rows keep the focus ids set by
        // configurarNavegacionPrincipal.
        if (liveSections.isEmpty()) {
            txtSectionsStatus.text = "No hay secciones activas en el CMS"
            return
        }

        liveSections.forEach { section ->
            val row = crearFilaSeccion(section)
            sectionRows[section.id] = row
            sectionsContainer.addView(row)
        }

        configurarNavegacionSecciones()
        actualizarEstadoSecciones()
    }

    private fun crearFilaSeccion(section: SupabaseLiveSection): TextView {
        return TextView(this).apply {
            // A generated id is needed because the focus chain links rows by id.
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(78)
            ).apply {
                topMargin = dp(6)
                bottomMargin = dp(6)
                marginStart = dp(6)
                marginEnd = dp(6)
            }
            setBackgroundResource(R.drawable.settings_row_selector)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            setPadding(dp(20), dp(12), dp(20), dp(12))
            isFocusable = true
            isFocusableInTouchMode = true
            // Flips the protection of this section id; the current state is read at click time,
            // not when the row is built.
            setOnClickListener {
                autenticarParaCambios {
                    ParentalControlManager.setSectionProtected(
                        this@ParentalControlSettingsActivity,
                        section.id,
                        !ParentalControlManager.isSectionProtected(this@ParentalControlSettingsActivity, section.id)
                    )
                    refrescar()
                }
            }
            setOnFocusChangeListener { v, hasFocus -> animarFoco(v, hasFocus) }
        }
    }

    private fun configurarNavegacionSecciones() {
        // mapNotNull keeps the liveSections order and skips any section that has no row.
        val ordenados = liveSections.mapNotNull { sectionRows[it.id] }
        if (ordenados.isEmpty()) return

        // Both bottom grid rows lead down to the first section, but going up from that section
        // always returns to the hide row. The last row gets no down id.
        rowHideProtected.nextFocusDownId = ordenados.first().id
        rowLockNow.nextFocusDownId = ordenados.first().id

        ordenados.first().nextFocusUpId = rowHideProtected.id
        for (i in ordenados.indices) {
            if (i > 0) ordenados[i].nextFocusUpId = ordenados[i - 1].id
            if (i < ordenados.lastIndex) ordenados[i].nextFocusDownId = ordenados[i + 1].id
        }
    }

    /**
     * Three paths: no PIN creates one and enables, an existing PIN is verified and enables, and
     * enabled state is verified and disables. Each path's callback also authorizes later changes.
     */
    private fun toggleParental() {
        if (!ParentalControlManager.isEnabled(this)) {
            if (!ParentalControlManager.hasPin(this)) {
                ParentalPinDialog.requestNewPin(this) {
                    settingsAuthorized = true
                    ParentalControlManager.setEnabled(this, true)
                    refrescar()
                }
            } else {
                ParentalPinDialog.requestPin(
                    this,
                    title = "Activar control parental",
                    message = "Ingresa tu PIN para activar la protección"
                ) {
                    settingsAuthorized = true
                    ParentalControlManager.setEnabled(this, true)
                    refrescar()
                }
            }
        } else {
            ParentalPinDialog.requestPin(
                this,
                title = "Desactivar control parental",
                message = "Ingresa tu PIN para desactivar la protección"
            ) {
                settingsAuthorized = true
                ParentalControlManager.setEnabled(this, false)
                refrescar()
            }
        }
    }

    /**
     * Never disabled by refrescar, so it works even while parental control is off. Without a PIN
     * it asks for a new one; if already authorized it asks for the new PIN directly; otherwise it
     * checks the current PIN first.
     */
    private fun cambiarPin() {
        if (!ParentalControlManager.hasPin(this)) {
            ParentalPinDialog.requestNewPin(this) {
                settingsAuthorized = true
                refrescar()
            }
            return
        }

        if (settingsAuthorized) {
            ParentalPinDialog.requestNewPin(this) {
                settingsAuthorized = true
                refrescar()
            }
        } else {
            ParentalPinDialog.requestPin(this, "Cambiar PIN", "Ingresa tu PIN actual") {
                settingsAuthorized = true
                ParentalPinDialog.requestNewPin(this) {
                    settingsAuthorized = true
                    refrescar()
                }
            }
        }
    }

    /**
     * Checks run in a fixed order (enabled, PIN present, already authorized), and only the last
     * one can open a dialog. Toasts end the first two.
     */
    private fun autenticarParaCambios(onAuthorized: () -> Unit) {
        if (!ParentalControlManager.isEnabled(this)) {
            Toast.makeText(this, "Activa primero el control parental", Toast.LENGTH_LONG).show()
            return
        }
        if (!ParentalControlManager.hasPin(this)) {
            Toast.makeText(this, "Configura primero un PIN", Toast.LENGTH_LONG).show()
            return
        }
        if (settingsAuthorized) {
            onAuthorized()
            return
        }

        ParentalPinDialog.requestPin(
            this,
            title = "Control parental",
            message = "Ingresa tu PIN para modificar las secciones protegidas"
        ) {
            settingsAuthorized = true
            onAuthorized()
        }
    }

    /**
     * Derives every row label from ParentalControlManager, so call it after any state change to
     * keep the screen in sync.
     */
    private fun refrescar() {
        val enabled = ParentalControlManager.isEnabled(this)
        rowParental.text = settingText("Control parental", if (enabled) "ACTIVADO" else "DESACTIVADO")
        rowPin.text = settingText(
            "PIN parental",
            if (ParentalControlManager.hasPin(this)) "•••• · Cambiar PIN" else "Sin configurar"
        )
        rowHideProtected.text = settingText(
            "Ocultar secciones protegidas",
            if (ParentalControlManager.hideProtectedSections(this)) "Sí" else "No"
        )
        rowLockNow.text = settingText(
            "Bloquear nuevamente ahora",
            "Cerrar todos los desbloqueos de esta sesión"
        )

        // Disabled rows are dimmed to 0.45 alpha and ignore clicks through the check in
        // configurarFila.
        rowHideProtected.isEnabled = enabled
        rowLockNow.isEnabled = enabled
        rowHideProtected.alpha = if (enabled) 1f else 0.45f
        rowLockNow.alpha = if (enabled) 1f else 0.45f

        actualizarEstadoSecciones()
    }

    private fun actualizarEstadoSecciones() {
        // Before sections load, the rows and status text are left as cargarSecciones set them.
        if (liveSections.isEmpty()) return
        val parentalEnabled = ParentalControlManager.isEnabled(this)
        val protected = ParentalControlManager.getProtectedSectionIds(this)

        liveSections.forEach { section ->
            val isProtected = protected.contains(section.id)
            val unlocked = ParentalControlManager.isSectionUnlockedForSession(this, section.id)
            sectionRows[section.id]?.apply {
                // Example: a protected section with a session unlock shows "✓ name" plus
                // "PROTEGIDA · desbloqueada en esta sesión"; one with no protection shows "○
                // name".
                text = when {
                    isProtected && unlocked -> "✓ ${section.name}\nPROTEGIDA · desbloqueada en esta sesión"
                    isProtected -> "✓ ${section.name}\nPROTEGIDA"
                    else -> "○ ${section.name}\nSin protección"
                }
                isEnabled = parentalEnabled
                alpha = if (parentalEnabled) 1f else 0.45f
            }
        }

        // Counts only loaded, enabled sections, so protected ids of disabled or unknown sections
        // are not included.
        val count = liveSections.count { protected.contains(it.id) }
        txtSectionsStatus.text = when {
            !parentalEnabled -> "Activa el control parental para elegir qué secciones bloquear."
            count == 0 -> "Ninguna sección está protegida. Selecciona una o varias."
            count == 1 -> "1 sección protegida"
            else -> "$count secciones protegidas"
        }
    }

    /**
     * The title goes on the first line and the value on the second, matching the two-line rows.
     */
    private fun settingText(title: String, value: String): String = "$title\n$value"

    /**
     * The shared setup for the fixed rows: an isEnabled gate on clicks plus the focus animation.
     */
    private fun configurarFila(view: View, onClick: () -> Unit) {
        view.setOnClickListener {
            if (view.isEnabled) {
                onClick()
            }
        }
        view.setOnFocusChangeListener { v, hasFocus -> animarFoco(v, hasFocus) }
    }

    private fun animarFoco(view: View, hasFocus: Boolean) {
        // Cancels any animation in progress so quick focus moves don't stack.
        view.animate()
            .cancel()
        view.animate()
            .scaleX(if (hasFocus) 1.010f else 1f)
            .scaleY(if (hasFocus) 1.010f else 1f)
            .translationZ(if (hasFocus) dp(3).toFloat() else 0f)
            .setDuration(100L)
            .start()
    }

    /**
     * Truncates toward zero; for example, 78 dp at density 1.5 gives 117 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
