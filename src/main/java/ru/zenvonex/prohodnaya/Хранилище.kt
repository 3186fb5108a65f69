/*
 * Stores settings in private SharedPreferences. Each setter writes asynchronously with apply, and
 * each getter falls back to a default when nothing is saved: false, null, or BuildConfig.SERVER.
 */
package ru.zenvonex.prohodnaya

import android.content.Context

// настройки планшета, которые переживают перезапуск
class Хранилище(контекст: Context) {
    private val настройки = контекст.getSharedPreferences("прох", Context.MODE_PRIVATE)

    var меткиВключены: Boolean
        get() = настройки.getBoolean("метки", false)
        set(значение) = настройки.edit().putBoolean("метки", значение).apply()

    // токен, выданный сервером при входе; null — планшет не вошёл
    var токенПланшета: String?
        get() = настройки.getString("токен", null)
        set(значение) = настройки.edit().putString("токен", значение).apply()

    /**
     * ЭкранНастроек adds paths such as /login directly to the end of this value to build its
     * request URLs.
     */
    var сервер: String
        get() = настройки.getString("сервер", null) ?: BuildConfig.SERVER
        set(значение) = настройки.edit().putString("сервер", значение).apply()
}
