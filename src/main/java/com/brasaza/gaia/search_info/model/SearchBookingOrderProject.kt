/*
 * Maps each booking project kind to an integer key: 0 for Repair, 1 for Maintain.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
enum class SearchBookingOrderProject(val key: Int) {
    Repair(0),

    Maintain(1);
}
