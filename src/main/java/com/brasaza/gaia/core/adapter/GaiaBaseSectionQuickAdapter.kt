/*
 * A thin base that passes the item layout, section-header layout and initial data to
 * BaseSectionQuickAdapter, with items limited to SectionEntity.
 */
package com.brasaza.gaia.core.adapter

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.SectionEntity

abstract class GaiaBaseSectionQuickAdapter<T : SectionEntity<*>, K : BaseViewHolder>(
    layoutResId: Int,
    sectionHeadResId: Int,
    data: List<T>?
) : BaseSectionQuickAdapter<T, K>(layoutResId, sectionHeadResId, data)
