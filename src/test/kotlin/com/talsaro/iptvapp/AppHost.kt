package com.talsaro.iptvapp

import android.content.DialogInterface
import android.view.KeyEvent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric is the Android TV here. It starts the stand-in servers
 * of stubs/ and points the app at them, starts the app from the manifest's launcher entry, then
 * runs the steps of -Dsteps ("type editUsername demo; click btnLogin; key DPAD_DOWN;
 * item recyclerChannels 0; wait 2000; back; pin 1234; ok; choose 1"), one at a time. After
 * the start and after each step it prints the screen and writes target/screens/NN-Activity.png.
 * Not named as a test, so the plain test run leaves it out: mvn test -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun start() {
        val device = TvDevice()
        device.launch()
        device.pump(1000)
        show(device, 0, "start")
        System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                val words = step.split(" ", limit = 3)
                when (words[0]) {
                    "type" -> device.type(words[1], words.getOrElse(2) { "" })
                    "click" -> device.click(words[1])
                    "item" -> device.item(words[1], words[2].toInt())
                    "key" -> device.key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]))
                    "back" -> device.back()
                    "pin" -> device.dialogType(words[1])
                    "ok" -> device.dialogButton(DialogInterface.BUTTON_POSITIVE)
                    "choose" -> device.dialogItem(words[1].toInt())
                    "wait" -> Unit
                    else -> error("Unknown step: $step")
                }
                device.pump(words.getOrNull(1)?.takeIf { words[0] == "wait" }?.toLong() ?: 1500)
                show(device, index + 1, step)
            }
    }

    private fun show(device: TvDevice, number: Int, step: String) {
        val file = File("target/screens/%02d-%s.png".format(number, device.current.javaClass.simpleName))
        device.snapshot(file)
        println("\n[$number] $step\n${device.screen()}\n(screen: $file)")
    }
}
