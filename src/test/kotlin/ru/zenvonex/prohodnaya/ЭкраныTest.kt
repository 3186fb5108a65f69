/*
 * Robolectric tests for both activities. ГлавныйЭкранTest works on the main screen through the
 * WebView shadow. It checks the loaded page, which origins get camera and location access, back
 * handling that depends on a JavaScript reply, the Мост JavaScript interface, and how tags reach
 * the page. ЭкранНастроекTest points Хранилище at a local СерверЗаглушка before the activity
 * starts. Because server replies arrive from background threads, it uses дождаться to keep running
 * the main looper until the expected state appears.
 */
package ru.zenvonex.prohodnaya

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.FEATURE_NFC
import android.net.Uri
import android.nfc.*
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.*
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

private val приложение get() = RuntimeEnvironment.getApplication()

// метка с номером 04A21B7F
private fun метка() = Tag.createMockTag(byteArrayOf(4, -94, 27, 127), intArrayOf(), arrayOf(), 0)

@RunWith(RobolectricTestRunner::class)
class ГлавныйЭкранTest {
    // setup runs create, start and resume. Because запуск is lazy, the activity is built the first
    // time a test touches it, so anything the test sets before that is already in place when the
    // activity starts.
    private val запуск by lazy { Robolectric.buildActivity(ГлавныйЭкран::class.java).setup() }
    private val экран by lazy { запуск.get() }
    private val веб by lazy { shadowOf(экран.requireViewById<WebView>(R.id.web)) }
    private val мост by lazy { веб.getJavascriptInterface("Прох") as ГлавныйЭкран.Мост }
    private fun вид(id: Int) = экран.requireViewById<View>(id)

    // Grants the last requested permissions in the shadow application, then passes the activity a
    // result array of zeros; zero is PERMISSION_GRANTED, so every entry counts as granted.
    private fun разрешить() {
        val запрос = shadowOf(экран).lastRequestedPermission
        shadowOf(приложение).grantPermissions(*запрос.requestedPermissions)
        экран.onRequestPermissionsResult(запрос.requestCode, запрос.requestedPermissions, IntArray(запрос.requestedPermissions.size))
    }

