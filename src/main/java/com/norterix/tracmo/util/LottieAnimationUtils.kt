/*
 * Extensions that chain frame segments on a LottieAnimationView. initLottieAni loops one range
 * right away. lottieNextPercent turns looping off so the current pass ends, then switches to a new
 * range from onAnimationEnd. lottieFinalRound plays one last non-looping range and then runs
 * finalAction. The switching listeners call removeAllAnimatorListeners, so listeners that other
 * code added to the view are dropped too. The last three functions are aliases with the same
 * behaviour.
 */
@file:JvmName("LottieAnimationUtils")

package com.norterix.tracmo.util

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView

fun LottieAnimationView.initLottieAni(
    startFrame: Int,
    endFrame: Int
) {
    this.setMinAndMaxFrame(startFrame, endFrame)
    this.loop(true)
    this.playAnimation()
}

fun LottieAnimationView.lottieNextPercent(
    startFrame: Int,
    endFrame: Int,
    isLoop: Boolean = true
) {
    this.addAnimatorListener(
        object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                // The listeners are cleared first so that this listener does not fire again when
                // the new segment ends and restart it each time.
                this@lottieNextPercent.removeAllAnimatorListeners()
                this@lottieNextPercent.setMinAndMaxFrame(startFrame, endFrame)
                this@lottieNextPercent.loop(isLoop)
                this@lottieNextPercent.playAnimation()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }
        }
    )
    // Looping is turned off after the listener is attached. The segment now playing finishes its
    // pass and fires onAnimationEnd instead of repeating.
    this.loop(false)
}

fun LottieAnimationView.lottieFinalRound(
    startFrame: Int,
    endFrame: Int,
    finalAction: () -> Unit
) {
    this.addAnimatorListener(
        object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                this@lottieFinalRound.removeAllAnimatorListeners()
                this@lottieFinalRound.setMinAndMaxFrame(startFrame, endFrame)
                this@lottieFinalRound.loop(false)
                this@lottieFinalRound.playAnimation()
                // This listener is attached after the final range starts. Its onAnimationEnd runs
                // finalAction when that single pass ends, and it is not removed afterwards.
                this@lottieFinalRound.addAnimatorListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(p0: Animator?) {
                        }

                        override fun onAnimationEnd(p0: Animator?) {
                            finalAction()
                        }

                        override fun onAnimationCancel(p0: Animator?) {
                        }

                        override fun onAnimationStart(p0: Animator?) {
                        }
                    }
                )
            }

            override fun onAnimationCancel(p0: Animator?) {}

            override fun onAnimationStart(p0: Animator?) {}
        }
    )
    this.loop(false)
}

fun LottieAnimationView.playLottieSegment(startFrame: Int, endFrame: Int) = initLottieAni(startFrame, endFrame)
fun LottieAnimationView.playLottieNextPercent(startFrame: Int, endFrame: Int, isLoop: Boolean = true) = lottieNextPercent(startFrame, endFrame, isLoop)
fun LottieAnimationView.playLottieWithFinalAction(startFrame: Int, endFrame: Int, finalAction: () -> Unit) = lottieFinalRound(startFrame, endFrame, finalAction)
