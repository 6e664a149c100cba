/*
 * Extension helpers for ImageView cover several jobs: drawing a white glow around a Bitmap or
 * Drawable, loading images through Picasso with guards for empty input, greying out and
 * re-enabling, drawing QR codes with ZXing, masking a bitmap to a triangle, and a repeating fade
 * pulse. The pulse keeps two file-level Animation objects whose end listeners start each other.
 * These objects are shared by every view, so starting the pulse on another view replaces them.
 */
package adapter.com.extention

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView

import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.squareup.picasso.Picasso

fun ImageView.setGlowImage(
    src: Bitmap
) {
    setImageBitmap(highlightImage(src))
}

fun ImageView.setGlowImage(
    drawable: Drawable
) {
    // The Drawable is converted first so it gets the same glow as a Bitmap.
    val src = drawableToBitmap(drawable)!!
    setImageBitmap(highlightImage(src))
}

/**
 * The output is 100 px wider and taller than the source, with the source drawn at (50, 50), so a
 * 200x100 source becomes 300x200 with a 50 px margin for the halo.
 */
fun highlightImage(src: Bitmap): Bitmap {
    // create new bitmap, which will be painted and becomes result image
    val bmOut =
        Bitmap.createBitmap(src.width + 100, src.height + 100, Bitmap.Config.ARGB_8888)
    // setup canvas for painting
    val canvas = Canvas(bmOut)

    // setup default color
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OUT)

    // create a blur paint for capturing alpha
    val ptBlur = Paint()
    // An OUTER blur with a 5 px radius keeps only the halo outside the shape's alpha; the source
    // drawn last covers the interior.
    ptBlur.maskFilter = BlurMaskFilter(5f, BlurMaskFilter.Blur.OUTER)
    // extractAlpha writes the alpha bitmap's offset from the source into this array, and adding
    // the same 50 px margin lines the halo up with the source.
    val offsetXY = IntArray(2)
    // capture alpha into a bitmap
    val bmAlpha = src.extractAlpha(ptBlur, offsetXY)
    // create a color paint
    val ptAlphaColor = Paint()
    // The extracted alpha bitmap is drawn in the paint's color, so this sets the glow color.
    ptAlphaColor.color = Color.WHITE
    // paint color for captured alpha region (bitmap)
    canvas.drawBitmap(bmAlpha, (offsetXY[0] + 50).toFloat(), (offsetXY[1] + 50).toFloat(), ptAlphaColor)
    // free memory
    bmAlpha.recycle()

    // paint the image source
    canvas.drawBitmap(src, 50f, 50f, null)

    // return out final image
    return bmOut
}

/**
 * BitmapDrawable hands back its own bitmap; any other drawable is rendered into a new ARGB_8888
 * bitmap at its intrinsic size.
 */