    // и пример запуска
    @Test fun пуск() {
        println("Страница ${веб.lastLoadedUrl}")
        assertEquals("https://web.example/", веб.lastLoadedUrl)
        assertEquals(ГлавныйЭкран::class.java.name, приложение.packageManager.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!.component!!.className)
        assertTrue((вид(R.id.web) as WebView).settings.javaScriptEnabled)
        assertNotEquals(0, экран.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals(listOf(View.GONE, View.GONE), listOf(вид(R.id.settings_btn).visibility, вид(R.id.viewfinder_box).visibility))
    }

    @Test fun разрешенияСтраницы() {
        val ответы = mutableListOf<Boolean>()
        // The first origin belongs to the page and is granted video capture; the second is denied.
        // ответы records the answers in the order they came.
        for (адрес in listOf("https://web.example", "https://other.example")) веб.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(адрес)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(что: Array<String>) { ответы += true }
            override fun deny() { ответы += false }
        })
        assertEquals(listOf(true, false), ответы)
        // The test expects links under the page's origin to stay in the WebView (false) and other
        // links to be taken over (true).
        assertEquals(listOf(false, true), listOf("https://web.example/a", "https://other.example/").map { веб.webViewClient.shouldOverrideUrlLoading(вид(R.id.web) as WebView, it) })
    }

    @Test fun геолокация() {
        val ответы = mutableListOf<Boolean>()
        val спросить = { адрес: String -> веб.webChromeClient.onGeolocationPermissionsShowPrompt(адрес) { _, да, _ -> ответы += да } }
        спросить("https://other.example/")
        // A foreign origin is refused without asking Android for location permission.
        assertNull(shadowOf(экран).lastRequestedPermission)
        // The first prompt from the page's origin triggers a runtime permission request and is
        // answered only after разрешить. The following prompt finds the permission already
        // granted.
        спросить("https://web.example/")
        разрешить()
        спросить("https://web.example/")
        assertEquals(listOf(false, true, true), ответы)
    }

    @Test fun назад() {
        // Back is passed to the page through evaluateJavascript. A reply of true keeps the task in
        // front, and null sends the task to the back.
        экран.onBackPressedDispatcher.onBackPressed()
        веб.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(экран).isTaskMovedToBack)
        экран.onBackPressedDispatcher.onBackPressed()
        веб.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(shadowOf(экран).isTaskMovedToBack)
    }

    @Test fun камера() {
        // Before the camera is prepared, снять makes the page's наКадр receive null.
        мост.снять()
        assertEquals("window.наКадр && window.наКадр(null)", веб.lastEvaluatedJavascript)
        мост.подготовитьКамеру()
        assertArrayEquals(arrayOf(CAMERA), shadowOf(экран).lastRequestedPermission.requestedPermissions)
        // After the permission is granted, the camera opens under Robolectric, so the bridge
        // reports it ready and shows the viewfinder. The later снять then gets its JPEG callback
        // right away.
        разрешить()
        assertTrue(мост.камераГотова())
        assertEquals(View.VISIBLE, вид(R.id.viewfinder_box).visibility)
        мост.снять()
        assertTrue(веб.lastEvaluatedJavascript.startsWith("window.наКадр && window.наКадр(\"data:image/jpeg;base64,"))
    }

    @Test fun разместить() {
        // The expected numbers come from scale 2.5. Settings at 10,20 with size 120 by 50 becomes
        // 300 by 125 pixels with margins 25 and 50. The camera call has zero width and its box
        // keeps top margin 0. The unknown name окно changes nothing that is checked here.
        мост.разместить("настройки", 10.0, 20.0, 120.0, 50.0, 2.5)
        мост.разместить("камера", 10.0, 20.0, 0.0, 50.0, 2.5)
        мост.разместить("окно", 1.0, 1.0, 1.0, 1.0, 1.0)
        val места = listOf(R.id.settings_btn, R.id.viewfinder_box).map { вид(it).layoutParams as FrameLayout.LayoutParams }
        assertEquals(listOf(300, 125, 25, 50, 0, View.VISIBLE),
            места[0].run { listOf(width, height, leftMargin, topMargin, места[1].topMargin, вид(R.id.settings_btn).visibility) })
        вид(R.id.settings_btn).performClick()
        assertEquals(ЭкранНастроек::class.java.name, shadowOf(экран).nextStartedActivity.component!!.className)
    }

    @Test fun метки() {
        // Both settings are made before the lazy запуск builds the activity, so it starts with NFC
        // present and tags switched on.
        shadowOf(приложение.packageManager).setSystemFeature(FEATURE_NFC, true)
        Хранилище(приложение).меткиВключены = true
        val адаптер = shadowOf(NfcAdapter.getDefaultAdapter(экран))
        адаптер.dispatchTagDiscovered(метка())
        assertEquals("window.наМетку && window.наМетку(\"04A21B7F\")", веб.lastEvaluatedJavascript)
        // Pausing must turn reader mode off, and resuming with the flag cleared must not turn it
        // back on.
        запуск.pause()
        assertFalse(адаптер.isInReaderMode)
        Хранилище(приложение).меткиВключены = false
        запуск.resume()
        assertFalse(адаптер.isInReaderMode)
    }

    @Test fun хранилищеЧерезМост() {
        // By default the bridge reports that the app is present and that tags are off.
        assertTrue(мост.естьПриложение() && !мост.меткиВключены())
        Хранилище(экран).меткиВключены = true
        мост.токенПланшета("т1")
        // A blank token is expected to be ignored, so т1 is kept.
        мост.токенПланшета(" ")
        assertTrue(мост.меткиВключены())
        assertEquals("т1", Хранилище(экран).токенПланшета)
    }
}

