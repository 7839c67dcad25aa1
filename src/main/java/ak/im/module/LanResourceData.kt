package ak.im.module

/** One language pack of the remote config's lng_patch: base strings and an optional OEM file. */
data class LanResourceData(
    var lng_code: String = "",
    var hash: String = "",
    var lng_resource: String = "",
    var lng_resource_oem: String = "",
)

/** One entry of the remote config's lng_diff_patch: strings that replace some base strings. */
data class LanResourceDiffData(
    var lng_code: String = "",
    var hash: String = "",
    var lng_diff_resource: String = "",
)

/** A host whose links open outside the app, less the paths and fragments listed. */
data class TargetedUrlInterceptor(
    var host: String = "",
    var excludepath: List<String> = emptyList(),
    var excludefragment: List<String> = emptyList(),
)
