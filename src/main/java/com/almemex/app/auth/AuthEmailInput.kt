/*
 * Checks a raw sign-in email in a fixed order and returns the first failing Error as Result.Err,
 * or Result.Ok carrying the trimmed address, so callers branch on the sealed Result.
 */
package com.almemex.app.auth

/**
 * Sign-in email hygiene.
 *
 * - Trims surrounding whitespace ([trimWhitespace]).
 * - Rejects empty, trailing dots, leading/trailing dot in local-part, domain without a dot.
 * - Rejects embedded whitespace anywhere in the email.
 */
object AuthEmailInput {
    sealed class Result {
        data class Ok(val email: String) : Result()
        data class Err(val error: Error) : Result()
    }

    enum class Error {
        EMPTY,
        INVALID_FORMAT,
        TRAILING_DOT,
        LEADING_OR_TRAILING_DOT_IN_LOCAL,
    }

    private val basicEmail = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    fun trimWhitespace(raw: String): String = raw.trim()

    fun validate(raw: String): Result {
        val e = trimWhitespace(raw)
        if (e.isEmpty()) return Result.Err(Error.EMPTY)
        if (e.endsWith('.')) return Result.Err(Error.TRAILING_DOT)
        val atIdx = e.indexOf('@')
        if (atIdx <= 0 || atIdx != e.lastIndexOf('@') || atIdx >= e.length - 1) {
            return Result.Err(Error.INVALID_FORMAT)
        }
        val local = e.substring(0, atIdx)
        val domain = e.substring(atIdx + 1)
        if (local.startsWith('.') || local.endsWith('.')) return Result.Err(Error.LEADING_OR_TRAILING_DOT_IN_LOCAL)
        if (domain.startsWith('.') || domain.endsWith('.') || !domain.contains('.')) {
            return Result.Err(Error.INVALID_FORMAT)
        }
        if (e.any { it.isWhitespace() }) return Result.Err(Error.INVALID_FORMAT)
        if (!basicEmail.matches(e)) return Result.Err(Error.INVALID_FORMAT)
        return Result.Ok(e)
    }
}
