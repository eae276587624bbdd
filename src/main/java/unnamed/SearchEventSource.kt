package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * App-wide events of the list and search pages.
 *
 * The search channel carries two kinds of values: list pages post 0L when a load starts and 1L
 * when it ends (search pages show their spinner until 1L), and a timestamp asks list pages to
 * reload (observers drop values older than their page, so 0L/1L never trigger a reload).
 *
 * The shop channel carries a timestamp when the shop was switched or the permissions changed;
 * the work bench reloads its menu on it and then posts a timestamp on the search channel.
 */
object SearchEventSource {

    class EventLiveData : MutableLiveData<Long>() {
        fun post(value: Long) = postValue(value)
    }

    private val searchChannel = EventLiveData()
    private val shopChannel = EventLiveData()

    val instance: SearchEventSource get() = this

    /** Asks the work bench to reload its menu (shop switched / permissions changed). */
    fun postTimestamp() = shopChannel.postValue(System.currentTimeMillis())

    // shop channel
    fun reloadMenuEvent(): EventLiveData = shopChannel

    // search channel: reload requests (timestamps)
    fun refreshEvent(): EventLiveData = searchChannel

    // search channel: load state (0L loading, 1L done)
    fun loadingStatus(): EventLiveData = searchChannel
}
