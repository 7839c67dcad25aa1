package ak.im

/** The app's string ids under the name the code uses for them. */
typealias StringRes2 = R.string
typealias StringRes = R.string
typealias IdRes = R.id
typealias LayoutRes = R.layout