fun drawableToBitmap(drawable: Drawable): Bitmap? {
    if (drawable is BitmapDrawable) {
        return drawable.bitmap
    }
    // A drawable with no intrinsic size reports 0 or -1, so it falls back to 1 px to keep
    // createBitmap's dimensions positive.
    val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
    val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
    val bitmap = Bitmap.createBitmap(
        width,
        height,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // Bounds must be set before draw, because a drawable's default bounds are empty and nothing
    // would render.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

fun ImageView.loadImage(resourceId: Int) {
    // Ids of zero or below are skipped, and an exception thrown by the Picasso call is logged
    // rather than propagated.
    if (resourceId <= 0) {
        return
    }

    try {
        Picasso.get().load(resourceId).into(this)
    } catch (e: Exception) {
        Log.e("ImageView", "ex = $e")
    }

}

fun ImageView.loadProfile(url: String) {
    // An empty URL shows the default image at once, and error() shows the same image when the
    // download fails.
    if (TextUtils.isEmpty(url)) {
        setImageResource(R.drawable.ic_defult)
        return
    }
    Picasso.get().load(url)
        .error(R.drawable.ic_defult)
        .into(this)
}

fun ImageView.loadImage(url: String) {
    // An empty URL leaves whatever image the view already has.
    if (TextUtils.isEmpty(url)) {
        return
    }
    Picasso.get().load(url).into(this)

}

fun ImageView.loadImage(url: String, width: Int, height: Int) {
    if (TextUtils.isEmpty(url)) {
        return
    }

    // The image is scaled to exactly width x height, ignoring its aspect ratio.
    Picasso.get().load(url).resize(width, height).into(this)

}

fun ImageView.setColorDisable() {
    val matrix = ColorMatrix()
    // Saturation 0 makes the image grayscale; setColorEnable clears this filter and enables the
    // view again.
    matrix.setSaturation(0f)
    val filter = ColorMatrixColorFilter(matrix)
    colorFilter = filter
    isEnabled = false
}


fun ImageView.setColorEnable() {
    colorFilter = null
    isEnabled = true
}

fun ImageView.setQRCode(text: String, width: Int, height: Int) {
    val writer = MultiFormatWriter()
    try {
        // width and height set the bit matrix size in pixels; content that cannot be encoded
        // throws WriterException, which is logged and leaves the image unchanged.
        val matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)
        val encoder = BarcodeEncoder()
        val bitmap = encoder.createBitmap(matrix)
        setImageBitmap(bitmap)
    } catch (e: WriterException) {
        BaseOnActivity.getInstance().Log("e = $e")
    }
}

private var fadeIn: Animation? = null
private var fadeOut: Animation? = null

private fun aniFadeIn(): Animation {
    val anim: Animation = AlphaAnimation(0.0f, 1.0f)
    anim.setDuration(2000)
    val set = AnimationSet(false)
    set.addAnimation(anim)

    return anim
}

/** Pulses the view by alternating fade-out and fade-in animations. */
fun ImageView.animateOnProgress() {
    // animationFadeIn only prepares fadeIn, then animationFadeOut starts fadeOut; fadeIn must
    // exist first because fadeOut's end handler starts it.
    animationFadeIn(this)
    animationFadeOut(this)
}

private fun animationFadeIn(iv: ImageView) {
    // The fade starts from 0.1 rather than 0, so the view stays faintly visible at the low point.
    fadeIn = AlphaAnimation(0.1f, 1.0f)

    fadeIn!!.setDuration(1000)
    fadeIn!!.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            // This reads the file-level fadeOut at run time, so a later pulse on another view
            // makes this view run that newer object.
            iv.startAnimation(fadeOut)
        }
    })
}

private fun animationFadeOut(iv: ImageView) {
    fadeOut = AlphaAnimation(1.0f, 0.1f)
    fadeOut!!.setDuration(1000)
    fadeOut!!.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {
            BaseOnActivity.getInstance().Log("onAnimationRepeat")
        }

        override fun onAnimationEnd(animation: Animation) {

            iv.startAnimation(fadeIn)
        }

        override fun onAnimationStart(animation: Animation) {
        }
    })
    iv.startAnimation(fadeOut)

}


fun ImageView.removeAnimateOnProgress() {
    // Only the view's current animation is cleared; the file-level fadeIn and fadeOut objects stay
    // in place.
    if (animation != null) {
        animation.cancel()
        animation = null
    }
}

/**
 * Masks the bitmap to a triangle with its apex at (radius/2, 0) and base from (0, radius) to
 * (radius, radius); e.g. radius 100 keeps a 100x100 triangle at the top-left, and the output keeps
 * the bitmap's size.
 */
fun ImageView.Triangle(bitmap: Bitmap, radius: Int): Bitmap {
    val bmout = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmout)
    val paint = Paint()
    val rect = Rect(0, 0, bitmap.width, bitmap.height)
    val point1 = Point(radius / 2, 0)
    val point2 = Point(0, radius)
    val point3 = Point(radius, radius)
    val path = Path()

    path.moveTo(point1.x.toFloat(), point1.y.toFloat())
    path.lineTo(point2.x.toFloat(), point2.y.toFloat())
    path.lineTo(point3.x.toFloat(), point3.y.toFloat())
    path.lineTo(point1.x.toFloat(), point1.y.toFloat())
    path.close()

    // Clearing to fully transparent keeps pixels outside the triangle empty.
    canvas.drawARGB(0, 0, 0, 0)
    paint.setColor(Color.parseColor("#EE2524"))

    canvas.drawPath(path, paint)
    // SRC_IN keeps bitmap pixels only where the opaque triangle was painted, so the fill color
    // itself does not show.
    paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
    canvas.drawBitmap(bitmap, rect, rect, paint)

    return bmout
}
