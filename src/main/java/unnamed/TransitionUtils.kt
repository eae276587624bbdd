package unnamed

import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionManager

fun ViewGroup.beginDelayedTransition(transition: Transition?) {
    // A null transition makes TransitionManager use its default transition.
    TransitionManager.beginDelayedTransition(this, transition)
}
