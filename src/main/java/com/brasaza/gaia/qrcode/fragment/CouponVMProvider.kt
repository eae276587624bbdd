/*
 * Function object that resolves a CouponVM through resolve for the given lifecycle owner,
 * qualifier and parameters; QRCodeCouponInputFragment passes it to lazy, so resolution happens on
 * first access of viewModel.
 */
package com.brasaza.gaia.qrcode.fragment

import com.brasaza.gaia.qrcode.viewmodel.CouponVM
import androidx.lifecycle.LifecycleOwner
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import unnamed.resolve

/**
 * vm 获取封装
 */
class CouponVMProvider(
  private val activity: LifecycleOwner,
  private val qualifier: Qualifier? = null,
  private val parameters: ParametersDefinition? = null
) : () -> CouponVM {
  override fun invoke(): CouponVM = createViewModel()

  private fun createViewModel(): CouponVM {
    return resolve(activity, CouponVM::class, qualifier, parameters)
  }
}
