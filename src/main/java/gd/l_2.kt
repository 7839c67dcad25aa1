package gd

/** A callback that is told the text an edit dialog applied. */
fun interface l_2 {
    fun invoke(text: String)
}
