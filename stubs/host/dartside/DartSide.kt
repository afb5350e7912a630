// Stand-in for Flutter's Dart side, which is not in this repository: it starts the app as Android
// does (here under Robolectric, the host) and talks to it on the method channel as the Dart code
// would. The session runner and the tests drive the app through it.
package dartside

import android.content.pm.PackageManager
import android.os.Looper
import com.raltato.constants.CHANNEL
import com.raltato.ui.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.time.Clock

class DartSide(private val print: (String) -> Unit = {}) {
    /** An answer of the app: a value, an error or nothing yet. */
    class Answer(val method: String) {
        var done = false
        var value: Any? = null
        var error: String? = null

        override fun toString() = when {
            !done -> "$method -> no answer"
            error != null -> "$method -> error $error"
            else -> "$method -> ${format(value)}"
        }
    }

    /** What the app invoked on the Dart side, in order. */
    val fromApp = ArrayList<MethodCall>()
    private val pending = ArrayList<Answer>()
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    private var lastStep = Clock.systemUTC().millis()

    init {
        controller.get().flutterView.dartSide = { _, call ->
            fromApp += call
            print("flutter ${call.method} ${format(call.arguments)}")
        }
        controller.setup()
        lastStep = Clock.systemUTC().millis()
    }

    /** Sends a call on the app's channel; the answer fills in when the app gives it. */
    fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
        val answer = Answer(method)
        pending += answer
        activity.flutterView.callFromDart(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(answer) { value = result }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(answer) { error = "$errorCode $errorMessage" }

            override fun notImplemented() = answer(answer) { error = "not implemented" }
        })
        return answer
    }

    private fun answer(answer: Answer, fill: Answer.() -> Unit) {
        if (answer.done) return
        answer.fill()
        answer.done = true
        pending -= answer
        print(answer.toString())
    }

    /** Sends a call and turns the main looper until it is answered or [timeoutMs] passes. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap(), timeoutMs: Long = 60_000): Answer =
        send(method, arguments).also { answer -> run(timeoutMs) { answer.done } }

    /**
     * Turns the main looper, its clock kept in step with real time, until [until] holds or
     * [timeoutMs] passes.
     */
    fun run(timeoutMs: Long, until: () -> Boolean = { false }) {
        val end = Clock.systemUTC().millis() + timeoutMs
        while (true) {
            step()
            if (until() || Clock.systemUTC().millis() >= end) return
            Thread.sleep(5)
        }
    }

    /** Turns the main looper until every sent call is answered or [timeoutMs] passes. */
    fun awaitAnswers(timeoutMs: Long = 60_000) = run(timeoutMs) { pending.isEmpty() }

    /** Stops waiting for [answer]; should it still come, it is printed all the same. */
    fun giveUp(answer: Answer) {
        pending -= answer
    }

    private fun step() {
        val now = Clock.systemUTC().millis()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - lastStep))
        lastStep = now
    }

    /** Closes the activity as Android does. */
    fun close() {
        controller.pause().stop().destroy()
    }

    private var screen: ShadowActivity.IntentForResult? = null

    /** The screen that the app opened for a result, if any; permission dialogs answer at once. */
    fun openScreen(): ShadowActivity.IntentForResult? {
        while (screen == null) {
            val next = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (next.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) screen = next
        }
        return screen
    }

    /** The system's answer to the screen opened for [requestCode]. */
    fun answerActivity(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        val started = openScreen() ?: throw IllegalStateException("no screen is open")
        check(started.requestCode == requestCode) { "the open screen is request ${started.requestCode}" }
        screen = null
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    companion object {
        fun format(value: Any?): String = when (value) {
            is Double -> "%.2f".format(value)
            else -> value.toString()
        }
    }
}
