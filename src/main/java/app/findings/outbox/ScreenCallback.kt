package app.findings.outbox

import com.swmansion.rnscreens.ScreenFragmentWrapper
import com.swmansion.rnscreens.ScreenStack
import com.swmansion.rnscreens.ScreenStackFragmentWrapper

// Modes 0 and 1 store their argument in [target]; the other modes hand [target]
// and the argument on to ScreenStack.
internal class ScreenCallback(private val target: kotlin.jvm.internal.Ref.ObjectRef<Any?>, private val mode: Int) : (Any?) -> Any? {
  /**
   * A value of the wrong type for the mode throws ClassCastException. Every mode above 3 goes to
   * ScreenStack.k.
   */
  override fun invoke(value: Any?): Any? = when (mode) {
    0 -> { target.element = value as String }
    1 -> { target.element = value as M8.m_2 }
    2 -> ScreenStack.c(target, value as ScreenStackFragmentWrapper)
    3 -> ScreenStack.g(target, value as ScreenFragmentWrapper)
    else -> ScreenStack.k(target, value as ScreenFragmentWrapper)
  }
}
