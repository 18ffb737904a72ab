// Stand-in for the maker's auth library session state (com.seldaro:auth).
package com.seldaro.auth.core.state

import com.seldaro.core.feature.auth.model.SeldaroUser

sealed interface AuthState {
    data object Unauthenticated : AuthState

    data class Authenticated(val user: SeldaroUser) : AuthState

    data class Guest(val guestId: String) : AuthState
}
