// Заглушка сервера BuildConfig.SERVER для тестов: HTTP на 127.0.0.1 со своими логинами и сотрудниками.
package ru.zenvonex.prohodnaya

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves JSON on a free loopback port: /login issues a random token for a matching login and
 * password, and every other path requires that token as a Bearer header.
 */
class СерверЗаглушка(учётки: Map<String, String>, сотрудники: Map<Int, String>) {
    private val токены = ConcurrentHashMap.newKeySet<String>()
    // записанные карты: номер → id сотрудника
    val карты = ConcurrentHashMap<String, Int>()
    private val сервер = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val адрес get() = "http://127.0.0.1:${сервер.address.port}"

    init {
        сервер.createContext("/") { обмен -> обмен.use {
            val тело = JSONObject(it.requestBody.reader().readText().ifBlank { "{}" })
            val вход = it.requestHeaders.getFirst("Authorization")
            val (код, ответ) = when {
                it.requestURI.path == "/login" -> if (учётки[тело.optString("login")] == тело.optString("password"))
                    200 to JSONObject().put("token", UUID.randomUUID().toString().also { т -> токены += т })
                else 401 to JSONObject().put("error", "Неверный логин или пароль")
                вход !in токены.map { т -> "Bearer $т" } -> 401 to JSONObject().put("error", "Планшет не вошёл")
                it.requestURI.path == "/cards" -> 200 to JSONObject().also { карты[тело.getString("card")] = тело.getInt("employee") }
                it.requestURI.path == "/employees" -> 200 to JSONArray(сотрудники.map { (id, имя) -> JSONObject().put("id", id).put("name", имя) })
                else -> 404 to JSONObject().put("error", "Нет такого вызова")
            }
            val байты = ответ.toString().toByteArray()
            it.sendResponseHeaders(код, байты.size.toLong())
            it.responseBody.write(байты)
        } }
        сервер.start()
    }
}
