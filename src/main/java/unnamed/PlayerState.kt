/*
 * Player lifecycle states, each with an integer code from -1 (ERROR) to 6 (Complete).
 */
package unnamed

enum class PlayerState(val code: Int) {
    ERROR(-1),
    INIT(0),
    UrlSet(1),
    Preparing(2),
    Prepared(3),
    Playing(4),
    Paused(5),
    Complete(6)

}
