package build

/** The product flavors this build was made with; this build defines none. */
object BuildFlavors {
    private val FLAVORS: List<String> = emptyList()

    fun enabled(): List<String> = FLAVORS
}
