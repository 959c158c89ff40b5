/*
 * Plays short confirmation animations for adding, removing and deleting a favorite inside a root
 * view. Each action owns a FavoriteView that groups a container, a Lottie view and a label.
 * Playing one shows the container, starts the Lottie animation, runs a fixed alpha sequence on the
 * label, then hides the container again. Only the add animation reports its end to the caller,
 * through Listener; remove and delete end silently.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import rashi.face.beauty.makeup.camera.onetapmakeover.R

class FavoriteAnimator(private val rootView: View) {

    /**
     * All three views are looked up when the animator is built, so the layout must contain every
     * id used here or construction throws a NullPointerException.
     */
    private val addView: FavoriteView = run {
        val container = rootView.findViewById<View>(R.id.addFavoriteContainer)!!
        val animationView = rootView.findViewById<LottieAnimationView>(R.id.addFavoriteAnimationView)!!
        val textView = rootView.findViewById<TextView>(R.id.addFavoriteTextView)!!
        FavoriteView(container, animationView, textView)
    }

    private val removeView: FavoriteView = run {
        val container = rootView.findViewById<View>(R.id.removeFavoriteContainer)!!
        val animationView = rootView.findViewById<LottieAnimationView>(R.id.removeFavoriteAnimationView)!!
        val textView = rootView.findViewById<TextView>(R.id.removeFavoriteTextView)!!
        FavoriteView(container, animationView, textView)
    }

    private val deleteView: FavoriteView = run {
        val container = rootView.findViewById<View>(R.id.deleteFavoriteContainer)!!
        val animationView = rootView.findViewById<LottieAnimationView>(R.id.deleteFavoriteAnimationView)!!
        val textView = rootView.findViewById<TextView>(R.id.deleteFavoriteTextView)!!
        FavoriteView(container, animationView, textView)
    }

    fun playAddAnimation(callback: Listener) {
        addView.play(object : FavoriteView.EndCallback {
            override fun onEnd() {
                callback.onAddAnimationEnd()
            }
        })
    }

    fun playRemoveAnimation() {
        removeView.play(FavoriteView.emptyCallback)
    }

    fun playDeleteAnimation() {
        deleteView.play(FavoriteView.emptyCallback)
    }

    interface Listener {
        fun onAddAnimationEnd()
    }

    private class FavoriteView(val container: View, val animationView: LottieAnimationView, private val textView: TextView) {

        /**
         * Runs three label alpha steps back to back: 0.3 to 1 over 231 ms, a 759 ms hold at 1,
         * then 1 to 0 over 330 ms, so the whole effect lasts 1320 ms.
         */
        fun play(callback: EndCallback) {
            val animator = AnimatorSet()
            animator.playSequentially(
                    createFadeAnimator(231, textView, 0.3f, 1f),
                    createFadeAnimator(759, textView, 1f, 1f),
                    createFadeAnimator(330, textView, 1f, 0f)
            )

            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    container.visibility = View.VISIBLE
                    animationView.playAnimation()
                }

                // Hiding with GONE frees the container's layout space between plays, and the
                // callback runs after hiding, so the caller sees the overlay already gone.
                override fun onAnimationEnd(animation: Animator) {
                    container.visibility = View.GONE
                    callback.onEnd()
                }
            })
            animator.start()

        }

        interface EndCallback {
            fun onEnd()
        }

        companion object {
            val emptyCallback: EndCallback = object : EndCallback {
                override fun onEnd() {}
            }

            private fun createFadeAnimator(duration: Long, container: View, start: Float, end: Float): Animator {

                return ObjectAnimator.ofFloat(container, View.ALPHA, start, end).setDuration(duration)
            }
        }
    }


    companion object {

        /**
         * Shared no-op listener for callers of playAddAnimation that do not need the end
         * notification; JvmField exposes it to Java as a plain static field.
         */
        @JvmField
        val EMPTY_CALLBACK: Listener = object : Listener {
            override fun onAddAnimationEnd() {}
        }
    }
}
