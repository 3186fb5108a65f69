/*
 * Settings activity for the tablet. Logging in stores a server token, which switches the screen
 * from the login box to the tag toggle, the card-writing box and the exit button. To write a card,
 * the user first picks an employee from the server's list. A tag is then read in NFC reader mode,
 * and its number is posted together with that employee's id. Every server call runs on a
 * background thread through спросить and reports back on the main thread, either to its handler or
 * as text in the hint.
 */
package ru.zenvonex.prohodnaya

import android.app.AlertDialog
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import org.json.*
import java.io.IOException
import java.net.*
import kotlin.concurrent.thread

// вход планшета на сервер, чтение меток и запись карт сотрудников
class ЭкранНастроек : AppCompatActivity() {

    private lateinit var хранилище: Хранилище
    private lateinit var подсказка: TextView
    /**
     * This is null on devices without NFC. The toggle is then disabled and записать stops early.
     */
    private val nfc by lazy { NfcAdapter.getDefaultAdapter(this) }
    // выбранный сотрудник: id и имя
    private var кому: Pair<Int, String>? = null

    override fun onCreate(состояние: Bundle?) {
        super.onCreate(состояние)
        setContentView(R.layout.settings)
        хранилище = Хранилище(this)
        подсказка = requireViewById(R.id.hint)
        requireViewById<CompoundButton>(R.id.nfc_on).apply {
            // The saved flag is shown only when NFC exists, but it is left unchanged in storage
            // when NFC is absent.
            isChecked = nfc != null && хранилище.меткиВключены
            isEnabled = nfc != null
            setOnCheckedChangeListener { _, включены -> хранилище.меткиВключены = включены }
        }
        requireViewById<View>(R.id.login_btn).setOnClickListener { войти() }
        requireViewById<View>(R.id.choose_btn).setOnClickListener { выбрать() }
        requireViewById<View>(R.id.write_btn).setOnClickListener { записать() }
        // Logging out only forgets the local token; no request is sent to the server.
        requireViewById<View>(R.id.exit_btn).setOnClickListener { хранилище.токенПланшета = null; показать() }
        показать()
    }

    // без токена виден только вход, с токеном — всё остальное
    private fun показать() {
        val вошёл = хранилище.токенПланшета != null
        for (вид in intArrayOf(R.id.login_box, R.id.nfc_on, R.id.write_box, R.id.exit_btn))
            // login_box is visible only when logged out, and every other listed view only when
            // logged in. For example, when logged in, login_box gives true == false and is hidden,
            // while exit_btn gives true == true and is shown.
            requireViewById<View>(вид).visibility = if (вошёл == (вид != R.id.login_box)) View.VISIBLE else View.GONE
        подсказка.setText(if (!вошёл) R.string.login_about else if (nfc == null) R.string.no_nfc else R.string.nfc_about)
    }

    private fun войти() {
        val логин = requireViewById<EditText>(R.id.login).text.toString()
        val пароль = requireViewById<EditText>(R.id.password).text.toString()
        // If either field is empty, no request is made and the login prompt is simply restored.
        if (логин.isEmpty() || пароль.isEmpty()) return подсказка.setText(R.string.login_about)
        спросить({ JSONObject(запрос("/login", JSONObject().put("login", логин).put("password", пароль))).getString("token") }) {
            хранилище.токенПланшета = it; показать()
        }
    }

    /**
     * The chosen index points to the same position in люди, so кому keeps the employee id for
     * записать as well as the name shown on screen.
     */
    private fun выбрать() = спросить({ JSONArray(запрос("/employees")) }) { список ->
        val люди = (0 until список.length()).map { список.getJSONObject(it).run { getInt("id") to getString("name") } }
        AlertDialog.Builder(this).setTitle(R.string.who_gets_tag)
            .setItems(люди.map { it.second }.toTypedArray()) { _, номер ->
                кому = люди[номер]; requireViewById<TextView>(R.id.chosen).text = люди[номер].second
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ждёт метку и записывает её номер выбранному сотруднику
    private fun записать() {
        val (сотрудник, имя) = кому ?: return подсказка.setText(R.string.nobody_chosen)
        val адаптер = nfc ?: return подсказка.setText(R.string.no_nfc)
        подсказка.text = getString(R.string.tap_card_for, имя)
        адаптер.enableReaderMode(this, { метка ->
            val карта = JSONObject().put("employee", сотрудник).put("card", номерМетки(метка))
            // Reader mode is switched off only after a successful post. A failed post shows its
            // error and leaves reader mode on, so tapping the next tag tries again.
            спросить({ запрос("/cards", карта) }) { подсказка.setText(R.string.card_written); адаптер.disableReaderMode(this) }
        }, ФЛАГИ_МЕТОК, null)
    }

    // сервер спрашивается в своём потоке; ответ или ошибка приходят в главный
    private fun <T> спросить(работа: () -> T, готово: (T) -> Unit) = thread {
        // runCatching catches any Throwable from работа, including network and JSON errors, so the
        // worker thread ends normally.
        val ответ = runCatching(работа)
        // On failure the hint shows the exception message; for HTTP errors this is the server's
        // error text taken by запрос.
        runOnUiThread { ответ.fold(готово) { подсказка.text = it.message ?: it.toString() } }
    }

    // при ошибке — исключение с текстом сервера
    private fun запрос(путь: String, тело: JSONObject? = null): String {
        // Each call opens a new connection. With a body, doOutput makes HttpURLConnection send a
        // POST; without a body the request stays a GET.
        val связь = URL(хранилище.сервер + путь).openConnection() as HttpURLConnection
        // The stored token is sent whenever it exists, even with /login.
        хранилище.токенПланшета?.let { связь.setRequestProperty("Authorization", "Bearer $it") }
        if (тело != null) связь.apply { doOutput = true }.outputStream.use { it.write(тело.toString().toByteArray()) }
        // Any code other than 200 counts as an error, including other 2xx codes.
        if (связь.responseCode == 200) return связь.inputStream.reader().readText()
        throw IOException(JSONObject(связь.errorStream.reader().readText()).getString("error"))
    }
}