@RunWith(RobolectricTestRunner::class)
class ЭкранНастроекTest {
    /**
     * One account and one employee with id 7. The map of written cards is checked at the end.
     */
    private val сервер = СерверЗаглушка(mapOf("пост" to "секрет"), mapOf(7 to "Иванова Анна"))
    private val экран by lazy {
        // The address is set inside the lazy block, so every test that touches экран has already
        // pointed the app at the local server.
        Хранилище(приложение).сервер = сервер.адрес
        Robolectric.buildActivity(ЭкранНастроек::class.java).setup().get()
    }
    private fun вид(id: Int) = экран.requireViewById<View>(id)
    private fun текст(id: Int) = экран.requireViewById<TextView>(id).text.toString()

    // ответы сервера приходят в главный поток: крутим его, пока не сбудется
    private fun дождаться(условие: () -> Boolean) {
        // Runs up to 200 rounds of 25 ms, about five seconds in total, idling the main looper each
        // round so that posted runOnUiThread blocks run. The test fails if the condition never
        // holds.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (условие()) return; Thread.sleep(25) }
        fail()
    }

    private fun войти(пароль: String) {
        экран.requireViewById<EditText>(R.id.login).setText("пост")
        экран.requireViewById<EditText>(R.id.password).setText(пароль)
        вид(R.id.login_btn).performClick()
    }

    @Test fun входИВыход() {
        войти("")
        // An empty password sends no request, so a short fixed wait is enough to show the prompt
        // stayed the same.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(экран.getString(R.string.login_about), текст(R.id.hint))
        войти("не тот")
        // The stub's 401 error text reaches the hint through the IOException message.
        дождаться { текст(R.id.hint) == "Неверный логин или пароль" }
        assertNull(Хранилище(экран).токенПланшета)
        войти("секрет")
        дождаться { Хранилище(экран).токенПланшета != null }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.login_box, R.id.nfc_on, R.id.write_box, R.id.exit_btn).map { вид(it).visibility })
        // Exit clears the token right away, without waiting on the server.
        вид(R.id.exit_btn).performClick()
        assertNull(Хранилище(экран).токенПланшета)
        assertEquals(View.VISIBLE, вид(R.id.login_box).visibility)
    }

    @Test fun переключательМеток() {
        shadowOf(приложение.packageManager).setSystemFeature(FEATURE_NFC, true)
        // NFC is reported before экран is built, so nfc is non-null. Each click flips the switch,
        // and its listener writes the flag straight to storage.
        вид(R.id.nfc_on).performClick()
        assertTrue(Хранилище(приложение).меткиВключены)
        вид(R.id.nfc_on).performClick()
        assertFalse(Хранилище(приложение).меткиВключены)
    }

    @Test fun выборСотрудникаИЗаписьКарты() {
        shadowOf(приложение.packageManager).setSystemFeature(FEATURE_NFC, true)
        // Before anyone is chosen, writing stops at the nobody_chosen check.
        вид(R.id.write_btn).performClick()
        assertEquals(экран.getString(R.string.nobody_chosen), текст(R.id.hint))
        войти("секрет")
        дождаться { вид(R.id.write_box).visibility == View.VISIBLE }
        вид(R.id.choose_btn).performClick()
        // The employee list comes back on a worker thread, so the dialog exists only after the
        // looper has run the callback.
        дождаться { ShadowAlertDialog.getLatestAlertDialog() != null }
        val выбор = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Иванова Анна"), выбор.items.map { it.toString() })
        выбор.clickOnItem(0)
        assertEquals("Иванова Анна", текст(R.id.chosen))
        вид(R.id.write_btn).performClick()
        val адаптер = shadowOf(NfcAdapter.getDefaultAdapter(экран))
        // The tag triggers the reader callback, which posts the card for employee 7. After the
        // post succeeds, the hint changes and reader mode is switched off.
        адаптер.dispatchTagDiscovered(метка())
        дождаться { текст(R.id.hint) == экран.getString(R.string.card_written) }
        assertEquals(mapOf("04A21B7F" to 7), сервер.карты)
        assertFalse(адаптер.isInReaderMode)
    }
}
