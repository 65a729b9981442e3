package cry.app.tracks

/**
 * Content type function that returns null for every item, whatever its value.
 */
object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
