/*
 * Exposes user fields from BraviriaParams and resolves two user ids. An explicit param wins;
 * otherwise the id is read by reflection, but only if its class is present, which is checked once
 * and lazily. Any reflection failure is logged and yields null.
 */
package com.braviria.internal

import com.braviria.BraviriaParams

internal class UserInfo(private val params: BraviriaParams) {

    private val isMrgsAvailable = lazy { checkMrgsAvailable() }
    private val isMyGamesAvailable = lazy { checkMyGamesAvailable() }

    val email = params.userEmail
    val gender = params.userGender
    val age = params.userAge

    fun resolveMyGamesId() = params.userMyGamesId ?: if (isMyGamesAvailable.value) {
        try {
            val utilsClass = Class.forName("games.my.mrgs.internal.mygames.MyGamesUtils")
            // The class object is passed as the receiver, which Java reflection ignores when the
            // method is static.
            utilsClass.getMethod("retrieveUserId").invoke(utilsClass) as String?
        } catch (t: Throwable) {
            AdsLogger.CORE.logError(t) { "Couldn't get MRGS sezam user id" }
            null
        }
    } else {
        null
    }

    fun resolveMrgsUserId() = params.userId ?: if (isMrgsAvailable.value) {
        try {
            val usersClass = Class.forName("games.my.mrgs.MRGSUsers")
            // getInstance is called the same way, and its result becomes the receiver for
            // getCurrentUserId.
            val usersInstance = usersClass.getMethod("getInstance").invoke(usersClass)
            usersClass.getMethod("getCurrentUserId").invoke(usersInstance) as String?
        } catch (t: Throwable) {
            AdsLogger.CORE.logError(t) { "Couldn't get MRGS user id" }
            null
        }
    } else {
        null
    }

    private fun checkMrgsAvailable() =
        ClassChecker.isClassPresent("games.my.mrgs.MRGSUsers")

    private fun checkMyGamesAvailable() =
        ClassChecker.isClassPresent("games.my.mrgs.internal.mygames.MyGamesUtils")
}
