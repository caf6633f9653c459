package app.findings.outbox

// Unbound reference to Int.plus, used as a two-argument adder.
internal object IntSumReference {
  /**
   * SUM(2, 3) gives 5, and sums wrap on overflow as Int addition does.
   */
  val SUM: (Int, Int) -> Int = Int::plus
}
