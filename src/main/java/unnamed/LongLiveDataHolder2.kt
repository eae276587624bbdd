/*
 * A singleton holding two shared MutableLiveData<Long> channels, one for submitted clues and one
 * for deleted clues.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

object LongLiveDataHolder2 {
    val clueSubmitted = MutableLiveData<Long>()
    val clueDeleted = MutableLiveData<Long>()
}
