package unnamed

import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionManager

object TransitionUtils {
    fun ViewGroup.beginDelayedTransition(transition: Transition?) {
        // A null transition makes TransitionManager use its default transition.
        TransitionManager.beginDelayedTransition(this, transition)
    }

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("beginDelayedTransitionOf")
    fun beginDelayedTransition(viewGroup: ViewGroup, transition: Transition?) =
        viewGroup.beginDelayedTransition(transition)
}
