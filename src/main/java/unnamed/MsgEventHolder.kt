/*
 * Single shared LiveData that carries message notices to every observer in the process.
 */
package unnamed

import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.msg.MsgModel
import androidx.lifecycle.MutableLiveData

object MsgEventHolder {
    val msgEvent: MutableLiveData<BaseActivity.Notices<MsgModel>> = MutableLiveData()
}
