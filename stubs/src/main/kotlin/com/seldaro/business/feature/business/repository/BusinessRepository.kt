// Stand-in for the maker's business library repository (com.seldaro:business). Workspaces are kept
// on this machine, per signed-in user, in `<SELDARO_HOME>/sdk/businesses-<user id>.json`.
package com.seldaro.business.feature.business.repository

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.storage.SdkStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

class BusinessRepository {
    private val _myBusiness = MutableStateFlow(Business())
    /** The selected workspace; a blank id when there is none. */
    val myBusiness: StateFlow<Business> = _myBusiness.asStateFlow()

    private val _allMyBusiness = MutableStateFlow<List<Business>>(emptyList())
    val allMyBusiness: StateFlow<List<Business>> = _allMyBusiness.asStateFlow()

    @JvmName("myBusinessFlow")
    fun getMyBusiness(): StateFlow<Business> = myBusiness

    /** Reads the signed-in user's workspaces; none when signed out. */
    @Synchronized
    internal fun load() {
        val store = storeFile()?.let { SdkStore.read(it, BusinessStore.serializer()) } ?: BusinessStore()
        _allMyBusiness.value = store.businesses
        _myBusiness.value = store.businesses.firstOrNull { it.id == store.currentId }
            ?: store.businesses.firstOrNull()
            ?: Business()
    }

    /** Saves a new workspace for the signed-in user; false when signed out. */
    @Synchronized
    internal fun add(business: Business): Boolean {
        val file = storeFile() ?: return false
        val store = SdkStore.read(file, BusinessStore.serializer()) ?: BusinessStore()
        SdkStore.write(file, BusinessStore.serializer(), store.copy(businesses = store.businesses + business))
        _allMyBusiness.value = store.businesses + business
        return true
    }

    @Synchronized
    internal fun select(business: Business) {
        storeFile()?.let { file ->
            val store = SdkStore.read(file, BusinessStore.serializer()) ?: BusinessStore()
            SdkStore.write(file, BusinessStore.serializer(), store.copy(currentId = business.id))
        }
        _myBusiness.value = business
    }

    private fun storeFile(): String? {
        val user = (AuthHandler.shared().authState.value as? AuthState.Authenticated)?.user ?: return null
        return "businesses-${user.id.replace(Regex("[^A-Za-z0-9_-]"), "_")}.json"
    }
}

@Serializable
private data class BusinessStore(val currentId: String = "", val businesses: List<Business> = emptyList())
