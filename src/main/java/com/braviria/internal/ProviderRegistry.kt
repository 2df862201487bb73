/*
 * Looks up id providers by IdType; an unregistered type gives a null id, false availability and a
 * null fetch result.
 */
package com.braviria.internal

internal class ProviderRegistry(private val providers: LinkedHashMap<IdType, AdIdProvider>) {

    fun getProviderId(idType: IdType) = providers[idType]?.id
    fun isProviderAvailable(idType: IdType) = providers[idType]?.isAvailable ?: false
    suspend fun fetchProviderValue(idType: IdType) = providers[idType]?.fetchInfo()
}
