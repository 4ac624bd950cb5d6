/*
 * Hands Html a placeholder drawable at once for each image source and fills it later. The source
 * is optionally rewritten and a Coil request is enqueued. On success the loaded image is placed
 * inside the placeholder, and the TextView's text is reassigned so it redraws. A failed load
 * leaves the placeholder empty.
 */
package lib.text.html

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target

/**
 * This class loads images referenced in HTML from an HTML String and loads them into a TextView
 * instance using the Coil library
 */
class HtmlImageGetter(
    private val textView: TextView,
    private val imageLoader: ImageLoader,
    private val transform: ((String) -> String)?
) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val drawable = ResultDrawable()

        // With no transform, the HTML source is requested exactly as written.
        val urlToLoad = transform?.let { function -> function(source) } ?: source

        val imageRequest = ImageRequest.Builder(textView.context)
            .data(urlToLoad)
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    drawable.setDrawable(result)
                    // Re-setting the text makes the view lay out again with the loaded image
                    textView.text = textView.text
                }

                override fun onStart(placeholder: Drawable?) {
                    
                }

                override fun onError(error: Drawable?) {
                    
                }
            })
            .build()

        imageLoader.enqueue(imageRequest)

        // Returned before the load finishes; until setDrawable runs it has zero bounds, so it
        // takes no space.
        return drawable
    }

    private class ResultDrawable: BitmapDrawable() {
        private var drawable: Drawable? = null

        fun setDrawable(drawable: Drawable) {
            this.drawable = drawable
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            drawable.setBounds(0, 0, width, height)
            // The wrapper's own bounds must match, since the span sizes itself from the outer
            // drawable.
            this.setBounds(0, 0, width, height)
        }

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }
}
