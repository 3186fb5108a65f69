package ru.zenvonex.prohodnaya

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ru.zenvonex.prohodnaya.databinding.ScreenBinding
import kotlin.math.roundToInt

// Главное окно: веб-страница сайта на весь экран. Поверх — кнопка
// настроек и окошко камеры. Страница зовёт телефон через мост «Прох»,
// а телефон сам зовёт страницу через evaluateJavascript по именам
// window.наМетку / window.наКадр, если они уже есть.
class ГлавныйЭкран : AppCompatActivity() {

    private lateinit var вид: ScreenBinding
    private lateinit var хранилище: Хранилище
    private var nfc: NfcAdapter? = null
    private var камера: Камера? = null

    // запрос геолокации от WebView, который ждёт ответа на системный
    // запрос разрешений
    private var ждётМеста: Pair<String, GeolocationPermissions.Callback>? = null

    /**
     * Launchers are registered as fields so they exist before the activity starts.
     */
    private val спроситьКамеру = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { разрешили -> if (разрешили) поднятьКамеру() }

    private val спроситьМесто = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { ответ ->
        val дали = ответ[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                ответ[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // The last argument false means WebView does not remember the answer, so the page is asked
        // about again next time.
        ждётМеста?.let { (откуда, ответить) -> ответить.invoke(откуда, дали, false) }
        ждётМеста = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(состояние: Bundle?) {
        super.onCreate(состояние)
        вид = ScreenBinding.inflate(layoutInflater)
        setContentView(вид.root)
        хранилище = Хранилище(this)
        камера = Камера(вид.viewfinder)
        nfc = NfcAdapter.getDefaultAdapter(this)
        // экран не гаснет, пока открыто окно
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        настроитьОкно()
        настроитьНазад()

        // кнопка настроек и видоискатель сперва не видны
        вид.settingsBtn.visibility = View.GONE
        вид.viewfinderBox.visibility = View.GONE
        вид.settingsBtn.setOnClickListener(::открытьНастройки)
    }

    // открывает экран настроек
    private fun открытьНастройки(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(this, ЭкранНастроек::class.java))
    }

    private fun настроитьОкно() {
        вид.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            textZoom = 100
            setGeolocationEnabled(true)
        }
        // чужие сайты в окне с мостом не открываем
        вид.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(окно: WebView, адрес: String) = !адресСайта(Uri.parse(адрес))
        }
        вид.web.webChromeClient = object : WebChromeClient() {
            // подтверждаем всё, что попросит страница сайта; другим
            // адресам отказываем
            override fun onPermissionRequest(запрос: PermissionRequest) {
                // The request is granted or denied on the main thread.
                runOnUiThread {
                    if (адресСайта(запрос.origin)) запрос.grant(запрос.resources) else запрос.deny()
                }
            }

            // если разрешения на геолокацию ещё нет — спрашиваем его и
            // отвечаем странице после ответа
            override fun onGeolocationPermissionsShowPrompt(
                откуда: String, ответить: GeolocationPermissions.Callback
            ) {
                // Other origins are refused at once and never reach the system permission request.
                if (!адресСайта(Uri.parse(откуда))) { ответить.invoke(откуда, false, false); return }
                val есть = ContextCompat.checkSelfPermission(this@ГлавныйЭкран, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this@ГлавныйЭкран, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (есть) { ответить.invoke(откуда, true, false); return }
                // Only one waiting request is held, and a newer prompt replaces it.
                ждётМеста = откуда to ответить
                спроситьМесто.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            }

        }
        вид.web.addJavascriptInterface(Мост(), "Прох")

        вид.web.loadUrl(АДРЕС)
    }

    /**
     * Matches scheme, host and port against АДРЕС; a null origin never matches. An explicit
     * default port such as :443 gives a port that differs from an omitted one, so it does not
     * match.
     */
    private fun адресСайта(адрес: Uri?): Boolean {
        val сайт = Uri.parse(АДРЕС)
        return адрес != null &&
            адрес.scheme.equals(сайт.scheme, ignoreCase = true) &&
            адрес.host.equals(сайт.host, ignoreCase = true) &&
            адрес.port == сайт.port
    }

    private fun настроитьНазад() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // страница сама решает, куда «назад»; если она не
                // обработала событие, приложение уходит в фон
                вид.web.evaluateJavascript(
                    "(function(){try{return !!(window.назад && window.назад());}catch(e){return false;}})()"
                ) { ответ -> if (ответ != "true") moveTaskToBack(true) }
            }
        })
    }

    // отдаёт странице снятый кадр (или null, если снять не вышло)
    internal fun отдатьКадр(картинка: String?) {
        // The frame text is placed as is between double quotes to form a JavaScript string
        // literal. null is passed to the page as a bare null.
        val в = картинка?.let { "\"$it\"" } ?: "null"
        вид.web.evaluateJavascript("window.наКадр && window.наКадр($в)", null)
    }

    // поднимает камеру, если разрешение уже есть, иначе спрашивает его
    private fun спроситьРазрешениеКамеры() {
        val дано = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (дано) поднятьКамеру() else спроситьКамеру.launch(Manifest.permission.CAMERA)
    }

    private fun поднятьКамеру() {
        // Visibility follows readiness once включить reports back. If the camera is not ready, the
        // viewfinder stays hidden.
        камера?.включить { вид.viewfinderBox.visibility = if (камера?.готова == true) View.VISIBLE else View.GONE }
    }

    // слушаем метки, только пока они включены в хранилище
    private fun слушатьМетки() {
        val адаптер = nfc ?: return
        // Switching tags off in the store stops a running reader instead of only skipping the
        // start.
        if (!хранилище.меткиВключены) { адаптер.disableReaderMode(this); return }
        // The reader callback is not on the main thread, which is why наМетку posts to it.
        адаптер.enableReaderMode(this, { метка -> наМетку(метка) }, ФЛАГИ_МЕТОК, null)
    }

    // отдаём странице номер считанной метки
    private fun наМетку(метка: Tag) {
        val номер = номерМетки(метка)
        Log.i(ТЕГ, "метка $номер")

        runOnUiThread {
            вид.web.evaluateJavascript("window.наМетку && window.наМетку(\"$номер\")", null)
        }
    }

    override fun onResume() {
        super.onResume()
        слушатьМетки()
    }

    override fun onPause() {
        super.onPause()
        // Reader mode is tied to the activity being in the foreground, so it is released on every
        // pause.
        nfc?.disableReaderMode(this)
    }

    override fun onDestroy() { камера?.выключить(); super.onDestroy() }

    // мост к телефону — сайт вызывает эти методы по имени, когда
    // ему нужно действие; ответы приходят позже через
    // window.наКадр / window.наМетку
    inner class Мост {

        /**
         * These methods are called off the main thread, so every method that touches views
         * switches with runOnUiThread.
         */
        @JavascriptInterface
        fun естьПриложение() = true

        @JavascriptInterface
        fun камераГотова() = камера?.готова == true

        @JavascriptInterface
        fun подготовитьКамеру() { runOnUiThread { спроситьРазрешениеКамеры() } }

        @JavascriptInterface
        fun снять() {
            runOnUiThread {
                val к = камера
                if (к == null || !к.готова) { отдатьКадр(null); return@runOnUiThread }
                к.снять { кадр -> отдатьКадр(кадр) }
            }
        }

        // x, y, ширина, высота приходят в «точках» страницы; телефон
        // переводит их в пиксели по плотности и двигает нужный элемент
        @JavascriptInterface
        fun разместить(что: String, x: Double, y: Double, ширина: Double, высота: Double, плотность: Double) {
            // Zero or negative sizes or density are dropped before any view is touched. x and y
            // are not checked.
            if (ширина <= 0 || высота <= 0 || плотность <= 0) return
            runOnUiThread {
                val цель: View = when (что) {
                    "камера" -> вид.viewfinderBox
                    "настройки" -> вид.settingsBtn.apply { visibility = View.VISIBLE }
                    else -> return@runOnUiThread
                }
                // The cast needs the element's parent to be a FrameLayout. Any other parent throws
                // here.
                val место = цель.layoutParams as FrameLayout.LayoutParams
                место.gravity = Gravity.TOP or Gravity.START
                // Points times density, rounded to whole pixels. For example, 120 × 2.5 gives 300
                // px.
                место.width = (ширина * плотность).roundToInt()
                место.height = (высота * плотность).roundToInt()
                место.setMargins((x * плотность).roundToInt(), (y * плотность).roundToInt(), 0, 0)
                цель.layoutParams = место
            }
        }

        @JavascriptInterface
        fun меткиВключены() = хранилище.меткиВключены

        // пустой токен не сохраняем
        @JavascriptInterface
        fun токенПланшета(токен: String?) { if (!токен.isNullOrBlank()) хранилище.токенПланшета = токен }
    }

    companion object {
        // адрес сайта, который открывается в окне
        private const val АДРЕС = "https://web.example/"
        // тег сообщений в системном журнале
        private const val ТЕГ = "прох"
    }
}

// номер метки: байты id шестнадцатеричными цифрами, как 04A21B7F
fun номерМетки(метка: Tag): String = метка.id.joinToString("") { "%02X".format(it) }

// метки всех типов, без проверки NDEF
const val ФЛАГИ_МЕТОК = NfcAdapter.FLAG_READER_NFC_A or
    NfcAdapter.FLAG_READER_NFC_B or
    NfcAdapter.FLAG_READER_NFC_F or
    NfcAdapter.FLAG_READER_NFC_V or
    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
