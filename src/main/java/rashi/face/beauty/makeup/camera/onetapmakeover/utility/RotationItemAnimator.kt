/*
 * Animates RecyclerView item removals by shrinking views to zero scale, and additions by growing
 * them from zero to full scale. Each animation is delayed by the item's position, so items animate
 * one after another. preAnimateAddImpl sets the scale to zero first, so an added view starts
 * hidden. When a rotation controller is present, each pre-animate and finish hook copies its angle
 * onto the view.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator
import com.pf.common.utility.AutoRotationController
import eu.davidea.flexibleadapter.common.FlexibleItemAnimator

class RotationItemAnimator(interpolator: Interpolator) : FlexibleItemAnimator() {
    /**
     * This is the optional rotation source. When it is non-null, its current angle is written onto
     * each animated item view.
     */
    private var rotation: AutoRotationController? = null

    init {
        mInterpolator = interpolator
    }

    fun setItemAnimatorListener(listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) {
        // RecyclerView's isRunning(listener) calls the listener at once when no animation is
        // running, otherwise when all current animations finish.
        isRunning(listener)
    }

    override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder?): Boolean {
        rotation?.let {
            holder!!.itemView.rotation = it.rotation.toFloat()
        }
        return true
    }

    override fun onRemoveFinished(holder: RecyclerView.ViewHolder?) {
        rotation?.let {
            holder!!.itemView.rotation = it.rotation.toFloat()
        }
    }

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // The delay grows by 10 ms per position, so position 3 starts after 30 ms.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(removeDuration)
                .setInterpolator(mInterpolator)
                .setStartDelay((position * 10L))
                .setListener(DefaultRemoveVpaListener(holder))
                .start()
    }

    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder?): Boolean {
        holder!!.itemView.scaleX = 0f
        holder.itemView.scaleY = 0f

        rotation?.let {
            holder.itemView.rotation = it.rotation.toFloat()
        }
        return true
    }

    override fun animateAddImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // Adds stagger more slowly, at 50 ms per position, so position 3 starts after 150 ms.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(addDuration)
                .setInterpolator(mInterpolator)
                .setStartDelay((position * 50L))
                .setListener(DefaultAddVpaListener(holder))
                .start()
    }

    override fun onAddFinished(holder: RecyclerView.ViewHolder?) {
        rotation?.let {
            holder!!.itemView.rotation = it.rotation.toFloat()
        }
    }
}
