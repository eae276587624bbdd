/*
 * Holds five follow-up states with the same codes and labels as FollowStage, minus NOT_HIT. The
 * companion keeps them in a fixed order beside a matching label list.
 */
package unnamed

enum class FollowState {
    Pending,
    Following,
    Arrived,
    Closed,
    NotBack;

    val code: String
        get() = when (this) {
            Pending -> "PENDING"
            Following -> "FOLLOWING"
            Arrived -> "ARRIVED"
            Closed -> "FINISHED"
            NotBack -> "NOT_BACK"
        }

    val label: String
        get() = when (this) {
            Pending -> "待处理"
            Following -> "跟进中"
            Arrived -> "已到店"
            Closed -> "已结案"
            NotBack -> "不回店"
        }

    companion object {
        /**
         * LABELS is built from STATES when the class initializes, so labels[i] names states[i];
         * for example, index 2 is Arrived.
         */
        private val STATES = arrayOf(Pending, Following, Arrived, Closed, NotBack)
        private val LABELS: List<String> = STATES.map { it.label }
        val states: Array<FollowState> get() = STATES
        val labels: List<String> get() = LABELS
    }
}
