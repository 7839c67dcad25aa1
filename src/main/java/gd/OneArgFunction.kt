package gd

/** A callback that takes one int. */
fun interface OneArgFunction {
    fun invoke(value: Int)
}
