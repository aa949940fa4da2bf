/*
 * Checks that AuthEmailInput.validate trims its input and then returns either Ok with the trimmed
 * address or Err with the first fault it finds.
 */
package com.almemex.app.auth

import com.almemex.app.auth.AuthEmailInput.Error
import com.almemex.app.auth.AuthEmailInput.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthEmailInputTest {
    @Test
    fun trimsThenNamesTheFirstFault() {
        // Leading space and a trailing newline are trimmed away, and dots and a plus sign in the
        // local part are accepted.
        assertEquals(Result.Ok("a.b+c@mail.example"), AuthEmailInput.validate(" a.b+c@mail.example\n"))
        // The cases show the check order. "a." has no at sign but still reports TRAILING_DOT. A
        // dot at either end of the local part gets its own error. Every other case is
        // INVALID_FORMAT, including a one-letter last label, a space, and "!" in the local part.
        val faults = mapOf(
            " \t" to Error.EMPTY,
            "a@mail.example." to Error.TRAILING_DOT,
            "a." to Error.TRAILING_DOT,
            ".a@mail.example" to Error.LEADING_OR_TRAILING_DOT_IN_LOCAL,
            "a.@mail.example" to Error.LEADING_OR_TRAILING_DOT_IN_LOCAL,
            "mail.example" to Error.INVALID_FORMAT,
            "@mail.example" to Error.INVALID_FORMAT,
            "a@" to Error.INVALID_FORMAT,
            "a@b@mail.example" to Error.INVALID_FORMAT,
            "a@.mail.example" to Error.INVALID_FORMAT,
            "a@example" to Error.INVALID_FORMAT,
            "a b@mail.example" to Error.INVALID_FORMAT,
            "a@mail.x" to Error.INVALID_FORMAT,
            "a!@mail.example" to Error.INVALID_FORMAT,
        )
        // raw is the assertion message, so a failure names the input.
        for ((raw, error) in faults) assertEquals(raw, Result.Err(error), AuthEmailInput.validate(raw))
    }
}
