package com.seldaro.ai.ui.profile

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.business.business.model.Business

import kotlinx.coroutines.flow.StateFlow

/**
 * Everything the profile screen needs from outside the composable: the auth state, the
 * current business, and all of the user's businesses.
 */
class ProfileScreenState(val authState: StateFlow<AuthState>, val myBusiness: StateFlow<Business?>, val allMyBusiness: StateFlow<List<Business>>)
