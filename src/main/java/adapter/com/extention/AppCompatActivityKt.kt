package adapter.com.extention

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.adapter.oishi.BaseObject.BaseOnActivity

/** Add Fragment to Activity
 *
 * @param frameId fragment add this frameId
 */
fun BaseOnActivity.addFragment(
    fragment: Fragment,
    frameId: Int, backStackTag: String? = null
) = supportFragmentManager.inTransaction {
    val tag = fragment::class.java.name
    add(frameId, fragment)
    // backStackTag only decides whether the transaction is pushed; the back stack entry is always
    // named with the fragment's class name.
    if (backStackTag != null) addToBackStack(tag)
}

/** Replace Fragment in Activity
 *
 * @param frameId fragment replace with this frameId
 */
fun BaseOnActivity.replaceFragment(
    fragment: Fragment,
    frameId: Int, backStackTag: String? = null
) = supportFragmentManager.inTransaction {
    val tag = fragment::class.java.name
    replace(frameId, fragment)
    // As in addFragment, the back stack entry is named with the class name, not with backStackTag.
    if (backStackTag != null) addToBackStack(tag)
}

/** FragmentManager define transitions to perform with this function.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) =
    beginTransaction().apply(func).commit()
