package cry.app.tracks

/**
 * Key function that returns null for every item, whatever its value.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
