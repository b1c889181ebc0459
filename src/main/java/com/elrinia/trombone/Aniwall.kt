/*
 * Keeps an indexed list of AniwallHolders, each a small bitmap drawn by its AniwallImplementer. It
 * shows those bitmaps in ImageViews or uploads them as GL textures. When imageTimer is set, a 100
 * ms RxJava interval refreshes every registered ImageView on the main thread. updateOnTimer
 * decides whether each tick also redraws the holder or only re-sets its bitmap. The constructor
 * calls resume, so the timer starts as soon as the object exists.
 */
package com.elrinia.trombone

import android.content.res.Resources
import android.opengl.GLES20
import android.opengl.GLUtils
import android.widget.ImageView
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Random
import java.util.concurrent.TimeUnit

class Aniwall {
    lateinit var holders: ArrayList<AniwallHolder>
    lateinit var updateView: HashMap<ImageView, AniwallHolder>  // Views refreshed on the timer
    var intervalStop: Disposable? = null
    var intervalObservable: Observable<Long>? = null
    var paused = true

    lateinit var random: Random
    lateinit var resources: Resources

    var imageTimer = false
    var updateOnTimer = false

    constructor(timer: Boolean, update: Boolean, res: Resources) {
        holders = ArrayList()
        updateView = HashMap()
        paused = true
        random = Random()
        imageTimer = timer
        updateOnTimer = update
        resources = res
        resume()
    }

    /**
     * Redraws every holder, then re-uploads each bitmap into its texture, skipping holders with id
     * -1; it needs a current GL context.
     */
    fun updateTextures() {
        update()
        for (h in holders) {
            if (h.textureId == -1) continue
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, h.textureId)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, h.bitmap, 0)
        }
    }

    /**
     * The new holder's index is the list size before the add. Drawing once right away gives the
     * bitmap content before any view or texture uses it.
     */
    fun addImplementer(impl: AniwallImplementer) {
        val h = AniwallHolder(impl)
        holders.add(h)
        update(h)
    }

    /**
     * updateView is keyed by view, so registering the same ImageView again replaces its earlier
     * holder.
     */
    fun setImageFromResource(imageView: ImageView, ind: Int) {
        val h = getAniwallHolder(ind)
        imageView.setImageBitmap(h.bitmap)
        updateView[imageView] = h
    }

    fun clearImageUpdate(cur: ImageView) {
        updateView.remove(cur)
    }

    /**
     * Records the texture id in the holder, so later updateTextures calls re-upload into it.
     */
    fun setTextureFromImpl(ind: Int, id: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST.toFloat()
        )
        GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR.toFloat()
        )
        GLProgram.checkGlError("texture")
        val h = getAniwallHolder(ind)
        h.setTextureId(id)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, h.bitmap, 0)
        GLProgram.checkGlError("texture")
    }

    /**
     * An index outside the added holders throws IndexOutOfBoundsException.
     */
    fun getAniwallHolder(ind: Int): AniwallHolder {
        return holders[ind]
    }

    /**
     * interval emits off the main thread; observeOn moves the ticks to the main thread for
     * ImageView calls. The paused guard prevents a second subscription, and the Disposable
     * captured in onSubscribe is what pause disposes.
     */
    fun resume() {
        if (!imageTimer) return
        if (!paused) return
        paused = false
        intervalObservable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
        intervalObservable!!.subscribe(object : Observer<Long> {
            override fun onSubscribe(disposable: Disposable) {
                intervalStop = disposable
            }

            override fun onNext(x: Long) {
                intervalUpdate()
            }

            override fun onError(e: Throwable) {}
            override fun onComplete() {}
        })
    }

    /**
     * Repeated calls only set paused again, since intervalStop is null after the first.
     */
    fun pause() {
        if (intervalStop != null) {
            intervalStop!!.dispose() // Stop the timer
            intervalStop = null
        }
        paused = true
    }

    fun intervalUpdate() {
        var h: AniwallHolder
        val views: Set<ImageView> = updateView.keys
        for (v in views) {
            h = updateView[v]!!
            if (updateOnTimer) {
                update(h)
            }
            v.setImageBitmap(h.bitmap)
        }
    }

    fun update() {
        for (h in holders) {
            update(h)
        }
    }

    /**
     * initHolder runs whenever specs is empty, so an implementer that adds no specs is
     * re-initialised on every update.
     */
    fun update(h: AniwallHolder) {
        val impl = h.implementer
        if (h.specs.isEmpty()) {
            impl.initHolder(h, resources)
        }
        impl.updateDisplay(h)
    }

}
