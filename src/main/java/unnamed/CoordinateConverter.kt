package unnamed

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CoordinateConverter {
  private var pi = PI
  private var a = 6378245.0
  private var ee = 0.00669342162296594323

  /**
   * Works in polar form: the radius and angle get small sine and cosine offsets, then the point
   * shifts. For example (0, 0) gives (0.0065, 0.006).
   */
  fun offsetCoordinate(x: Double, y: Double): DoubleArray {
    val res = DoubleArray(2)
    // 52.35987755982988 = 3000 * PI / 180
    val fi = sqrt(x * x + y * y) + 0.00002 * sin(y * 52.35987755982988)
    val theta = atan2(y, x) + 0.000003 * cos(x * 52.35987755982988)
    res[0] = fi * cos(theta) + 0.0065
    res[1] = fi * sin(theta) + 0.006
    return res
  }
}
