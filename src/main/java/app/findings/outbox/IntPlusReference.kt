package app.findings.outbox

// Unbound reference to Int.plus, used as a two-argument adder.
internal object IntPlusReference {
  /**
   * PLUS(2, 3) gives 5, and sums wrap on overflow as Int addition does.
   */
  val PLUS: (Int, Int) -> Int = Int::plus
}
