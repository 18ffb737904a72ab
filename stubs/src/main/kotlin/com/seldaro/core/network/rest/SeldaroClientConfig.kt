// Stand-in for the maker's SDK client settings (com.seldaro:core): the values SeldaroSDK.init was given.
package com.seldaro.core.network.rest

import com.seldaro.core.constant.Environment

object SeldaroClientConfig {
    var appId: String = ""
        internal set
    var apiBaseUrl: String = ""
        internal set
    /** ARGB seed colour of the brand theme; 0 when none was given. */
    var brandSeedColor: ULong = 0uL
        internal set
    var env: Environment = Environment.prod
        internal set
}
