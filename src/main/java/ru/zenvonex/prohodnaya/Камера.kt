/*
 * Drives one android.hardware.Camera that shows its preview in a SurfaceView. включить opens the
 * camera and starts the preview, снять hands back a JPEG as a base64 data URL through a callback,
 * and выключить releases the camera. The surface callback starts the preview again whenever the
 * surface is created, so включить works whether it runs before or after the surface exists.
 */
package ru.zenvonex.prohodnaya

import android.hardware.Camera
import android.util.Base64
import android.view.SurfaceHolder
import android.view.SurfaceView

// камера планшета: кадр в окошке и снимки для страницы
@Suppress("DEPRECATION")
class Камера(private val окно: SurfaceView) : SurfaceHolder.Callback {
    private var камера: Camera? = null
    val готова get() = камера != null

    init { окно.holder.addCallback(this) }

    // передняя камера, а если её нет — первая; готово зовётся и при неудаче
    fun включить(готово: () -> Unit) {
        // If open fails, камера stays null, so готова stays false and later calls to снять answer
        // null.
        if (камера == null) камера = runCatching {
            val сведения = Camera.CameraInfo()
            Camera.open((0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, сведения); сведения.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            } ?: 0)
        }.getOrNull()
        // This is called directly because the surface may already exist, and in that case its
        // created callback will not fire again.
        surfaceCreated(окно.holder)
        готово()
    }

    override fun surfaceCreated(окошко: SurfaceHolder) {
        if (окошко.surface?.isValid == true) камера?.runCatching { setPreviewDisplay(окошко); startPreview() }
    }
    override fun surfaceChanged(окошко: SurfaceHolder, формат: Int, ширина: Int, высота: Int) {}
    override fun surfaceDestroyed(окошко: SurfaceHolder) {}

    // отдаёт снимок строкой data:image/jpeg;base64,… или null, если снять не вышло
    fun снять(отдать: (String?) -> Unit) {
        val к = камера ?: return отдать(null)
        runCatching {
            // The callback first restarts the preview, because taking a picture stops it, and only
            // then passes on the data URL.
            к.takePicture(null, null) { jpeg, _ ->
                runCatching { к.startPreview() }
                отдать("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
            }
        }.onFailure { отдать(null) }
    }

    fun выключить() { камера?.release(); камера = null }
}
