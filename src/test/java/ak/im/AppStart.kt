/*
 * Launches the app's launcher activity under Robolectric with native graphics, waits for the main
 * list to gain rows, and saves a screenshot and the visible texts. writeScreen and texts are
 * top-level so that other classes in this package can reuse them. HttpsStandIn is started in
 * BeforeClass so it is already running when the application starts.
 */
package ak.im

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric (not part of the test suite): the host creates the
 * application and launches the launcher activity; its screen goes to target/start.png and its text
 * to target/start.txt. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // The stand-ins from stubs/ that the app reaches start here, before the application.
            standin.https.HttpsStandIn.ensureStarted()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity is resolved from the manifest's launch intent rather than named,
        // so the run follows whichever activity the manifest marks. setup() drives it through
        // create, start, resume and visible.
        val activity = Robolectric.buildActivity(Class.forName(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .component!!.className).asSubclass(android.app.Activity::class.java)).setup().get()
        val root = activity.window.decorView
        val list = activity.findViewById<RecyclerView>(R.id.show_list_view)
        // Polls up to 500 times, 20 ms apart (about ten seconds), running queued main-looper tasks
        // each round. It goes on to the screenshot even if the list never fills.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.childCount > 0) break
            Thread.sleep(20)
        }
        writeScreen(root, "start")
        println("${app.javaClass.name} started ${activity.javaClass.name}: target/start.png, target/start.txt")
    }
}

/** Writes the screen to target/<name>.png, and its texts, then the extra lines, to target/<name>.txt. */
fun writeScreen(root: View, name: String, extra: List<String> = emptyList()) {
    // Needs a laid-out root: a width or height of 0 makes createBitmap throw
    // IllegalArgumentException.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target").mkdirs()
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    File("target/$name.txt").writeText((texts(root) + extra).joinToString("\n", postfix = "\n"))
}

/**
 * Walks the tree depth-first, so texts come out in child order. A hidden parent hides all its
 * descendants' texts, and buttons and edit fields count because they are TextViews.
 */
private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString())
    else -> emptyList()
}
